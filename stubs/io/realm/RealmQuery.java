package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's RealmQuery (Realm's native library cannot run on the JVM). Filters are
 * joined with AND and read the model's Java fields (its own or a superclass's) by reflection. As
 * in Realm, a field that does not exist or has another type throws IllegalArgumentException when
 * the filter is added.
 */
public class RealmQuery<E> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        Field field = field(fieldName, "String", String.class);
        filters.add(object -> {
            String stored = (String) read(field, object);
            if (stored == null || value == null) return stored == value;
            return casing == Case.INSENSITIVE ? stored.equalsIgnoreCase(value) : stored.equals(value);
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = field(fieldName, "Boolean", boolean.class, Boolean.class);
        filters.add(object -> {
            Object stored = read(field, object);
            return stored == null ? value == null : stored.equals(value);
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field field = field(fieldName, "Integer", int.class, Integer.class, long.class, Long.class,
                short.class, Short.class, byte.class, Byte.class);
        filters.add(object -> {
            Number stored = (Number) read(field, object);
            if (stored == null || value == null) return stored == null && value == null;
            return stored.longValue() == value.longValue();
        });
        return this;
    }

    /** Matches objects whose field equals one of the values; no values match nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        Field field = field(fieldName, "String", String.class);
        String[] copy = values == null ? new String[0] : values.clone();
        filters.add(object -> {
            String stored = (String) read(field, object);
            for (String value : copy) {
                if (stored == null || value == null) {
                    if (stored == value) return true;
                } else if (casing == Case.INSENSITIVE ? stored.equalsIgnoreCase(value) : stored.equals(value)) {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    /** Matches objects whose field holds the text; a null field or value matches nothing. */
    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        Field field = field(fieldName, "String", String.class);
        String needle = value == null ? null : casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
        filters.add(object -> {
            String stored = (String) read(field, object);
            if (stored == null || needle == null) return false;
            return (casing == Case.INSENSITIVE ? stored.toLowerCase(Locale.ROOT) : stored).contains(needle);
        });
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /**
     * Orders the results by the field, nulls first when ascending. Ties keep the previous order
     * (an earlier sort, else insertion order), so the last sort added is the main one.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = field(fieldName, "a sortable type", String.class, boolean.class, Boolean.class,
                int.class, Integer.class, long.class, Long.class, short.class, Short.class, byte.class, Byte.class,
                float.class, Float.class, double.class, Double.class, java.util.Date.class);
        Comparator<Object> ascending = (first, second) -> {
            @SuppressWarnings("unchecked")
            Comparable<Object> a = (Comparable<Object>) read(field, first);
            Object b = read(field, second);
            if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
            return a.compareTo(b);
        };
        sorts.add(sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending);
        return this;
    }

    /** A live list of the matching objects: it runs the query again after the store changes. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        RealmQuery<E> frozen = new RealmQuery<>(realm, clazz);
        frozen.filters.addAll(filters);
        frozen.sorts.addAll(sorts);
        synchronized (realm.store) {
            return new RealmResults<>(frozen, frozen.run(), realm.store.version);
        }
    }

    /** The first matching object in sort order, or null. */
    public E findFirst() {
        realm.checkOpen();
        synchronized (realm.store) {
            if (sorts.isEmpty()) {
                for (RealmObject object : realm.store.rows(clazz)) {
                    if (matches(object)) return clazz.cast(object);
                }
                return null;
            }
            List<E> rows = run();
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    public long count() {
        realm.checkOpen();
        synchronized (realm.store) {
            long count = 0;
            for (RealmObject object : realm.store.rows(clazz)) {
                if (matches(object)) count++;
            }
            return count;
        }
    }

    Class<E> type() {
        return clazz;
    }

    /** The matching stored objects, sorted. Called with the store's monitor held. */
    List<E> run() {
        ArrayList<E> rows = new ArrayList<>();
        for (RealmObject object : realm.store.rows(clazz)) {
            if (matches(object)) rows.add(clazz.cast(object));
        }
        for (Comparator<Object> sort : sorts) rows.sort(sort);
        return rows;
    }

    private boolean matches(Object object) {
        for (Predicate<Object> filter : filters) {
            if (!filter.test(object)) return false;
        }
        return true;
    }

    private Field field(String fieldName, String expected, Class<?>... types) {
        for (Field field : RealmStore.fields(clazz)) {
            if (!field.getName().equals(fieldName)) continue;
            for (Class<?> type : types) {
                if (field.getType() == type) return field;
            }
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + field.getType().getSimpleName() + ", expected " + expected + ".");
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
