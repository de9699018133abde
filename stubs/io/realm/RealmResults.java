package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stand-in for Realm's RealmResults (Realm's native library cannot run on the JVM): a read-only
 * list of the stored objects a query found. Like Realm's it is live: after the store changes (a
 * commit, an insert or delete, a reload) the next read runs the query again. Once its Realm is
 * closed it keeps the last objects. Iterators walk the objects of the moment they were made.
 * As in Realm, add, set and remove are unsupported; deleteAllFromRealm removes from the store.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private List<E> rows;
    private int version;

    RealmResults(RealmQuery<E> query, List<E> rows, int version) {
        this.query = query;
        this.rows = rows;
        this.version = version;
    }

    /** The current objects. The list is never changed in place, only replaced. */
    private List<E> rows() {
        Realm realm = query.realm;
        synchronized (realm.store) {
            if (!realm.isClosed() && version != realm.store.version) {
                rows = query.run();
                version = realm.store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(rows()).listIterator(index);
    }

    /**
     * Deletes these objects from the store; must run inside a transaction. Returns false when
     * there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        Realm realm = query.realm;
        realm.checkInTransaction();
        synchronized (realm.store) {
            List<E> current = rows();
            if (current.isEmpty()) return false;
            realm.store.delete(query.type(), current);
            return true;
        }
    }
}
