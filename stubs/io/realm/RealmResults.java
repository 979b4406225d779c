// Stand-in for Realm's io.realm API (RealmResults): the objects a query matches, in insertion
// order. Live like Realm's results: the query runs again once the store has changed.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        if (version != query.realm.version) {
            rows = query.evaluate();
            version = query.realm.version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public boolean deleteAllFromRealm() {
        query.realm.checkInTransaction();
        List<E> deleted = rows();
        query.realm.table(query.clazz).removeAll(deleted);
        query.realm.version++;
        return !deleted.isEmpty();
    }
}
