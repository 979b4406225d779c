// Stand-in for Realm's io.realm API (Case): how RealmQuery.contains compares text.
package io.realm;

public enum Case {
    INSENSITIVE
}
