/*
 * Lists the saved playlist accounts, lets the user add, edit, delete or refresh them, and connects
 * to a chosen one, ending either on the home screen or in an update summary. A connect goes from
 * `connect` (server scan and library staging on a worker thread) to `beginLoad`, through the
 * `dns*` hooks that switch to backup servers, and on to `doNextTask`, which checks the counts,
 * writes the id index and commits. Any failure goes through `cancelLoading`, which uses
 * `importGuard` to roll back to the previous library. Background threads capture
 * `requestGeneration` and drop their result if it has changed, and `connecting` and `recovering`
 * block new actions while work is in flight.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvozo.livestore.apps.BaseActivity;
import com.fenvozo.livestore.models.WordModels;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupPlaylistActivity extends BaseActivity {
    /**
     * Private "PREF" store holding the account list as JSON in APP_INFO_MODEL (its "urls" array),
     * the selected `playlist_position`, the `is_m3u` flag and the fallback startup counts.
     */
    private SharedPreferences prefs;
    private Runnable timeout;
    /**
     * Token for the current attempt. `connect`, `dnsLoginFailed`, `cancelLoading` and a back press
     * during recovery increment it, and callbacks that captured an older value return without
     * acting.
     */
    private int requestGeneration;
    /**
     * True from the start of `connect` until commit or `cancelLoading`. It is volatile because the
     * scan and budget worker threads read it.
     */
    private volatile boolean connecting;
    /**
     * Set once `doNextTask` accepts a success, so a second success or failure report during
     * finalization is ignored.
     */
    private boolean finalizing;
    /**
     * True while a rollback thread runs. It blocks connecting, the editor and tile actions, and
     * makes a back press cancel a pending retry.
     */
    private boolean recovering;
    /**
     * While true, the progress tick shows the "Preparing saved library" status instead of a
     * server-scan message.
     */
    private volatile boolean preparingLibrary;
    private JSONObject activePortal;

    private boolean editingPlaylist;
    private final int[] baseline = new int[3];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable progressTick;
    private Dialog progress;
    private PlaylistDialogs.Card progressCard;
    private TextView progressTitle;
    private TextView progressCounts;
    private TextView progressPercent;
    private ProgressBar progressBar;
    private AccountEditor accountEditor;
    private boolean syncing;
    /**
     * Count of new items per category, indexed like the models arrays (channels, movies, series).
     * `connect` fills it with -1, and the tick and finalization update it for the result dialog.
     */
    private final int[] newlyAdded = new int[3];
    private final TextView[] updateCards = new TextView[3];
    /**
     * Preference key under which a successful update stores its completion time.
     */
    private String updatingKey = "";
    /**
     * True for a refresh of an existing account rather than an open. It disables the cached fast
     * paths and turns on id diffing.
     */
    private boolean updateOnly;
    /**
     * Last-playlist date read before `beginLoad` zeroes it, so `cancelLoading` can put it back.
     */
    private long previousUpdateDate;
    /**
     * Per-category ids from before an update. `doNextTask` diffs against them and uses their sizes
     * to raise the acceptance limits.
     */
    private HashSet<String>[] existingIds;
    private PlaylistGuard importGuard;
    /**
     * `pendingLibrary` names the library this attempt binds; `watchBudget` stops once it changes.
     * `heldCache` is the cached library reserved by `connect`; `cancelLoading` releases it if it
     * is still set.
     */
    private String pendingLibrary = "", heldCache = "";
    /**
     * Message for the error dialog; it stays null unless a storage or incomplete-catalogue case
     * sets it.
     */
    private String failureMessage;
    /**
     * List index and retry number of the current attempt, kept so `incompleteCatalogue` can start
     * the next attempt with the same account.
     */
    private int activePosition = -1, importRetries;
    /**
     * Stripped server addresses this chain of retries has already rejected; they are excluded from
     * backups and later scans.
     */
    private Set<String> rejectedImportDns = new LinkedHashSet<>();
    /**
     * Latest scan handed back by `FastDns.scan`, read by the progress tick and closed on cancel.
     */
    private volatile FastDns.Scan dnsScan;
    /**
     * `loadingM3u` is true when the account URL lacks either credential parameter.
     * `dnsAuthenticating` is true while an account login may still fail over to a backup server.
     */
    private boolean loadingM3u, loadStarted, dnsAuthenticating;
    private Object dialog;

    /**
     * Resolves a view id by resource name at run time; `getIdentifier` returns 0 when no resource
     * has that name.
     */
    private int id(String name) { return getResources().getIdentifier(name, "id", getPackageName()); }

    private int drawable(String name) { return getResources().getIdentifier(name, "drawable", getPackageName()); }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.0, dp(24) gives 48 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Builds a new preference helper on each call, through its Context constructor looked up by
     * name.
     */
    private Object helper() throws Exception {
        return Class.forName("com.fenvozo.livestore.helper.PreferenceHelper")
                .getConstructor(Context.class).newInstance(this);
    }

    /**
     * Invokes a public method by name and parameter types. `getMethod` sees only public methods,
     * and an exception thrown inside the target reaches the caller wrapped in
     * InvocationTargetException.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        return target.getClass().getMethod(name, types).invoke(target, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FastHome.invalidate();
        prefs = getSharedPreferences("PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Defaults are written only when a key is missing or empty, so existing user choices
        // survive.
        if (prefs.getString("language_code", "").isEmpty()) editor.putString("language_code", "en");
        if (prefs.getString("device_type", "").isEmpty()) editor.putString("device_type", "tv");
        if (prefs.getString("APP_INFO_MODEL", "").isEmpty())
            editor.putString("APP_INFO_MODEL", "{\"urls\":[],\"languages\":[]}");
        // `commit` is synchronous, so `portals()` and `contentCounts()` below already read these
        // defaults.
        editor.commit();
        try {
            // A failure here is logged and the screen still opens, with whatever account data
            // already exists.
            AccountStore.ensure(this, contentCounts());
        } catch (Exception e) {
            android.util.Log.e("SupremeAccounts", "Account migration failed", e);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("activity_change_playlist", "layout", getPackageName()));
        // The background image uses CENTER_CROP and the logo uses FIT_CENTER.
        replaceImage("image_bg", "background_login_wall", true);
        replaceImage("image_back", "home_logo", false);
        wire("ly_playlist_add", view -> showAddPlaylistDlgFragment(-1));
        wire("btn_playlist_add", view -> showAddPlaylistDlgFragment(-1));
        wire("btn_playlist_lang", view -> {
            try {
                Class.forName("com.cytevan.supreme.PlaylistScreenHelper")
                        .getMethod("openLanguage", Activity.class).invoke(null, this);
            } catch (Exception ignored) {
            }
        });
        wire("btn_playlist_vpn", view -> {
            try {
                Intent vpn = new Intent(this, Class.forName("com.cytevan.supreme.VpnActivity"));
                startActivity(vpn);
            } catch (Exception ignored) {
                Toast.makeText(this, "Unable to open VPN", Toast.LENGTH_SHORT).show();
            }
        });
        try {
            // Adoption errors are ignored so a problem with catalogue bookkeeping cannot block the
            // account screen.
            CatalogueStore.adopt(this, portals(), contentCounts());
        } catch (Exception ignored) {
        }
        // The screen is drawn before recovery starts, and recovery redraws it when it finishes.
        render();
        recoverInterrupted();
        hideLegacyLoading();
        // The extra is removed after it is read, so a later `onCreate` with this intent does not
        // open the editor again.
        if (getIntent().getBooleanExtra("open_add_playlist", false)) {
            getIntent().removeExtra("open_add_playlist");
            // Posting defers the editor until `onCreate` has returned and the layout exists.
            handler.post(() -> showAddPlaylistDlgFragment(-1));
        }
    }

    /**
     * Without an interrupted import this only starts a panel sync. Otherwise it reads the guard's
     * saved names on the UI thread, rolls back on a worker thread, then restores the library
     * binding on the UI thread, and syncs only if the rollback succeeded.
     */
    private void recoverInterrupted() {
        if (!PlaylistGuard.interrupted(this)) {
            syncPanel();
            return;
        }
        recovering = true;
        android.content.SharedPreferences raw = getSharedPreferences("playlist_guard", MODE_PRIVATE);
        String target = raw.getString("target_name", "");
        // Falls back to a fixed default library name when the guard recorded none.
        String previous = raw.getString("previous_name", "MTV.realm");
        boolean pointerOnly = raw.getBoolean("pointer_only", false);
        new Thread(() -> {
            boolean restored = false;
            try {
                PlaylistGuard guard = PlaylistGuard.pending(this);
                // A missing pending guard still counts as restored, since there is nothing to roll
                // back.
                if (guard != null) guard.rollback();
                restored = true;
            } catch (Exception e) {
                android.util.Log.e("SupremePlaylist", "Interrupted import recovery failed", e);
            }
            boolean finalRestored = restored;
            runOnUiThread(() -> {
                recovering = false;
                try {
                    // When only the library pointer changed, the previous binding is restored.
                    // When the activity is finishing, or the import replaced data, the live realm
                    // is refreshed instead.
                    if (pointerOnly && !isFinishing() && !isDestroyed()) {
                        CatalogueStore.restoreBinding(this, previous);
                    } else {
                        Object live = LiveMenus.get(this, "realm");
                        if (live != null) live.getClass().getMethod("refresh").invoke(live);
                    }
                } catch (Exception ignored) {
                }
                // The abandoned target library is dropped whether or not the rollback succeeded.
                if (!target.isEmpty()) CatalogueStore.abandon(this, target);
                CatalogueCacheBudget.requestTrim(this);
                if (!isFinishing() && !isDestroyed()) {
                    render();
                    if (finalRestored) {
                        syncPanel();
                    } else {
                        PlaylistDialogs.connectionError(this, null,
                                "The previous import was interrupted. Your saved recovery copy is retained. Reopen the app to try recovery again.");
                    }
                }
            });
        }, "PlaylistRecovery").start();
    }

    /**
     * The `syncing` flag keeps to one fetch at a time, and both the success and failure paths
     * clear it. The payload is saved only while no connect or recovery is running, so a sync can
     * never change the account list under an import.
     */
    private void syncPanel() {
        if (syncing) return;
        syncing = true;
        new Thread(() -> {
            try {
                JSONObject payload = PanelSync.fetch(this);
                // The server cache is updated on the worker thread even if the UI step later
                // discards the payload.
                FastDns.cache(this, payload);
                runOnUiThread(() -> {
                    try {
                        if (!isFinishing() && !connecting && !recovering) {
                            PanelSync.save(this, payload);
                            // While the editor is open, only its service list is refreshed, so
                            // re-rendering cannot rebuild the screen behind the dialog.
                            if (editingPlaylist) {
                                if (accountEditor != null) accountEditor.refreshServices();
                            } else {
                                render();
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(this, "Unable to import panel playlists", Toast.LENGTH_SHORT).show();
                    }
                    syncing = false;
                });
            } catch (Exception e) {
                android.util.Log.w("SupremePanel", "Panel sync failed: " + e.getMessage());
                runOnUiThread(() -> {
                    syncing = false;
                    if (!isFinishing())
                        Toast.makeText(this, "Panel unavailable. Saved playlists are available.", Toast.LENGTH_SHORT).show();
                });
            }
        }, "PanelSync").start();
    }

    /**
     * Forces the view visible and opaque before attaching the listener. A name with no matching
     * view is skipped.
     */
    private void wire(String idName, View.OnClickListener listener) {
        View view = findViewById(id(idName));
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
            view.setOnClickListener(listener);
        }
    }

    /**
     * Swaps the view for a new ImageView at the same child index, with the same layout params and
     * id, so sibling layout rules that refer to that id keep working.
     */
    private void replaceImage(String idName, String drawableName, boolean cover) {
        View view = findViewById(id(idName));
        if (view == null) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);
        ImageView image = new ImageView(this);
        image.setId(id(idName));
        image.setScaleType(cover ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(drawable(drawableName));
        parent.addView(image, index, params);
    }

    /**
     * Returns null when the stored JSON cannot be parsed or has no "urls" array. Callers check for
     * null.
     */
    private JSONArray portals() {
        try {
            return new JSONObject(prefs.getString("APP_INFO_MODEL", "{}")).optJSONArray("urls");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the list view with a horizontal row of cards, one per account object. Each card
     * opens the account's actions on click and the editor on long click, and "Add" and "Refresh"
     * buttons follow the cards.
     */
    private void legacyRender() {
        View view = findViewById(id("recycler_playlist"));
        if (view == null) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setId(id("recycler_playlist"));
        scroll.setFillViewport(true);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this);
        list.setGravity(Gravity.CENTER);
        list.setPadding(dp(24), dp(10), dp(24), dp(10));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -1));
        JSONArray portals = portals();
        // Non-object entries are skipped, but `cardIndex` keeps the array position, so actions and
        // edits still address the right entry.
        if (portals != null) for (int i = 0; i < portals.length(); i++) {
            JSONObject item = portals.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.setFocusable(true);
            card.setClickable(true);
            int background = drawable("glass_pill");
            if (background != 0) card.setBackgroundResource(background);
            ImageView image = new ImageView(this);
            image.setImageResource(drawable("portal_logo"));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(image, new LinearLayout.LayoutParams(dp(125), dp(125)));
            TextView name = new TextView(this);
            name.setText(item.optString("name", "Playlist"));
            name.setTextColor(0xffffffff);
            name.setTextSize(18);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            card.addView(name, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(200), dp(200));
            cardParams.setMargins(dp(8), 0, dp(8), 0);
            list.addView(card, cardParams);
            // A focused card grows by 4%, giving TV remote navigation a visible focus.
            card.setOnFocusChangeListener((v, focused) -> {
                v.setScaleX(focused ? 1.04f : 1f);
                v.setScaleY(focused ? 1.04f : 1f);
            });
            int cardIndex = i;
            card.setOnClickListener(v -> showPlaylistActions(item, cardIndex));
            card.setOnLongClickListener(v -> {
                showAddPlaylistDlgFragment(cardIndex);
                return true;
            });
        }
        Button add = new Button(this);
        add.setText("+ Add Playlist");
        add.setTextSize(18);
        add.setOnClickListener(v -> showAddPlaylistDlgFragment(-1));
        list.addView(add, new LinearLayout.LayoutParams(dp(200), dp(180)));
        Button refresh = new Button(this);
        refresh.setText("Refresh playlists");
        refresh.setOnClickListener(v -> syncPanel());
        list.addView(refresh, new LinearLayout.LayoutParams(dp(160), dp(100)));
        if (list.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText("Add a playlist to get started");
            empty.setTextColor(0xffffffff);
            empty.setTextSize(22);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty);
        }
        parent.addView(scroll, index, params);
        View addIcon = findViewById(id("ly_playlist_add"));
        if (addIcon != null) addIcon.setVisibility(View.VISIBLE);
        // Posting waits until the row is attached, so the first child can take focus.
        if (list.getChildCount() > 0) scroll.post(() -> list.getChildAt(0).requestFocus());
    }

    private void render() {
        // Action codes from ThemeKit: 0 opens actions for the account at `index`, 1 adds, 2 opens
        // language, 3 opens the VPN screen, 4 redraws and 5 syncs the panel. All of them are
        // ignored during recovery.
        ThemeKit.login(this, portals(), contentCounts(), (action, index) -> {
            if (recovering) return;
            if (action == 0) {
                JSONArray portals = portals();
                // `optJSONObject` can return null for a bad index; `showPlaylistActions` returns
                // on null.
                if (portals != null) showPlaylistActions(portals.optJSONObject(index), index);
            } else if (action == 1) {
                showAddPlaylistDlgFragment(-1);
            } else if (action == 2) {
                try {
                    Class.forName("com.cytevan.supreme.PlaylistScreenHelper")
                            .getMethod("openLanguage", Activity.class).invoke(null, this);
                } catch (Exception ignored) {
                }
            } else if (action == 3) {
                try {
                    startActivity(new Intent(this, Class.forName("com.cytevan.supreme.VpnActivity")));
                } catch (Exception ignored) {
                }
            } else if (action == 4) {
                render();
            } else if (action == 5) {
                syncPanel();
            }
        });
    }

    /**
     * An index of -1 opens an empty editor; any other index edits that stored account.
     * `editingPlaylist` is set before the editor shows, so repeated clicks do nothing, and the
     * editor's close callback clears it.
     */
    public void showAddPlaylistDlgFragment(int portalIndex) {
        if (connecting || recovering || editingPlaylist) return;
        hideLegacyLoading();
        JSONArray portals = portals();
        JSONObject original = portalIndex >= 0 && portals != null ? portals.optJSONObject(portalIndex) : null;
        editingPlaylist = true;
        accountEditor = AccountEditor.show(this, original, (service, user, password, dns) -> {
            // Saving passes the original object (null when adding) so the store can tell an edit
            // from a new entry, then redraws the list.
            AccountStore.save(this, original, service, user, password, dns);
            render();
            return true;
        }, () -> {
            editingPlaylist = false;
            accountEditor = null;
        });
    }

    /**
     * Three empty id sets, so every loaded item counts as new in an update diff.
     */
    private HashSet<String>[] emptyIds() {
        HashSet<String>[] empty = new HashSet[3];
        for (int category = 0; category < 3; category++) empty[category] = new HashSet<>();
        return empty;
    }

    /**
     * Derives a stable file name from the account id, or from its URL when it has no id.
     * `nameUUIDFromBytes` is a name-based MD5 UUID, so the same text always maps to the same file.
     */
    private File indexFile(JSONObject portal) throws Exception {
        java.util.UUID id = java.util.UUID.nameUUIDFromBytes(
                portal.optString("id", portal.optString("url")).getBytes("UTF-8"));
        return new File(getFilesDir(), "playlist-index-" + id + ".gz");
    }

    /**
     * When no file exists under the id-based name, it returns the URL-based name. For accounts
     * without an id that is the same file.
     */
    private File readIndexFile(JSONObject portal) throws Exception {
        File current = indexFile(portal);
        if (current.exists()) return current;
        java.util.UUID legacy = java.util.UUID.nameUUIDFromBytes(portal.optString("url").getBytes("UTF-8"));
        return new File(getFilesDir(), "playlist-index-" + legacy + ".gz");
    }

    /**
     * Reads the gzip JSON index, which must be exactly one array of three string arrays, e.g.
     * [["c1"],["m1","m2"],[]]. Extra content after it raises an IOException, and a wrong structure
     * throws from JsonReader.
     */
    static HashSet<String>[] readIndex(File file) throws IOException {
        HashSet<String>[] existing = new HashSet[3];
        for (int category = 0; category < 3; category++) existing[category] = new HashSet<>();
        try (android.util.JsonReader reader = new android.util.JsonReader(new java.io.InputStreamReader(
                new GZIPInputStream(new java.io.BufferedInputStream(new FileInputStream(file))),
                java.nio.charset.StandardCharsets.UTF_8))) {
            reader.beginArray();
            for (int category = 0; category < 3; category++) {
                reader.beginArray();
                while (reader.hasNext()) existing[category].add(reader.nextString());
                reader.endArray();
            }
            reader.endArray();
            if (reader.peek() != android.util.JsonToken.END_DOCUMENT) {
                throw new IOException("Unexpected index data");
            }
        }
        return existing;
    }

    /**
     * Writes the same three-array format to a ".tmp" sibling and renames it over the target. The
     * try-with-resources closes the gzip stream before the rename, so the renamed file is
     * complete. The finally block deletes a temp left behind by a failed write or rename.
     */
    static void writeIndex(File file, HashSet<String>[] existing) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (android.util.JsonWriter writer = new android.util.JsonWriter(
                    new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                            new GZIPOutputStream(new java.io.BufferedOutputStream(
                                    new java.io.FileOutputStream(temp), 32 * 1024)),
                            java.nio.charset.StandardCharsets.UTF_8), 32 * 1024))) {
                writer.beginArray();
                for (int category = 0; category < 3; category++) {
                    writer.beginArray();
                    for (String value : existing[category]) writer.value(value);
                    writer.endArray();
                }
                writer.endArray();
            }
            if (!temp.renameTo(file)) throw new IOException("Index replacement failed");
        } finally {
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Writes the index like `writeIndex` but reads ids straight from the default realm. Empty
     * identities are left out, and both the realm and any temp file are cleaned up in `finally`.
     */
    private void writeCurrentIndex(File file) throws Exception {
        File temp = new File(file.getPath() + ".tmp");
        Object realm = null;
        try {
            realm = Class.forName("io.realm.Realm").getMethod("getDefaultInstance").invoke(null);
            try (android.util.JsonWriter writer = new android.util.JsonWriter(
                    new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                            new GZIPOutputStream(new java.io.BufferedOutputStream(
                                    new java.io.FileOutputStream(temp), 32 * 1024)),
                            java.nio.charset.StandardCharsets.UTF_8), 32 * 1024))) {
                writer.beginArray();
                String[] models = {"EPGChannel", "MovieModel", "SeriesModel"};
                for (int category = 0; category < 3; category++) {
                    writer.beginArray();
                    Object query = realm.getClass().getMethod("where", Class.class)
                            .invoke(realm, Class.forName("com.fenvozo.livestore.models." + models[category]));
                    for (Object item : (Iterable<?>) query.getClass().getMethod("findAll").invoke(query)) {
                        // The identity depends on `loadingM3u`, so M3U and account imports of the
                        // same item can produce different ids.
                        String identifier = PlaylistUpdateTracker.identity(item, category, loadingM3u);
                        if (!identifier.isEmpty()) writer.value(identifier);
                    }
                    writer.endArray();
                }
                writer.endArray();
            }
            if (!temp.renameTo(file)) throw new IOException("Index replacement failed");
        } finally {
            if (realm != null) {
                try {
                    realm.getClass().getMethod("close").invoke(realm);
                } catch (Exception ignored) {
                }
            }
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Returns null for a missing, unreadable or malformed index, so callers can fall back to empty
     * sets.
     */
    private HashSet<String>[] savedIndex(JSONObject portal) {
        try {
            return readIndex(readIndexFile(portal));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null set is ignored and write errors are dropped, leaving any earlier index in place.
     */
    private void saveIndex(JSONObject portal, HashSet<String>[] existing) {
        if (existing == null) return;
        try {
            writeIndex(indexFile(portal), existing);
        } catch (Exception ignored) {
        }
    }

    private void connect(JSONObject portal, int index) {
        connect(portal, index, 0, java.util.Collections.emptySet());
    }

    /**
     * Runs one connect attempt. `attempt` counts automatic retries and `skipped` holds server
     * addresses to avoid. Setup happens on the UI thread, scanning and staging on a worker thread,
     * and binding back on the UI thread after `CatalogueStore.quiesce`.
     */
    private void connect(JSONObject selected, int index, int attempt, Set<String> skipped) {
        if (connecting || recovering) return;
        // A leftover interrupted import is rolled back first, and this request is dropped.
        if (PlaylistGuard.interrupted(this)) {
            recoverInterrupted();
            return;
        }
        String rawUrl = selected.optString("url", "").trim();
        if (rawUrl.isEmpty()) {
            PlaylistDialogs.connectionError(this, selected,
                    "This playlist has no server address. Edit it and try again.");
            return;
        }
        FastHome.invalidate();
        // Only a first, non-update attempt may open through the cached home path. If that throws,
        // it falls through to a normal connect.
        if (attempt == 0 && !updateOnly && FastHome.canOpen(this, selected, index, contentCounts())) {
            try {
                FastHome.open(this, selected, index);
                return;
            } catch (Exception fastError) {
                android.util.Log.w("SupremeHome", "Cached entry unavailable; using normal login");
            }
        }
        // If the guard cannot be created, the attempt stops before any shared state changes.
        final PlaylistGuard guard;
        try {
            guard = new PlaylistGuard(this);
        } catch (Exception e) {
            PlaylistDialogs.connectionError(this, selected,
                    "The saved library could not be protected. Try again.");
            return;
        }
        importGuard = guard;
        dnsBackups.clear();
        dnsCurrent = "";
        pendingLibrary = "";
        failureMessage = null;
        activePosition = index;
        importRetries = attempt;
        // The skipped set is copied, since the caller may pass an immutable empty set and retries
        // add to it.
        rejectedImportDns = new LinkedHashSet<>(skipped);
        preparingLibrary = false;
        // `alreadyActive` decides where an update's old ids come from: the bound library, a held
        // cache or the saved index.
        boolean alreadyActive = CatalogueStore.key(selected).equals(
                CatalogueStore.state(this).getString("active_id", ""));
        activePortal = selected;
        updatingKey = updateKey(selected);
        loadingM3u = !rawUrl.contains("username=") || !rawUrl.contains("password=");
        connecting = true;
        loadStarted = false;
        finalizing = false;
        // This attempt's token; every deferred step below compares against it.
        int generation = ++requestGeneration;
        boolean refreshOnly = updateOnly;
        PlaylistUpdateTracker.end();
        existingIds = null;
        java.util.Arrays.fill(newlyAdded, -1);
        showLoading(selected.optString("name", "Playlist"));
        new Thread(() -> {
            java.util.ArrayList<String> backups = new java.util.ArrayList<>();
            boolean preloadedM3u = loadingM3u;
            final String[] finalUrl = new String[]{rawUrl};
            FastDns.Hit confirmed = null;
            if (!preloadedM3u) {
                // The callback publishes each scan as it starts, so the progress tick and
                // `cancelLoading` can reach it.
                FastDns.Scan scan = FastDns.scan(this, selected,
                        candidate -> dnsScan = candidate, skipped);
                // A cancelled or outdated attempt discards its guard silently.
                if (!connecting || generation != requestGeneration || scan.cancelled) {
                    guard.cancelled = true;
                    guard.discard();
                    return;
                }
                if (scan.working.isEmpty()) {
                    runOnUiThread(() -> {
                        if (connecting && generation == requestGeneration) {
                            cancelLoading(false);
                            PlaylistDialogs.connectionError(this, selected,
                                    "No connected server accepted this account after the connection checks. Check your login details or try again.");
                        }
                    });
                    return;
                }
                // The first working server becomes the load URL. The remaining candidates become
                // backups, minus those already rejected.
                confirmed = scan.working.get(0);
                finalUrl[0] = confirmed.url;
                backups.addAll(FastDns.backups(this, selected, scan, finalUrl[0]));
                // Iterating backwards keeps indexes valid while removing entries.
                for (int i = backups.size() - 1; i >= 0; i--) {
                    if (skipped.contains(FastDns.strip(backups.get(i)))) backups.remove(i);
                }
            }
            FastDns.Hit confirmedHit = confirmed;
            preparingLibrary = true;
            String held = CatalogueStore.cachedName(this, selected);
            heldCache = held == null ? "" : held;
            // A first, full connect to an account with a cached library opens that library instead of reloading
            boolean reuseCache = attempt == 0 && !refreshOnly && !loadingM3u && held != null;
            // Reuse binds the held cache itself; otherwise a new empty library is staged.
            String stagedName = reuseCache ? held : CatalogueStore.stage(this);
            pendingLibrary = stagedName;
            // A new library needs 8 MiB of headroom, while reusing a cache needs none. A shortfall
            // uses the "CACHE_SPACE" message as a marker for the dialog text.
            long requiredFreeBytes = reuseCache ? 0L : 8L * 1024 * 1024;
            try {
                if (!CatalogueCacheBudget.preflight(this, requiredFreeBytes)) {
                    throw new IOException("CACHE_SPACE");
                }
                CatalogueStore.saveCurrent(this);
                HashSet<String>[] sourceIds = null;
                if (refreshOnly) {
                    // Each source may return null, and the next line retries the saved index. E.g.
                    // a failed snapshot with no index file ends in `emptyIds()`, so every item
                    // loaded counts as new.
                    sourceIds = alreadyActive ? snapshotIds()
                            : held != null ? snapshotIds(held)
                            : savedIndex(selected);
                }
                if (sourceIds == null && refreshOnly) sourceIds = savedIndex(selected);
                final HashSet<String>[] finalSourceIds = sourceIds == null && refreshOnly
                        ? emptyIds() : sourceIds;
                // The guard prepares its switch off the UI thread, but is armed only on the UI
                // thread after the generation check.
                guard.prepareSwitch(stagedName);
                runOnUiThread(() -> {
                    if (!connecting || generation != requestGeneration) {
                        guard.discard();
                        CatalogueStore.release(stagedName);
                        if (held != null) CatalogueStore.release(held);
                        return;
                    }
                    try {
                        guard.arm();
                    } catch (Exception e) {
                        failed();
                        return;
                    }
                    // The first callback runs once the store is quiet. The second runs if that
                    // wait runs out.
                    CatalogueStore.quiesce(this, () -> {
                        if (!connecting || generation != requestGeneration) {
                            if (held != null) CatalogueStore.release(held);
                            return;
                        }
                        try {
                            CatalogueStore.bind(this, stagedName);
                            // Metadata comes from the staged library when reusing it, otherwise
                            // from the held cache if there is one.
                            CatalogueStore.restoreMetadata(this, reuseCache ? stagedName : held,
                                    held != null);
                            prefs.edit().putInt("playlist_position", index)
                                    .putBoolean("is_m3u", loadingM3u).commit();
                            // Reuse is accepted only when the bound counts equal the stored
                            // totals. Any mismatch throws, invalidates the cache, and fails
                            // through the guard.
                            if (reuseCache) {
                                CatalogueStore.authenticate(this, selected,
                                        confirmedHit, index);
                                int[] actual = contentCounts();
                                if (!java.util.Arrays.equals(actual, AccountStore.totals(this, selected))) {
                                    throw new IOException("Cached catalogue is incomplete");
                                }
                                CatalogueStore.complete(this, selected, actual);
                                guard.discard();
                                importGuard = null;
                                connecting = false;
                                finishProgress();
                                openHome();
                            } else {
                                // Full load: install the backups, start the id tracker with the
                                // old ids, then start loading and the storage watcher.
                                dnsBackups.clear();
                                dnsBackups.addAll(backups);
                                existingIds = finalSourceIds;
                                PlaylistUpdateTracker.begin(finalSourceIds, loadingM3u);
                                beginLoad(finalUrl[0]);
                                watchBudget(stagedName);
                            }
                        } catch (Exception e) {
                            if (reuseCache) CatalogueStore.invalidate(this, selected);
                            failed();
                        } finally {
                            // The held cache is released on every path through this callback.
                            if (held != null) CatalogueStore.release(held);
                        }
                    }, () -> {
                        if (held != null) CatalogueStore.release(held);
                        // A cancelled attempt's wait that runs out must not fail a newer one.
                        if (connecting && generation == requestGeneration) failed();
                    });
                });
            } catch (Exception storageIssue) {
                // Storage errors release the hold right away and report on the UI thread, only if
                // this attempt is still current.
                if (held != null) CatalogueStore.release(held);
                runOnUiThread(() -> {
                    if (connecting && generation == requestGeneration) {
                        if ("CACHE_SPACE".equals(storageIssue.getMessage())) {
                            failureMessage = "Not enough space within the 500 MB library and artwork limit. Saved libraries have been kept.";
                        }
                        failed();
                    }
                });
            }
        }, "PlaylistLibrary").start();
    }

    /**
     * Polls every 750 ms while this attempt is loading into `target`, needing 4 MiB free. A
     * shortfall fails the attempt after rechecking on the UI thread, and the loop ends as soon as
     * the pending library changes.
     */
    private void watchBudget(String target) {
        new Thread(() -> {
            while (connecting && target.equals(pendingLibrary)) {
                try {
                    Thread.sleep(750);
                } catch (InterruptedException ignored) {
                    return;
                }
                if (!connecting || !target.equals(pendingLibrary)) return;
                if (!CatalogueCacheBudget.preflight(this, 4L * 1024 * 1024)) {
                    runOnUiThread(() -> {
                        if (connecting && target.equals(pendingLibrary)) {
                            failureMessage = "This full catalogue cannot fit within the 500 MB library and artwork limit. Your previous library is safe.";
                            failed();
                        }
                    });
                    return;
                }
            }
        }, "PlaylistStorageLimit").start();
    }

    /**
     * Removing both callbacks stops a late timeout or tick from acting on a finished attempt. The
     * cache trim runs after the dialog closes.
     */
    private void finishProgress() {
        if (timeout != null) handler.removeCallbacks(timeout);
        if (progressTick != null) handler.removeCallbacks(progressTick);
        hideLegacyLoading();
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        CatalogueCacheBudget.requestTrim(this);
    }

    /**
     * Home access is granted before the intent starts, and the activity finishes so Back does not
     * return here.
     */
    private void openHome() throws Exception {
        Class.forName("com.cytevan.supreme.NavGate").getMethod("allowHome").invoke(null);
        Intent home = new Intent(this, Class.forName("com.fenvozo.livestore.activities.HomeActivity"));
        home.putExtra("nav_home", true);
        startActivity(home);
        finish();
    }

    /**
     * Starts loading from one server URL. It runs for the first server and again for each backup,
     * and replaces the previous 90-second timeout each time.
     */
    private void beginLoad(String targetUrl) {
        if (!connecting) return;
        // A backup server's load comes after the date was cleared, so the first one's value stays.
        boolean firstLoad = !loadStarted;
        preparingLibrary = false;
        dnsCurrent = targetUrl;
        loadStarted = true;
        if (timeout != null) handler.removeCallbacks(timeout);
        if (dnsTimeout != null) handler.removeCallbacks(dnsTimeout);
        timeout = () -> failed();
        handler.postDelayed(timeout, 90000);
        // Only account logins can fail over; an M3U load has no backups.
        dnsAuthenticating = !loadingM3u;
        try {
            setStop(false);
            // An update saves the previous date and resets it to 0 before the first load;
            // `cancelLoading` writes it back.
            if (updateOnly && firstLoad) {
                Object preferences = helper();
                previousUpdateDate = ((Number) call(preferences,
                        "getSharedPreferenceLastPlaylistDate", new Class<?>[0])).longValue();
                call(preferences, "setSharedPreferenceLastPlaylistDate",
                        new Class<?>[]{Long.TYPE}, 0L);
            }
            WordModels models = (WordModels) Class.forName("com.fenvozo.livestore.helper.GetSharedInfo")
                    .getMethod("getWordModel", Context.class).invoke(null, this);
            // URLs with both credential parameters go to the account login, and all others to the
            // M3U reload.
            if (targetUrl.contains("username=") && targetUrl.contains("password="))
                goToLogin(targetUrl, models);
            else reloadM3UData(targetUrl, models);
        } catch (Exception e) {
            failed();
        }
    }

    private Object dnsCall;
    private Runnable dnsTimeout;
    private ArrayDeque<String> dnsBackups = new ArrayDeque<>();
    private String dnsCurrent = "";

    /**
     * Registers the in-flight login request and starts a 4-second timer. If the login is still
     * pending when the timer fires, it is treated as a failure and the next backup is tried. A new
     * call replaces the old timer.
     */
    public void dnsTrack(Object call) {
        dnsCall = call;
        if (dnsTimeout != null) handler.removeCallbacks(dnsTimeout);
        dnsTimeout = () -> {
            if (connecting && dnsAuthenticating) dnsLoginFailed();
        };
        handler.postDelayed(dnsTimeout, 4000);
    }

    /**
     * The field is cleared before cancelling, so a second call cannot cancel the same request
     * again. Cancel errors are ignored.
     */
    private void cancelDnsCall() {
        Object call = dnsCall;
        dnsCall = null;
        if (call != null) {
            try {
                LiveMenus.call(call, "cancel");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * After acceptance, a later failure report goes through `failed()` instead of trying another
     * server.
     */
    public void dnsLoginAccepted() {
        dnsCall = null;
        dnsAuthenticating = false;
        if (dnsTimeout != null) handler.removeCallbacks(dnsTimeout);
    }

    /**
     * Moves to the next backup server. E.g. with backups [b1, b2], the first failure loads b1, the
     * second b2 and the third fails the attempt.
     */
    public void dnsLoginFailed() {
        if (!connecting || !dnsAuthenticating) return;
        cancelDnsCall();
        if (dnsTimeout != null) handler.removeCallbacks(dnsTimeout);
        String next = dnsBackups.poll();
        if (next == null) {
            dnsAuthenticating = false;
            failed();
            return;
        }
        // Raising the token makes pending callbacks from the abandoned server return without
        // acting.
        requestGeneration++;
        if (progressCard != null)
            progressCard.scanning("Trying another connected server…");
        beginLoad(next);
    }

    public boolean isConnecting() { return connecting || recovering; }

    private void hideLegacyLoading() {
        try {
            Class.forName("com.cytevan.supreme.LoadProgress")
                    .getMethod("forceHide", Activity.class).invoke(null, this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The key uses `String.hashCode` of the URL, so editing the URL gives the account a new update
     * key.
     */
    private String updateKey(JSONObject portal) {
        return "playlist_updated_" + portal.optString("url").hashCode();
    }

    /**
     * Builds the four actions: open, update, edit and delete. Open clears `updateOnly`. Update
     * sets `LoadProgress.forceFullSync` and `updateOnly` before connecting.
     */
    private void showPlaylistActions(JSONObject portal, int index) {
        if (connecting || recovering || portal == null) return;
        hideLegacyLoading();
        PlaylistDialogs.actions(this, portal, AccountStore.when(this, portal), () -> {
            updateOnly = false;
            connect(portal, index);
        }, () -> {
            try {
                Class.forName("com.cytevan.supreme.LoadProgress")
                        .getField("forceFullSync").setBoolean(null, true);
            } catch (Exception ignored) {
            }
            updateOnly = true;
            connect(portal, index);
        }, () -> showAddPlaylistDlgFragment(index),
                () -> deletePlaylist(portal, index));
    }

    /**
     * After confirmation it invalidates the cached library, rebuilds "urls" without the entry and
     * shifts the selected position. E.g. with position 3, deleting 1 leaves 2; deleting the
     * selected entry gives -1; position 0 stays 0.
     */
    private void deletePlaylist(JSONObject portal, int index) {
        DialogStyle.builder(new AlertDialog.Builder(this)
                .setTitle("Delete playlist?").setMessage(portal.optString("name", "Playlist"))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> {
                    try {
                        CatalogueStore.invalidate(this, portal);
                        JSONObject model = new JSONObject(prefs.getString("APP_INFO_MODEL", "{}"));
                        JSONArray source = model.optJSONArray("urls");
                        JSONArray remaining = new JSONArray();
                        if (source != null) {
                            for (int item = 0; item < source.length(); item++) {
                                if (item != index) remaining.put(source.get(item));
                            }
                        }
                        model.put("urls", remaining);
                        int selected = prefs.getInt("playlist_position", -1);
                        prefs.edit().putString("APP_INFO_MODEL", model.toString())
                                .putInt("playlist_position",
                                        selected == index ? -1
                                                : selected > index ? selected - 1 : selected)
                                .commit();
                        render();
                    } catch (Exception e) {
                        Toast.makeText(this, "Unable to delete playlist", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Starts from the stored startup counts and replaces each category the default realm can
     * count. If the realm cannot open, the stored counts are returned unchanged.
     */
    private int[] contentCounts() {
        int[] counts = {prefs.getInt("startup_live_count", 0),
                prefs.getInt("startup_movie_count", 0), prefs.getInt("startup_series_count", 0)};
        Object realm = null;
        try {
            realm = Class.forName("io.realm.Realm").getMethod("getDefaultInstance").invoke(null);
            String[] models = {"EPGChannel", "MovieModel", "SeriesModel"};
            for (int category = 0; category < models.length; category++) {
                try {
                    Object query = realm.getClass().getMethod("where", Class.class)
                            .invoke(realm, Class.forName("com.fenvozo.livestore.models." + models[category]));
                    counts[category] = ((Number) query.getClass().getMethod("count").invoke(query)).intValue();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (realm != null) {
                try {
                    realm.getClass().getMethod("close").invoke(realm);
                } catch (Exception ignored) {
                }
            }
        }
        return counts;
    }

    private HashSet<String>[] snapshotIds() {
        return snapshotIds(null);
    }

    /**
     * A null name snapshots the default realm; a name opens that library's configuration. Any
     * Throwable returns null, so callers fall back to the saved index.
     */
    private HashSet<String>[] snapshotIds(String libraryName) {
        HashSet<String>[] ids = new HashSet[3];
        for (int category = 0; category < 3; category++) ids[category] = new HashSet<>();
        Object realm = null;
        try {
            realm = libraryName == null
                    ? Class.forName("io.realm.Realm").getMethod("getDefaultInstance").invoke(null)
                    : Class.forName("io.realm.Realm")
                    .getMethod("getInstance", Class.forName("io.realm.RealmConfiguration"))
                    .invoke(null, CatalogueStore.configuration(libraryName));
            String[] models = {"EPGChannel", "MovieModel", "SeriesModel"};
            for (int category = 0; category < models.length; category++) {
                Object query = realm.getClass().getMethod("where", Class.class)
                        .invoke(realm, Class.forName("com.fenvozo.livestore.models." + models[category]));
                for (Object item : (Iterable<?>) query.getClass().getMethod("findAll").invoke(query)) {
                    String identifier = PlaylistUpdateTracker.identity(item, category, loadingM3u);
                    if (!identifier.isEmpty()) ids[category].add(identifier);
                }
            }
        } catch (Throwable e) {
            android.util.Log.w("SupremeUpdate", "Could not compare content identifiers");
            return null;
        } finally {
            if (realm != null) {
                try {
                    realm.getClass().getMethod("close").invoke(realm);
                } catch (Exception ignored) {
                }
            }
        }
        return ids;
    }

    private void showUpdateResult() {
        PlaylistDialogs.result(this, activePortal, newlyAdded);
    }

    /**
     * Reads a static int from `LoadProgress` by field name, returning 0 when the field is missing
     * or unreadable.
     */
    private int loadNumber(String name) {
        try {
            java.lang.reflect.Field field = Class.forName("com.cytevan.supreme.LoadProgress").getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Opens the progress dialog, whose cancel button cancels without an error. A 250 ms tick keeps
     * refreshing it until connecting ends or the dialog is gone.
     */
    private void showLoading(String title) {
        hideLegacyLoading();
        progressCard = PlaylistDialogs.progress(this, activePortal, updateOnly, () -> cancelLoading(false));
        progress = progressCard.dialog;
        progressTick = new Runnable() {
            @Override
            public void run() {
                if (!connecting || progress == null) return;
                PlaylistUpdateTracker.State state = PlaylistUpdateTracker.state();
                for (int category = 0; category < 3; category++) newlyAdded[category] = state.added[category];
                if (!loadStarted) {
                    FastDns.Scan scan = dnsScan;
                    // Before loading, the status shows the library, slow-scan or quick-scan
                    // message, with an Arabic wording when `ThemeKit.arabic` is true.
                    boolean ar = ThemeKit.arabic(StartupPlaylistActivity.this);
                    progressCard.scanning(preparingLibrary
                            ? (ar ? "جارٍ تجهيز المكتبة المحفوظة…"
                                : "Preparing saved library…")
                            : scan != null && scan.recovered
                            ? (ar ? "جارٍ التحقق من الخوادم الأبطأ…"
                                : "Checking slower connected servers…")
                            : (ar ? "فحص سريع للخوادم المتصلة…"
                                : "Checking connected servers · quick scan"));
                } else {
                    // Categories not yet ready show the stored totals. E.g. with stored {500,
                    // 1200, 300} and channels ready at 480, it shows {480, 1200, 300}.
                    int[] actual = AccountStore.totals(StartupPlaylistActivity.this, activePortal);
                    for (int category = 0; category < 3; category++) {
                        if (state.ready[category]) actual[category] = state.loaded[category];
                    }
                    progressCard.updateTotals(actual, state.added, state.ready, state.completed);
                }
                handler.postDelayed(this, 250);
            }
        };
        handler.post(progressTick);
    }

    private void failed() {
        cancelLoading(true);
    }

    private void cancelLoading(boolean showError) {
        cancelLoading(showError, null);
    }

    /**
     * Returns at once when nothing is connecting, so repeated failures produce one dialog. It
     * stops DNS work, restores the update date, resets the flags, and then either rolls back or
     * discards, depending on whether the library may have changed.
     */
    private void cancelLoading(boolean showError, Runnable afterRollback) {
        if (!connecting) return;
        if (!heldCache.isEmpty()) {
            CatalogueStore.release(heldCache);
            heldCache = "";
        }
        cancelDnsCall();
        dnsAuthenticating = false;
        if (dnsTimeout != null) handler.removeCallbacks(dnsTimeout);
        FastDns.Scan scan = dnsScan;
        if (scan != null) scan.close();
        dnsScan = null;
        dnsBackups.clear();
        // The date was zeroed only in `beginLoad`, so it is restored only if loading started.
        if (updateOnly && loadStarted) {
            try {
                call(helper(), "setSharedPreferenceLastPlaylistDate",
                        new Class<?>[]{Long.TYPE}, previousUpdateDate);
            } catch (Exception ignored) {
            }
        }
        connecting = false;
        updateOnly = false;
        finalizing = false;
        requestGeneration++;
        // `afterRollback` runs only if no later increment happens, e.g. a back press during
        // recovery cancels a queued retry.
        int generation = requestGeneration;
        if (timeout != null) handler.removeCallbacks(timeout);
        // The stop and busy flags are reset only when a load was actually started.
        if (loadStarted) {
            setStop(true);
            try {
                Class.forName("com.fenvozo.livestore.apps.BaseActivity").getMethod("setBusy", boolean.class).invoke(null, false);
            } catch (Exception ignored) {
            }
        }
        if (progressTick != null) handler.removeCallbacks(progressTick);
        PlaylistUpdateTracker.end();
        existingIds = null;
        hideLegacyLoading();
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        PlaylistGuard guard = importGuard;
        importGuard = null;
        // A started load or an armed guard may have changed data, so rollback runs on a worker
        // thread with `recovering` set.
        if (guard != null && (loadStarted || guard.armed)) {
            recovering = true;
            new Thread(() -> {
                boolean restored = false;
                try {
                    guard.rollback();
                    restored = true;
                } catch (Exception e) {
                    android.util.Log.e("SupremePlaylist", "Saved library recovery failed", e);
                }
                final boolean finalRestored = restored;
                runOnUiThread(() -> {
                    recovering = false;
                    boolean pointerRestored = false;
                    try {
                        // After a pointer-only switch, the old binding is restored, or the
                        // override is cleared if the activity is ending, and the target library is
                        // abandoned.
                        if (guard.pointerOnly) {
                            if (!isFinishing() && !isDestroyed()) {
                                CatalogueStore.restoreBinding(this, guard.previousName);
                            } else {
                                CatalogueStore.clearOverride();
                            }
                            CatalogueStore.abandon(this, guard.targetName);
                            pointerRestored = true;
                        } else {
                            Object live = LiveMenus.get(this, "realm");
                            if (live != null) live.getClass().getMethod("refresh").invoke(live);
                            pointerRestored = true;
                        }
                    } catch (Exception ignored) {
                    }
                    if (!isFinishing() && !isDestroyed()) {
                        render();
                        // A successful rollback runs the queued retry. Otherwise a dialog shows
                        // when requested or when restoring failed, with a fixed message if the
                        // rollback threw.
                        if (finalRestored && pointerRestored && afterRollback != null && generation == requestGeneration) {
                            afterRollback.run();
                        } else if (showError || !finalRestored || !pointerRestored) {
                            PlaylistDialogs.connectionError(this, activePortal,
                                    finalRestored ? failureMessage
                                            : "The saved library could not be restored. Please reconnect your playlist.");
                        }
                    }
                });
            }, "PlaylistRollback").start();
        } else {
            // Nothing was armed or loaded: the guard's preferences are restored, and the staged
            // library is abandoned.
            if (guard != null) {
                guard.cancelled = true;
                guard.restorePreferences();
                guard.discard();
            }
            if (!pendingLibrary.isEmpty()) CatalogueStore.abandon(this, pendingLibrary);
            if (showError)
                PlaylistDialogs.connectionError(this, activePortal, failureMessage);
        }
    }

    /**
     * Handles counts below the limits. An account import on an automatic server retries on a
     * different server while `importRetries` is below 2, so there are at most three attempts.
     * Otherwise the attempt fails.
     */
    private void incompleteCatalogue(CatalogueAcceptance.Incomplete incomplete) {
        failureMessage = incomplete.getMessage();
        // Retry on another automatic server while one remains that was not rejected yet
        if (!loadingM3u && importRetries < 2 && FastDns.automatic(this, activePortal)) {
            Set<String> skipped = new LinkedHashSet<>(rejectedImportDns);
            // The current server joins the rejected set, and a retry is made only if some endpoint
            // is still outside that set.
            skipped.add(FastDns.strip(dnsCurrent));
            boolean hasAlternate = false;
            for (String endpoint : FastDns.endpoints(this, activePortal)) {
                if (!skipped.contains(FastDns.strip(endpoint))) {
                    hasAlternate = true;
                    break;
                }
            }
            if (!hasAlternate) {
                failed();
                return;
            }
            JSONObject retryPortal;
            try {
                // The account is copied through its JSON text, so the retry is unaffected by later
                // changes to `activePortal`.
                retryPortal = new JSONObject(activePortal.toString());
            } catch (Exception e) {
                failed();
                return;
            }
            int retryIndex = activePosition;
            int nextAttempt = importRetries + 1;
            boolean refreshOnly = updateOnly;
            // The retry starts only after rollback, and only if that list position still holds the
            // same account on automatic servers.
            cancelLoading(false, () -> {
                try {
                    if (!FastHome.same(retryPortal, FastHome.selected(this, retryIndex))
                            || !FastDns.automatic(this, retryPortal)) return;
                    // `cancelLoading` cleared `updateOnly`, so the retry restores the captured
                    // value.
                    updateOnly = refreshOnly;
                    connect(retryPortal, retryIndex, nextAttempt, skipped);
                } catch (Exception e) {
                    PlaylistDialogs.connectionError(this, retryPortal,
                            "The incomplete update was discarded. Your saved library is available.");
                }
            });
            return;
        }
        failed();
    }

    @Override
    public void doNextTask(boolean success) {
        runOnUiThread(() -> {
            if (!connecting || finalizing) return;
            if (!success) {
                if (dnsAuthenticating) {
                    dnsLoginFailed();
                    return;
                }
                failed();
                return;
            }
            finalizing = true;
            if (timeout != null) handler.removeCallbacks(timeout);
            timeout = () -> failed();
            handler.postDelayed(timeout, 120000);
            int generation = requestGeneration;
            boolean wasUpdating = updateOnly;
            new Thread(() -> {
                int[] actual;
                HashSet<String>[] loadedIds;
                int[] added;
                File pending = null;
                try {
                    actual = contentCounts();
                    // Each limit is the larger of the stored total and the old id count. E.g.
                    // stored 100 and 120 old ids makes the limit 120.
                    int[] limits = AccountStore.totals(this, activePortal);
                    if (existingIds != null) {
                        for (int category = 0; category < 3; category++) {
                            limits[category] = Math.max(limits[category], existingIds[category].size());
                        }
                    }
                    // Throws `CatalogueAcceptance.Incomplete` when the counts fall short; it is
                    // routed to `incompleteCatalogue`.
                    CatalogueAcceptance.validate(limits, actual);
                    loadedIds = wasUpdating ? snapshotIds() : null;
                    PlaylistUpdateTracker.State state = PlaylistUpdateTracker.state();
                    added = state.added;
                    // Tracker counts are trusted only when every category finished and matches the stored rows
                    boolean exact = state.completed == 3 && loadedIds != null;
                    for (int category = 0; category < 3 && exact; category++) {
                        exact = state.ready[category]
                                && state.added[category] >= 0
                                && state.loaded[category] == actual[category]
                                && loadedIds[category].size() == actual[category];
                    }
                    // Falls back to a set difference. E.g. old {a, b} and loaded {b, c, d} give 2
                    // new items.
                    if (wasUpdating && loadedIds != null && existingIds != null && !exact) {
                        for (int category = 0; category < 3; category++) {
                            HashSet<String> newItems = new HashSet<>(loadedIds[category]);
                            newItems.removeAll(existingIds[category]);
                            added[category] = newItems.size();
                        }
                    }
                    // The index is written to a unique pending file and renamed into place only
                    // after the commit succeeds.
                    pending = new File(getFilesDir(),
                            "playlist-index-pending-" + java.util.UUID.randomUUID() + ".gz");
                    if (loadedIds != null) writeIndex(pending, loadedIds);
                    else writeCurrentIndex(pending);
                    // A zero-byte preflight checks the library is still within its budget after
                    // the load.
                    if (!CatalogueCacheBudget.preflight(this, 0L)) {
                        throw new IOException("CACHE_SPACE");
                    }
                } catch (Exception error) {
                    // The pending file is deleted before reporting, so a failed finalization
                    // leaves no partial index.
                    if (pending != null) pending.delete();
                    runOnUiThread(() -> {
                        if (!connecting || generation != requestGeneration) return;
                        if (error instanceof CatalogueAcceptance.Incomplete) {
                            incompleteCatalogue((CatalogueAcceptance.Incomplete) error);
                        } else {
                            if ("CACHE_SPACE".equals(error.getMessage())) {
                                failureMessage = "This full catalogue cannot fit within the 500 MB library and artwork limit. Your previous library is safe.";
                            }
                            failed();
                        }
                    });
                    return;
                }
                File file = pending;
                runOnUiThread(() -> {
                    if (!connecting || generation != requestGeneration) {
                        if (file != null) file.delete();
                        return;
                    }
                    try {
                        for (int category = 0; category < 3; category++)
                            newlyAdded[category] = added[category];
                        // An update always stores now, and a first import with no stored time also
                        // stores now. Otherwise 0 is passed.
                        long updated = wasUpdating ? System.currentTimeMillis()
                                : AccountStore.updated(activePortal) == 0
                                ? System.currentTimeMillis() : 0;
                        AccountStore.record(this, activePortal, actual, updated);
                        if (progressCard != null)
                            progressCard.updateTotals(actual, added, new boolean[]{true, true, true}, 3);
                        // The last-playlist date is stored in seconds, unlike the millisecond
                        // times used elsewhere here.
                        call(helper(), "setSharedPreferenceLastPlaylistDate",
                                new Class<?>[]{Long.TYPE}, System.currentTimeMillis() / 1000);
                        // These counts are the fallback `contentCounts` uses when the realm cannot
                        // be read.
                        prefs.edit()
                                .putInt("startup_live_count", actual[0])
                                .putInt("startup_movie_count", actual[1])
                                .putInt("startup_series_count", actual[2]).commit();
                        CatalogueStore.complete(this, activePortal, actual);
                        if (importGuard != null) {
                            String previous = importGuard.previousName;
                            importGuard.discard();
                            importGuard = null;
                            // The previous library is abandoned unless it is still the bound one,
                            // as it is when a reused cache is the same library.
                            if (!previous.equals(CatalogueStore.name(this))) {
                                CatalogueStore.abandon(this, previous);
                            }
                        }
                        if (file != null) {
                            File output = indexFile(activePortal);
                            // If the rename fails, both files are deleted, so the next update
                            // falls back to a snapshot instead of a stale index.
                            if (!file.renameTo(output)) {
                                output.delete();
                                file.delete();
                            }
                        }
                        // `connecting` is cleared before the dialog closes, so the progress tick
                        // stops at its next check.
                        connecting = false;
                        finalizing = false;
                        finishProgress();
                        PlaylistUpdateTracker.end();
                        existingIds = null;
                        if (wasUpdating) {
                            prefs.edit().putLong(updatingKey, System.currentTimeMillis()).apply();
                            updateOnly = false;
                            render();
                            showUpdateResult();
                        } else {
                            openHome();
                        }
                    } catch (Exception e) {
                        if (file != null) file.delete();
                        // `connecting` may already be false at this point, and `cancelLoading`
                        // does nothing unless it is true.
                        connecting = true;
                        failed();
                    }
                });
            }, "PlaylistFinalize").start();
        });
    }

    @Override
    public void onDestroy() {
        // Cancels silently, with a rollback if needed, so no worker callback later touches this
        // destroyed activity.
        if (connecting) cancelLoading(false);
        if (progressTick != null) handler.removeCallbacks(progressTick);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editors' Voice key waits for the recognizer here.
        if (VoiceInput.result(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // During recovery, Back only invalidates the current token, which drops a queued retry,
        // and the screen stays open.
        if (recovering) {
            requestGeneration++;
            return;
        }
        // During a connect, Back cancels without an error dialog.
        if (connecting) {
            cancelLoading(false);
            return;
        }
        super.onBackPressed();
    }
}
