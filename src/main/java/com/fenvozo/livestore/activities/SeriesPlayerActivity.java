package com.fenvozo.livestore.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevan.supreme.DialogStyle;
import com.cytevan.supreme.LegacyVodControls;
import com.cytevan.supreme.NetworkPlaybackFailover;
import com.cytevan.supreme.VodPlayerOptions;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.utils.DemoUtil;
import com.fenvozo.livestore.utils.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the episodes of one season of a series full screen, with the movie player's control bar
 * plus previous and next episode buttons, which the VOD control dock rearranges. Extras: name
 * (the series), titles and urls (the season's episodes), season_pos and episode_pos (the one to
 * play). Each episode played becomes the series' resume point (the recent series list in the
 * preferences and the library's series of that name). The fields are public and declared here
 * because the VOD controls and the server failover read and write them by name.
 */
public class SeriesPlayerActivity extends AppCompatActivity implements View.OnClickListener {
    public StyledPlayerView playerView;
    public ExoPlayer player;
    public FrameLayout ly_control;
    public SeekBar seekBar;
    public TextView txt_name, txt_start_time, txt_end_time;
    public ImageButton btn_back, btn_rewind, btn_play, btn_forward, btn_audio, btn_sub, btn_resolution,
            btn_previous, btn_next;
    public Handler handler = new Handler();
    /** Moves the seek bar and the times once a second while a player exists. */
    public Runnable mUpdateTimeTask = this::updateProgress;
    /** Hides the control bar a few seconds after it was shown. */
    public Runnable hideInfoTicker = () -> ly_control.setVisibility(View.GONE);
    public DataSource.Factory dataSourceFactory;
    public TrackSelectionParameters trackSelectionParameters;
    public DefaultTrackSelector trackSelector;
    /** The URL playVideo last opened; the server failover rewrites it when it moves server. */
    public String series_name = "", contentUrl = "";
    public String[] titles, urls;
    public int season_pos, episode_pos;
    /** Where the episode stood when the screen was left, to play on from there on return. */
    public long stopPosition;
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utils.FullScreenCall(this);
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        initView();
        series_name = getIntent().getStringExtra("name");
        titles = getIntent().getStringArrayExtra("titles");
        urls = getIntent().getStringArrayExtra("urls");
        season_pos = getIntent().getIntExtra("season_pos", 0);
        dataSourceFactory = DemoUtil.getDataSourceFactory(this);
        trackSelectionParameters = new TrackSelectionParameters.Builder(this)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !preferenceHelper.getSharedPreferenceSubtitleEnable()).build();
        playEpisode(getIntent().getIntExtra("episode_pos", 0));
    }

    private void initView() {
        playerView = findViewById(R.id.player_view);
        ly_control = findViewById(R.id.ly_control);
        seekBar = findViewById(R.id.seekBar);
        txt_name = findViewById(R.id.txt_name);
        txt_start_time = findViewById(R.id.txt_start_time);
        txt_end_time = findViewById(R.id.txt_end_time);
        btn_back = findViewById(R.id.btn_back);
        btn_rewind = findViewById(R.id.btn_rewind);
        btn_play = findViewById(R.id.btn_play);
        btn_forward = findViewById(R.id.btn_forward);
        btn_audio = findViewById(R.id.btn_audio);
        btn_sub = findViewById(R.id.btn_sub);
        btn_resolution = findViewById(R.id.btn_resolution);
        btn_previous = findViewById(R.id.btn_previous);
        btn_next = findViewById(R.id.btn_next);
        for (View button : new View[]{btn_back, btn_rewind, btn_play, btn_forward, btn_sub, btn_previous, btn_next}) {
            button.setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress * 1000L);
            }

            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
    }

    /** Plays the season's episode at pos and makes it the series' resume point. */
    private void playEpisode(int pos) {
        episode_pos = pos;
        txt_name.setText(titles[pos]);
        saveRecent();
        playVideo(urls[pos], 0);
    }

    /**
     * Opens url at position (ms) in a new player built from dataSourceFactory and
     * trackSelectionParameters, releasing an earlier player first, and attaches the VOD control
     * dock to it.
     */
    public void playVideo(String url, long position) {
        if (player != null) player.release();
        contentUrl = url;
        String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(Uri.parse(url), ""));
        MediaItem item = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(mimeType).build();
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelectionParameters);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
                .setTrackSelector(trackSelector)
                .setRenderersFactory(DemoUtil.buildRenderersFactory(this, true))
                .build();
        player.setTrackSelectionParameters(trackSelectionParameters);
        player.addListener(new PlayerEventListener());
        playerView.setPlayer(player);
        player.setMediaItem(item, Math.max(0, position));
        player.prepare();
        player.play();
        btn_play.setImageResource(R.drawable.ic_pause);
        handler.removeCallbacks(mUpdateTimeTask);
        handler.post(mUpdateTimeTask);
        LegacyVodControls.install(this);
        showControls();
    }

    /** Player events: the server failover sees an error first. */
    public class PlayerEventListener implements Player.Listener {
        private PlayerEventListener() {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) btn_play.setImageResource(R.drawable.ic_play);
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // True means another server of the account is being tried; it calls this again with
            // the same error when none answers.
            if (NetworkPlaybackFailover.recover(SeriesPlayerActivity.this, this, error)) return;
            Toast.makeText(SeriesPlayerActivity.this, R.string.vod_play_error, Toast.LENGTH_LONG).show();
            btn_play.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * The series' resume point, by name: first in the preferences' recent series list (which a
     * reload reads back), then on the library's series of that name.
     */
    private void saveRecent() {
        List<ResumeSeriesModel> recent = new ArrayList<>();
        for (ResumeSeriesModel model : preferenceHelper.getSharedPreferenceRecentSeriesNames()) {
            if (!series_name.equals(model.getName())) recent.add(model);
        }
        recent.add(0, new ResumeSeriesModel(series_name, season_pos, episode_pos));
        preferenceHelper.setSharedPreferenceRecentSeriesNames(recent);
        RealmController.with().realm.executeTransaction(realm -> {
            for (SeriesModel model : new ArrayList<>(realm.where(SeriesModel.class).equalTo("name", series_name).findAll())) {
                model.setIs_recent(true);
                model.setSeason_pos(season_pos);
                model.setEpisode_pos(episode_pos);
            }
        });
    }

    private void releasePlayer() {
        handler.removeCallbacks(mUpdateTimeTask);
        if (player == null) return;
        stopPosition = Math.max(0, player.getCurrentPosition());
        player.release();
        player = null;
        playerView.setPlayer(null);
    }

    private void updateProgress() {
        if (player == null) return;
        long duration = Math.max(0, player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration());
        long position = Math.max(0, player.getCurrentPosition());
        seekBar.setMax((int) (duration / 1000));
        seekBar.setProgress((int) (position / 1000));
        txt_start_time.setText(time(position));
        txt_end_time.setText(time(duration));
        handler.postDelayed(mUpdateTimeTask, 1000);
    }

    /** h:mm:ss, or m:ss under an hour. */
    static String time(long ms) {
        long seconds = ms / 1000;
        return seconds >= 3600 ? String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void showControls() {
        ly_control.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfoTicker);
        handler.postDelayed(hideInfoTicker, 5000);
    }

    private void togglePlay() {
        if (player == null) return;
        if (player.getPlayWhenReady()) {
            player.pause();
            btn_play.setImageResource(R.drawable.ic_play);
        } else {
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
            btn_play.setImageResource(R.drawable.ic_pause);
        }
    }

    /** Moves by ms, within the episode. */
    private void seekBy(long ms) {
        if (player == null) return;
        long target = Math.max(0, player.getCurrentPosition() + ms);
        if (player.getDuration() != C.TIME_UNSET) target = Math.min(player.getDuration(), target);
        player.seekTo(target);
    }

    /** The stream's own subtitle tracks (the dock's subtitle panel replaces this button's action). */
    private void showSubtitleTrack() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null || player == null) {
            Toast.makeText(getApplicationContext(), wordModels.getNo_subtitle(), Toast.LENGTH_LONG).show();
            return;
        }
        DialogStyle.show(new TrackSelectionDialogBuilder(this, wordModels.getSubtitle(), player, C.TRACK_TYPE_TEXT).build());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back) finish();
        else if (id == R.id.btn_play) togglePlay();
        else if (id == R.id.btn_rewind) seekBy(-10000);
        else if (id == R.id.btn_forward) seekBy(10000);
        else if (id == R.id.btn_sub) showSubtitleTrack();
        else if (id == R.id.btn_previous && episode_pos > 0) playEpisode(episode_pos - 1);
        else if (id == R.id.btn_next && episode_pos < urls.length - 1) playEpisode(episode_pos + 1);
        showControls();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The VOD control dock takes the D-pad, OK and the Back that hides it.
        if (VodPlayerOptions.key(this, event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) finish();
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && ly_control.getVisibility() != View.VISIBLE) {
            showControls();
            btn_play.requestFocus();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Leaving the screen releases the player; coming back plays on from where it stood. */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(hideInfoTicker);
        releasePlayer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (player == null) playVideo(contentUrl, stopPosition);
    }
}
