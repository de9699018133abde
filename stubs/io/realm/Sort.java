package io.realm;

/**
 * Stand-in for Realm's Sort (Realm's native library cannot run on the JVM): the direction of
 * {@link RealmQuery#sort(String, Sort)}.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
