/*
 * Logs a user into a streaming portal and loads live channels, movies and series into a local
 * Realm store, plus category lists in shared preferences, then reports the result through
 * doNextTask. There are two paths. The API path chains Retrofit calls (login, then live, VOD and
 * series categories, then stream lists), each started from the previous callback. The M3U path
 * downloads one playlist, splits it by URL into channels, movies and series, and builds categories
 * from the items themselves. Every step checks is_stop before moving on; the API steps share the
 * error_count retry counter, and the static busy flag guards the M3U download. Stored data is
 * wiped when the derived user id changes, and each stream stage reuses stored rows while the last
 * playlist time plus the update period has not passed.
 */
package com.fenvozo.livestore.apps;

import android.accounts.NetworkErrorException;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.helper.CategorySyncHelper;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.EpisodeModel;
import com.fenvozo.livestore.models.LoginResponse;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.ResumeModel;
import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.net.FetchChannelsTask;
import com.fenvozo.livestore.net.FetchEpisodeTask;
import com.fenvozo.livestore.net.FetchM3uItemsTask;
import com.fenvozo.livestore.net.FetchVideosTask;
import com.fenvozo.livestore.net.NetworkTask;
import com.fenvozo.livestore.remote.RetroClass;
import com.fenvozo.livestore.utils.Utils;
import com.cytevan.supreme.CatalogueStore;
import com.cytevan.supreme.DnsRace;
import com.cytevan.supreme.FastDns;
import com.cytevan.supreme.LoadProgress;
import com.cytevan.supreme.PlaylistGuard;
import com.cytevan.supreme.PlaylistUpdateTracker;
import com.cytevan.supreme.StartupPlaylistActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import iptv.m3u.parser.M3UItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base activity that holds the login state and the loading pipeline. Subclasses start it with
 * goToLogin, goToXUILogin or reloadM3UData, and receive the outcome by overriding doNextTask.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Localized strings used for the fixed category names and for toasts; each entry method
     * replaces it with the WordModels it receives.
     */
    public WordModels wordModels = new WordModels();
    /**
     * Realm instance opened in onCreate. Every read and write transaction in this class goes
     * through it.
     */
    public Realm realm;
    /**
     * Credentials and profile id set by the login methods. Every API request below reads user and
     * password from these fields, not from parameters.
     */
    public String user, password, user_id;
    public PreferenceHelper preferenceHelper;

    /**
     * At most one task of each kind is kept. A new fetch aborts the previous task if it has not
     * completed, so an earlier result cannot arrive after a newer request.
     */
    private NetworkTask<Void, Void, List<M3UItem>> fetchM3uItemsTask;
    private NetworkTask<Void, Void, List<EPGChannel>> fetchChannelsTask;
    private NetworkTask<Void, Void, List<EpisodeModel>> fetchEpisodesTask;
    private NetworkTask<Void, Void, List<MovieModel>> fetchVideosTask;
    /**
     * Scratch map reused by the live, movie and series category builders, each of which resets it.
     * Keys have the form "<millis>!@#%<category name>" and values are the plain name.
     */
    private HashMap<String, String> categoryHashMap;
    /**
     * Series name mapped to its episodes, rebuilt on each call to getSeriesFromEpisodes.
     */
    private HashMap<String, List<EpisodeModel>> episodeModelHashMap;
    /**
     * Shared retry counter for the login and category requests. It is reset to 0 by a successful
     * response and is not reset when a stage gives up. A stage entered after another stage used up
     * its retries therefore gets no retries of its own until some response succeeds.
     */
    public int error_count = 0;
    /**
     * Once true, the pending callbacks stop starting the next step. Requests already in flight are
     * not cancelled by this flag.
     */
    public boolean is_stop = false;
    public static boolean busy;

    /**
     * Application singleton that receives the channel, movie and series item lists split out of an
     * M3U playlist.
     */
    private final LTVApp app = LTVApp.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Realm
        Realm.init(this);
        // Realm.init must run before this builder. allowWritesOnUiThread is needed because the
        // Retrofit callbacks, which run on the main thread on Android, call executeTransaction
        // directly.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(CatalogueStore.name(this))
                .schemaVersion(1)
                .allowWritesOnUiThread(true)
                .build();
        // Makes this the default configuration, so Realm.getDefaultInstance elsewhere opens the
        // same store file.
        Realm.setDefaultConfiguration(config);
        realm = Realm.getInstance(config);

        // Attached only after the Realm instance is open, and detached in onDestroy before the
        // activity is torn down.
        CatalogueStore.attach(this);
    }

    @Override
    public void onDestroy() {
        // Detaches before super.onDestroy, mirroring the attach at the end of onCreate.
        CatalogueStore.detach(this);
        super.onDestroy();
    }

    /**
     * The getter and setter are static synchronized, so both lock on the class and one flag is
     * shared by every activity instance.
     */
    public synchronized static boolean isBusy() {
        return busy;
    }

    public static synchronized void setBusy(boolean busy) {
        BaseActivity.busy = busy;
    }

    /**
     * Callers pass as startIndex the number of fixed leading entries: 0 for VOD and series lists,
     * and 5 plus the custom group count for live lists.
     */
    public void reorderSavedCategoryModels(List<CategoryModel> categoryModels, List<CategoryModel> sharedModels, int startIndex) {
        CategorySyncHelper.reorderSavedCategoryModels(categoryModels, sharedModels, startIndex);
    }

    /**
     * Entry point for a portal URL that carries username and password as query parameters. It
     * picks the address to use, stores the server and the profile, and starts authentication. Any
     * exception from parsing or preparation shows the correct-address alert and reports failure
     * through doNextTask(false).
     */
    @SuppressWarnings("unchecked")
    public void goToLogin(String s, WordModels w) {
        // resolve the server address to log in with
        DnsRace.activateFamily(this, s);
        // The chosen address replaces s for the rest of the method, so the stored server, the
        // credentials and the later retries all use it.
        s = FastDns.choose(this, s);

        preferenceHelper = new PreferenceHelper(this);
        if (!is_stop) try {

            wordModels = w;
            // Removes every space, including inner ones, before URL parsing; a malformed result
            // throws MalformedURLException into the catch below.
            s = s.replaceAll(" ", "");
            // Parsed only to validate the string; the server URL that is stored comes from
            // FastDns.base(s).
            URL portalUrl = new URL(s.trim());

            String server_url = portalUrl.getProtocol() + "://" + portalUrl.getAuthority();
            preferenceHelper.setSharedPreferenceServerUrl(FastDns.base(s));

            Uri uri = Uri.parse(s);
            // Uri.getQueryParameter returns null for a missing parameter, so user or password can
            // be null here.
            user = uri.getQueryParameter("username");
            password = uri.getQueryParameter("password");

            String uid = preferenceHelper.getSharedPreferenceUserId();
            // The returned id is compared with the stored one to detect a different account.
            user_id = CategorySyncHelper.prepareProfileLogin(this, s, user, password);

            // A different account wipes every Realm object, so channels, movies, episodes and
            // series of the previous profile are not shown under the new one.
            if (!uid.equalsIgnoreCase(user_id)) {
                realm.executeTransaction(realm -> {
                    realm.deleteAll();
                });
                preferenceHelper.setSharedPreferenceUserId(user_id);
            }
            preferenceHelper.setSharedPreferenceUserId(user_id);

            // authentication reads the server URL saved just above, so it must run after
            // setSharedPreferenceServerUrl.
            authentication(s);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Shown for any exception in the block, including a null stored user id reaching
            // equalsIgnoreCase.
            Toast.makeText(this, w.getAdd_correct_alert(), Toast.LENGTH_SHORT).show();
            doNextTask(false);
        }
    }

    public void goToXUILogin(String s, WordModels w) {
        preferenceHelper = new PreferenceHelper(this);
        if (!is_stop) try {

            wordModels = w;
            s = s.replaceAll(" ", "");
            user_id = Utils.getUserId(s);
            URL portalUrl = new URL(s.trim());
            preferenceHelper.setSharedPreferenceServerUrl(portalUrl.getProtocol() + "://" + portalUrl.getAuthority());

            // Both values are parsed from the full string s, after the spaces have been removed.
            user = GetSharedInfo.getXUIUsername(s);
            password = GetSharedInfo.getXUIPassword(s);

            String uid = preferenceHelper.getSharedPreferenceUserId();
            user_id = CategorySyncHelper.prepareProfileLogin(this, s, user, password);

            if (!uid.equalsIgnoreCase(user_id)) {
                realm.executeTransaction(realm -> {
                    realm.deleteAll();
                });
                preferenceHelper.setSharedPreferenceUserId(user_id);
            }
            preferenceHelper.setSharedPreferenceUserId(user_id);

            authentication(s);
        } catch (Exception ignored) {
            // The exception is dropped without a stack trace; the user sees only the alert, and
            // the caller gets doNextTask(false).
            Toast.makeText(this, w.getAdd_correct_alert(), Toast.LENGTH_SHORT).show();
            doNextTask(false);
        }
    }

    /**
     * Called with true when loading finishes, including when a stage was skipped or failed late,
     * and with false on login or playlist failure.
     */
    public void doNextTask(boolean success) {
        // Empty base implementation - subclasses can override if needed
    }

    /**
     * Only sets the flag; see is_stop for its effect on running steps.
     */
    public void setStop(boolean is_stop) {
        this.is_stop = is_stop;
    }

    /**
     * Logs in against the stored server URL. On an active account it starts the category chain;
     * otherwise it falls back to alternative addresses, retries, or the M3U path. s is kept so
     * that fallback can reuse the same portal string.
     */
    private void authentication(String s) {
        try {
            // Building the service or the call can throw; the outer catch then goes straight to
            // the M3U path with the M3U flag set.
            final Call<LoginResponse> loginCall = RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).authentication(user, password);
            // Registered before enqueue, so the call is tracked from the moment it starts.
            FastDns.track(this, loginCall);
            loginCall.enqueue(new Callback<LoginResponse>() {
                {
                    // Instance initializer of the anonymous callback: it tags this callback with
                    // the activity as soon as it is created, before enqueue uses it.
                    PlaylistGuard.tag(this, BaseActivity.this);
                }

                public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                    // When the guard rejects this callback, the response is ignored entirely: no
                    // retry, no fallback and no doNextTask.
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    // Covers an empty body (including a non-2xx response, where Retrofit's body()
                    // is null) and a body without user_info or status.
                    if (response.body() == null || response.body().getUser_info() == null || response.body().getUser_info().getStatus() == null) {
                        // For the startup playlist screen, failure is handed to FastDns, and
                        // neither rotation nor M3U fallback happens here.
                        if (BaseActivity.this instanceof StartupPlaylistActivity) {
                            FastDns.loginFailed(BaseActivity.this);
                            return;
                        }
                        // A non-null result is another address for the same portal; login restarts
                        // with it through goToLogin, which repeats address choice and profile
                        // preparation.
                        String rotated = DnsRace.next(BaseActivity.this, s);
                        if (rotated != null) {
                            goToLogin(rotated, wordModels);
                            return;
                        }
                        // With no address left, the portal string is loaded as an M3U playlist
                        // with the M3U flag cleared. The failure branch below sets it instead.
                        preferenceHelper.setSharedPreferenceISM3U(false);
                        reloadM3UData(s, wordModels);
                    } else {
                        // Any response that carries a status counts as a successful contact, so
                        // the failure retry counter starts over.
                        error_count = 0;
                        // Compared without case. Any other status, such as an expired or disabled
                        // account, shows the expired message and ends with doNextTask(false).
                        if (response.body().getUser_info().getStatus().equalsIgnoreCase("Active")) {
                            preferenceHelper.setSharedPreferenceLoginModel(response.body().getUser_info());
                            preferenceHelper.setSharedPreferenceUsername(user);
                            preferenceHelper.setSharedPreferencePassword(password);
                            // Passes the server's epoch timestamp and formatted time so Constants
                            // can compute the offset between server and device clocks.
                            Constants.setServerTimeOffset(response.body().getServerModel().getTimestamp_now(), response.body().getServerModel().getTime_now());
                            if (!is_stop) {
                                FastDns.loginAccepted(BaseActivity.this);
                                getLiveCategory();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), wordModels.getAccount_expired(), Toast.LENGTH_LONG).show();
                            doNextTask(false);
                        }
                    }
                }

                public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable th) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    // A stopped load ignores failures, and so does not retry or fall back.
                    if (!is_stop) {
                        if (BaseActivity.this instanceof StartupPlaylistActivity) {
                            FastDns.loginFailed(BaseActivity.this);
                            return;
                        }
                        String rotated = DnsRace.next(BaseActivity.this, s);
                        if (rotated != null) {
                            goToLogin(rotated, wordModels);
                            return;
                        }
                        // Retries share error_count. From 0, the first two failures raise it to
                        // 1 and 2 with a retry each, so the third consecutive failure falls back
                        // to the M3U path with the M3U flag set. Any accepted response resets it
                        // to 0.
                        if (error_count < 2) {
                            error_count++;
                            authentication(s);
                            return;
                        }
                        preferenceHelper.setSharedPreferenceISM3U(true);
                        reloadM3UData(s, wordModels);
                    }
                }
            });
        } catch (Exception ignored) {
            // Not checked against PlaylistGuard, since no callback exists yet when the call cannot
            // be built.
            if (!is_stop) {
                preferenceHelper.setSharedPreferenceISM3U(true);
                reloadM3UData(s, wordModels);
            }
        }
    }

    /**
     * First link of the API category chain: live, then VOD, then series categories, then
     * getLiveStreams. Each stage retries on failure up to the shared error_count limit and then
     * moves on without its data.
     */
    private void getLiveCategory() {
        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_live_categories(user, password).enqueue(new Callback<List<CategoryModel>>() {
                {
                    PlaylistGuard.tag(this, BaseActivity.this);
                }

                public void onResponse(@NonNull Call<List<CategoryModel>> call, @NonNull Response<List<CategoryModel>> response) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    // Runs for any delivered response, including an HTTP error whose body is null;
                    // that case continues with only the fixed entries.
                    error_count = 0;
                    List<CategoryModel> categoryModels = response.body();
                    if (categoryModels == null) {
                        categoryModels = new ArrayList<>();
                    }

                    // Fixed entries take indices 0 to 4 ahead of the server's categories. Their
                    // ids ("add_group", "resume_id", "all_id", "fav_id", "lock_id") are the same
                    // ones the M3U path uses.
                    categoryModels.add(0, new CategoryModel("add_group", wordModels.getAdd_group()));
                    categoryModels.add(1, new CategoryModel("resume_id", wordModels.getRecently_viewed()));
                    categoryModels.add(2, new CategoryModel("all_id", wordModels.getAll()));
                    categoryModels.add(3, new CategoryModel("fav_id", wordModels.getFavorite()));
                    categoryModels.add(4, new CategoryModel("lock_id", wordModels.getLock()));

                    // User-defined groups follow at index 5 with ids stepping by 1000. With groups
                    // "Kids" and "Sport", "Kids" gets "6000" at index 5 and "Sport" gets "7000" at
                    // index 6.
                    int groupId = 6000;
                    List<String> groupNames = preferenceHelper.getSharedPreferenceMyGroupCategory();
                    for (int h = 0; h < groupNames.size(); h++) {
                        categoryModels.add(h + 5, new CategoryModel(String.valueOf(groupId), groupNames.get(h)));
                        groupId = groupId + 1000;
                    }

                    List<CategoryModel> sharedInfoModels = preferenceHelper.getSharedLiveCategoryModels();
                    // Five fixed entries plus the groups, so with two groups the saved order is
                    // applied from index 7.
                    int order = groupNames.size() + 5;
                    reorderSavedCategoryModels(categoryModels, sharedInfoModels, order);
                    for (CategoryModel o : categoryModels) {
                        String s = o.getName().toLowerCase();
                        // Case-insensitive substring match on the name. Matching ids are added to
                        // a static collection that outlives this activity and is not cleared here;
                        // the fixed entries are checked too.
                        if (s.contains("adult") || s.contains("xxx") || s.contains("porn")) Constants.xxx_live_categories.add(o.getId());
                    }

                    preferenceHelper.setSharedPreferenceLiveCategory(categoryModels);
                    if (!is_stop) getVodCategory();
                }

                public void onFailure(@NonNull Call<List<CategoryModel>> call, @NonNull Throwable th) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    if (!is_stop) {
                        // Two retries at most, then the chain continues with VOD categories, so
                        // the live category list is left as previously stored.
                        if (error_count < 2) {
                            error_count++;
                            getLiveCategory();
                        } else
                            getVodCategory();
                    }
                }
            });
        } catch (Exception ignored) {
            // If the request cannot even be built, the chain skips to the next stage without
            // touching the stored live categories.
            if (!is_stop) getVodCategory();
        }
    }

    /**
     * Same pattern as getLiveCategory with three fixed entries and no custom groups, so the saved
     * order is applied from index 0.
     */
    private void getVodCategory() {
        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_vod_categories(user, password).enqueue(new Callback<List<CategoryModel>>() {
                {
                    PlaylistGuard.tag(this, BaseActivity.this);
                }

                public void onResponse(@NonNull Call<List<CategoryModel>> call, @NonNull Response<List<CategoryModel>> response) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    error_count = 0;
                    List<CategoryModel> categoryModels = response.body();
                    if (categoryModels == null) {
                        categoryModels = new ArrayList<>();
                    }

                    // Adult-name matches are collected after the list is saved, so the stored list
                    // still contains them.
                    categoryModels.add(0, new CategoryModel("resume_id", wordModels.getResume_to_watch()));
                    categoryModels.add(1, new CategoryModel("all_id", wordModels.getAll()));
                    categoryModels.add(2, new CategoryModel("fav_id", wordModels.getFavorite()));

                    List<CategoryModel> sharedInfoModels = preferenceHelper.getSharedPreferenceVodCategory();
                    reorderSavedCategoryModels(categoryModels, sharedInfoModels, 0);
                    preferenceHelper.setSharedPreferenceVodCategory(categoryModels);
                    for (CategoryModel o : categoryModels) {
                        String s = o.getName().toLowerCase();
                        if (s.contains("adult") || s.contains("xxx") || s.contains("porn")) Constants.xxx_vod_categories.add(o.getId());
                    }
                    if (!is_stop) getSeriesCategory();
                }

                public void onFailure(@NonNull Call<List<CategoryModel>> call, @NonNull Throwable th) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    if (!is_stop) {
                        if (error_count < 2) {
                            error_count++;
                            getVodCategory();
                        } else
                            getSeriesCategory();
                    }
                }
            });
        } catch (Exception ignored) {
            if (!is_stop) getSeriesCategory();
        }
    }

    /**
     * Last category stage. Its success and its exhausted retries both lead to getLiveStreams; no
     * adult-name scan is done for series.
     */
    private void getSeriesCategory() {
        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_series_categories(user, password).enqueue(new Callback<List<CategoryModel>>() {
                {
                    PlaylistGuard.tag(this, BaseActivity.this);
                }

                @Override
                public void onResponse(@NonNull Call<List<CategoryModel>> call, @NonNull Response<List<CategoryModel>> response) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    error_count = 0;
                    List<CategoryModel> categoryModels = response.body();
                    if (categoryModels == null) {
                        categoryModels = new ArrayList<>();
                    }

                    categoryModels.add(0, new CategoryModel("resume_id", wordModels.getRecently_viewed()));
                    categoryModels.add(1, new CategoryModel("all_id", wordModels.getAll()));
                    categoryModels.add(2, new CategoryModel("fav_id", wordModels.getFavorite()));

                    List<CategoryModel> sharedInfoModels = preferenceHelper.getSharedPreferenceSeriesCategoryModel();
                    reorderSavedCategoryModels(categoryModels, sharedInfoModels, 0);
                    preferenceHelper.setSharedPreferenceSeriesCategory(categoryModels);
                    // After series categories the API path moves to stream lists, which are
                    // handled by separate callback classes.
                    if (!is_stop) getLiveStreams();
                }

                public void onFailure(@NonNull Call<List<CategoryModel>> call, @NonNull Throwable th) {
                    if (!PlaylistGuard.accept(this, BaseActivity.this)) {
                        return;
                    }
                    if (!is_stop) {
                        if (error_count < 2) {
                            error_count++;
                            getSeriesCategory();
                        } else
                            getLiveStreams();
                    }
                }
            });
        } catch (Exception ignored) {
            if (!is_stop) getLiveStreams();
        }
    }

    /**
     * Puts the channel's category into categoryHashMap once. A name that matches an existing key,
     * ignoring case, reuses that key; a new name gets a timestamp-prefixed key.
     */
    private void addChannelToCategory(EPGChannel channel) {
        String key = getKeyFromCategoryName(channel.getCategory_name());
        // A lookup miss returns a null key, and categoryHashMap.get(null) is null, so a new key is
        // made. With time 123 and name "News" the key is "123!@#%News".
        if (categoryHashMap.get(key) == null) {
            key = (new Date()).getTime() + "!@#%" + channel.getCategory_name();
        }
        categoryHashMap.put(key, channel.getCategory_name());
    }

    /**
     * Linear scan over a sorted copy of the keys on every call, returning the first key whose
     * category part equals the name ignoring case, or null when none does.
     */
    private String getKeyFromCategoryName(String categoryName) {
        String key = null;
        TreeSet<String> treeSet = new TreeSet<>(categoryHashMap.keySet());
        for (String tempKey : treeSet) {
            String category = getCategoryNameFromKey(tempKey);

            if (category.equalsIgnoreCase(categoryName)) {
                key = tempKey;
                break;
            }
        }
        return key;
    }

    private String getCategoryNameFromKey(String key) {
        String category = "All";
        // keep a trailing empty name so keys built from an empty category still resolve
        if (key.contains("!@#%")) category = key.split("!@#%", -1)[1];
        return category;
    }

    /**
     * Classifies an item by substrings of its stream URL: -1 for a null or empty URL, 1 for movie,
     * vod or video paths, 2 for "series/", otherwise 0 for a live channel. The movie test runs
     * first, so ".../movie/x/series/1" is 1, while ".../series/u/p/12.mkv" is 2.
     */
    private int getMediaType(M3UItem item) {
        String url = item.getStreamURL();
        int type = -1;
        if (url != null && url.length() > 0) {
            type = 0;
            if (url.contains("movie/") || url.contains("=movie") || url.contains("==movie") || url.contains("movies/")
                    || url.contains("vod/") || url.contains("video/")) type = 1;
            else if (url.contains("series/")) type = 2;
        }
        return type;
    }

    /**
     * Fetches live streams for the API path unless stored channels are still fresh; a fresh store
     * skips straight to VOD streams.
     */
    final void getLiveStreams() {
        // Marks the start of the stream-loading stage for progress reporting, before the freshness
        // check, so it runs on both branches.
        LoadProgress.setStage(1);
        if (realm.where(EPGChannel.class).findAll().size() != 0) {
            long unixLong = (System.currentTimeMillis()) / 1000;
            // Stored data counts as fresh while now, in seconds, is at most the last playlist time
            // plus 72000 seconds (20 hours) per update-period unit. With a period of 3, rows saved
            // at T stay fresh until T + 216000.
            if (unixLong <= preferenceHelper.getSharedPreferenceLastPlaylistDate() + (20 * 60 * 60L * preferenceHelper.getSharedPreferenceUpdatePeriod())) {
                if (!is_stop) getVodStreams();

                return;
            }
        }

        List<String> favList = preferenceHelper.getSharedPreferenceLiveFavChannels();
        List<String> lockList = preferenceHelper.getSharedPreferenceLiveLockChannels();

        try {
            // The callback receives the favourite and locked channel names read just above.
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_live_streams(user, password).enqueue(new LiveStreamsCallback(this, favList, lockList));
        } catch (Exception ignored) {
            // An exception building the request switches to the second-source stream chain,
            // starting with its live streams.
            if (!is_stop) getSecondLiveStreams();
        }
    }

    /**
     * Same freshness rule as getLiveStreams, applied to stored movies; a fresh store moves on to
     * series.
     */
    final void getVodStreams() {
        if (realm.where(MovieModel.class).findAll().size() != 0) {
            long unixLong = (System.currentTimeMillis()) / 1000;
            if (unixLong <= preferenceHelper.getSharedPreferenceLastPlaylistDate() + (20 * 60 * 60L * preferenceHelper.getSharedPreferenceUpdatePeriod())) {
                if (!is_stop) getSeriesStreams();
                return;
            }
        }

        List<String> favList = preferenceHelper.getSharedPreferenceVodFavNames();
        List<ResumeModel> resumeList = preferenceHelper.getSharedPreferenceResumeModel();

        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_vod_streams(user, password).enqueue(new VodCallback(this, favList, resumeList));
        } catch (Exception ignored) {
            if (!is_stop) getSeriesStreams();
        }
    }

    /**
     * Final API stream stage. When the stored series are fresh, or the request cannot be built,
     * loading ends with doNextTask(true).
     */
    final void getSeriesStreams() {
        if (realm.where(SeriesModel.class).findAll().size() != 0) {
            long unixLong = (System.currentTimeMillis()) / 1000;
            if (unixLong <= preferenceHelper.getSharedPreferenceLastPlaylistDate() + (20 * 60 * 60L * preferenceHelper.getSharedPreferenceUpdatePeriod())) {
                if (!is_stop) doNextTask(true);
                return;
            }
        }

        List<String> favList = preferenceHelper.getSharedPreferenceSeriesFavNames();
        List<ResumeSeriesModel> resumeList = preferenceHelper.getSharedPreferenceRecentSeriesNames();

        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_series(user, password).enqueue(new SeriesCallback(this, favList, resumeList));
        } catch (Exception ignored) {
            if (!is_stop) doNextTask(true);
        }
    }

    /**
     * Second-source chain, entered only from the getLiveStreams exception path shown here. It does
     * no freshness check and requests each list again.
     */
    final void getSecondLiveStreams() {
        List<String> fav = preferenceHelper.getSharedPreferenceLiveFavChannels();
        List<String> lock = preferenceHelper.getSharedPreferenceLiveLockChannels();

        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_second_live_streams(user, password).enqueue(new SecondLiveStreamsCallback(this, fav, lock));
        } catch (Exception ignored) {
            if (!is_stop) getSecondVodStreams();
        }
    }

    /**
     * The exception path continues to the second series request rather than stopping.
     */
    final void getSecondVodStreams() {
        List<String> fav = preferenceHelper.getSharedPreferenceVodFavNames();
        List<ResumeModel> resume = preferenceHelper.getSharedPreferenceResumeModel();

        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_second_vod_streams(user, password).enqueue(new SecondVodCallback(this, fav, resume));
        } catch (Exception ignored) {
            if (!is_stop) getSecondSeriesStreams();
        }
    }

    /**
     * The exception path ends the load as a success with doNextTask(true).
     */
    final void getSecondSeriesStreams() {
        List<String> fav = preferenceHelper.getSharedPreferenceSeriesFavNames();
        List<ResumeSeriesModel> resume = preferenceHelper.getSharedPreferenceRecentSeriesNames();

        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_second_series(user, password).enqueue(new SeriesStreamsCallback(this, fav, resume));
        } catch (Exception ignored) {
            if (!is_stop) doNextTask(true);
        }
    }

    /**
     * Loads the portal string as an M3U playlist. The channel, movie and episode stages then each
     * reuse fresh stored rows or fetch, and build their categories.
     */
    public void reloadM3UData(String s, WordModels w) {
        wordModels = w;
        preferenceHelper = new PreferenceHelper(this);
        // busy is static, so one download runs across all instances, and a call made while busy is
        // dropped, not queued. It is released when the playlist download ends, before channel,
        // movie and episode loading finish, or at once when the load is stopped.
        if (!isBusy()) {
            setBusy(true);
            s = s.replaceAll(" ", "");
            s = s.trim();

            // The profile id is derived from the playlist string here, not from a login response.
            user_id = Utils.getUserId(s);
            // The whole playlist string is stored as the server URL, unlike the login methods,
            // which store a base address.
            preferenceHelper.setSharedPreferenceServerUrl(s);

            String uid = preferenceHelper.getSharedPreferenceUserId();
            // Same account-change wipe as in the login methods.
            if (!uid.equalsIgnoreCase(user_id)) {
                realm.executeTransaction(realm -> {
                    realm.deleteAll();
                });
                preferenceHelper.setSharedPreferenceUserId(user_id);
            }

            // When the load is stopped, the busy flag set above is released at once, so a later
            // call is not blocked.
            if (!is_stop) fetchM3UItems(s);
            else setBusy(false);
        }
    }

    /**
     * Starts the playlist download. A single M3uLoadCallback with mode 0 receives completion,
     * generic errors and network-unavailable errors.
     */
    @SuppressWarnings("unchecked")
    private void fetchM3UItems(String serverURL) {
        // Aborts a still-running previous download so only the newest playlist reaches the
        // handlers.
        if (fetchM3uItemsTask != null && !fetchM3uItemsTask.isComplete()) {
            fetchM3uItemsTask.abort();
        }

        fetchM3uItemsTask = new FetchM3uItemsTask(serverURL, null);
        // The second argument differs per stage: 0 for the playlist, and 1, 2 and 3 for the
        // channel, movie and episode error listeners.
        M3uLoadCallback listener = new M3uLoadCallback(this, 0);
        fetchM3uItemsTask.setOnCompleteListener(listener);
        fetchM3uItemsTask.setOnGenericExceptionListener(listener);
        fetchM3uItemsTask.setOnNetworkUnavailableListener(listener);
        fetchM3uItemsTask.execute();
    }

    /**
     * Completion handler for the playlist download. An empty list reports failure with the
     * incorrect-user message; otherwise the items are split and channel loading begins.
     */
    void handleM3uItems(List data) {
        // The empty case calls doNextTask(false) even when the load was stopped.
        if (data.size() == 0) {
            doNextTask(false);
            Toast.makeText(getApplicationContext(), wordModels.getUser_incorrect(), Toast.LENGTH_SHORT).show();
        } else {
            if (!is_stop) {
                prepareData(data);
                getChannelModels();
            }
        }
        // Released after getChannelModels has only started its asynchronous work, so a new
        // download may begin while channels, movies and episodes are still loading.
        setBusy(false);
    }

    /**
     * Any exception during the download is reported with the same incorrect-user message as an
     * empty playlist.
     */
    void handleM3uGenericError(Exception error) {
        if (!is_stop) {
            doNextTask(false);
            Toast.makeText(getApplicationContext(), wordModels.getUser_incorrect(), Toast.LENGTH_SHORT).show();
        }
        setBusy(false);
    }

    /**
     * Network loss is handled identically to a generic error, apart from the exception type.
     */
    void handleM3uNetworkUnavailable(NetworkErrorException error) {
        if (!is_stop) {
            doNextTask(false);
            Toast.makeText(getApplicationContext(), wordModels.getUser_incorrect(), Toast.LENGTH_SHORT).show();
        }
        setBusy(false);
    }

    /**
     * Splits the playlist into the three lists held by the application singleton; the fetch tasks
     * below are started without arguments.
     */
    private void prepareData(List<M3UItem> items) {
        ArrayList<M3UItem> channelArrayList = new ArrayList<>();
        ArrayList<M3UItem> videoArrayList = new ArrayList<>();
        ArrayList<M3UItem> seriesArrayList = new ArrayList<>();
        for (M3UItem i : items) {
            int type = getMediaType(i);

            // Items without a stream URL are dropped.
            if (type == -1) continue;

            if (type == 0) {
                channelArrayList.add(i);
            } else if (type == 1) {
                videoArrayList.add(i);
            } else {
                seriesArrayList.add(i);
            }
        }

        // Each setter receives a new list, so earlier lists are replaced, not appended to.
        app.setM3UChannelsItems(channelArrayList);
        app.setM3UVideosItems(videoArrayList);
        app.setM3USeriesItems(seriesArrayList);
    }

    /**
     * Uses stored channels when they are fresh, by the rule in getLiveStreams; otherwise it starts
     * a channel task whose result goes to onChannelsFetched.
     */
    private void getChannelModels() {
        RealmResults<EPGChannel> channelRealmResults = realm.where(EPGChannel.class).findAll();
        List<String> favList = preferenceHelper.getSharedPreferenceLiveFavChannels();
        List<String> lockList = preferenceHelper.getSharedPreferenceLiveLockChannels();

        if (channelRealmResults.size() != 0) {
            long unixLong = (System.currentTimeMillis()) / 1000;
            if (unixLong <= preferenceHelper.getSharedPreferenceLastPlaylistDate() + (20 * 60 * 60L * preferenceHelper.getSharedPreferenceUpdatePeriod())) {
                // The Realm results are copied into an ArrayList before category building.
                if (!is_stop) getLiveCategoryModels(new ArrayList<>(channelRealmResults));
                return;
            }
        }

        // Aborts a running channel task so only the newest result is saved.
        if (fetchChannelsTask != null && !fetchChannelsTask.isComplete()) {
            fetchChannelsTask.abort();
        }

        fetchChannelsTask = new FetchChannelsTask();
        // Mode 0 routes the result to the channel handler, and mode 1 to the movie handler. A
        // channel error goes straight to movies through onChannelFetchError.
        fetchChannelsTask.setOnCompleteListener(new ChannelsOrMoviesCallback(this, channelRealmResults, favList, lockList, 0));
        fetchChannelsTask.setOnGenericExceptionListener(new M3uLoadCallback(this, 1));
        fetchChannelsTask.execute();
    }

    /**
     * Saves the fetched channels, reapplies favourite and lock marks, and builds live categories
     * from the fetched list.
     */
    void onChannelsFetched(RealmResults<EPGChannel> channelRealmResults, List<String> favList,
                                   List<String> lockList, List<EPGChannel> channelModels) {
        // The store is rewritten only when the count changed. A list of the same size is not
        // saved, but categories are still built from it.
        if (channelRealmResults.size() != channelModels.size()) {
            realm.executeTransaction(realm -> {
                saveChannels(channelModels, realm);
            });

            // Marks are matched by channel name, one transaction per name, after the insert; they
            // must follow saveChannels because saving replaces every row.
            if (favList.size() > 0) {
                for (String s : favList) {
                    realm.executeTransaction(realm -> {
                        markChannelFavorite(s, realm);
                    });
                }
            }

            if (lockList.size() > 0) {
                for (String s : lockList) {
                    realm.executeTransaction(realm -> {
                        markChannelLocked(s, realm);
                    });
                }
            }
        }

        // Categories come from the fetched list, not from the store, whether or not it was
        // written.
        if (!is_stop) getLiveCategoryModels(channelModels);
    }

    /**
     * A channel failure skips live categories and continues with movies, without checking is_stop.
     */
    void onChannelFetchError(Exception error) {
        getMovieModels();
    }

    /**
     * Runs inside the caller's transaction. Deleting first means channels absent from the new list
     * do not remain.
     */
    private void saveChannels(List<EPGChannel> channelModels, Realm realm) {
        realm.where(EPGChannel.class).findAll().deleteAllFromRealm();
        realm.insertOrUpdate(channelModels);
        // The first argument identifies the kind: 0 for channels, 1 for movies and 2 for series.
        PlaylistUpdateTracker.record(0, channelModels);
    }

    /**
     * Only the first channel with exactly this name is marked; duplicates keep their default flag.
     * The setter needs the open write transaction that the caller supplies.
     */
    private void markChannelFavorite(String name, Realm realm) {
        EPGChannel channelModel = realm.where(EPGChannel.class).equalTo("name", name).findFirst();
        if (channelModel != null) channelModel.setIs_favorite(true);
    }

    private void markChannelLocked(String name, Realm realm) {
        EPGChannel channelModel = realm.where(EPGChannel.class).equalTo("name", name).findFirst();
        if (channelModel != null) channelModel.setIs_locked(true);
    }

    /**
     * Builds the live category list for the M3U path. It has the same fixed entries and custom
     * groups as getLiveCategory, followed by one entry per distinct channel category.
     */
    private void getLiveCategoryModels(List<EPGChannel> channelModels) {
        categoryHashMap = new HashMap<>();
        for (EPGChannel model : channelModels) {
            addChannelToCategory(model);
        }

        TreeSet<String> treeSet = new TreeSet<>(categoryHashMap.keySet());
        ArrayList<CategoryModel> categoryModels = new ArrayList<>();
        int index = 0;

        categoryModels.add(new CategoryModel("add_group", wordModels.getAdd_group()));
        categoryModels.add(new CategoryModel("resume_id", wordModels.getRecently_viewed()));
        categoryModels.add(new CategoryModel("all_id", wordModels.getAll()));
        categoryModels.add(new CategoryModel("fav_id", wordModels.getFavorite()));
        categoryModels.add(new CategoryModel("lock_id", wordModels.getLock()));

        int groupId = 6000;
        List<String> groupNames = preferenceHelper.getSharedPreferenceMyGroupCategory();
        for (int h = 0; h < groupNames.size(); h++) {
            categoryModels.add(new CategoryModel(String.valueOf(groupId), groupNames.get(h)));
            groupId = groupId + 1000;
        }

        // Ids count from "0" in the string order of the keys, and the key is passed as the name.
        for (String key : treeSet) {
            categoryModels.add(new CategoryModel(String.valueOf(index), key));
            index++;
        }

        List<CategoryModel> sharedInfoModels = preferenceHelper.getSharedLiveCategoryModels();
        // Five fixed entries plus the groups, as in getLiveCategory.
        int order = groupNames.size() + 5;
        reorderSavedCategoryModels(categoryModels, sharedInfoModels, order);
        preferenceHelper.setSharedPreferenceLiveCategory(categoryModels);

        if (!is_stop) getMovieModels();
    }

    /**
     * Movie counterpart of getChannelModels; its result goes to onMoviesFetched through mode 1.
     */
    private void getMovieModels() {
        RealmResults<MovieModel> movieRealmResults = realm.where(MovieModel.class).findAll();
        List<String> favList = preferenceHelper.getSharedPreferenceVodFavNames();
        List<ResumeModel> resumeList = preferenceHelper.getSharedPreferenceResumeModel();

        if (movieRealmResults.size() != 0) {
            long unixLong = (System.currentTimeMillis()) / 1000;
            if (unixLong <= preferenceHelper.getSharedPreferenceLastPlaylistDate() + (20 * 60 * 60L * preferenceHelper.getSharedPreferenceUpdatePeriod())) {
                if (!is_stop) getMovieCategoryModels(new ArrayList<>(movieRealmResults));
                return;
            }
        }

        if (fetchVideosTask != null && !fetchVideosTask.isComplete()) {
            fetchVideosTask.abort();
        }

        fetchVideosTask = new FetchVideosTask();
        // On error, mode 2 leads to onMovieFetchError, which moves on to episodes.
        fetchVideosTask.setOnCompleteListener(new ChannelsOrMoviesCallback(this, movieRealmResults, favList, resumeList, 1));
        fetchVideosTask.setOnGenericExceptionListener(new M3uLoadCallback(this, 2));
        fetchVideosTask.execute();
    }

    /**
     * Same count-gated save as onChannelsFetched. Resume entries then restore progress on movies
     * matched by name.
     */
    void onMoviesFetched(RealmResults<MovieModel> movieRealmResults, List<String> favList,
                                 List<ResumeModel> resumeList, List<MovieModel> movieModels) {
        if (movieRealmResults.size() != movieModels.size()) {
            realm.executeTransaction(realm -> {
                saveMovies(movieModels, realm);
            });

            if (favList.size() > 0) {
                for (String s : favList) {
                    realm.executeTransaction(realm -> {
                        markMovieFavorite(s, realm);
                    });
                }
            }

            // Each resume entry sets the recent flag and copies its progress and last position
            // onto the first movie with that name.
            if (resumeList.size() > 0) {
                for (ResumeModel m : resumeList) {
                    realm.executeTransaction(realm -> {
                        markMovieRecent(m, realm);
                    });
                }
            }
        }

        if (!is_stop) getMovieCategoryModels(movieModels);
    }

    /**
     * A movie failure skips VOD categories and goes on to episodes.
     */
    void onMovieFetchError(Exception error) {
        getEpisodeModels();
    }

    /**
     * Runs inside the caller's transaction. Deletes all movies before inserting, so the store
     * matches the new list.
     */
    private void saveMovies(List<MovieModel> movieModels, Realm realm) {
        realm.where(MovieModel.class).findAll().deleteAllFromRealm();
        realm.insertOrUpdate(movieModels);
        PlaylistUpdateTracker.record(1, movieModels);
    }

    private void markMovieFavorite(String name, Realm realm) {
        MovieModel movieModel = realm.where(MovieModel.class).equalTo("name", name).findFirst();
        if (movieModel != null) movieModel.setIs_favorite(true);
    }

    /**
     * Must run inside a write transaction; a resume entry with no matching movie is ignored.
     */
    private void markMovieRecent(ResumeModel resumeModel, Realm realm) {
        MovieModel movieModel = realm.where(MovieModel.class)
                .equalTo("name", resumeModel.getName())
                .findFirst();
        if (movieModel != null) {
            movieModel.setIs_recent(true);
            movieModel.setPro(resumeModel.getPro());
            movieModel.setTime(resumeModel.getLast_position());
        }
    }

    /**
     * Builds VOD categories from movie category names after three fixed entries, so the saved
     * order is applied from index 0.
     */
    private void getMovieCategoryModels(List<MovieModel> movieModels) {
        categoryHashMap = new HashMap<>();
        for (MovieModel model : movieModels) {
            addMovieToCategory(model);
        }

        TreeSet<String> treeSet = new TreeSet<>(categoryHashMap.keySet());
        ArrayList<CategoryModel> categoryModels = new ArrayList<>();
        int index = 0;

        categoryModels.add(new CategoryModel("resume_id", wordModels.getResume_to_watch()));
        categoryModels.add(new CategoryModel("all_id", wordModels.getAll()));
        categoryModels.add(new CategoryModel("fav_id", wordModels.getFavorite()));

        for (String key : treeSet) {
            categoryModels.add(new CategoryModel(String.valueOf(index), key));
            index++;
        }

        List<CategoryModel> sharedInfoModels = preferenceHelper.getSharedPreferenceVodCategory();
        // Ids count from "0" in key order, as for live categories.
        reorderSavedCategoryModels(categoryModels, sharedInfoModels, 0);
        preferenceHelper.setSharedPreferenceVodCategory(categoryModels);

        if (!is_stop) getEpisodeModels();
    }

    /**
     * Same keying as addChannelToCategory, applied to a movie's category name.
     */
    private void addMovieToCategory(MovieModel model) {
        String key = getKeyFromCategoryName(model.getCategory_name());
        if (categoryHashMap.get(key) == null) {
            key = (new Date()).getTime() + "!@#%" + model.getCategory_name();
        }
        categoryHashMap.put(key, model.getCategory_name());
    }

    /**
     * Episode stage of the M3U path. Fresh stored episodes or a fetched list both lead to
     * getSeriesFromEpisodes; a failed fetch ends the load.
     */
    private void getEpisodeModels() {
        RealmResults<EpisodeModel> episodeRealmResults = realm.where(EpisodeModel.class).findAll();

        if (episodeRealmResults.size() != 0) {
            long unixLong = (System.currentTimeMillis()) / 1000;
            if (unixLong <= preferenceHelper.getSharedPreferenceLastPlaylistDate() + (20 * 60 * 60L * preferenceHelper.getSharedPreferenceUpdatePeriod())) {
                if (!is_stop) getSeriesFromEpisodes(new ArrayList<>(episodeRealmResults));
                return;
            }
        }

        if (fetchEpisodesTask != null && !fetchEpisodesTask.isComplete()) {
            fetchEpisodesTask.abort();
        }

        fetchEpisodesTask = new FetchEpisodeTask();
        // Mode 0 on LanguageOrEpisodesCallback delivers the result to onEpisodesFetched.
        fetchEpisodesTask.setOnCompleteListener(new LanguageOrEpisodesCallback(this, episodeRealmResults, 0));
        fetchEpisodesTask.setOnGenericExceptionListener(new M3uLoadCallback(this, 3));
        fetchEpisodesTask.execute();
    }

    /**
     * Episodes are saved only when their count changed, but series are always rebuilt from the
     * given list.
     */
    void onEpisodesFetched(RealmResults<EpisodeModel> episodeRealmResults, List<EpisodeModel> episodeModels) {
        if (episodeRealmResults.size() != episodeModels.size()) {
            realm.executeTransaction(realm -> {
                saveEpisodes(episodeModels, realm);
            });
        }

        if (!is_stop) getSeriesFromEpisodes(episodeModels);
    }

    /**
     * Releases busy, in case it is still held, and ends the load as a success without building
     * series. The last playlist time is then not updated, because only getSeriesCategoryModels
     * writes it.
     */
    void onEpisodeFetchError(Exception error) {
        setBusy(false);
        if (!is_stop) doNextTask(true);
    }

    /**
     * Also deletes the series, which getSeriesFromEpisodes rebuilds right after.
     */
    private void saveEpisodes(List<EpisodeModel> episodeModels, Realm realm) {
        realm.where(EpisodeModel.class).findAll().deleteAllFromRealm();
        realm.where(SeriesModel.class).findAll().deleteAllFromRealm();
        realm.insertOrUpdate(episodeModels);
    }

    /**
     * Derives one SeriesModel per distinct series name, replaces all stored series in one
     * transaction, reapplies favourite and resume marks, then builds the series categories.
     */
    private void getSeriesFromEpisodes(List<EpisodeModel> episodeModels) {
        List<String> favList = preferenceHelper.getSharedPreferenceSeriesFavNames();
        List<ResumeSeriesModel> resumeList = preferenceHelper.getSharedPreferenceRecentSeriesNames();

        episodeModelHashMap = new HashMap<>();
        for (EpisodeModel episodeModel : episodeModels) {
            addEpisodeToSeries(episodeModel);
        }

        ArrayList<SeriesModel> seriesModels = new ArrayList<>();
        TreeSet<String> treeSet = new TreeSet<>(episodeModelHashMap.keySet());
        for (String seriesName : treeSet) {
            if (seriesName == null)
                continue;

            List<EpisodeModel> seriesEpisodes = episodeModelHashMap.get(seriesName);

            if (seriesEpisodes == null || seriesEpisodes.size() <= 0)
                continue;

            SeriesModel seriesModel = new SeriesModel();
            seriesModel.setName(seriesName);
            // Category and icon come from the first episode of the series, in the order the
            // episodes were given.
            seriesModel.setCategory_name(seriesEpisodes.get(0).getCategory_name());
            seriesModel.setStream_icon(seriesEpisodes.get(0).getStream_icon());
            seriesModels.add(seriesModel);
        }

        // Unlike channels and movies, series are replaced on every call, not only when their count
        // changes.
        realm.executeTransaction(realm -> {
            realm.where(SeriesModel.class).findAll().deleteAllFromRealm();
            realm.insertOrUpdate(seriesModels);
            PlaylistUpdateTracker.record(2, seriesModels);
        });

        if (favList.size() > 0) {
            for (String s : favList) {
                realm.executeTransaction(realm -> {
                    markSeriesFavorite(s, realm);
                });
            }
        }

        if (resumeList.size() > 0) {
            for (ResumeSeriesModel m : resumeList) {
                realm.executeTransaction(realm -> {
                    markSeriesRecent(m, realm);
                });
            }
        }

        // Runs without an is_stop check, so series categories and the playlist time are still
        // written after a stop.
        getSeriesCategoryModels(seriesModels);
    }

    private void markSeriesFavorite(String name, Realm realm) {
        SeriesModel seriesModel = realm.where(SeriesModel.class).equalTo("name", name).findFirst();
        if (seriesModel != null) seriesModel.setIs_favorite(true);
    }

    /**
     * Copies the saved season and episode positions onto the first series with this name; it must
     * run inside a write transaction.
     */
    private void markSeriesRecent(ResumeSeriesModel resumeSeriesModel, Realm realm) {
        SeriesModel seriesModel = realm.where(SeriesModel.class)
                .equalTo("name", resumeSeriesModel.getName())
                .findFirst();
        if (seriesModel != null) {
            seriesModel.setIs_recent(true);
            seriesModel.setSeason_pos(resumeSeriesModel.getSeason_pos());
            seriesModel.setEpisode_pos(resumeSeriesModel.getEpisode_pos());
        }
    }

    /**
     * Last M3U step: builds series categories after three fixed entries, records the load time and
     * reports success.
     */
    private void getSeriesCategoryModels(List<SeriesModel> seriesModels) {
        categoryHashMap = new HashMap<>();
        for (SeriesModel model : seriesModels) {
            addSeriesToCategory(model);
        }
        TreeSet<String> treeSet = new TreeSet<>(categoryHashMap.keySet());
        ArrayList<CategoryModel> categoryModels = new ArrayList<>();
        int index = 0;

        categoryModels.add(new CategoryModel("resume_id", wordModels.getRecently_viewed()));
        categoryModels.add(new CategoryModel("all_id", wordModels.getAll()));
        categoryModels.add(new CategoryModel("fav_id", wordModels.getFavorite()));

        for (String key : treeSet) {
            categoryModels.add(new CategoryModel(String.valueOf(index), key));
            index++;
        }

        List<CategoryModel> sharedInfoModels = preferenceHelper.getSharedPreferenceSeriesCategoryModel();
        reorderSavedCategoryModels(categoryModels, sharedInfoModels, 0);
        preferenceHelper.setSharedPreferenceSeriesCategory(categoryModels);
        // Seconds since the epoch; this is the time every freshness check compares against, so it
        // advances only when the M3U chain reaches this point.
        preferenceHelper.setSharedPreferenceLastPlaylistDate((System.currentTimeMillis()) / 1000);

        if (!is_stop) doNextTask(true);
    }

    /**
     * Same keying as addChannelToCategory, applied to a series' category name.
     */
    private void addSeriesToCategory(SeriesModel model) {
        String key = getKeyFromCategoryName(model.getCategory_name());
        if (categoryHashMap.get(key) == null) {
            key = (new Date()).getTime() + "!@#%" + model.getCategory_name();
        }
        categoryHashMap.put(key, model.getCategory_name());
    }

    /**
     * Appends the episode to its series' list, creating the list on first use.
     */
    private void addEpisodeToSeries(EpisodeModel episodeModel) {
        String name = episodeModel.getSeries_name();
        // Episodes with no series name, or the literal text "null", are grouped under "All".
        if (name == null || name.equals("null")) name = "All";
        List<EpisodeModel> episodeModelList = episodeModelHashMap.get(name);
        if (episodeModelList == null) {
            episodeModelList = new ArrayList<>();
        }
        episodeModelList.add(episodeModel);
        // Putting the same list back is harmless when it already existed; for a new list it
        // registers it.
        episodeModelHashMap.put(name, episodeModelList);
    }
}
