// Stand-in for Realm's io.realm API (RealmQuery): conditions on a model class's declared fields,
// read by reflection. Conditions are AND-ed; or() joins the terms on either side of it (AND binds
// tighter), and beginGroup/endGroup bracket a part of the query.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {

    final Realm realm;
    final Class<E> clazz;
    // The open groups, outermost first; each is a list of OR-ed terms of AND-ed conditions.
    private final List<List<List<Condition>>> groups = new ArrayList<>();

    private interface Condition {
        boolean matches(Object object);
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        final Field field = field(fieldName);
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object text = read(field, object);
                // A field that is not a String just never matches here, whereas Realm rejects
                // contains on a non-string field with IllegalArgumentException. In the same way,
                // equal() never matches a value of the wrong type where Realm throws.
                if (!(text instanceof String)) {
                    return false;
                }
                // The lowercasing here covers every character Java's Locale.ROOT rules know,
                // whereas Realm's Case.INSENSITIVE ignores case only for Latin-1 letters.
                if (casing == Case.INSENSITIVE) {
                    return ((String) text).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                }
                return ((String) text).contains(value);
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        List<List<Condition>> group = new ArrayList<>();
        group.add(new ArrayList<Condition>());
        groups.add(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.get(groups.size() - 1).add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        final List<List<Condition>> group = groups.remove(groups.size() - 1);
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return matchesGroup(group, object);
            }
        });
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        for (RealmObject object : realm.table(clazz)) {
            if (matchesGroup(groups.get(0), object)) {
                rows.add(clazz.cast(object));
            }
        }
        return rows;
    }

    private RealmQuery<E> equal(String fieldName, final Object value) {
        final Field field = field(fieldName);
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object stored = read(field, object);
                return value == null ? stored == null : value.equals(stored);
            }
        });
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> group = groups.get(groups.size() - 1);
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matchesGroup(List<List<Condition>> group, Object object) {
        for (List<Condition> term : group) {
            boolean all = true;
            for (Condition condition : term) {
                if (!condition.matches(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private Field field(String fieldName) {
        try {
            // Only a field declared on the model class itself is found. A dotted link path such as
            // "owner.name", which Realm follows across linked objects, gives
            // IllegalArgumentException here.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
