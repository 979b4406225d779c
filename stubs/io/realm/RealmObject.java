// Stand-in for Realm's io.realm API (RealmObject): the base class of the app's model classes.
// Objects made by Realm.createObject are the stored ones, so their setters change the store.
package io.realm;

public abstract class RealmObject {
}
