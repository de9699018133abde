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
import com.cytevan.supreme.NativeVodBridge;
import com.cytevan.supreme.NetworkPlaybackFailover;
import com.cytevan.supreme.VodPlayerOptions;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.ResumeModel;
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
 * Plays one movie full screen with a control bar (title, seek bar and times, back, rewind,
 * play/pause, forward, audio, subtitles, screen fit) that the VOD control dock rearranges.
 * Two kinds of start:
 * <ul>
 * <li>a library movie, with the extras name, url, stream_id and tmdb_id. It starts where it was
 * left (the resume list in the preferences), and leaving saves that place again;</li>
 * <li>a Movie World stream (the extra "stream", from PluginPlaybackActivity.open), which
 * NativeVodBridge plays through this screen's fields and playVideo.</li>
 * </ul>
 * The fields are public and declared here because the VOD controls, the bridge and the server
 * failover read and write them by name.
 */
public class MoviePlayerActivity extends AppCompatActivity implements View.OnClickListener {
    public StyledPlayerView playerView;
    public ExoPlayer player;
    public FrameLayout ly_control;
    public SeekBar seekBar;
    public TextView txt_name, txt_start_time, txt_end_time;
    public ImageButton btn_back, btn_rewind, btn_play, btn_forward, btn_audio, btn_sub, btn_resolution;
    public Handler handler = new Handler();
    /** Moves the seek bar and the times once a second while a player exists. */
    public Runnable mUpdateTimeTask = this::updateProgress;
    /** Hides the control bar a few seconds after it was shown. */
    public Runnable hideInfoTicker = () -> ly_control.setVisibility(View.GONE);
    public DataSource.Factory dataSourceFactory;
    public TrackSelectionParameters trackSelectionParameters;
    public DefaultTrackSelector trackSelector;
    /** The item playVideo last opened; the server failover replaces it together with cont_url. */
    public MediaItem playMediaItem;
    /** The Movie World title as a movie, set by the bridge. */
    public MovieModel currentMovie;
    public String movie_name = "", cont_url = "", tmdb_id = "", description = "", stream_id = "";
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utils.FullScreenCall(this);
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        initView();
        // A Movie World stream: the bridge sets the fields, the data source and the track
        // preferences, and calls playVideo itself.
        if (NativeVodBridge.start(this)) return;
        movie_name = getIntent().getStringExtra("name");
        cont_url = getIntent().getStringExtra("url");
        stream_id = getIntent().getStringExtra("stream_id");
        tmdb_id = getIntent().getStringExtra("tmdb_id");
        txt_name.setText(movie_name);
        dataSourceFactory = DemoUtil.getDataSourceFactory(this);
        trackSelectionParameters = new TrackSelectionParameters.Builder(this)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !preferenceHelper.getSharedPreferenceSubtitleEnable()).build();
        playVideo(cont_url, resumePosition());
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
        for (View button : new View[]{btn_back, btn_rewind, btn_play, btn_forward, btn_sub}) button.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress * 1000L);
            }

            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
    }

    /**
     * Opens url at position (ms) in a new player built from dataSourceFactory and
     * trackSelectionParameters; an earlier player is released first. player is set before this
     * returns, as the bridge reads it right after. For a library movie the VOD control dock is
     * attached to the new player.
     */
    public void playVideo(String url, long position) {
        if (player != null) player.release();
        cont_url = url;
        String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(Uri.parse(url), ""));
        playMediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(mimeType).build();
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
        player.setMediaItem(playMediaItem, Math.max(0, position));
        player.prepare();
        player.play();
        btn_play.setImageResource(R.drawable.ic_pause);
        handler.removeCallbacks(mUpdateTimeTask);
        handler.post(mUpdateTimeTask);
        LegacyVodControls.install(this);
        showControls();
    }

    /**
     * Player events: the bridge sees the state first (a Movie World stream parks at its start when
     * it ends), and the server failover sees an error first.
     */
    public class PlayerEventListener implements Player.Listener {
        private PlayerEventListener() {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (NativeVodBridge.state(MoviePlayerActivity.this, playbackState)) return;
            if (playbackState == Player.STATE_ENDED) btn_play.setImageResource(R.drawable.ic_play);
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // True means another server of the account is being tried; it calls this again with
            // the same error when none answers.
            if (NetworkPlaybackFailover.recover(MoviePlayerActivity.this, this, error)) return;
            Toast.makeText(MoviePlayerActivity.this, R.string.vod_play_error, Toast.LENGTH_LONG).show();
            btn_play.setImageResource(R.drawable.ic_play);
        }
    }

    /** Where a library movie was left, from the saved resume list; 0 when it is not there. */
    private long resumePosition() {
        for (ResumeModel model : preferenceHelper.getSharedPreferenceResumeModel()) {
            if (model.getName() != null && model.getName().equals(movie_name)) return model.getLast_position();
        }
        return 0;
    }

    /**
     * Saves where a library movie was left: first in the preferences' resume list (which a reload
     * reads back), and on the library's movies of that name, which the resume row lists. A movie
     * played to its end leaves the list.
     */
    private void saveResume() {
        if (player == null || movie_name == null) return;
        long position = Math.max(0, player.getCurrentPosition()), duration = player.getDuration();
        boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
        int pro = duration > 0 ? (int) (position * 100 / duration) : 0;
        List<ResumeModel> resume = new ArrayList<>();
        for (ResumeModel model : preferenceHelper.getSharedPreferenceResumeModel()) {
            if (!movie_name.equals(model.getName())) resume.add(model);
        }
        if (!ended) resume.add(0, new ResumeModel(movie_name, pro, position, tmdb_id));
        preferenceHelper.setSharedPreferenceResumeModel(resume);
        RealmController.with().realm.executeTransaction(realm -> {
            for (MovieModel model : new ArrayList<>(realm.where(MovieModel.class).equalTo("name", movie_name).findAll())) {
                model.setIs_recent(!ended);
                model.setPro(ended ? 0 : pro);
                model.setTime(ended ? 0 : position);
            }
        });
    }

    private void releasePlayer() {
        handler.removeCallbacks(mUpdateTimeTask);
        if (player == null) return;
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

    /** Moves by ms, within the movie. */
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

    /**
     * Leaving the screen saves where the movie stopped and releases the player; coming back plays
     * on from there. The bridge does both itself for a Movie World stream.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(hideInfoTicker);
        if (NativeVodBridge.release(this)) return;
        saveResume();
        releasePlayer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (player == null && !getIntent().hasExtra("stream")) playVideo(cont_url, resumePosition());
    }
}
