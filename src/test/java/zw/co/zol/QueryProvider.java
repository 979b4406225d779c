package zw.co.zol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A test's stand-in for a phone provider (contacts, media) that only answers queries.
 */
public abstract class QueryProvider extends ContentProvider {

    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
