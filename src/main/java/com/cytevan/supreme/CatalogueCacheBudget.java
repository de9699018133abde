/*
 * Measures how many bytes the app's catalogue databases, cache metadata and cache directories use,
 * and trims them to stay within a byte cap and a free-space reserve. measure walks the files
 * directory, two shared preference files and every cache directory, and fills a State. trimFor
 * compares that State with a Limits value, clears image caches, then evicts catalogues oldest
 * first, measuring again after each attempt until the State fits. All measuring and trimming runs
 * under one static lock, and requestTrim runs a trim on a daemon thread. Catalogue names and
 * eviction come from CatalogueStore through reflection, so any failure there yields an empty set
 * or no eviction.
 */
package com.cytevan.supreme;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CatalogueCacheBudget {
    /** Upper bound for catalogue, metadata and artwork cache bytes. */
    public static final long LIMIT_BYTES = 500_000_000L;
    /** Free-space reserve that must remain on the device. */
    public static final long MIN_FREE_BYTES = 32L * 1024L * 1024L;
    /** Space reserved for artwork that is not cached yet. */
    public static final long ARTWORK_RESERVE_BYTES = 68_000_000L;

    /**
     * Held by both measure entry points so a measurement never overlaps an eviction.
     */
    private static final Object LOCK = new Object();
    /**
     * True while a background trim started by requestTrim is running.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static final Limits DEFAULTS =
            new Limits(LIMIT_BYTES, MIN_FREE_BYTES, ARTWORK_RESERVE_BYTES);
    /**
     * Time in milliseconds of the last accepted background request. It starts at zero, so the
     * first call always passes the throttle.
     */
    private static volatile long lastRequest;

    private CatalogueCacheBudget() {}

    public static State measure(Context context) {
        synchronized (LOCK) {
            return measure(context.getApplicationContext(), DEFAULTS);
        }
    }

    /** Clears caches and evicts catalogues until the current state fits the limits. */
    public static State trim(Context context) {
        // Asking for zero extra bytes makes the trim stop as soon as the current data fits.
        return trimFor(context.getApplicationContext(), 0L, DEFAULTS);
    }

    /**
     * Make space for an estimated next catalogue and report whether it fits.
     */
    public static boolean preflight(Context context, long estimatedCatalogueBytes) {
        // A negative estimate is rejected before anything is deleted.
        if (estimatedCatalogueBytes < 0L) return false;
        // The result can be false even after caches were cleared and catalogues were evicted.
        return trimFor(context.getApplicationContext(),
                estimatedCatalogueBytes, DEFAULTS).fits(estimatedCatalogueBytes);
    }

    /** Runs a trim on a background thread, one at a time and at most every 1.5 s. */
    public static void requestTrim(Context context) {
        long now = System.currentTimeMillis();
        // For example, a request at 1000 ms followed by one at 2000 ms returns early, because 1000
        // is less than 1500.
        if (now - lastRequest < 1_500L) return;
        if (!RUNNING.compareAndSet(false, true)) return;
        // The time is recorded only after the flag is won, so a rejected call does not extend the
        // throttle window.
        lastRequest = now;
        final Context app = context.getApplicationContext();
        Thread worker = new Thread(() -> {
            try {
                trim(app);
            } finally {
                // Resetting the flag in finally lets later requests run even if this trim throws.
                RUNNING.set(false);
            }
        }, "CatalogueCacheBudget");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Does the work behind trim and preflight. It measures, returns at once if the data fits,
     * clears artwork, then evicts catalogues. After that it fills deletedBytes, spaceAvailable,
     * withinLimit and reason on the final State.
     */
    static State trimFor(Context context, long additionalBytes, Limits limits) {
        synchronized (LOCK) {
            State initial = measure(context, limits);
            // On this early return deletedBytes stays zero and reason stays empty.
            if (canFit(initial, additionalBytes, limits)) return initial;

            // Artwork caches can be rebuilt, so they are cleared first.
            if (initial.artworkBytes > 0L) clearArtworkOwners(context);

            State after = measure(context, limits);
            if (!canFit(after, additionalBytes, limits)) {
                // Protected names are read once, here, and applied to every candidate.
                Set<String> protectedNames = storeNames(context, "protectedNames");
                ArrayList<String> candidates = candidates(context);
                // Least recently used catalogues are evicted first.
                Collections.sort(candidates, new Comparator<String>() {
                    public int compare(String left, String right) {
                        long lastLeft = lastUsed(context, left);
                        long lastRight = lastUsed(context, right);
                        // Ties are broken by name so the order stays stable. Missing files report
                        // a lastModified of zero and therefore sort first.
                        if (lastLeft == lastRight) return left.compareTo(right);
                        return lastLeft < lastRight ? -1 : 1;
                    }
                });

                int evicted = 0;
                for (String id : candidates) {
                    // Protected catalogues and rollback catalogues are never offered for eviction.
                    if (protectedNames.contains(id)
                            || id.startsWith("playlist-rollback-")) {
                        continue;
                    }
                    if (evict(context, id)) evicted++;
                    // The state is measured again after every attempt, including failed ones, so
                    // the loop stops as soon as enough space is free.
                    after = measure(context, limits);
                    // evictedCatalogues counts only successful evictions. It stays zero if the
                    // loop never reaches this line.
                    after.evictedCatalogues = evicted;
                    if (canFit(after, additionalBytes, limits)) break;
                }
            }

            // Clamped at zero so that data which grew between measurements is not reported as a
            // negative deletion.
            after.deletedBytes = Math.max(0L, initial.totalBytes - after.totalBytes);
            // Unlike measure, this check also includes the requested bytes on top of the artwork
            // reserve.
            after.spaceAvailable = enoughSpace(after.availableBytes,
                    saturatedAdd(additionalBytes, after.reservedArtworkBytes),
                    limits.minFree);
            after.withinLimit = after.totalBytes <= limits.cap;
            // For example, with a cap of 500,000,000, effective bytes of 480,000,000 and a request
            // for 30,000,000, the 20,000,000 of headroom is too small, so the library message is
            // chosen.
            if (after.effectiveBytes > limits.cap
                    || additionalBytes > Math.max(0L, limits.cap - after.effectiveBytes)) {
                after.reason = "The completed active library and protected recovery "
                        + "data leave insufficient cache space.";
            } else if (!after.spaceAvailable) {
                after.reason = "The device has insufficient free storage for another "
                        + "complete catalogue.";
            }
            return after;
        }
    }

    private static boolean canFit(State state, long additionalBytes, Limits limits) {
        // limits is not used, because measure already copied the cap and minimum free space into
        // the State.
        return state.fits(additionalBytes);
    }

    private static boolean enoughSpace(long available, long required, long minimumFree) {
        // available is checked against minimumFree first, so the subtraction is never negative.
        // For example, 100,000,000 available minus 33,554,432 leaves 66,445,568, enough for
        // 60,000,000.
        return required >= 0L && available >= minimumFree
                && required <= available - minimumFree;
    }

    /**
     * Builds a new State. Realm files count as catalogue bytes; index, cache and preference files
     * count as metadata; cache directories count as artwork.
     */
    private static State measure(Context context, Limits limits) {
        State result = new State();
        result.limitBytes = limits.cap;
        result.minimumFreeBytes = limits.minFree;
        File files = context.getFilesDir();
        Set<String> protectedNames = storeNames(context, "protectedNames");
        // This set is shared by every tree walk, so a directory reached twice is counted only
        // once.
        Set<String> measured = new HashSet<>();
        File[] roots = files.listFiles();
        if (roots != null) {
            for (File root : roots) {
                String name = root.getName();
                if (realmFile(name)) {
                    long bytes = treeBytes(root, files, measured);
                    result.catalogueBytes += bytes;
                    if (name.startsWith("playlist-rollback-")
                            || belongsTo(name, protectedNames)) {
                        // Protected bytes are a subset of catalogue bytes, not added on top of
                        // them.
                        result.protectedBytes += bytes;
                    }
                } else if (name.equals("catalogue-cache")
                        || (name.startsWith("playlist-index-") && (name.endsWith(".gz")
                        || name.endsWith(".tmp")))) {
                    // Cache metadata and index files count towards the budget.
                    result.metadataBytes += treeBytes(root, files, measured);
                }
            }
        }
        // shared_prefs is taken to be a sibling of the files directory. Using it as the root skips
        // entries that resolve outside it.
        File preferences = new File(files.getParentFile(), "shared_prefs");
        for (String name : new String[] {"catalogue_cache.xml", "catalogue_cache.xml.bak"}) {
            result.metadataBytes += treeBytes(new File(preferences, name), preferences, measured);
        }

        // Canonical paths catch cache directories that appear more than once in the list.
        Set<String> cachePaths = new HashSet<>();
        addCache(context.getCacheDir(), cachePaths, measured, result);
        try {
            File[] external = context.getExternalCacheDirs();
            if (external != null) {
                for (File directory : external) addCache(directory, cachePaths, measured, result);
            }
        } catch (Throwable ignored) {}

        result.totalBytes = saturatedAdd(saturatedAdd(
                result.catalogueBytes, result.metadataBytes), result.artworkBytes);
        // For example, a 68,000,000 reserve with 20,000,000 of artwork cached reserves 48,000,000
        // more. Artwork above the reserve reserves nothing.
        result.reservedArtworkBytes =
                Math.max(0L, limits.artworkReserve - result.artworkBytes);
        result.effectiveBytes = saturatedAdd(
                result.totalBytes, result.reservedArtworkBytes);
        result.availableBytes = files.getUsableSpace();
        result.withinLimit = result.totalBytes <= limits.cap;
        // At this stage only the reserved artwork must fit beside the minimum free space.
        result.spaceAvailable = enoughSpace(result.availableBytes,
                result.reservedArtworkBytes, limits.minFree);
        return result;
    }

    private static void addCache(File directory, Set<String> paths, Set<String> measured,
                                 State result) {
        if (directory == null) return;
        try {
            // add returns false for a path that was already seen, which skips the duplicate.
            if (paths.add(directory.getCanonicalPath())) {
                result.artworkBytes += treeBytes(directory, directory, measured);
            }
        } catch (IOException ignored) {}
    }

    private static boolean realmFile(String name) {
        // Matches database files and the companion files whose names continue after ".realm" with
        // a dot or a dash.
        return name.endsWith(".realm") || name.contains(".realm.") || name.contains(".realm-");
    }

    private static boolean belongsTo(String name, Set<String> names) {
        for (String current : names) {
            // A protected name also covers companion files that extend it with "." or "-".
            if (name.equals(current) || name.startsWith(current + ".")
                    || name.startsWith(current + "-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums file sizes under file, but only for paths whose canonical form stays inside root;
     * anything else counts as zero. Only directories are recorded in measured, and an IOException
     * also yields zero.
     */
    private static long treeBytes(File file, File root, Set<String> measured) {
        if (!file.exists()) return 0L;
        try {
            String rootPath = root.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
                return 0L;
            }
            if (file.isFile()) return file.length();
            if (!measured.add(path)) return 0L;
            long total = 0L;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    total = saturatedAdd(total, treeBytes(child, root, measured));
                }
            }
            return total;
        } catch (IOException ignored) {
            return 0L;
        }
    }

    private static long saturatedAdd(long left, long right) {
        // Caps the sum at Long.MAX_VALUE for non-negative operands instead of wrapping around.
        if (right > Long.MAX_VALUE - left) return Long.MAX_VALUE;
        return left + right;
    }

    private static ArrayList<String> candidates(Context context) {
        // Names from readyNames come first, then catalogue files found on disk. The LinkedHashSet
        // drops duplicates, and trimFor later re-sorts the list by age.
        LinkedHashSet<String> names = new LinkedHashSet<>(storeNames(context, "readyNames"));
        File[] roots = context.getFilesDir().listFiles();
        if (roots != null) {
            for (File file : roots) {
                String name = file.getName();
                if (file.isFile() && name.startsWith("catalogue-")
                        && name.endsWith(".realm")) {
                    names.add(name);
                }
            }
        }
        ArrayList<String> safe = new ArrayList<>();
        for (String name : names) if (validName(name)) safe.add(name);
        return safe;
    }

    private static boolean validName(String name) {
        // Limits eviction to the two built-in databases and catalogue names made of letters,
        // digits and dashes, with no path separators.
        return name != null && !name.contains("/") && !name.contains("\\")
                && (name.equals("MTV.realm") || name.equals("default.realm")
                || name.matches("catalogue-[A-Za-z0-9-]+\\.realm"));
    }

    private static long lastUsed(Context context, String name) {
        // The metadata JSON's modification time is preferred. The database file is used only when
        // no metadata file exists.
        File metadata = new File(new File(context.getFilesDir(), "catalogue-cache"),
                name + ".json");
        File database = metadata.isFile() ? metadata
                : new File(context.getFilesDir(), name);
        return database.lastModified();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> storeNames(Context context, String method) {
        Set<String> result = new HashSet<>();
        boolean resolved = false;
        try {
            Object value = Class.forName("com.cytevan.supreme.CatalogueStore")
                    .getMethod(method, Context.class)
                    .invoke(null, context);
            if (value instanceof Collection) {
                resolved = true;
                for (Object o : (Collection<Object>) value) {
                    if (o instanceof String) result.add((String) o);
                }
            }
        } catch (Exception ignored) {}
        // An unresolved readyNames call yields an empty set, but protectedNames falls back to the
        // two built-in databases.
        if (!resolved && method.equals("protectedNames")) {
            // Fall back to the built-in databases when CatalogueStore gives no answer.
            result.add("MTV.realm");
            result.add("default.realm");
        }
        return result;
    }

    private static boolean evict(Context context, String name) {
        if (!validName(name)) return false;
        try {
            // Success requires the reflected call to return Boolean.TRUE; any other value or any
            // exception counts as a failure.
            return Boolean.TRUE.equals(Class.forName("com.cytevan.supreme.CatalogueStore")
                    .getMethod("evict", Context.class, String.class)
                    .invoke(null, context, name));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clears Glide's disk cache, then the Volley request queue's cache. Each step has its own try,
     * so a failure in one does not skip the other.
     */
    private static void clearArtworkOwners(Context context) {
        try {
            Class<?> glide = Class.forName("com.bumptech.glide.Glide");
            Object instance = glide.getMethod("get", Context.class).invoke(null, context);
            glide.getMethod("clearDiskCache").invoke(instance);
        } catch (Exception ignored) {}
        try {
            Class<?> volley = Class.forName("com.fenvozo.livestore.remote.VolleySingleton");
            // The private instance field is read directly, so no Volley singleton is created when
            // none exists.
            Field field = volley.getDeclaredField("mInstance");
            field.setAccessible(true);
            Object singleton = field.get(null);
            if (singleton != null) {
                Object queue = volley.getMethod("getRequestQueue").invoke(singleton);
                Object cache = queue.getClass().getMethod("getCache").invoke(queue);
                cache.getClass().getMethod("clear").invoke(cache);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The two-argument constructor sets the artwork reserve to zero.
     */
    static final class Limits {
        final long cap;
        final long minFree;
        final long artworkReserve;
        Limits(long cap, long minFree) {
            this(cap, minFree, 0L);
        }
        Limits(long cap, long minFree, long artworkReserve) {
            this.cap = cap;
            this.minFree = minFree;
            this.artworkReserve = artworkReserve;
        }
    }

    /**
     * A snapshot filled by measure, with the trim results added by trimFor. Its fields are public
     * and mutable.
     */
    public static final class State {
        public long totalBytes;
        public long effectiveBytes;
        public long catalogueBytes;
        public long metadataBytes;
        public long artworkBytes;
        public long protectedBytes;
        public long reservedArtworkBytes;
        public long limitBytes;
        public long availableBytes;
        public long minimumFreeBytes;
        public long deletedBytes;
        public int evictedCatalogues;
        public boolean withinLimit;
        public boolean spaceAvailable;
        /**
         * Stays empty unless trimFor finds the cap or the free space too small.
         */
        public String reason = "";

        public boolean fits(long additionalCatalogueBytes) {
            // Requires both headroom under the cap after the artwork reserve and device space for
            // the request plus that reserve beyond the minimum free bytes.
            return additionalCatalogueBytes >= 0L
                    && effectiveBytes <= limitBytes
                    && additionalCatalogueBytes
                    <= limitBytes - effectiveBytes
                    && enoughSpace(availableBytes, saturatedAdd(
                    additionalCatalogueBytes, reservedArtworkBytes),
                    minimumFreeBytes);
        }
    }
}
