package io.realm;

import java.io.File;

/**
 * Stand-in for Realm's RealmConfiguration (Realm's native library cannot run on the JVM). It
 * names the store file {@code <filesDir>/<name>}; two configurations are equal when their names
 * are, so they open the same shared objects.
 */
public class RealmConfiguration {
    final String name;
    final File directory;
    final long schemaVersion;
    final boolean allowWritesOnUiThread;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        directory = builder.directory;
        schemaVersion = builder.schemaVersion;
        allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    /** The file the objects of this configuration are written to. */
    File file() {
        return new File(directory, name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RealmConfiguration && name.equals(((RealmConfiguration) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RealmConfiguration[" + name + "]";
    }

    /** Builds a configuration; the name defaults to "default.realm" in the app's files folder. */
    public static class Builder {
        private String name = "default.realm";
        private final File directory;
        private long schemaVersion;
        private boolean allowWritesOnUiThread;

        /** As in Realm, this throws until {@link Realm#init} has given the application context. */
        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** Without this, executeTransaction on the main thread throws, as in Realm. */
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
