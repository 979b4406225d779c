// Stand-in for Realm's io.realm API (Realm): an in-memory store, one per app data directory, that
// keeps each model class's objects in insertion order. The real library needs native libraries
// and a Gradle bytecode plug-in, so it cannot run here.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static String dataDir;
    private static Realm defaultInstance;

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;
    long version;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * The data belongs to the app's files directory, as the real default file does: another
     * directory (a fresh install) starts with an empty store.
     */
    public static synchronized void init(Context context) {
        String dir = context.getFilesDir().getPath();
        if (!dir.equals(dataDir)) {
            dataDir = dir;
            defaultInstance = new Realm();
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) first.");
        }
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            table(clazz).add(object);
            version++;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        version++;
    }

    /**
     * Runs the writes in one transaction. An exception ends the transaction and is passed on;
     * writes made before it are not undone.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            inTransaction = false;
            version++;
        }
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify the Realm outside of a write transaction.");
        }
    }

    List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }
}
