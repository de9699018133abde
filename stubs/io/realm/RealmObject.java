package io.realm;

/**
 * Stand-in for Realm's RealmObject (Realm's native library cannot run on the JVM): the base class
 * of the stored models. See Realm in this folder.
 */
public abstract class RealmObject {
}
