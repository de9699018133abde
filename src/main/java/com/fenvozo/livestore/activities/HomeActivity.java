package com.fenvozo.livestore.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevan.supreme.AccountRoutes;
import com.cytevan.supreme.GhostTheme;
import com.cytevan.supreme.HomeLayouts;
import com.cytevan.supreme.LoadProgress;
import com.cytevan.supreme.NavGate;
import com.cytevan.supreme.NeonFocus;
import com.cytevan.supreme.SportsHubActivity;
import com.cytevan.supreme.ThemeKit;
import com.cytevan.supreme.VpnActivity;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.apps.BaseActivity;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The hub every screen returns to, and the screen a connect hands over to. Its tiles open Live,
 * Movies, Series, Settings, the playlist screen, Sports and VPN; Reload loads the active playlist
 * again through BaseActivity behind the loading card. GhostTheme styles this layout, and
 * HomeLayouts hides it behind a code-made home whose tiles click the views here by id.
 */
public class HomeActivity extends BaseActivity {
    /** Set by screens that leave an overlay behind, so Home clears it when it comes back. */
    public static boolean clearOverlayOnResume;
    /** True while Home reloads the active playlist behind its loading card. */
    public static boolean reloading;

    /**
     * Load generation read by PlaylistGuard: bumped when a reload starts and when this screen
     * goes, so network answers of an earlier reload are dropped.
     */
    private int requestGeneration;
    /** True from the start of a reload until its doNextTask. */
    private boolean loading;
    /** The last-playlist date before the reload cleared it; put back when the reload fails. */
    private long previousDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent back to the playlist screen unless home was allowed in this process.
        if (NavGate.bounceHomeIfNeeded(this)) return;
        setContentView(R.layout.activity_home);
        // NeonFocus first: GhostTheme's ribbon listeners then replace its listener on the three
        // cards, while the bar tiles keep the glow.
        NeonFocus.bindHome(this);
        GhostTheme.apply(this);
        findViewById(R.id.ly_live).setOnClickListener(v -> open(new Intent(this, LiveActivity.class)));
        findViewById(R.id.ly_movie).setOnClickListener(v -> open(new Intent(this, MovieActivity.class)));
        findViewById(R.id.ly_series).setOnClickListener(v -> open(new Intent(this, SeriesActivity.class)));
        findViewById(R.id.ly_setting).setOnClickListener(v -> open(new Intent(this, SettingActivity.class)));
        findViewById(R.id.ly_change).setOnClickListener(v -> AccountRoutes.open(this, false));
        findViewById(R.id.ly_reload).setOnClickListener(v -> reload());
        findViewById(R.id.ly_sports).setOnClickListener(v -> open(new Intent(this, SportsHubActivity.class)));
        findViewById(R.id.ly_exit).setOnClickListener(v -> finish());
        findViewById(R.id.prompt).setOnClickListener(v -> open(new Intent(this, VpnActivity.class)));
        showExpiry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (clearOverlayOnResume) {
            clearOverlayOnResume = false;
            if (!loading) LoadProgress.forceHide(this);
        }
        showExpiry();
        applyHomeLayout();
    }

    @Override
    public void onDestroy() {
        if (loading) {
            loading = false;
            reloading = false;
            setStop(true);
            // Its download's result is dropped once Home is gone, so nothing else releases busy.
            setBusy(false);
            LoadProgress.forceHide(this);
        }
        requestGeneration++;
        GhostTheme.RibbonFocus.stop(this);
        super.onDestroy();
    }

    /** Starts a screen; one that is not registered shows a toast instead. */
    void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.home_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the code-made home for the theme in PREF supreme_home_theme (0 when unset, wrapped
     * like ThemeKit's accent).
     */
    void applyHomeLayout() {
        int theme = getSharedPreferences("PREF", Context.MODE_PRIVATE).getInt("supreme_home_theme", 0);
        theme = theme < 0 ? 0 : theme % ThemeKit.HOME_NAMES.length;
        HomeLayouts.apply(this, theme);
    }

    /**
     * txt_time: the expiry date of the logged-in account (exp_date of the saved login model, Unix
     * seconds), "Unlimited" when the account has none, and "No expiry date" without a login
     * model (M3U playlists).
     */
    void showExpiry() {
        TextView time = findViewById(R.id.txt_time);
        if (time != null) time.setText(expiry());
    }

    String expiry() {
        String saved = getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("login_models", "");
        JSONObject model;
        try {
            model = new JSONObject(saved == null ? "" : saved);
        } catch (Exception e) {
            return getString(R.string.home_expiry_none);
        }
        String date = model.optString("exp_date").trim();
        if (date.isEmpty() || date.equals("null")) return getString(R.string.home_expiry_unlimited);
        try {
            long seconds = Long.parseLong(date);
            if (seconds <= 0) return getString(R.string.home_expiry_unlimited);
            return getString(R.string.home_expires,
                    new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(seconds * 1000L)));
        } catch (NumberFormatException e) {
            return getString(R.string.home_expires, date);
        }
    }

    /**
     * Reload: loads the active playlist (PREF server_url, user_name, password, is_m3u) again
     * behind the loading card, which counts what is new against the library as it is now. The
     * last-playlist date is cleared first so the loader does not keep its stored lists; the chain
     * ends in doNextTask.
     */
    void reload() {
        if (loading) return;
        PreferenceHelper helper = new PreferenceHelper(this);
        String server = helper.getSharedPreferenceServerUrl();
        if (server.isEmpty()) {
            Toast.makeText(this, R.string.home_select_playlist, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean m3u = helper.getSharedPreferenceISM3U();
        // reloadM3UData drops a call made while another download runs, which would leave the card up.
        if (m3u && isBusy()) {
            Toast.makeText(this, R.string.home_reload_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        loading = true;
        reloading = true;
        clearOverlayOnResume = false;
        requestGeneration++;
        previousDate = helper.getSharedPreferenceLastPlaylistDate();
        helper.setSharedPreferenceLastPlaylistDate(0L);
        LoadProgress.attachReload(this);
        setStop(false);
        error_count = 0;
        if (m3u) {
            reloadM3UData(server, GetSharedInfo.getWordModel(this));
        } else {
            goToLogin(login(server, helper.getSharedPreferenceUsername(), helper.getSharedPreferencePassword()),
                    GetSharedInfo.getWordModel(this));
        }
    }

    /** The Xtream playlist URL on the saved server: server/get.php?username=..&password=.. */
    static String login(String server, String user, String password) {
        return Uri.parse(server).buildUpon().appendEncodedPath("get.php")
                .appendQueryParameter("username", user)
                .appendQueryParameter("password", password)
                .build().toString();
    }

    /**
     * End of a reload. Success stamps the last-playlist date, shows the library's counts and keeps
     * the card at 100% for three seconds; failure hides it and puts the old date back
     * (BaseActivity has already shown why).
     */
    @Override
    public void doNextTask(boolean success) {
        runOnUiThread(() -> {
            if (!loading) return;
            loading = false;
            PreferenceHelper helper = new PreferenceHelper(this);
            if (!success) {
                helper.setSharedPreferenceLastPlaylistDate(previousDate);
                reloading = false;
                LoadProgress.forceHide(this);
                return;
            }
            helper.setSharedPreferenceLastPlaylistDate(System.currentTimeMillis() / 1000);
            // The library's own counts: the M3U chain and the second sources report none, and
            // setSeries lets holdThen go on.
            int[] counts = counts();
            LoadProgress.setLive(counts[0]);
            LoadProgress.setMovies(counts[1]);
            LoadProgress.setSeries(counts[2]);
            LoadProgress.holdThen(this, () -> {
                reloading = false;
                if (!isFinishing()) showExpiry();
            });
        });
    }

    /** Live channels, movies and series in the library now; zeros when it cannot be read. */
    int[] counts() {
        try {
            return new int[]{(int) realm.where(EPGChannel.class).count(),
                    (int) realm.where(MovieModel.class).count(), (int) realm.where(SeriesModel.class).count()};
        } catch (RuntimeException e) {
            return new int[3];
        }
    }
}
