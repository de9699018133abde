/*
 * Builds the catch-up list and player for one live channel. onCreate resolves the channel name to
 * a stream_id through the saved EPG channels, and only then requests the EPG table; each answer
 * path ends in showProgrammes, which swaps in a new epgList and refreshes the adapter. A row click
 * goes through playProgramme, which builds the archive address with getCatchUpUrl and a fresh
 * ExoPlayer. The player lives only while one programme plays: it is released before the next one
 * starts and whenever the screen stops.
 */
package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.CatchUpEpg;
import com.fenvozo.livestore.models.CatchUpEpgResponse;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.remote.RetroClass;
import com.fenvozo.livestore.utils.DemoUtil;
import com.fenvozo.livestore.utils.Utils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Catch-up of the channel named LTVApp.channelName, opened by LiveActivity for a result (Xtream
 * playlists only). The server's EPG of the channel (get_simple_data_table) is listed with the
 * programmes its archive holds (has_archive 1); choosing one plays it from the archive URL
 * server/timeshift/user/password/minutes/yyyy-MM-dd:HH-mm/stream_id.format in the player beside
 * the list. The result is always RESULT_OK with is_changed "catch_up", since the live screen
 * released its player before opening this one.
 */
public class CatchUpActivity extends AppCompatActivity {
    public TextView txt_title, txt_empty;
    public VerticalGridView recycler_catch_up;
    public StyledPlayerView playerView;
    public ExoPlayer player;
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;
    public String stream_id;
    /**
     * Replaced, never edited in place, by showProgrammes; the adapter reads it by position for
     * counts, binding and clicks.
     */
    public List<CatchUpEpg> epgList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch_up);
        Utils.FullScreenCall(this);
        // Set before any view work, so every way out, including Back before the EPG arrives,
        // returns this result.
        setResult(RESULT_OK, new Intent().putExtra("is_changed", "catch_up"));
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        txt_title = findViewById(R.id.txt_title);
        txt_empty = findViewById(R.id.txt_empty);
        recycler_catch_up = findViewById(R.id.recycler_catch_up);
        playerView = findViewById(R.id.player_view);
        txt_title.setText(wordModels.getCatch_up() + " \u2022 " + LTVApp.channelName);
        recycler_catch_up.setNumColumns(1);
        recycler_catch_up.setAdapter(new ProgrammeAdapter());
        // Only the first channel matching the name supplies the stream_id; with no match the
        // network call is skipped and the empty text shows at once.
        List<EPGChannel> channels = RealmController.with().getEpgChannelsByNameArray(Collections.singletonList(String.valueOf(LTVApp.channelName)), "");
        if (channels.isEmpty()) showProgrammes(null);
        else {
            stream_id = channels.get(0).getStream_id();
            getCatchUpEpg();
        }
    }

    /** A failed call, an empty table and a throw while building the call all show the no-EPG text. */
    private void getCatchUpEpg() {
        try {
            RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_simple_data_table(preferenceHelper.getSharedPreferenceUsername(), preferenceHelper.getSharedPreferencePassword(), stream_id)
                    .enqueue(new Callback<CatchUpEpgResponse>() {
                        @Override public void onResponse(@NonNull Call<CatchUpEpgResponse> call, @NonNull Response<CatchUpEpgResponse> response) {
                            // A response with no body counts as no listings.
                            showProgrammes(response.body() == null ? null : response.body().getEpg_listings());
                        }
                        @Override public void onFailure(@NonNull Call<CatchUpEpgResponse> call, @NonNull Throwable t) { showProgrammes(null); }
                    });
        } catch (Exception ignored) {
            showProgrammes(null);
        }
    }

    private void showProgrammes(List<CatchUpEpg> listings) {
        // The callback can land after the screen started finishing, so its views are left alone
        // then.
        if (isFinishing()) return;
        epgList = new ArrayList<>();
        // Only archived entries become rows: ten listings with three marked has_archive 1 give
        // three rows.
        if (listings != null) for (CatchUpEpg epg : listings) if (epg.getHas_archive() == 1) epgList.add(epg);
        recycler_catch_up.getAdapter().notifyDataSetChanged();
        txt_empty.setText(wordModels.getNo_epg_avaliable());
        txt_empty.setVisibility(epgList.isEmpty() ? View.VISIBLE : View.GONE);
        // Focus moves into the list only when it has rows, so an empty list never takes focus.
        if (!epgList.isEmpty()) recycler_catch_up.requestFocus();
    }

    /**
     * The archive address of a programme: its length in whole minutes from the timestamps and its
     * start in the server's wall-clock time, as the EPG gives it.
     */
    public static String getCatchUpUrl(String server, String user, String password, String streamId, String format, CatchUpEpg epg) {
        String base = server == null ? "" : server;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // Timestamps are decimal seconds; integer division drops a partial minute, so a gap of
        // 5430 seconds gives 90.
        long minutes = (Long.parseLong(epg.getStop_timestamp().trim()) - Long.parseLong(epg.getStart_timestamp().trim())) / 60;
        // The start comes from the EPG's text time, not the timestamp, and without the offset the
        // rows add; the pattern drops the seconds.
        String start = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Utils.getDateFromString("yyyy-MM-dd HH:mm:ss", epg.getStart()));
        // User and password are encoded so characters such as "/" or "?" stay inside their path
        // segment.
        return base + "/timeshift/" + Uri.encode(user) + "/" + Uri.encode(password) + "/" + minutes + "/" + start + "/" + streamId + "." + format;
    }

    private void playProgramme(CatchUpEpg epg) {
        // Each choice starts from a new player, so at most one stream plays at a time.
        releasePlayer();
        String url = getCatchUpUrl(preferenceHelper.getSharedPreferenceServerUrl(), preferenceHelper.getSharedPreferenceUsername(),
                preferenceHelper.getSharedPreferencePassword(), stream_id, preferenceHelper.getSharedPreferenceLiveStreamFormat(), epg);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(DemoUtil.getDataSourceFactory(this)))
                .setRenderersFactory(DemoUtil.buildRenderersFactory(this, true))
                .build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    private void releasePlayer() {
        if (player == null) return;
        player.release();
        player = null;
        // The view is cleared as well, so it never holds a released player.
        playerView.setPlayer(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A later row click builds a new player, so leaving and coming back needs no extra restore
        // step.
        releasePlayer();
    }

    /** Rows of item_live_epg: the programme's day and start time, and its title. */
    private class ProgrammeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(CatchUpActivity.this).inflate(R.layout.item_live_epg, parent, false);
            row.setFocusable(true);
            row.setClickable(true);
            // The focus highlight is drawn by swapping the background; 0 removes it.
            row.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundResource(hasFocus ? R.drawable.live_teim_focus_bg : 0));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the row.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CatchUpEpg epg = epgList.get(position);
            // The shown time adds LTVApp.SERVER_OFFSET to the parsed start; the archive URL uses
            // the start as the EPG gives it.
            long time = Utils.getDateFromString("yyyy-MM-dd HH:mm:ss", epg.getStart()).getTime() + LTVApp.SERVER_OFFSET;
            ((TextView) holder.itemView.findViewById(R.id.txt_epg_time)).setText(Utils.getDateFromMillisecond("dd/MM " + GetSharedInfo.getCurrentTimeFormat(CatchUpActivity.this), time));
            ((TextView) holder.itemView.findViewById(R.id.txt_epg_title)).setText(Utils.decode64String(epg.getTitle()));
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time because the row may have been rebound since;
                // NO_POSITION means it is leaving the list.
                int at = holder.getBindingAdapterPosition();
                if (at != RecyclerView.NO_POSITION) playProgramme(epgList.get(at));
            });
        }

        @Override
        public int getItemCount() {
            return epgList.size();
        }
    }
}
