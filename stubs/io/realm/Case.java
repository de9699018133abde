package io.realm;

/**
 * Stand-in for Realm's Case (Realm's native library cannot run on the JVM): whether string
 * filters of a {@link RealmQuery} compare letters with or without regard to case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
