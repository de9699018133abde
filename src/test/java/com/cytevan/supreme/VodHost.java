package com.cytevan.supreme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvozo.livestore.models.MovieModel;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Test host in place of the app's VOD player screen (MoviePlayerActivity, not in this tree yet), which
 * PluginPlaybackActivity.open starts: only the fields and methods NativeVodBridge reads and calls on
 * it, and an ExoPlayer built from the factory and track parameters the bridge hands over.
 */
public class VodHost extends Activity {
    public String movie_name, cont_url, tmdb_id, description, stream_id;
    public MovieModel currentMovie;
    public TextView txt_name;
    public ImageButton btn_play;
    public Button btn_sub;
    public DataSource.Factory dataSourceFactory;
    public TrackSelectionParameters trackSelectionParameters;
    public ExoPlayer player;
    public StyledPlayerView playerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        playerView = new StyledPlayerView(this);
        root.addView(playerView);
        LinearLayout bar = new LinearLayout(this);
        txt_name = new TextView(this);
        btn_play = new ImageButton(this);
        btn_sub = new Button(this);
        btn_sub.setText("CC");
        bar.addView(txt_name);
        bar.addView(btn_play);
        bar.addView(btn_sub);
        root.addView(bar);
        setContentView(root);
        NativeVodBridge.start(this);
    }

    public void playVideo(String url, long position) {
        if (player != null) player.release();
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build();
        player.setTrackSelectionParameters(trackSelectionParameters);
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.seekTo(position);
        player.play();
    }

    public void onClick(View view) {
    }
}
