package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Realm database library (Realm's native library cannot run on the JVM). It is
 * an object store: the objects of each {@link RealmConfiguration} name live in memory, shared by
 * every instance opened on that name, and are written to the file {@code <filesDir>/<name>} when a
 * write transaction commits. The file is read when the first instance on the name opens, and the
 * objects are dropped from memory when the last one closes. Queries return the stored instances
 * themselves, so an object found by a query and changed inside a transaction stays changed for
 * later queries, as in Realm.
 */
public class Realm implements Closeable {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    /**
     * Stores that have open instances, by file path (one per name within an app). Also the lock
     * for opening and closing.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private final RealmConfiguration configuration;
    final RealmStore store;
    private volatile boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Remembers the application context, whose files folder holds the stores, and makes
     * "default.realm" the default configuration. Further calls with the same application do
     * nothing; a new application (a new test run in the same JVM) starts over with its own folder.
     */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        Context application = context.getApplicationContext();
        if (application == null) application = context;
        if (application == applicationContext) return;
        applicationContext = application;
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    /** Opens an instance on the configuration's name; each instance must be closed. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.file().getPath());
            if (store == null) {
                store = new RealmStore(configuration.file());
                try {
                    store.open();
                } catch (IOException error) {
                    throw new UncheckedIOException("Could not open " + configuration.file(), error);
                }
                STORES.put(store.file.getPath(), store);
            }
            store.instances++;
            return new Realm(configuration, store);
        }
    }

    /** Instances open on the configuration's name, on any thread. */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.file().getPath());
            return store == null ? 0 : store.instances;
        }
    }

    /**
     * Deletes the configuration's file. As in Realm, this throws while an instance is open on the
     * name. Returns whether the file is gone.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            int open = getGlobalInstanceCount(configuration);
            if (open > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remaining open Realm instances: " + open);
            }
            java.io.File file = configuration.file();
            new java.io.File(file.getPath() + ".tmp").delete();
            return file.delete() || !file.exists();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction and, when it returns, writes the store to its file. If it throws, the
     * objects are read back from the file, so its changes are discarded, and the error is rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkOpen();
        if (!configuration.allowWritesOnUiThread && Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Running transactions on the UI thread has been disabled. "
                    + "It can be enabled by setting 'RealmConfiguration.Builder.allowWritesOnUiThread(true)'.");
        }
        write(transaction);
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Posts the transaction to the calling thread's looper (the main looper when the thread has
     * none). There it runs on its own instance of this configuration, as Realm's background
     * transaction does, and then calls onSuccess, or onError with the failure. A failure without
     * onError is thrown on that looper.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkOpen();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            RuntimeException failure = null;
            try {
                Realm background = getInstance(configuration);
                try {
                    background.write(transaction);
                } finally {
                    background.close();
                }
            } catch (RuntimeException error) {
                failure = error;
            }
            if (failure == null) {
                if (onSuccess != null) onSuccess.onSuccess();
            } else if (onError != null) {
                onError.onError(failure);
            } else {
                throw failure;
            }
        });
    }

    private void write(Transaction transaction) {
        synchronized (store) {
            if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
            inTransaction = true;
            try {
                try {
                    transaction.execute(this);
                } catch (RuntimeException | Error error) {
                    try {
                        store.load();
                    } catch (IOException rollback) {
                        error.addSuppressed(rollback);
                    }
                    throw error;
                }
                try {
                    store.save();
                } catch (IOException error) {
                    throw new UncheckedIOException("Could not write " + store.file, error);
                }
            } finally {
                inTransaction = false;
            }
        }
    }

    /** Stores a copy of the object. No model has a primary key, so it is always a new entry. */
    public void insertOrUpdate(RealmObject object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        checkInTransaction();
        store.insert(object);
    }

    /** Stores a copy of every object of the collection. */
    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        if (objects == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        checkInTransaction();
        for (RealmObject object : objects) {
            if (object == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
            store.insert(object);
        }
    }

    /** Deletes the objects of every class. */
    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    /** Reads the file again when something else replaced it since this store last read or wrote it. */
    public void refresh() {
        checkOpen();
        synchronized (store) {
            if (!store.changedOnDisk()) return;
            try {
                store.load();
            } catch (IOException error) {
                throw new UncheckedIOException("Could not read " + store.file, error);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closing twice does nothing. The last close on a name drops its objects from memory. */
    @Override
    public void close() {
        synchronized (STORES) {
            if (closed) return;
            closed = true;
            if (--store.instances == 0 && STORES.get(store.file.getPath()) == store) STORES.remove(store.file.getPath());
        }
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The work of a write transaction. */
    public interface Transaction {
        void execute(Realm realm);

        /** Called after an async transaction has committed. */
        interface OnSuccess {
            void onSuccess();
        }

        /** Called with the failure of an async transaction. */
        interface OnError {
            void onError(Throwable error);
        }
    }
}
