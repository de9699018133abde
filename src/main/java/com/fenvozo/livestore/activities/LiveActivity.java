/*
 * Runs the live TV screen: a category column, a channel column, a preview or full-screen ExoPlayer
 * surface, and an info bar with EPG and stream statistics, all driven by a TV remote through
 * dispatchKeyEvent. Choosing a category or channel loads a channel list from RealmController into
 * epgChannels. playSelectedChannel turns the chosen EPGChannel into a stream URL, saves the
 * positions and hands the URL to playVideo, which builds a new player each time. setFull switches
 * between the menu layout and full screen; from full screen, Left opens channel and category
 * panels as an overlay (liveFsOverlay) that Back or Right closes one step at a time. Shared fields
 * such as category_pos, channel_pos, selectedChannel, is_full and liveFsOverlay tie these paths
 * together, and three Handler countdowns (EPG fetch, number entry, info-bar hide) run on the main
 * thread. Locked and adult channels go through a PIN dialog whose type code decides what happens
 * after a correct PIN.
 */
package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.adapter.EpgRecyclerAdapter;
import com.fenvozo.livestore.adapter.RecyclerLiveCategoryAdapter;
import com.fenvozo.livestore.adapter.RecyclerLiveChannelAdapter;
import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.FocusStatus;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.dlgfragment.LiveSearchDlgFragment;
import com.fenvozo.livestore.dlgfragment.LockDlgFragment;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.LiveChannelEditSync;
import com.fenvozo.livestore.helper.LiveResolutionLabelHelper;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.CatchUpEpg;
import com.fenvozo.livestore.models.CatchUpEpgResponse;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.remote.RetroClass;
import com.fenvozo.livestore.utils.DemoUtil;
import com.fenvozo.livestore.utils.Utils;
import com.fenvozo.livestore.view.LiveVerticalGridView;
import com.cytevan.supreme.DialogStyle;
import com.cytevan.supreme.InitialCategory;
import com.cytevan.supreme.LiveFocus;
import com.cytevan.supreme.LiveMenus;
import com.cytevan.supreme.MenuNavigation;
import com.cytevan.supreme.MenuViewport;
import com.cytevan.supreme.NetworkPlaybackFailover;
import com.cytevan.supreme.OfflineChannel;
import com.cytevan.supreme.SettingsLayouts;
import com.cytevan.supreme.VoiceInput;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own focus and click listener: initView registers this for the bottom icons, the top
 * tabs and the three buttons, so onFocusChange and onClick below serve all of them. The player,
 * its listeners and the Handler tickers are created on the main thread, and the methods below
 * share state through the fields that follow.
 */
public class LiveActivity extends AppCompatActivity implements View.OnFocusChangeListener , View.OnClickListener {
    /**
     * Looked up by id in initView and given their localized labels there from wordModels; any use
     * before initView has run finds them null.
     */
    public TextView txt_home, txt_live, txt_movie, txt_series, txt_vod,
            txt_num, txt_name, txt_left, txt_right, txt_audio,
            txt_epg, txt_fav,
            txt_search, txt_bottom_series, txt_subtitle, txt_lock;
    /**
     * setFocusButtons keeps these non-focusable and setFull hides them in both layouts; their
     * click handling stays in onClick.
     */
    public Button btn_catch_up, btn_search, btn_fav;

    /**
     * Info-bar texts. setCurrentEpgEvent writes txt_next_time and txt_next_program with the next
     * programme, while refreshLiveInfoDetails and updateResolutionBadges write stream details and
     * an HDR badge into the same two views, so whichever runs last decides what they show.
     */
    public TextView  txt_group, txt_channel_name,
            txt_current_time, txt_current_program, txt_next_time, txt_next_program;

    public EditText et_search;
    /**
     * initView sets both lists to one column without looping, and most code here changes the
     * highlighted row through setSelectedPosition.
     */
    public LiveVerticalGridView recycler_category, recycler_channel;
    public ImageButton image_epg, image_lock, image_vod, image_series, image_subtitle,image_audio,
            image_fav, image_search;
    public SeekBar seekBar;

    /**
     * Holds the player; forceLiveSurfaceFullscreen and restoreLiveSurfacePreviewWindow rewrite its
     * constraints to switch between full screen and the preview box.
     */
    public ConstraintLayout ly_surface;
    /**
     * Root ConstraintLayout. Its four guidelines (vertical_line1, vertical_line2,
     * horizontal_line1, horizontal_line2) are moved with ConstraintSet to resize the panels and
     * the player.
     */
    public ConstraintLayout main_lay;
    /**
     * Info bar. In full screen the key handling mostly branches on its visibility, and
     * infoHideTimer hides it after a countdown.
     */
    public ConstraintLayout ly_control;
    public ConstraintLayout ly_buttons;
    public ConstraintLayout ly_actions;
    public StyledPlayerView playerView;
    public EpgRecyclerAdapter epgAdapter;
    /**
     * Replaced on every playVideo and set to null by releaseMediaPlayer; restartReleasedPlayback
     * reads null as nothing playing.
     */
    public ExoPlayer player;

    /**
     * The channel last passed to playSelectedChannel, which is the one playing; the focused row is
     * tracked separately through pre_channel_pos.
     */
    public EPGChannel selectedChannel;

    /**
     * category_pos and channel_pos point at the category and row that are playing, while
     * pre_category_pos and pre_channel_pos point at the rows that have focus or were selected
     * last. move_pos is the channel number typed on the remote. epgTime, move_time and hide_time
     * are countdowns that drop by one per Handler tick, and error_count counts playback retries
     * since the last READY state.
     */
    public int category_pos = 0, channel_pos = 0, pre_category_pos = 0, pre_channel_pos = 0, move_pos = 0, epgTime, error_count = 0, move_time, hide_time;
    /**
     * Filtered category list taken from LTVApp.live_categories_filter. Index 0 opens
     * AddGroupActivity. Indices 5 up to 4 plus the number of user groups are user groups stored in
     * preferences, not server categories.
     */
    public List<CategoryModel> categoryModels;
    public RecyclerLiveChannelAdapter channelAdapter;
    /**
     * Channels of the current category, search or user group as RealmController returned them.
     * Every position field indexes into this list, so each reassignment is followed by updateData
     * on channelAdapter and a position check.
     */
    public RealmResults<EPGChannel> epgChannels;
    /**
     * stream_id is the id of the playing channel. key holds the digits typed so far as text, for
     * example "12". content_url is the last URL given to playVideo; retries, reconnects and
     * restartReleasedPlayback reuse it.
     */
    public String stream_id = "", key = "", channel_name, content_url;
    /**
     * True while the player fills the screen without the menu layout; setFull applies it to the
     * views.
     */
    public boolean is_full = false;
    /**
     * image_def is handed to OfflineChannel, which shows it after repeated playback errors;
     * playVideo hides it. channel_image shows the logo of the current channel.
     */
    public ImageView image_def,channel_image;
    /**
     * Uptime in milliseconds of the last channel change that allowChannelZap let through.
     */
    public long lastZapMs = 0L;

    /**
     * Rate limit for zapping: a change is allowed only when at least 500 ms of uptime have passed
     * since the last allowed one. With calls at 1000, 1300 and 1600 ms, the first and third pass
     * and the second is dropped, because 1600 is measured from 1000 and not from the dropped call.
     */
    private boolean allowChannelZap() {
        long now = SystemClock.uptimeMillis();
        if (now - lastZapMs < 500L) {
            return false;
        }
        lastZapMs = now;
        return true;
    }

    public RecyclerView  recycler_epg;
    public PreferenceHelper preferenceHelper;
    public RecyclerLiveCategoryAdapter categoryAdapter;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so the EPG,
     * number-entry and info-bar tickers all run on the main looper; onDestroy removes everything
     * still queued.
     */
    public Handler handler = new Handler();
    public WordModels wordModels;
    /**
     * txt_quality_badge shows one SD, HD, FHD or 4K word, which updateResolutionBadges derives
     * from the resolution text.
     */
    public TextView txt_resolution, txt_quality_badge;
    /**
     * Channel that findChannelInfo found for the number typed on the remote; null when no channel
     * carries that number.
     */
    public EPGChannel keySelChannel;
    /**
     * Last non-empty listing returned by getShortEpg.
     */
    public List<CatchUpEpg> epgEventList;
    /**
     * Header shown in txt_group, built from the position plus one, a bullet and the category name.
     */
    public String categoryName = "";
    /**
     * Set in onCreate before the first playVideo; createMediaSourceFactory passes it to every new
     * media source factory.
     */
    public DataSource.Factory dataSourceFactory;
    public DefaultTrackSelector trackSelector;
    /**
     * Built once in onCreate, with text tracks disabled unless subtitles are enabled in
     * preferences, and applied to each new track selector and player so every stream starts from
     * the same settings.
     */
    public TrackSelectionParameters trackSelectionParameters;
    /**
     * Info-bar key state, used in full screen. Down or Left steps it from first to second to
     * third, and Up from third returns to second; second is the resting state that every hide and
     * toggle resets to.
     */
    public FocusStatus focusStatus = FocusStatus.second;
    /**
     * Last PIN dialog created; the category and channel PIN dialogs share this field.
     */
    public LockDlgFragment lockDlgFragment;
    public LiveSearchDlgFragment searchDlgFragment;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The search, catch-up, settings and add-group screens are all
     * launched through it, and each result lands in onSearchOrGroupResult.
     */
    public ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onSearchOrGroupResult(result)
    );

    /**
     * Handles RESULT_OK results that carry data from the launched screens. The "is_changed" extra
     * picks the branch: "from_search" restores the category and channel positions saved in
     * preferences and goes full screen, and "add_group" reloads the category list. After either
     * branch, and for any other extra value, the selected channel plays again, because every
     * launch through this launcher released the player first.
     */
    private void onSearchOrGroupResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent i = result.getData();
            if (i != null) {
                if (i.getStringExtra("is_changed").equalsIgnoreCase("from_search")) {
                    is_full = true;
                    setFull();
                    category_pos = preferenceHelper.getSharedPreferenceCategoryPos();
                    channel_pos = preferenceHelper.getSharedPreferenceChannelPos();
                    // Reloads the category's channel list with the saved order, then clamps
                    // channel_pos: with 8 channels, a saved position of 10 becomes 0, so the get
                    // call below uses an index inside the list.
                    epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
                    if (channel_pos > epgChannels.size() - 1) channel_pos = 0;

                    channelAdapter.updateData(epgChannels, channel_pos);
                    selectedChannel = epgChannels.get(channel_pos);
                    recycler_category.setSelectedPosition(category_pos);
                    recycler_category.scrollToPosition(category_pos);
                    categoryAdapter.setCategoryPosition(category_pos);
                    // Non-M3U sources get a short EPG lookup through the ticker. M3U sources have
                    // none, so the EPG panel is cleared.
                    if (!preferenceHelper.getSharedPreferenceISM3U())
                    {
                        handler.removeCallbacks(epgTicker);
                        epgTimer(selectedChannel.getStream_id());
                    }
                    else {
                        showEpgInfo(null);
                    }
                    channel_name = selectedChannel.getName();
                    txt_name.setText(channel_name);
                    showFavImageIcon(selectedChannel.is_favorite());
                    changeChannelInfo(channel_pos);
                }
                else if (i.getStringExtra("is_changed").equalsIgnoreCase("add_group")) {
                    // User groups may have been added or removed, so the category list is reread
                    // from preferences and handed to the adapter.
                    categoryModels = preferenceHelper.getSharedLiveCategoryModels();
                    categoryAdapter.setCategoryModels(categoryModels);
                    recycler_category.requestFocus();
                }
                // Runs after both branches, and also for any other extra value.
                playSelectedChannel(selectedChannel);
                setFocusButtons(false);
                recycler_channel.requestFocus();
                recycler_channel.setSelectedPosition(channel_pos);
            }
        }
    }

    /**
     * Set by openTopChromeFocusHome and openTopChromeFocusLive. While it is true, category
     * selection leaves the search text and the add-group screen alone, and a click on the Home tab
     * does nothing.
     */
    public boolean browseNavLock;

    /** True while the category/channel panels are shown over the full-screen player. */
    private boolean liveFsOverlay;

    /**
     * Stream statistics for the info bar. playVideo resets them, the analytics listener updates
     * them, and refreshLiveInfoDetails passes them to LiveResolutionLabelHelper.
     * livePlaybackStartedAtMs uses elapsedRealtime, the same clock as the bandwidth and frame
     * samples.
     */
    public long livePlaybackStartedAtMs;
    public long liveBandwidthEstimate;
    public long liveBandwidthLastBytes;
    public long liveBandwidthLastTimeMs;
    public float liveFpsEstimate;
    public long liveFpsSampleTimeMs;
    /**
     * Latest video format seen; null until the first format callback after playVideo.
     */
    public Format liveVideoFormat;

    /**
     * Each timer start builds a new Runnable and stores it here, so callers remove the current one
     * from handler before starting again. Once the field is replaced, an older queued runnable can
     * no longer be removed by reference.
     */
    public Runnable epgTicker;
    public Runnable hideInfoTicker;
    public Runnable moveTicker;

    /**
     * Category list callback; it returns Unit because the adapter takes a Kotlin lambda. A click
     * on position 0 opens the add-group screen. Any other position loads that category, unless it
     * is the one already open and only received focus. Adult categories and the lock_id category
     * go through a PIN first, and a click also moves focus to the first channel.
     */
    private Unit onCategorySelected(CategoryModel category, Integer position, Boolean isClicked) {
        pre_category_pos = position;
        boolean clicked = isClicked;
        // Skipped only for a focus change on row 0. Focus on row 0 does nothing, and a click on
        // row 0 goes to the else branch below.
        if (!clicked || position != 0) {
            if ((clicked || category_pos != position) && position != 0) {
                if (!browseNavLock) {
                    // Clearing the search text fires the TextWatcher, which reloads the old
                    // category's list once before the new list replaces it below.
                    if (et_search != null) {
                        et_search.setText("");
                    }
                }
                if (!Constants.xxx_live_categories.contains(category.getId()) && !category.getId().equalsIgnoreCase("lock_id")) {
                    category_pos = position;
                    // Example: position 2 named News gives "3 • Group : News".
                    categoryName = (category_pos + 1) + " \u2022 Group : " + categoryModels.get(category_pos).getName();
                    // User groups sit right after the first five entries. With two groups,
                    // positions 5 and 6 map to group names 0 and 1 and load their channels by name
                    // from preferences, and position 7 goes to the server branch.
                    if (category_pos > 4 && category_pos < preferenceHelper.getSharedPreferenceMyGroupCategory().size() + 5) {
                        if (preferenceHelper.getSharedPreferenceMyGroupCategory().size() > 0) {
                            String cat_name = preferenceHelper.getSharedPreferenceMyGroupCategory().get(category_pos - 5);
                            List<String> channel_names = preferenceHelper.getSharedPreferenceMyGroupChannels(cat_name);
                            epgChannels = RealmController.with().getEpgChannelsByNameArray(channel_names, "");
                            // The list starts at row 0 and both position fields follow, so later
                            // zapping starts from the top of the new list.
                            channelAdapter.updateData(epgChannels, 0);
                            channel_pos = 0;
                            pre_channel_pos = 0;
                            recycler_channel.setSelectedPosition(0);
                        }
                    } else {
                        epgChannels = RealmController.with().getLiveChannelsByCategory(category, "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
                        channelAdapter.updateData(epgChannels, 0);
                        channel_pos = 0;
                        pre_channel_pos = 0;
                        recycler_channel.setSelectedPosition(0);
                    }
                } else if (category.getId().equalsIgnoreCase("lock_id")) {
                    // lock_id opens only after a PIN when there are locked channels. With an empty
                    // lock list it just records the position and, on a click, shows a message that
                    // nothing is locked.
                    if (preferenceHelper.getSharedPreferenceLiveLockChannels().size() > 0) {
                        showLockDlgFragment(position);
                    } else {
                        category_pos = position;
                        if (clicked) {
                            Toast.makeText(this, wordModels.getStr_no_lock_channels(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Categories listed in Constants.xxx_live_categories ask for the PIN here, and
                    // OnPinCorrect then loads their channels.
                    showLockDlgFragment(position);
                }
            }
        } else if (!browseNavLock) {
            goToAddGroupActivity();
        }
        // Only a click hands focus to the channels. The delayed FocusChannelRunnable repeats
        // focusChannelAfterCategoryClick 120 ms later.
        if (clicked && !browseNavLock) {
            if (epgChannels != null && epgChannels.size() > 0) {
                setFocusTopView(false);
                recycler_category.clearFocus();
                recycler_channel.setSelectedPosition(0);
                recycler_channel.requestFocus();
                recycler_channel.postDelayed(new FocusChannelRunnable(this), 120L);
            }
        }
        return null;
    }

    /**
     * Channel list callback. Clicks are ignored in full screen. Otherwise, a click on the playing
     * stream goes full screen; a click on an adult channel in all_id, or on a locked channel that
     * is not adult outside lock_id, asks for the PIN with type 0; any other click plays the row. A
     * long click opens the option menu, and plain focus schedules the focus preview through
     * LiveFocus, which every call cancels first.
     */
    private Unit onChannelSelected(EPGChannel channel, Integer position, Boolean isClicked, Boolean isLongClicked) {
        pre_channel_pos = position;
        LiveFocus.cancel(this);
        if (isClicked) {
            if (!is_full) {
                if (stream_id.equalsIgnoreCase(channel.getStream_id())) {
                    // In the resume_id list, channel_pos is reset to row 0 before going full
                    // screen.
                    if (categoryModels.get(category_pos).getId().equalsIgnoreCase("resume_id")) {
                        channel_pos = 0;
                    }
                    is_full = true;
                    setFull();
                } else if (categoryModels.get(category_pos).getId().equalsIgnoreCase("all_id")
                        && isAdultChannel(channel.getCategory_id(), channel.getCategory_name())) {
                    showChannelLockDlgFragment(channel, position, 0);
                } else if (!isAdultChannel(channel.getCategory_id(), channel.getCategory_name())
                        && !categoryModels.get(category_pos).getId().equalsIgnoreCase("lock_id") && channel.is_locked()) {
                    showChannelLockDlgFragment(channel, position, 0);
                } else {
                    channel_pos = position;
                    playSelectedChannel(channel);
                }
            }
        } else if (isLongClicked) {
            showChannelOptions(channel, position);
        } else if (!is_full) {
            // pre_channel_pos was set at the top, so the scheduled preview uses the focused row.
            LiveFocus.schedule(this, channel, pre_channel_pos);
        }
        return null;
    }

    private void showChannelOptions(EPGChannel channel, int position) {
        LiveMenus.channel(this, channel, position);
    }

    /**
     * Updates the info texts and EPG for a channel that has focus but is not playing. The argument
     * is cast to EPGChannel, so any other type throws ClassCastException. In full screen nothing
     * changes, so the playing channel's details stay shown.
     */
    public void applyFocusedChannelInfo(Object focusedChannel) {
        EPGChannel channel = (EPGChannel) focusedChannel;
        if (!is_full) {
            if (!preferenceHelper.getSharedPreferenceISM3U()) {
                // The previous EPG ticker is removed first, so the fetch only runs for the last
                // focused channel.
                handler.removeCallbacks(epgTicker);
                epgTimer(channel.getStream_id());
            } else {
                showEpgInfo(null);
            }
            channel_name = channel.getName();
            txt_name.setText(channel_name);
            showFavImageIcon(channel.is_favorite());
            changeChannelInfo(pre_channel_pos);
        }
    }

    /**
     * Plays the focused row from the full-screen overlay. onChannelSelected ignores clicks in full
     * screen, so is_full is cleared while that method runs. It is then set again, and setFull
     * returns the layout to full screen with the new channel.
     */
    private void playTiviMenuChannel() {
        int position = pre_channel_pos;
        channel_pos = position;
        EPGChannel channel = epgChannels.get(position);
        is_full = false;
        onChannelSelected(channel, position, true, false);
        selectedChannel = channel;
        channel_name = channel.getName();
        if (txt_name != null) {
            txt_name.setText(channel_name);
        }
        if (txt_channel_name != null) {
            txt_channel_name.setText(channel_name);
        }
        refreshLiveInfoDetails();
        is_full = true;
        setFull();
    }

    /**
     * Handles Left from full screen or inside the overlay. With no channel panel, it opens the
     * channel panel with the vertical guidelines at 0.0 and 0.34. With only the channel panel, it
     * adds the category panel with the guidelines at 0.30 and 0.58. With both shown, it only moves
     * focus to the categories. Each opened panel fades in from alpha 0 over 100 ms.
     */
    private void showTiviLiveMenu() {
        if (recycler_channel == null || recycler_category == null || main_lay == null)
            return;
        // The info bar and action rows are hidden, and button and tab focus is turned off, so
        // focus can only land in the lists.
        if (ly_control != null)
            ly_control.setVisibility(View.GONE);
        showAndHideActionsButtons(false);
        setFocusButtons(false);
        setFocusTopView(false);
        if (recycler_channel.getVisibility() != View.GONE) {
            if (recycler_category.getVisibility() != View.GONE) {
                // Both panels are already up. In overlay mode only the focus moves; otherwise
                // showLiveTopChrome restores the tabs unless is_full is set.
                if (liveFsOverlay) {
                    hideLiveTopChrome();
                    recycler_category.requestFocus();
                    return;
                }
                liveFsOverlay = false;
                showLiveTopChrome();
                recycler_category.requestFocus();
                return;
            }
            liveFsOverlay = true;
            is_full = true;
            hideLiveTopChrome();
            // Alpha starts at 0 so animateTiviPanelIn can fade the panel in.
            recycler_category.setAlpha(0f);
            recycler_category.setVisibility(View.VISIBLE);
            recycler_category.setSelectedPosition(category_pos);
            recycler_category.scheduleTopFill();
            if (recycler_channel != null) {
                recycler_channel.scheduleTopFill();
            }
            recycler_category.requestFocus();
            ConstraintSet set = new ConstraintSet();
            set.clone(main_lay);
            set.setGuidelinePercent(R.id.vertical_line1, 0.30f);
            set.setGuidelinePercent(R.id.vertical_line2, 0.58f);
            set.setGuidelinePercent(R.id.horizontal_line1, 0.0f);
            set.setGuidelinePercent(R.id.horizontal_line2, 1f);
            set.applyTo(main_lay);
            applyTiviOverlayMenuStyle();
            // The channel panel is raised first and the category panel after it, so the category
            // panel is drawn on top where the two overlap.
            recycler_channel.bringToFront();
            View cat = recycler_category;
            cat.bringToFront();
            animateTiviPanelIn(cat);
        } else {
            // No channel panel yet. The EPG list, channel name and preview scrim are hidden too,
            // the category panel stays gone, and the channel list opens on the playing row.
            liveFsOverlay = true;
            is_full = true;
            hideLiveTopChrome();
            if (txt_name != null)
                txt_name.setVisibility(View.GONE);
            if (recycler_epg != null)
                recycler_epg.setVisibility(View.GONE);
            View scrim = findViewById(com.cytevan.migrationlab.R.id.live_preview_scrim);
            if (scrim != null)
                scrim.setVisibility(View.GONE);
            recycler_category.setVisibility(View.GONE);
            recycler_channel.setAlpha(0f);
            recycler_channel.setVisibility(View.VISIBLE);
            if (channelAdapter != null)
                channelAdapter.setSelectedPosition(channel_pos);
            recycler_channel.setSelectedPosition(channel_pos);
            recycler_channel.scheduleTopFill();
            recycler_channel.requestFocus();
            ConstraintSet set = new ConstraintSet();
            set.clone(main_lay);
            set.setGuidelinePercent(R.id.vertical_line1, 0.0f);
            set.setGuidelinePercent(R.id.vertical_line2, 0.34f);
            set.setGuidelinePercent(R.id.horizontal_line1, 0.0f);
            set.setGuidelinePercent(R.id.horizontal_line2, 1f);
            set.applyTo(main_lay);
            applyTiviOverlayMenuStyle();
            View chPanel = recycler_channel;
            chPanel.bringToFront();
            animateTiviPanelIn(chPanel);
        }
    }

    private void hideTiviLiveMenuStep() {
        /* Closes the category panel first, then the channel panel into fullscreen. */
        View cat = recycler_category;
        // First step: the categories were open, so only they close. The channel panel keeps its
        // 0.0 to 0.34 guidelines and takes focus, and the method stops here while overlay mode is
        // still on.
        if (cat != null && cat.getVisibility() != View.GONE) {
            cat.setVisibility(View.GONE);
            View ch = recycler_channel;
            if (ch != null && ch.getVisibility() != View.GONE) {
                ch.requestFocus();
                ConstraintSet set = new ConstraintSet();
                set.clone(main_lay);
                set.setGuidelinePercent(R.id.vertical_line1, 0.0f);
                set.setGuidelinePercent(R.id.vertical_line2, 0.34f);
                set.setGuidelinePercent(R.id.horizontal_line1, 0.0f);
                set.setGuidelinePercent(R.id.horizontal_line2, 1f);
                set.applyTo(main_lay);
                applyTiviOverlayMenuStyle();
                liveFsOverlay = true;
                is_full = true;
                hideLiveTopChrome();
                return;
            }
        }
        // Second step, or when only the channels were shown: both panels go, and the guidelines
        // return to the full-screen values that setFull uses (-0.23 and 0.0 across, 0 and 1 down).
        if (recycler_category != null) {
            recycler_category.setVisibility(View.GONE);
        }
        if (recycler_channel != null) {
            recycler_channel.setVisibility(View.GONE);
        }

        ConstraintSet set = new ConstraintSet();
        set.clone(main_lay);
        set.setGuidelinePercent(R.id.vertical_line1, -0.23f);
        set.setGuidelinePercent(R.id.vertical_line2, 0.0f);
        set.setGuidelinePercent(R.id.horizontal_line1, 0.0f);
        set.setGuidelinePercent(R.id.horizontal_line2, 1f);
        set.applyTo(main_lay);
        is_full = true;
        // liveFsOverlay is cleared, so the next Back leaves full screen through handleLiveBack
        // instead of stepping the overlay.
        liveFsOverlay = false;
        forceLiveSurfaceFullscreen();
        hideLiveTopChrome();
        // With both lists gone, the root layout is made focusable and takes focus, since no list
        // is visible to hold it.
        if (main_lay != null) {
            main_lay.setFocusable(true);
            main_lay.setFocusableInTouchMode(true);
            main_lay.requestFocus();
        }
    }

    /**
     * Toggles a channel's favourite flag unless the current category is one of the adult
     * categories. The change is written through RealmController, with refreshAfterFavChange and
     * the row to redraw passed as its callback.
     */
    private void controlFav(EPGChannel channel, int pos) {
        if (channel != null && !Constants.xxx_live_categories.contains(categoryModels.get(category_pos).getId())) {
            boolean fav_status = !channel.is_favorite();
            RealmController.with().addToFavChannels(channel.getName(), fav_status, () -> refreshAfterFavChange(pos));
        }
    }

    private void refreshAfterFavChange(int list_pos) {
        // In the favourites category the list itself changes, so it is reloaded and the selection
        // goes to row 0; in other categories only the toggled row is redrawn. The favourite name
        // list in preferences is then rebuilt from Realm, and category row 3 is redrawn.
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("fav_id")) {
            epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
            channelAdapter.updateData(epgChannels, 0);
        } else channelAdapter.notifyItemChanged(list_pos);
        preferenceHelper.setSharedPreferenceLiveFavChannels(RealmController.with().getFavChannelNames());
        categoryAdapter.notifyItemChanged(3);
    }

    /**
     * Same flow as controlFav and refreshAfterFavChange, for the lock flag. lock_id is the
     * category that gets reloaded, the lock name list is saved in preferences, and category row 4
     * is redrawn.
     */
    private void controlLock(EPGChannel channel, int pos) {
        if (channel != null && !Constants.xxx_live_categories.contains(categoryModels.get(category_pos).getId())) {
            boolean lock_status = !channel.is_locked();
            RealmController.with().addToLockChannels(channel.getName(), lock_status, () -> refreshAfterLockChange(pos));
        }
    }

    private void refreshAfterLockChange(int list_pos) {
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("lock_id")) {
            epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
            channelAdapter.updateData(epgChannels, 0);
        } else channelAdapter.notifyItemChanged(list_pos);
        preferenceHelper.setSharedPreferenceLiveLockChannels(RealmController.with().getLockChannelNames());
        categoryAdapter.notifyItemChanged(4);
    }

    /**
     * Leaves the live screen. The early return stops a second call while the activity is
     * finishing. HomeActivity's static flags are set before finish, and errors while releasing the
     * player or saving positions are swallowed so that finish is still reached.
     */
    public void exitLiveToHome() {
        if (isFinishing()) return;
        Log.e("SUPREME_NAV", "exitLiveToHome");
        is_full = false;
        liveFsOverlay = false;
        HomeActivity.clearOverlayOnResume = true;
        HomeActivity.reloading = false;
        suppressImeBack();
        try {
            releaseMediaPlayer();
        } catch (Throwable ignored) {
        }
        if (selectedChannel != null) {
            try {
                saveCategoryAndChannelPosition();
            } catch (Throwable ignored) {
            }
        }
        finish();
    }

    /**
     * Records where the playing channel lives so the next visit can reopen it. M3U sources find
     * the category by name and take the first match; other sources find it by id and take the last
     * match, because that loop has no break. The channel is then found by case-insensitive name in
     * that category's list. If nothing matches, 0 is stored for that position.
     */
    private void saveCategoryAndChannelPosition() {
        int currentCategoryPosition = 0;
        int currentChannelPosition = 0;
        if (preferenceHelper.getSharedPreferenceISM3U()) {
            String categoryName = selectedChannel.getCategory_name();
            for (int i = 0; i < categoryModels.size(); i++) {
                if (categoryModels.get(i).getName().equalsIgnoreCase(categoryName)) {
                    currentCategoryPosition = i;
                    break;
                }
            }
        } else {
            String categoryId = selectedChannel.getCategory_id();
            for (int i = 0; i < categoryModels.size(); i++) if (categoryModels.get(i).getId().equalsIgnoreCase(categoryId))
                currentCategoryPosition = i;
        }
        // Queried again with the saved order, so the stored row matches the list shown next time
        // as long as that order is unchanged.
        RealmResults<EPGChannel> epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(currentCategoryPosition), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());

        for (int i = 0; i < epgChannels.size(); i++) {
            if (selectedChannel.getName().equalsIgnoreCase(epgChannels.get(i).getName())) {
                currentChannelPosition = i;
                break;
            }
        }
        preferenceHelper.setSharedPreferenceCategoryPos(currentCategoryPosition);
        preferenceHelper.setSharedPreferenceChannelPos(currentChannelPosition);
    }

    /**
     * Fills the info bar with the group header, channel name and logo. selectedChannel takes
     * priority over pos whenever it is set. pos is only used to look up a row when nothing has
     * played yet, and an out-of-range pos leaves the name empty.
     */
    private void changeChannelInfo(int pos) {
        if (txt_group != null)
            txt_group.setText(categoryName);
        String channel_name = "";
        String icon_url = null;
        if (selectedChannel != null) {
            channel_name = selectedChannel.getName();
            icon_url = selectedChannel.getStream_icon();
        }
        else if (epgChannels != null) {
            if (pos >= 0 && pos < epgChannels.size()) {
                EPGChannel channel = epgChannels.get(pos);
                if (channel != null) {
                    channel_name = channel.getName();
                    icon_url = channel.getStream_icon();
                }
            }
        }
        if (txt_channel_name != null) {
            if (channel_name != null) {
                txt_channel_name.setText(channel_name);
            } else {
                txt_channel_name.setText("");
            }
        }
        // Glide loads the stream icon, or the app logo when the icon URL is null or empty; a
        // failed load also falls back to the logo.
        if (channel_image != null) {
            if (icon_url != null && !icon_url.isEmpty()) {
                Glide.with(this)
                        .load(icon_url)
                        .error(R.drawable.home_logo)
                        .into(channel_image);
            } else {
                Glide.with(this)
                        .load(R.drawable.home_logo)
                        .error(R.drawable.home_logo)
                        .into(channel_image);
            }
        }
        // Errors while refreshing the statistics are swallowed, so they do not stop the caller.
        try {
            refreshLiveInfoDetails();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up every view and sets labels and listeners. It reads preferenceHelper and wordModels,
     * so onCreate must create both before calling it. Color.parseColor throws
     * IllegalArgumentException if a stored subtitle colour string is not a valid colour.
     */
    private void initView() {
        main_lay = findViewById(R.id.fullContainer); playerView = findViewById(R.id.player_view);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        // Embedded subtitle styling is ignored, so the colours and size from preferences apply.
        playerView.getSubtitleView().setApplyEmbeddedStyles(false);
        CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.parseColor(preferenceHelper.getSharedPreferenceSubtitleColor()), Color.parseColor(preferenceHelper.getSharedPreferenceSubtitleBgColor()), Color.TRANSPARENT, 0, 0, null);
        // Subtitle size is fixed in points (COMPLEX_UNIT_PT) and does not scale with the view.
        playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PT, preferenceHelper.getSharedPreferenceSubtitleSize());
        playerView.getSubtitleView().setStyle(captionStyle); txt_num = findViewById(R.id.txt_num);
        txt_home = findViewById(R.id.txt_home); txt_live = findViewById(R.id.txt_live); txt_movie = findViewById(R.id.txt_movie);
        txt_series = findViewById(R.id.txt_series); txt_name = findViewById(R.id.txt_name); et_search = findViewById(R.id.et_search);
        et_search.setFocusable(true);
        et_search.setFocusableInTouchMode(true);
        et_search.setEnabled(true);
        et_search.setVisibility(View.VISIBLE); recycler_category = findViewById(R.id.recycler_category);
        recycler_channel = findViewById(R.id.recycler_channel); ly_surface = findViewById(R.id.ly_surface); recycler_epg = findViewById(R.id.recycler_epg); btn_fav = findViewById(R.id.btn_fav); btn_catch_up = findViewById(R.id.btn_catch_up); btn_search = findViewById(R.id.btn_search);
        txt_left = findViewById(R.id.txt_left); txt_right = findViewById(R.id.txt_right); txt_audio = findViewById(R.id.txt_audio);
        txt_epg = findViewById(R.id.txt_epg); txt_vod = findViewById(R.id.txt_vod); txt_search = findViewById(R.id.txt_search); txt_bottom_series = findViewById(R.id.txt_bottom_series);
        txt_fav = findViewById(R.id.txt_fav); txt_subtitle = findViewById(R.id.txt_subtitle); txt_lock = findViewById(R.id.txt_lock); txt_left.setText(wordModels.getPrevious_channel()); txt_right.setText(wordModels.getNext_channel()); txt_home.setText(wordModels.getHome());
        txt_live.setText(wordModels.getLive_tv()); txt_movie.setText(wordModels.getMovies()); txt_series.setText(wordModels.getSeries());
        txt_audio.setText(wordModels.getAudio_track()); btn_catch_up.setText(wordModels.getCatch_up());
        btn_search.setText(wordModels.getSearch()); btn_fav.setText(wordModels.getAdd_to_favorite());
        txt_epg.setText(wordModels.getEpg()); txt_vod.setText(wordModels.getMovies()); txt_search.setText(wordModels.getSearch());
        txt_bottom_series.setText(wordModels.getSeries()); txt_fav.setText(wordModels.getFavorite());
        txt_subtitle.setText(wordModels.getSubtitle());
        txt_lock.setText(wordModels.getLock());
        // Marks the text of the selected category row as selected when the row's content has
        // focus. A row selected without focus is remembered, and its text is deselected at the
        // next selection change; a row selected with focus is not remembered.
        recycler_category.setNumColumns(1); recycler_category.setLoop(false); recycler_category.setPreserveFocusAfterLayout(true); final View[] oldCategoryFocusedView = {null}; recycler_category.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                if (child == null) return; if (oldCategoryFocusedView[0] != null) { ((TextView) oldCategoryFocusedView[0].findViewById(R.id.txt_category)).setSelected(false); oldCategoryFocusedView[0] = null; }
                View curr = child.itemView.findViewById(R.id.content_view);
                if (curr.hasFocus()) {
                    ((TextView) child.itemView.findViewById(R.id.txt_category)).setSelected(true);
                } else {
                    oldCategoryFocusedView[0] = child.itemView;
                }
            }
        });
        // Same handling for the channel rows, using txt_channel.
        recycler_channel.setNumColumns(1); recycler_channel.setLoop(false); recycler_channel.setPreserveFocusAfterLayout(true);
        final View[] oldFocusedView = {null};
        recycler_channel.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                if (child == null) return; if (oldFocusedView[0] != null) { ((TextView) oldFocusedView[0].findViewById(R.id.txt_channel)).setSelected(false); oldFocusedView[0] = null; }
                View curr = child.itemView.findViewById(R.id.content_view);
                if (curr.hasFocus()) {
                    ((TextView) child.itemView.findViewById(R.id.txt_channel)).setSelected(true);
                } else {
                    oldFocusedView[0] = child.itemView;
                }
            }
        });
        ly_control = findViewById(R.id.ly_control); ly_buttons = findViewById(R.id.ly_buttons); ly_actions = findViewById(R.id.ly_actions); LinearLayout ly_epg = findViewById(R.id.ly_epg); LinearLayout ly_lock = findViewById(R.id.ly_lock); LinearLayout ly_vod = findViewById(R.id.ly_vod);
        LinearLayout ly_series = findViewById(R.id.ly_series); LinearLayout ly_fav = findViewById(R.id.ly_fav); LinearLayout ly_search = findViewById(R.id.ly_search);
        LinearLayout ly_subtitle = findViewById(R.id.ly_subtitle); LinearLayout ly_audio = findViewById(R.id.ly_audio);
        image_epg = findViewById(R.id.image_epg); image_lock = findViewById(R.id.image_lock); image_vod = findViewById(R.id.image_vod); image_series = findViewById(R.id.image_series);
        image_subtitle = findViewById(R.id.image_subtitle); image_audio = findViewById(R.id.image_audio); image_fav = findViewById(R.id.image_fav); image_search = findViewById(R.id.image_search);
        seekBar = findViewById(R.id.seekBar);  txt_current_time = findViewById(R.id.txt_current_time);
        txt_current_program = findViewById(R.id.txt_current_program); txt_next_time = findViewById(R.id.txt_next_time);
        txt_next_program = findViewById(R.id.txt_next_program); txt_quality_badge = findViewById(com.cytevan.migrationlab.R.id.txt_quality_badge); txt_group =
                findViewById(R.id.txt_group); txt_channel_name = findViewById(R.id.txt_channel_name);
        txt_resolution = findViewById(R.id.txt_resolution);
        channel_image = findViewById(R.id.channel_image);

        image_def = findViewById(R.id.image_def);
        // image_def starts under OfflineChannel's control. playVideo hides it and the error
        // handler shows it.
        OfflineChannel.install(image_def);
        // Focus on any bottom icon restarts the info-bar countdown through onFocusChange.
        image_epg.setOnFocusChangeListener(this); image_vod.setOnFocusChangeListener(this); image_series.setOnFocusChangeListener(this);
        image_fav.setOnFocusChangeListener(this); image_search.setOnFocusChangeListener(this); image_subtitle.setOnFocusChangeListener(this);
        image_audio.setOnFocusChangeListener(this); image_lock.setOnFocusChangeListener(this);

        image_epg.setOnClickListener(this); image_vod.setOnClickListener(this); image_series.setOnClickListener(this);
        image_fav.setOnClickListener(this); image_search.setOnClickListener(this); image_subtitle.setOnClickListener(this);
        image_audio.setOnClickListener(this); image_lock.setOnClickListener(this); txt_movie.setOnClickListener(this);
        txt_series.setOnClickListener(this); txt_home.setOnClickListener(this); txt_live.setOnClickListener(this);

        btn_fav.setOnClickListener(this); btn_catch_up.setOnClickListener(this); btn_search.setOnClickListener(this);

        // Every edit runs the in-category filter again, including setText calls made elsewhere in
        // this class.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { searchChannelsInCategory(s.toString()); }
        });
    }
    /**
     * Filters the current category's channels by the typed text. Positions 0 to 4 and server
     * categories are queried through getLiveChannelsByCategory with the saved order. Positions 5
     * up to 4 plus the group count are user groups, queried by channel name. The adapter then
     * receives -1 in place of a row, and the list jumps to row 0.
     */
    private void searchChannelsInCategory(String search) {
        if (category_pos >= 0 && categoryModels != null && category_pos < categoryModels.size()) {
            if (category_pos > 4) {
                List<String> groups = preferenceHelper.getSharedPreferenceMyGroupCategory();
                if (groups != null && category_pos < groups.size() + 5) {
                    if (preferenceHelper.getSharedPreferenceMyGroupCategory().size() > 0) {
                        List<String> group_names = preferenceHelper.getSharedPreferenceMyGroupCategory();
                        int group_pos = category_pos - 5;
                        if (group_pos >= 0) {
                            String cat_name = group_names.get(group_pos);
                            List<String> channel_names = preferenceHelper.getSharedPreferenceMyGroupChannels(cat_name);
                            epgChannels = RealmController.with().getEpgChannelsByNameArray(channel_names, search);
                        } else {
                            epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), search, preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
                        }
                    }
                } else {
                    epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), search, preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
                }
            } else {
                epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), search, preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
            }
            if (channelAdapter != null) {
                channelAdapter.updateData(epgChannels, -1);
                if (recycler_channel != null) {
                    recycler_channel.setSelectedPosition(0);
                    recycler_channel.scrollToPosition(0);
                }
            }
        }
    }
    /**
     * Finds the channel in the current list by case-insensitive name. It returns the first match,
     * or 0 when nothing matches.
     */
    private int getRealChannelPosition(EPGChannel channel) {
        ArrayList<EPGChannel> channels = new ArrayList<>(this.epgChannels); for (int i = 0; i < channels.size(); i++) if (channels.get(i).getName().equalsIgnoreCase(channel.getName()))
            return i; return 0;
    }
    /**
     * Starts the short-EPG countdown. epgTime starts at 1, so the first run only decrements it to
     * 0 and reposts 500 ms later; that second run calls getShortEpg and posts nothing more. A new
     * epgTimer within those 500 ms, after removeCallbacks, drops the pending fetch, so rapid
     * changes only fetch for the last channel.
     */
    private void epgTimer(String stream_id) { epgTime = 1; epgTicker = () -> onEpgTick(stream_id); epgTicker.run(); }
    private void onEpgTick(String streamId) {
        if (epgTime == 0) getShortEpg(streamId); else runNextEpgTicker();
    }
    private void runNextEpgTicker() { epgTime--; handler.postAtTime(epgTicker, SystemClock.uptimeMillis() + 500); }
    /**
     * Requests the short EPG listing for a stream from the server stored in preferences, using the
     * stored credentials. Retrofit delivers the callbacks on the main thread, so they update the
     * views directly. An empty or absent listing, a failed call, or an exception while building
     * the request all clear the EPG panel; only a non-empty listing is kept in epgEventList.
     */
    private void getShortEpg(String stream_id) {
        try { RetroClass.getAPIService(preferenceHelper.getSharedPreferenceServerUrl()).get_short_epg(preferenceHelper.getSharedPreferenceUsername(), preferenceHelper.getSharedPreferencePassword(), stream_id)
                .enqueue(new Callback<CatchUpEpgResponse>() { @Override public void onResponse(@NonNull Call<CatchUpEpgResponse> call, @NonNull Response<CatchUpEpgResponse> response) {
                        if (response.body() != null && response.body().getEpg_listings() != null && response.body().getEpg_listings().size() > 0) {
                            showEpgInfo(response.body().getEpg_listings()); epgEventList = response.body().getEpg_listings();
                        } else showEpgInfo(null);
                    } @Override public void onFailure(@NonNull Call<CatchUpEpgResponse> call, @NonNull Throwable t) { showEpgInfo(null); } });
        } catch (Exception ignored) { showEpgInfo(null); }
    }
    /**
     * Zaps one row up in the current list, wrapping to the end: with 10 channels, row 0 goes to
     * row 9. channel_pos moves before any lock check, so a PIN dialog with type 1 opens for the
     * new row while the old stream keeps playing.
     */
    private void playPreviousChannel() {
        if (!allowChannelZap()) return;
        if (channel_pos > 0) channel_pos--; else channel_pos = epgChannels.size() - 1;
        // Same lock rules as a click. An adult channel in all_id needs the PIN; otherwise the row
        // plays if the category is adult or lock_id, or if the channel is not locked.
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("all_id") && isAdultChannel(epgChannels.get(channel_pos).getCategory_id(), epgChannels.get(channel_pos).getCategory_name()))
            showChannelLockDlgFragment(epgChannels.get(channel_pos), channel_pos, 1);
        else if (Constants.xxx_live_categories.contains(categoryModels.get(category_pos).getId()) || categoryModels.get(category_pos).getId().equalsIgnoreCase("lock_id") || !epgChannels.get(channel_pos).is_locked()) {
            // playSelectedChannel runs first because it sets stream_id and channel_name, which the
            // EPG ticker and txt_name read next.
            playSelectedChannel(epgChannels.get(channel_pos));
            if (!preferenceHelper.getSharedPreferenceISM3U())
            {
                handler.removeCallbacks(epgTicker);
                epgTimer(stream_id);
            }
            else
                showEpgInfo(null);
            changeChannelInfo(channel_pos);
            txt_name.setText(channel_name);
            // Zapping shows the info bar and restarts its three-second countdown.
            if (ly_control.getVisibility() == View.GONE) ly_control.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideInfoTicker);
            infoHideTimer();
            recycler_channel.setSelectedPosition(channel_pos);
        } else showChannelLockDlgFragment(epgChannels.get(channel_pos), channel_pos, 1);
    }
    /**
     * Mirror of playPreviousChannel one row down, wrapping from the last row to row 0.
     */
    private void playNextChannel() {
        if (!allowChannelZap()) return;
        if (channel_pos < epgChannels.size() - 1) channel_pos++; else channel_pos = 0;
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("all_id") && isAdultChannel(epgChannels.get(channel_pos).getCategory_id(), epgChannels.get(channel_pos).getCategory_name()))
            showChannelLockDlgFragment(epgChannels.get(channel_pos), channel_pos, 1);
        else if (Constants.xxx_live_categories.contains(categoryModels.get(category_pos).getId()) || categoryModels.get(category_pos).getId().equalsIgnoreCase("lock_id") || !epgChannels.get(channel_pos).is_locked()) {
            playSelectedChannel(epgChannels.get(channel_pos));
            if (!preferenceHelper.getSharedPreferenceISM3U())
            {
                handler.removeCallbacks(epgTicker);
                epgTimer(stream_id);
            }
            else
                showEpgInfo(null);
            changeChannelInfo(channel_pos);
            if (ly_control.getVisibility() == View.GONE) ly_control.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideInfoTicker);
            infoHideTimer();
            txt_name.setText(channel_name);
            recycler_channel.setSelectedPosition(channel_pos);
        } else showChannelLockDlgFragment(epgChannels.get(channel_pos), channel_pos, 1);
    }
    /**
     * Starts a stream from scratch. The statistics are reset, the old player is released, and a
     * new ExoPlayer is built with a new DefaultTrackSelector, the shared track parameters, the
     * media source factory and extension-preferring renderers. Playback starts at once, with audio
     * focus handling on.
     */
    private void playVideo(String url) {
        livePlaybackStartedAtMs = SystemClock.elapsedRealtime();
        liveBandwidthEstimate = 0L;
        liveBandwidthLastBytes = 0L;
        liveBandwidthLastTimeMs = 0L;
        liveFpsSampleTimeMs = 0L;
        liveFpsEstimate = 0f;
        liveVideoFormat = null;
        refreshLiveInfoDetails();
        if (player != null) player.release();

        if (image_def.getVisibility() == View.VISIBLE) OfflineChannel.hide(image_def);

        // Util.inferContentType reads the URL, so HLS or DASH URLs get an adaptive MIME type.
        // getAdaptiveMimeTypeForContentType returns null for other content, which leaves the
        // format to the extractors.
        String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(Uri.parse(url), ""));
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(Uri.parse(url))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle("title").build())
                .setMimeType(mimeType);
        MediaItem item = builder.build();

        // Each player gets a new selector. The saved parameters are set on both the selector and
        // the player, so the subtitle setting from onCreate holds for every stream.
        trackSelector = new DefaultTrackSelector(this); trackSelector.setParameters(trackSelectionParameters);
        ExoPlayer.Builder pb = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(createMediaSourceFactory())
                .setTrackSelector(trackSelector);
        setRenderersFactory(pb, true); player = pb.build();
        player.setTrackSelectionParameters(trackSelectionParameters);
        // Feeds resolution, bandwidth, format and frame-rate samples into the statistics fields;
        // each callback ends by calling the interface's default method.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
                txt_resolution.setText(LiveResolutionLabelHelper.format(videoSize.width, videoSize.height, liveVideoFormat));
                updateLivePlaybackCounters();
                AnalyticsListener.super.onVideoSizeChanged(eventTime, videoSize);
            }

            @Override
            public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                long now = SystemClock.elapsedRealtime();
                // Average rate in bits per second over the whole load, computed as bytes times 8
                // times 1000 divided by milliseconds: 2,500,000 bytes in 2,000 ms gives 10,000,000
                // bit/s. Samples with 500 ms or less of load time, or above 80,000,000 bit/s, are
                // not used. In that case the player's own estimate fills in, but only while
                // nothing has been stored yet.
                if (totalLoadTimeMs > 500L && totalBytesLoaded * 8000L / totalLoadTimeMs <= 80_000_000L) {
                    liveBandwidthEstimate = totalBytesLoaded * 8000L / totalLoadTimeMs;
                } else if (liveBandwidthEstimate <= 0L && bitrateEstimate <= 80_000_000L) {
                    liveBandwidthEstimate = bitrateEstimate;
                }
                liveBandwidthLastBytes = totalBytesLoaded;
                liveBandwidthLastTimeMs = now;
                updateLivePlaybackCounters();
                AnalyticsListener.super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            }

            @Override
            public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
                // Only video loads update the format, so audio or text loads do not change the
                // resolution label.
                if (mediaLoadData != null && mediaLoadData.trackType == C.TRACK_TYPE_VIDEO && mediaLoadData.trackFormat != null) {
                    liveVideoFormat = mediaLoadData.trackFormat;
                    updateLivePlaybackCounters();
                }
                AnalyticsListener.super.onDownstreamFormatChanged(eventTime, mediaLoadData);
            }

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
                // Both overloads receive the decoder input format. Each stores it and writes the
                // label at once, using the format's own width and height.
                liveVideoFormat = format;
                updateLivePlaybackCounters();
                if (format != null) {
                    txt_resolution.setText(LiveResolutionLabelHelper.format(format.width, format.height, format));
                }
                AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format);
            }

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                liveVideoFormat = format;
                updateLivePlaybackCounters();
                if (format != null) {
                    txt_resolution.setText(LiveResolutionLabelHelper.format(format.width, format.height, format));
                }
                AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
            }

            @Override
            public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
                long now = SystemClock.elapsedRealtime();
                // Frame rate is the frame count of this callback divided by the time since the
                // previous callback: 60 frames over 2,000 ms give 30 fps. The first callback after
                // playVideo only records the time, because liveFpsSampleTimeMs starts at 0.
                if (liveFpsSampleTimeMs > 0L) {
                    long windowMs = now - liveFpsSampleTimeMs;
                    if (windowMs > 0L && frameCount > 0) {
                        liveFpsEstimate = frameCount * 1000f / windowMs;
                        updateLivePlaybackCounters();
                    }
                }
                liveFpsSampleTimeMs = now;
                AnalyticsListener.super.onVideoFrameProcessingOffset(eventTime, totalProcessingOffsetUs, frameCount);
            }
        });
        player.addListener(new PlayerEventListener());
        // EventLogger writes player events to logcat alongside the listener above.
        player.addAnalyticsListener(new EventLogger());
        // The media item is set only after the player is attached to playerView.
        player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true); player.setPlayWhenReady(true); playerView.setPlayer(player); player.setMediaItem(item); player.prepare(); player.play();
    }
    /**
     * Keeps live playback going. An ended stream restarts on the same URL, READY resets the retry
     * count, and errors go to NetworkPlaybackFailover first.
     */
    public class PlayerEventListener implements Player.Listener {
        private PlayerEventListener() { }
        @Override public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) { releaseMediaPlayer(); playVideo(content_url); } else if (playbackState == Player.STATE_READY) error_count = 0;
        }
        @Override public void onPlayerError(PlaybackException error) {
            if (NetworkPlaybackFailover.recover(LiveActivity.this, this, error)) {
                return;
            }
            // Falling behind the live window restarts without counting. Other errors retry while
            // error_count is at most 3: starting from 0, the first four errors each retry and
            // raise the count to 4, and the fifth releases the player and shows the offline image.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) { releaseMediaPlayer(); playVideo(content_url); }
            else { if (error_count > 3) { releaseMediaPlayer(); OfflineChannel.show(image_def); } else { error_count++; releaseMediaPlayer(); playVideo(content_url); } }
        }
    }
    /**
     * Media sources use the shared dataSourceFactory for content and DemoUtil's HTTP factory for
     * DRM licence requests.
     */
    private MediaSource.Factory createMediaSourceFactory() { DefaultDrmSessionManagerProvider drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();  drmSessionManagerProvider.setDrmHttpDataSourceFactory(DemoUtil.getHttpDataSourceFactory(this));
        return new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory).setDrmSessionManagerProvider(drmSessionManagerProvider); }
    /**
     * preferExtensionRenderer goes straight to DemoUtil.buildRenderersFactory; playVideo passes
     * true.
     */
    private void setRenderersFactory(ExoPlayer.Builder playerBuilder, boolean preferExtensionRenderer) {
        playerBuilder.setRenderersFactory(DemoUtil.buildRenderersFactory(this, preferExtensionRenderer));
    }
    public void updateLivePlaybackCounters() {
        refreshLiveInfoDetails();
    }

    /**
     * Rebuilds the resolution label and the details line from the current player and statistics.
     * Each call rewrites the texts in full, so it can run on every analytics callback and every
     * info-bar tick.
     */
    private void refreshLiveInfoDetails() {
        if (txt_resolution != null) {
            txt_resolution.setSingleLine(true);
            String resolution = LiveResolutionLabelHelper.formatResolutionForPlayer(player, liveVideoFormat);
            txt_resolution.setText(resolution);
            updateResolutionBadges(resolution);
        }
        if (txt_next_time != null) {
            txt_next_time.setSingleLine(true);
            txt_next_time.setGravity(Gravity.CENTER);
            txt_next_time.setVisibility(View.VISIBLE);
            txt_next_time.setText(LiveResolutionLabelHelper.formatDetails(
                    player,
                    liveVideoFormat,
                    liveBandwidthEstimate,
                    liveFpsEstimate,
                    livePlaybackStartedAtMs));
        }
    }

    /**
     * Splits one resolution label across three views: txt_resolution gets the label with the
     * quality words removed, txt_quality_badge a single quality word, and txt_next_program an HDR
     * badge. A null or empty label hides all three.
     */
    private void updateResolutionBadges(String resolution) {
        if (txt_resolution != null) {
            if (resolution != null && resolution.length() > 0) {
                // Longer forms are removed first so shorter ones do not leave fragments. For a
                // label such as "3840x2160 4K HDR", removing " HDR" and then " 4K" leaves
                // "3840x2160". If nothing is left, the view is hidden.
                String cleanResolution = resolution
                        .replace(" HDR", "").replace("HDR", "")
                        .replace(" 4K", "").replace("4K", "")
                        .replace(" UHD", "").replace("UHD", "")
                        .replace(" FHD", "").replace("FHD", "")
                        .replace(" HD", "").replace("HD", "")
                        .replace(" SD", "").replace("SD", "")
                        .trim();

                if (cleanResolution.length() > 0) {
                    txt_resolution.setVisibility(View.VISIBLE);
                    txt_resolution.setText(cleanResolution);
                    txt_resolution.setTextColor(Color.WHITE);
                    txt_resolution.setBackgroundColor(0xCC202326);
                    pulseBadge(txt_resolution, false);
                } else {
                    txt_resolution.setText("");
                    txt_resolution.setVisibility(View.GONE);
                    txt_resolution.clearAnimation();
                }
            } else {
                txt_resolution.setText("");
                txt_resolution.setVisibility(View.GONE);
                txt_resolution.clearAnimation();
            }
        }

        if (txt_quality_badge != null) {
            if (resolution != null && resolution.length() > 0) {
                txt_quality_badge.setVisibility(View.VISIBLE);
                txt_quality_badge.setSingleLine(true);
                txt_quality_badge.setGravity(Gravity.CENTER);

                // Checks run from the most specific word down, because "UHD" and "FHD" both
                // contain "HD"; a label with none of these words is shown as SD. Only the 4K badge
                // pulses.
                if (resolution.contains("4K") || resolution.contains("UHD")) {
                    txt_quality_badge.setText("4K");
                    txt_quality_badge.setTextColor(Color.WHITE);
                    txt_quality_badge.setBackgroundColor(0xFFFF0000);
                    pulseBadge(txt_quality_badge, true);
                } else if (resolution.contains("FHD")) {
                    txt_quality_badge.setText("FHD");
                    txt_quality_badge.setTextColor(Color.WHITE);
                    txt_quality_badge.setBackgroundColor(0xFF303030);
                    pulseBadge(txt_quality_badge, false);
                } else if (resolution.contains("HD")) {
                    txt_quality_badge.setText("HD");
                    txt_quality_badge.setTextColor(Color.WHITE);
                    txt_quality_badge.setBackgroundColor(0xFF008000);
                    pulseBadge(txt_quality_badge, false);
                } else {
                    txt_quality_badge.setText("SD");
                    txt_quality_badge.setTextColor(Color.WHITE);
                    txt_quality_badge.setBackgroundColor(0xFF777777);
                    pulseBadge(txt_quality_badge, false);
                }
            } else {
                txt_quality_badge.setText("");
                txt_quality_badge.setVisibility(View.GONE);
                txt_quality_badge.clearAnimation();
            }
        }

        // An HDR label gets a red oval badge that pulses; without HDR the view is emptied and
        // hidden.
        if (txt_next_program != null) {
            if (resolution != null && resolution.contains("HDR")) {
                txt_next_program.setVisibility(View.VISIBLE);
                txt_next_program.setText("HDR");
                txt_next_program.setTextColor(Color.WHITE);

                GradientDrawable d = new GradientDrawable();
                d.setShape(GradientDrawable.OVAL);
                d.setColor(0xFFFF0000);
                txt_next_program.setBackground(d);

                pulseBadge(txt_next_program, true);
            } else {
                txt_next_program.setText("");
                txt_next_program.setVisibility(View.GONE);
                txt_next_program.clearAnimation();
            }
        }
    }

    /**
     * Clears any running animation first, so a badge that stops being 4K or HDR stops pulsing.
     * Aggressive badges fade between full and 60 percent opacity, 650 ms each way, repeating until
     * cleared.
     */
    private void pulseBadge(TextView badge, boolean aggressive) {
        if (badge == null) return;
        badge.clearAnimation();

        if (aggressive) {
            Animation anim = new AlphaAnimation(1f, 0.60f);
            anim.setDuration(650);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            badge.startAnimation(anim);
        }
    }
    /**
     * M3U sources only have category names, so the name is searched for the three lowercase words,
     * case-sensitively. Other sources compare the category id with Constants.xxx_live_categories.
     */
    private boolean isAdultChannel(String categoryId, String category) {
        if (preferenceHelper.getSharedPreferenceISM3U()) {
            return category.contains("adult") || category.contains("xxx") || category.contains("porn");
        } else return Constants.xxx_live_categories.contains(categoryId);
    }

    /**
     * Makes a channel the playing one. It saves category_pos and channel_pos to preferences,
     * updates the selected-channel fields and icons, builds the stream URL, records the channel as
     * recent, and restarts playback. Callers set channel_pos before calling, since that value is
     * what gets saved. A null channel does nothing.
     */
    private void playSelectedChannel(EPGChannel channel) {
        if (channel != null) {
            preferenceHelper.setSharedPreferenceCategoryPos(category_pos);
            preferenceHelper.setSharedPreferenceChannelPos(channel_pos);
            selectedChannel = channel;
            stream_id = selectedChannel.getStream_id();
            channel_name = selectedChannel.getName();
            showFavImageIcon(this.selectedChannel.is_favorite());
            showLockImageIcon(channel.is_locked());
            // M3U entries carry their own URL. Other sources build it from the server URL, the
            // credentials, the stream id and the preferred stream format.
            if (preferenceHelper.getSharedPreferenceISM3U()) content_url = selectedChannel.getUrl();
            else
                content_url = GetSharedInfo.getLiveChannelUrl(preferenceHelper.getSharedPreferenceServerUrl(), preferenceHelper.getSharedPreferenceUsername(), preferenceHelper.getSharedPreferencePassword(), stream_id, preferenceHelper.getSharedPreferenceLiveStreamFormat());
            // Adult channels and adult categories are kept out of the recent list and show the
            // locked icon instead. Otherwise the channel is added to the recent list, with
            // refreshCurrentCategoryChannels passed as the callback.
            if (!Constants.xxx_live_categories.contains(categoryModels.get(category_pos).getId()) && !isAdultChannel(selectedChannel.getCategory_id(), selectedChannel.getCategory_name()))
                RealmController.with().addToRecentChannels(selectedChannel.getName(), true, this::refreshCurrentCategoryChannels);
            else showLockImageIcon(true);
            categoryAdapter.notifyItemChanged(1);
            // releaseMediaPlayer also detaches playerView, which the release inside playVideo does
            // not; then the info bar updates and playVideo builds the new player.
            releaseMediaPlayer();
            changeChannelInfo(channel_pos);
            playVideo(content_url);
        }
    }
    /**
     * Callback after a channel is recorded as recent. While the resume_id list is open, its rows
     * are redrawn and the selection and channel_pos return to row 0; otherwise only category row 0
     * is redrawn.
     */
    private void refreshCurrentCategoryChannels() {
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("resume_id")) {
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(0);
            recycler_channel.scrollToPosition(0);
            recycler_channel.setSelectedPosition(0);
            channel_pos = 0;
        } else categoryAdapter.notifyItemChanged(0);
    }
    /**
     * Stops and releases the player, drops the reference and detaches it from playerView. It
     * returns at once when no player exists, so callers need no check of their own.
     */
    private void releaseMediaPlayer() {
        if (player == null) return; player.stop(); player.release(); player = null; playerView.setPlayer(null);
    }
    /**
     * Number-entry countdown. move_time starts at 2 and drops by one per second, so
     * findChannelInfo runs on the tick where it reaches 0, about two seconds after the last digit.
     * Each new digit goes through findAndShowChannel, which removes the pending tick and starts
     * again from 2.
     */
    private void moveTimer() { move_time = 2; moveTicker = () -> onMoveTick(); moveTicker.run(); }
    private void onMoveTick() {
        handler.removeCallbacks(moveTicker);
        if (move_time == 0) {
            findChannelInfo();
        }
        moveNextTicker();
    }
    /**
     * Looks up the channel whose num equals move_pos in the current list; with duplicates, the
     * last match wins. Each num must parse as an integer, or Integer.parseInt throws
     * NumberFormatException. The typed digits are cleared either way, and a found channel plays
     * unless the lock rules ask for the PIN with type 2.
     */
    private void findChannelInfo() {
        keySelChannel = null;
        for (int i = 0; i < epgChannels.size(); i++) if (Integer.parseInt(epgChannels.get(i).getNum()) == move_pos) {
            keySelChannel = epgChannels.get(i); channel_pos = i;
        }
        if (keySelChannel == null) { key = ""; txt_num.setText(""); txt_num.setVisibility(View.GONE); Toast.makeText(this, wordModels.getNo_channels(), Toast.LENGTH_SHORT).show(); } else {
            key = ""; txt_num.setText(""); txt_num.setVisibility(View.GONE);
            // Same lock rules as zapping: adult channels in all_id, and channels marked locked
            // outside the adult and lock_id categories, need the PIN.
            if (categoryModels.get(category_pos).getId().equalsIgnoreCase("all_id") && isAdultChannel(keySelChannel.getCategory_id(), keySelChannel.getCategory_name())
                    || !Constants.xxx_live_categories.contains(categoryModels.get(category_pos).getId()) && !categoryModels.get(category_pos).getId().equalsIgnoreCase("lock_id") && keySelChannel.is_locked())
                showChannelLockDlgFragment(keySelChannel, channel_pos, 2);
            else {
                playSelectedChannel(keySelChannel); recycler_channel.setSelectedPosition(channel_pos);
                // The EPG is fetched at once here, not through the 500 ms ticker.
                handler.removeCallbacks(epgTicker); getShortEpg(stream_id);
                changeChannelInfo(channel_pos);
                // The info bar is shown only when the jump happened in full screen.
                if (ly_control.getVisibility() == View.GONE && is_full) ly_control.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideInfoTicker);
                infoHideTimer();
            }
        }
    }
    private void moveNextTicker() { move_time--; handler.postAtTime(moveTicker, SystemClock.uptimeMillis() + 1000); }
    /**
     * Checks the typed number against the total channel count in Realm. With 500 channels, typing
     * 9, 9, 9 gives 999, which is above 499, so the digits and move_pos are reset and the
     * countdown is removed. Otherwise the digits are shown and the countdown restarts.
     */
    private void findAndShowChannel() {
        if (move_pos > RealmController.with().getAllEpgChannelSize() - 1) { txt_num.setText(""); key = ""; move_pos = 0; handler.removeCallbacks(moveTicker); } else { txt_num.setText(key); handler.removeCallbacks(moveTicker); moveTimer(); }
    }
    private void showAndHideActionsButtons(boolean isShow) { if (ly_buttons != null) ly_buttons.setVisibility(View.GONE); if (ly_actions != null) ly_actions.setVisibility(View.GONE); }
    private void setFocusButtons(boolean isFocus) { btn_catch_up.setFocusable(false); btn_fav.setFocusable(false); btn_search.setFocusable(false); }
    /**
     * Makes a top tab focusable and clickable, raises it and asks for focus. It returns the result
     * of requestFocus, so callers can tell whether focus moved.
     */
    private boolean focusChromeTab(View tab) {
        if (tab == null)
            return false;
        tab.setFocusable(true);
        tab.setFocusableInTouchMode(true);
        tab.setClickable(true);
        tab.bringToFront();
        return tab.requestFocus();
    }

    /**
     * Left along the top row: search to Series, Series to Movies, Movies to Live, Live to Home,
     * and Home into the category list. Any other view returns false.
     */
    private boolean focusTopChromeLeft(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.et_search || id == R.id.ly_main_search) {
                return focusChromeTab(txt_series);
            }
            if (id == R.id.txt_series) {
                return focusChromeTab(txt_movie);
            }
            if (id == R.id.txt_movie) {
                return focusChromeTab(txt_live);
            }
            if (id == R.id.txt_live) {
                return focusChromeTab(txt_home);
            }
            if (id == R.id.txt_home) {
                if (recycler_category != null) {
                    return recycler_category.requestFocus();
                }
            }
        }
        return false;
    }

    /**
     * Right along the top row in the opposite order, ending on the search field, which is enabled
     * and shown first. From search or any other view it returns false.
     */
    private boolean focusTopChromeRight(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.txt_home) {
                return focusChromeTab(txt_live);
            }
            if (id == R.id.txt_live) {
                return focusChromeTab(txt_movie);
            }
            if (id == R.id.txt_movie) {
                return focusChromeTab(txt_series);
            }
            if (id == R.id.txt_series) {
                if (et_search != null) {
                    et_search.setEnabled(true);
                    et_search.setVisibility(View.VISIBLE);
                    return focusChromeTab(et_search);
                }
            }
        }
        return false;
    }

    /** Hand focus to the channel list when leaving the category column. */
    private void focusTiviMenuChannels() {
        if (recycler_category != null) {
            // The category to open comes from, in this order: the view holder holding the current
            // focus, the first focused child, pre_category_pos, and finally the grid's selected
            // position. The first non-negative value wins.
            int categoryPos = -1;
            View focused = getCurrentFocus();
            if (focused != null) {
                RecyclerView.ViewHolder holder = recycler_category.findContainingViewHolder(focused);
                if (holder != null) {
                    categoryPos = holder.getBindingAdapterPosition();
                }
            }
            if (categoryPos < 0) {
                int childCount = recycler_category.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recycler_category.getChildAt(i);
                    if (child != null && child.hasFocus()) {
                        int adapterPos = recycler_category.getChildAdapterPosition(child);
                        if (adapterPos >= 0) {
                            categoryPos = adapterPos;
                            break;
                        }
                    }
                }
            }
            if (categoryPos < 0) {
                categoryPos = pre_category_pos;
            }
            if (categoryPos < 0) {
                categoryPos = recycler_category.getSelectedPosition();
            }
            if (categoryPos >= 0) {
                category_pos = categoryPos;
                pre_category_pos = categoryPos;
                recycler_category.setSelectedPosition(categoryPos);
                CategoryModel category = null;
                if (categoryModels != null
                        && categoryPos < categoryModels.size()) {
                    category = categoryModels.get(categoryPos);
                }
                // The adapter's selection and model list are synced first, then onCategorySelected
                // with a click loads the channels. Without a model, the adapter opens the position
                // itself.
                if (category != null) {
                    if (categoryAdapter != null) {
                        categoryAdapter.selected_position = categoryPos;
                        categoryAdapter.categoryModels = categoryModels;
                    }
                    onCategorySelected(category, categoryPos, true);
                } else if (categoryAdapter != null) {
                    categoryAdapter.selectAndOpen(categoryPos);
                }
            }
        }
        // Focus moves to channel row 0 now and once more 500 ms later, after the new list has had
        // time to bind.
        focusChannelAfterCategoryClick();
        if (recycler_channel != null) {
            recycler_channel.postDelayed(new FocusChannelRunnable(this), 500L);
        }
    }

    /** Clears category focus and focuses the first channel row. */
    public void focusChannelAfterCategoryClick() {
        // The top tabs lose focusability only in the menu layout; in the overlay they are already
        // hidden.
        if (!liveFsOverlay) {
            setFocusTopView(false);
        }
        if (recycler_category != null) {
            recycler_category.clearFocus();
            tintOverlayRowsGlass(recycler_category);
        }
        // Channel positions go back to 0 to match the row that takes focus.
        channel_pos = 0;
        pre_channel_pos = 0;
        if (channelAdapter != null) {
            channelAdapter.selected_pos = 0;
        }
        if (recycler_channel != null) {
            recycler_channel.setSelectedPosition(0);
            recycler_channel.scrollToPosition(0);
            recycler_channel.requestFocus();
            // If the first row is bound, it gets the focus background at normal scale and takes
            // focus itself; if not, only the list requests focus.
            RecyclerView.ViewHolder holder = recycler_channel.findViewHolderForAdapterPosition(0);
            if (holder != null) {
                View first = holder.itemView;
                first.setBackgroundResource(R.drawable.live_teim_focus_bg);
                first.setScaleX(1f);
                first.setScaleY(1f);
                first.requestFocus();
            }
        }
    }

    /** Runnable so channel focus runs after adapter/layout is ready. */
    public class FocusChannelRunnable implements Runnable {
        /**
         * Kept as Object and checked with instanceof, so run does nothing for any other target.
         */
        private final Object target;
        public FocusChannelRunnable(Object target) {
            this.target = target;
        }

        @Override
        public void run() {
            if (target instanceof LiveActivity) {
                ((LiveActivity) target).focusChannelAfterCategoryClick();
            }
        }
    }

    /**
     * Makes the search field unfocusable, sets the window to keep the soft keyboard hidden, and
     * closes any open keyboard. It runs on create, attach, focus loss, exit and every Back.
     * forceTopChromeFocusable and setFocusTopView(true) make the field focusable again.
     */
    private void suppressImeBack() {
        if (et_search != null) {
            et_search.setFocusable(false);
            et_search.setFocusableInTouchMode(false);
            et_search.setEnabled(true);
            et_search.setCursorVisible(true);
            et_search.clearFocus();
            et_search.setVisibility(View.VISIBLE);
        }
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && window != null) {
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Turns the lists into overlay panels over a full-screen player. The surface is stretched to
     * the parent, the overlay flags are set, the top chrome is hidden, and each list gets its
     * panel background, elevation 16, clipping and a place on top. The OverlayGlass posts repeat
     * the row tinting after the current message, so rows attached later are reached too.
     */
    private void applyTiviOverlayMenuStyle() {
        forceLiveSurfaceFullscreen();
        liveFsOverlay = true;
        is_full = true;
        hideLiveTopChrome();
        if (recycler_channel != null) {
            recycler_channel.setBackgroundResource(com.cytevan.migrationlab.R.drawable.tivi_overlay_ch_panel);
            recycler_channel.setClickable(true);
            recycler_channel.setFocusable(true);
            recycler_channel.setElevation(16f);
            MenuViewport.clip(recycler_channel);
            recycler_channel.bringToFront();
            tintOverlayRowsGlass(recycler_channel);
        }
        if (recycler_category != null) {
            recycler_category.setBackgroundResource(com.cytevan.migrationlab.R.drawable.tivi_overlay_cat_panel);
            recycler_category.setClickable(true);
            recycler_category.setFocusable(true);
            recycler_category.setElevation(16f);
            MenuViewport.clip(recycler_category);
            recycler_category.bringToFront();
            tintOverlayRowsGlass(recycler_category);
        }
        if (recycler_category != null) {
            recycler_category.post(new OverlayGlass(recycler_category));
        }
        if (recycler_channel != null) {
            recycler_channel.post(new OverlayGlass(recycler_channel));
        }
    }

    /**
     * Clears the background and scale of every row except the one holding focus, so only the
     * focused row keeps its highlight.
     */
    public static void tintOverlayRowsGlass(ViewGroup group) {
        if (group == null) {
            return;
        }
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View row = group.getChildAt(i);
            if (row == null || row.hasFocus()) {
                continue;
            }
            row.setBackgroundColor(0x00000000);
            row.setScaleX(1f);
            row.setScaleY(1f);
        }
    }

    /**
     * Posted by applyTiviOverlayMenuStyle. Besides tinting the rows, it replaces the panel's
     * background drawable with a transparent colour and raises the panel again.
     */
    private static final class OverlayGlass implements Runnable {
        private final View panel;
        OverlayGlass(View panel) {
            this.panel = panel;
        }

        @Override
        public void run() {
            if (panel instanceof ViewGroup) {
                tintOverlayRowsGlass((ViewGroup) panel);
            }
            panel.setBackgroundColor(0);
            panel.setElevation(16f);
            panel.bringToFront();
        }
    }

    /**
     * Brings the top tabs and search back and makes them focusable. liveFsOverlay is cleared first
     * so showLiveTopChrome is not skipped for the overlay. showLiveTopChrome still returns early
     * while is_full is set, but the code below shows the tabs anyway.
     */
    private void forceTopChromeFocusable() {
        liveFsOverlay = false;
        setFocusTopView(true);
        showLiveTopChrome();
        if (txt_home != null) {
            txt_home.setVisibility(View.VISIBLE);
            txt_home.setFocusable(true);
            txt_home.setFocusableInTouchMode(true);
            txt_home.setClickable(true);
        }
        if (txt_live != null) {
            txt_live.setVisibility(View.VISIBLE);
            txt_live.setFocusable(true);
            txt_live.setClickable(true);
        }
        if (txt_movie != null) {
            txt_movie.setVisibility(View.VISIBLE);
            txt_movie.setFocusable(true);
            txt_movie.setClickable(true);
        }
        if (txt_series != null) {
            txt_series.setVisibility(View.VISIBLE);
            txt_series.setFocusable(true);
            txt_series.setClickable(true);
        }
        if (et_search != null) {
            et_search.setVisibility(View.VISIBLE);
            et_search.setEnabled(true);
            et_search.setFocusable(true);
            et_search.setFocusableInTouchMode(true);
            et_search.setClickable(true);
        }
    }

    /** Shows the top tabs and header; skipped in full-screen or overlay mode. */
    private void showLiveTopChrome() {
        if (liveFsOverlay || is_full)
            return;
        setFocusTopView(true);
        if (txt_home != null) {
            txt_home.setVisibility(View.VISIBLE);
        }
        if (txt_live != null) {
            txt_live.setVisibility(View.VISIBLE);
        }
        if (txt_movie != null) {
            txt_movie.setVisibility(View.VISIBLE);
        }
        if (txt_series != null) {
            txt_series.setVisibility(View.VISIBLE);
        }
        View mainSearch = findViewById(R.id.ly_main_search);
        if (mainSearch != null) {
            mainSearch.setVisibility(View.VISIBLE);
        }
        View header = findViewById(com.cytevan.migrationlab.R.id.live_header_bar);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
        View logo = findViewById(R.id.logo_image);
        if (logo != null) {
            logo.setVisibility(View.VISIBLE);
        }
        View headerDivider = findViewById(R.id.horizontal_divider);
        if (headerDivider != null) {
            headerDivider.setVisibility(View.VISIBLE);
        }
        View scrim = findViewById(com.cytevan.migrationlab.R.id.live_preview_scrim);
        if (scrim != null) {
            scrim.setVisibility(View.VISIBLE);
        }
        View epg = findViewById(R.id.recycler_epg);
        if (epg != null) {
            epg.setVisibility(View.VISIBLE);
        }
        // The two vertical dividers stay hidden here, just as in hideLiveTopChrome.
        View catPanel = findViewById(R.id.vertical_divider1);
        if (catPanel != null) {
            catPanel.setVisibility(View.GONE);
        }
        View chPanel = findViewById(R.id.vertical_divider2);
        if (chPanel != null) {
            chPanel.setVisibility(View.GONE);
        }
        if (txt_name != null) {
            txt_name.setVisibility(View.VISIBLE);
        }
        if (et_search != null) {
            et_search.setVisibility(View.VISIBLE);
        }
        View line = findViewById(R.id.divider_home);
        if (line != null) {
            line.setVisibility(View.VISIBLE);
        }
        line = findViewById(R.id.divider_live);
        if (line != null) {
            line.setVisibility(View.VISIBLE);
        }
        line = findViewById(R.id.divider_movie);
        if (line != null) {
            line.setVisibility(View.VISIBLE);
        }
        line = findViewById(R.id.divider_series);
        if (line != null) {
            line.setVisibility(View.VISIBLE);
        }
        setFocusTopView(true);
    }

    /**
     * Hides every view that showLiveTopChrome shows, without the is_full check and without
     * changing focusability.
     */
    private void hideLiveTopChrome() {
        if (txt_home != null) {
            txt_home.setVisibility(View.GONE);
        }
        if (txt_live != null) {
            txt_live.setVisibility(View.GONE);
        }
        if (txt_movie != null) {
            txt_movie.setVisibility(View.GONE);
        }
        if (txt_series != null) {
            txt_series.setVisibility(View.GONE);
        }
        View mainSearch = findViewById(R.id.ly_main_search);
        if (mainSearch != null) {
            mainSearch.setVisibility(View.GONE);
        }
        View header = findViewById(com.cytevan.migrationlab.R.id.live_header_bar);
        if (header != null) {
            header.setVisibility(View.GONE);
        }
        View logo = findViewById(R.id.logo_image);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }
        View headerDivider = findViewById(R.id.horizontal_divider);
        if (headerDivider != null) {
            headerDivider.setVisibility(View.GONE);
        }
        View scrim = findViewById(com.cytevan.migrationlab.R.id.live_preview_scrim);
        if (scrim != null) {
            scrim.setVisibility(View.GONE);
        }
        View epg = findViewById(R.id.recycler_epg);
        if (epg != null) {
            epg.setVisibility(View.GONE);
        }
        View catPanel = findViewById(R.id.vertical_divider1);
        if (catPanel != null) {
            catPanel.setVisibility(View.GONE);
        }
        View chPanel = findViewById(R.id.vertical_divider2);
        if (chPanel != null) {
            chPanel.setVisibility(View.GONE);
        }
        if (txt_name != null) {
            txt_name.setVisibility(View.GONE);
        }
        if (et_search != null) {
            et_search.setVisibility(View.GONE);
        }
        View line = findViewById(R.id.divider_home);
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        line = findViewById(R.id.divider_live);
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        line = findViewById(R.id.divider_movie);
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        line = findViewById(R.id.divider_series);
        if (line != null) {
            line.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels a running fade before starting a new one to alpha 1 over 100 ms, so repeated opens
     * do not stack animations.
     */
    private void animateTiviPanelIn(View panel) {
        if (panel == null) {
            return;
        }
        panel.animate().cancel();
        panel.animate().alpha(1f).setDuration(100L).start();
    }

    /**
     * Stretches the player container over the whole layout: size 0 by 0 with all edges tied to the
     * parent makes it match the parent's bounds. The anchors to other views used by the preview
     * layout are cleared first, so the parent edges are the only constraints on each side.
     */
    private void forceLiveSurfaceFullscreen() {
        View surface = ly_surface;
        if (surface == null) {
            return;
        }
        ViewGroup.LayoutParams lpr = surface.getLayoutParams();
        if (lpr instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpr;
            lp.width = 0;
            lp.height = 0;
            lp.leftToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            surface.setLayoutParams(lp);
            surface.requestLayout();
        }
    }

    /**
     * Puts the player back into the preview box of the menu layout: left edge on vertical_line2,
     * right edge on the parent, top on horizontal_line1 and bottom on horizontal_line2. With
     * setFull's menu values of 0.50, 0.1 and 0.60, that is the right half of the screen from 10 to
     * 60 percent of its height. The surface and player stop taking clicks and focus, the lists get
     * their panel style, and both adapters redraw.
     */
    private void restoreLiveSurfacePreviewWindow() {
        View surface = ly_surface;
        if (surface != null) {
            ViewGroup.LayoutParams lpr = surface.getLayoutParams();
            if (lpr instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpr;
                lp.width = 0;
                lp.height = 0;
                lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
                lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
                lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.leftToRight = R.id.vertical_line2;
                lp.startToEnd = R.id.vertical_line2;
                lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topToBottom = R.id.horizontal_line1;
                lp.bottomToTop = R.id.horizontal_line2;
                surface.setLayoutParams(lp);
                surface.requestLayout();
            }
            surface.setClickable(false);
            surface.setFocusable(false);
            surface.setElevation(0f);
        }
        if (playerView != null) {
            playerView.setClickable(false);
            playerView.setFocusable(false);
        }
        if (recycler_channel != null) {
            recycler_channel.setBackgroundResource(com.cytevan.migrationlab.R.drawable.tivi_overlay_ch_panel);
            recycler_channel.setClickable(true);
            recycler_channel.setFocusable(true);
            recycler_channel.setFocusableInTouchMode(true);
            recycler_channel.setElevation(16f);
            recycler_channel.bringToFront();
            MenuViewport.clip(recycler_channel);
        }
        if (recycler_category != null) {
            recycler_category.setBackgroundResource(com.cytevan.migrationlab.R.drawable.tivi_overlay_cat_panel);
            recycler_category.setClickable(true);
            recycler_category.setFocusable(true);
            recycler_category.setFocusableInTouchMode(true);
            recycler_category.setElevation(16f);
            recycler_category.bringToFront();
            MenuViewport.clip(recycler_category);
        }
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Single handler for Back from every path: key dispatch, onKeyDown, onBackPressed, the
     * AndroidX callback and the platform callback. A 500 ms gate on lastLiveBackMs makes calls
     * that arrive together act once. Cases are checked in order: the overlay steps back one panel,
     * full screen returns to the menu, a visible category list leaves the screen, and anything
     * else returns to the menu with the info bar hidden.
     */
    public void handleLiveBack() {
        long now = SystemClock.uptimeMillis();
        if (now - lastLiveBackMs < 500L) {
            return;
        }
        lastLiveBackMs = now;
        Log.e("SUPREME_NAV", "handleLiveBack");
        suppressImeBack();
        if (liveFsOverlay) {
            Log.e("SUPREME_NAV", "handleLiveBack overlay->step");
            hideTiviLiveMenuStep();
            return;
        }
        if (is_full) {
            Log.e("SUPREME_NAV", "handleLiveBack full->mainMenu");
            is_full = false;
            liveFsOverlay = false;
            setFull();
            return;
        }
        if (recycler_category != null && recycler_category.getVisibility() == View.VISIBLE) {
            Log.e("SUPREME_NAV", "handleLiveBack menu->home");
            exitLiveToHome();
            return;
        }
        /* Hide the info bar, then switch to the menu layout. */
        is_full = false;
        liveFsOverlay = false;
        if (ly_control != null) {
            ly_control.setVisibility(View.GONE);
        }
        Log.e("SUPREME_NAV", "handleLiveBack fullscreen->menu");
        setFull();
    }

    /**
     * Uptime of the last Back that handleLiveBack acted on.
     */
    private long lastLiveBackMs;

    /**
     * Whenever the window attaches, the keyboard is hidden again and the platform back callback is
     * registered again.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); suppressImeBack(); ensureOverlayBackCallback(); }
    /**
     * Losing window focus repeats the same two steps.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) { suppressImeBack(); ensureOverlayBackCallback(); } }

    /**
     * Both deprecated Back paths route to handleLiveBack, and onKeyDown consumes the key.
     */
    @SuppressWarnings("deprecation") @Override public void onBackPressed() { Log.e("SUPREME_NAV", "onBackPressed"); handleLiveBack(); }
    @SuppressWarnings("deprecation") @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { handleLiveBack(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    private OnBackInvokedCallback backInvokedCb;
    /**
     * On Android 13 and later, registers a BackInvoked callback at PRIORITY_OVERLAY after
     * unregistering the one from the previous call, so at most one callback from this method stays
     * registered.
     */
    private void ensureOverlayBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        OnBackInvokedDispatcher disp = getOnBackInvokedDispatcher();
        if (disp == null) return;
        if (backInvokedCb != null) { try { disp.unregisterOnBackInvokedCallback(backInvokedCb); } catch (Throwable ignored) { } }
        backInvokedCb = new BackInvoked();
        disp.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backInvokedCb);
        Log.e("SUPREME_NAV", "backInvoked registered PRIORITY_OVERLAY");
    }

    public class BackInvoked implements OnBackInvokedCallback { @Override public void onBackInvoked() { handleLiveBack(); } }

    /**
     * AndroidX dispatcher callback added in onCreate; it is always enabled and also forwards to
     * handleLiveBack.
     */
    public class BackCallback extends OnBackPressedCallback {
        public BackCallback() { super(true); }
        @Override public void handleOnBackPressed() { handleLiveBack(); }
    }

    /**
     * Applies is_full to the layout. Full screen hides the buttons and both lists, shows the info
     * bar and starts its countdown. The menu layout clears overlay mode, hides the info bar, shows
     * both lists and focuses the channel list. The guideline values are applied between these
     * steps, and the surface constraints are rewritten last.
     */
    private void setFull() {
        if (is_full) {
            btn_catch_up.setVisibility(View.GONE);
            btn_fav.setVisibility(View.GONE);
            btn_search.setVisibility(View.GONE);
            recycler_channel.setVisibility(View.GONE); recycler_category.setVisibility(View.GONE);
            setMargins(ly_surface, 0, 0, 0, 0);
            if (ly_control.getVisibility() == View.GONE) ly_control.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideInfoTicker); infoHideTimer();
        } else {
            liveFsOverlay = false;
            setMargins(ly_surface, 0, 0, 0, 0);
            btn_catch_up.setVisibility(View.GONE);
            btn_fav.setVisibility(View.GONE);
            btn_search.setVisibility(View.GONE);
            handler.removeCallbacks(hideInfoTicker);
            ly_control.setVisibility(View.GONE); showAndHideActionsButtons(false); focusStatus = FocusStatus.second; recycler_channel.setVisibility(View.VISIBLE); recycler_category.setVisibility(View.VISIBLE); channelAdapter.setSelectedPosition(channel_pos); recycler_channel.requestFocus();
        }
        ConstraintSet set = new ConstraintSet(); set.clone(main_lay);
        if (is_full) {
            // Full screen moves vertical_line1 to -0.23, past the left edge, and vertical_line2 to
            // 0. The menu layout uses 0.23 and 0.50 across and 0.1 and 0.60 down.
            set.setGuidelinePercent(R.id.vertical_line1, -0.23f); set.setGuidelinePercent(R.id.vertical_line2, 0.0f); set.setGuidelinePercent(R.id.horizontal_line1, 0.0f); set.setGuidelinePercent(R.id.horizontal_line2, 1f);
        } else {
            set.setGuidelinePercent(R.id.vertical_line1, 0.23f); set.setGuidelinePercent(R.id.vertical_line2, 0.50f); set.setGuidelinePercent(R.id.horizontal_line1, .1f); set.setGuidelinePercent(R.id.horizontal_line2, 0.60f);
        }
        set.applyTo(main_lay);
        if (is_full) {
            forceLiveSurfaceFullscreen();
            hideLiveTopChrome();
        } else {
            liveFsOverlay = false;
            restoreLiveSurfacePreviewWindow();
            showLiveTopChrome();
        }
    }
    /**
     * Starts the info-bar countdown at 3. Ticks at 3, 2 and 1 refresh the details while the bar is
     * visible, and the tick at 0, about three seconds in, hides the bar. The details text is
     * cleared at the start.
     */
    private void infoHideTimer() {
        liveInfoDetailsVisible = false;
        clearLiveInfoDetails();
        showAndHideActionsButtons(false);
        hide_time = 3;
        hideInfoTicker = () -> onInfoHideTick(); hideInfoTicker.run();
    }
    private void onInfoHideTick() {
        if (hide_time == 0) {
            if (ly_control != null && ly_control.getVisibility() == View.VISIBLE) {
                ly_control.setVisibility(View.GONE);
                liveInfoDetailsVisible = false;
                clearLiveInfoDetails();
                focusStatus = FocusStatus.second; showAndHideActionsButtons(false);
            }
        } else if (ly_control != null && ly_control.getVisibility() == View.VISIBLE) {
            refreshLiveInfoDetails();
        }
        moveNextHideTicker();
    }
    private void moveNextHideTicker() { hide_time--; handler.postAtTime(hideInfoTicker, SystemClock.uptimeMillis() + 1000); }
    /**
     * Only views whose layout params carry margins are changed; others are left as they are.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) { if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) { ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom); view.requestLayout(); } }
    /**
     * Turns focusability of the four top tabs and the search field on or off together; the tabs'
     * touch-mode focusability follows only when et_search exists.
     */
    private void setFocusTopView(boolean isFocus) {
        txt_home.setFocusable(isFocus); txt_live.setFocusable(isFocus); txt_movie.setFocusable(isFocus); txt_series.setFocusable(isFocus);
        if (et_search != null) {
            et_search.setFocusable(isFocus); et_search.setFocusableInTouchMode(isFocus);
            if (txt_home != null) txt_home.setFocusableInTouchMode(isFocus);
            if (txt_live != null) txt_live.setFocusableInTouchMode(isFocus);
            if (txt_movie != null) txt_movie.setFocusableInTouchMode(isFocus);
            if (txt_series != null) txt_series.setFocusableInTouchMode(isFocus);
        }
    }
    /**
     * Hands the listing to the EPG list and the info bar. Null and empty both become an empty
     * list, so neither receives null.
     */
    private void showEpgInfo(final List<CatchUpEpg> epgEventList) {
        if (epgEventList == null || epgEventList.size() == 0) {
            epgAdapter.setEpgList(new ArrayList<>()); setCurrentEpgEvent(new ArrayList<>());
        } else {
            epgAdapter.setEpgList(epgEventList); setCurrentEpgEvent(epgEventList);
        }
    }
    /**
     * Only the button label changes; controlFav writes the favourite state itself.
     */
    private void showFavImageIcon(boolean isFav) {
        if (isFav) {
            btn_fav.setText(wordModels.getRemove_favorites());
        } else {
            btn_fav.setText(wordModels.getAdd_to_favorite());
        }
    }
    /**
     * Callers pass the state to display, often the negation of the channel's current flag.
     */
    private void showLockImageIcon(boolean isLocked) {
        if (isLocked) image_lock.setImageResource(R.drawable.ic_locked);
        else image_lock.setImageResource(R.drawable.ic_lock);
    }
    /**
     * Opens the channel search dialog for the current category. When a fragment tagged
     * fragment_search is already present, the method returns without showing another. The chosen
     * channel comes back through onSearchChannelSelected.
     */
    private void showSearchDlgFragment() {
        FragmentManager fm = getSupportFragmentManager(); FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("fragment_search");
        if (prev != null) { ft.remove(prev); ft.addToBackStack(null); return; }
        searchDlgFragment = LiveSearchDlgFragment.newInstance(this, categoryModels.get(category_pos), category_pos, preferenceHelper.getSharedPreferenceISM3U());
        searchDlgFragment.setSelectCurrentChannelListener(this::onSearchChannelSelected);
        searchDlgFragment.show(fm, "fragment_search");
    }
    /**
     * Plays a channel picked in the search dialog. If the inline search field has text, the
     * category list is reloaded unfiltered with order 0 and the text is cleared; clearing fires
     * the TextWatcher, which reloads epgChannels once more with the saved order before the row is
     * looked up by name. The channel then plays, the EPG is fetched directly or cleared for M3U,
     * and the info bar starts its countdown.
     */
    private void onSearchChannelSelected(EPGChannel currentChannel) {
        releaseMediaPlayer();
        if (!et_search.getText().toString().isEmpty()) {
            if (category_pos > 4 && category_pos < preferenceHelper.getSharedPreferenceMyGroupCategory().size() + 5) {
                if (preferenceHelper.getSharedPreferenceMyGroupCategory().size() > 0) {
                    String cat_name = preferenceHelper.getSharedPreferenceMyGroupCategory().get(category_pos - 5);
                    List<String> channel_names = preferenceHelper.getSharedPreferenceMyGroupChannels(cat_name);
                    epgChannels = RealmController.with().getEpgChannelsByNameArray(channel_names, "");
                }
            } else {
                epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), "", preferenceHelper.getSharedPreferenceISM3U(), 0);
            }
            et_search.setText("");
        }
        channel_pos = getRealChannelPosition(currentChannel);
        recycler_channel.setSelectedPosition(channel_pos); playSelectedChannel(currentChannel);
        if (preferenceHelper.getSharedPreferenceISM3U())
        {
            showEpgInfo(null);
        }
        else
        {
            getShortEpg(stream_id);
        }
        changeChannelInfo(channel_pos);
        showFavImageIcon(selectedChannel.is_favorite());
        ly_control.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfoTicker);
        infoHideTimer();
    }
    /**
     * PIN dialog for opening a category. A correct PIN sets category_pos, the header and the
     * channel list, and selects row 0; the other two callbacks only show messages. If a
     * fragment_lock dialog is already present, nothing new opens.
     */
    private void showLockDlgFragment(final int cate_pos) {
        FragmentManager fm = getSupportFragmentManager(); FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("fragment_lock");
        if (prev != null) { ft.remove(prev); ft.addToBackStack(null); return; }
        lockDlgFragment = LockDlgFragment.newInstance(preferenceHelper.getSharedPreferenceParentPassword());
        lockDlgFragment.setOnPinEventListener(new LockDlgFragment.OnPinEventListener() {
            @Override public void OnPinCorrect() {
                category_pos = cate_pos;
                categoryName = (category_pos + 1) + " \u2022 Group : " + categoryModels.get(category_pos).getName();
                epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(cate_pos), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
                channelAdapter.updateData(epgChannels, -1);
                recycler_channel.setSelectedPosition(0);
            }
            @Override public void OnPinIncorrect() { Toast.makeText(LiveActivity.this, wordModels.getPin_incorrect(), Toast.LENGTH_SHORT).show(); }
            @Override public void OnPutPinCode() { Toast.makeText(LiveActivity.this, wordModels.getPut_pin_code(), Toast.LENGTH_SHORT).show(); }
        });
        lockDlgFragment.show(fm, "fragment_lock");
    }
    /**
     * PIN dialog for a single channel. type tells OnPinCorrect which caller to finish for: 0 a
     * list click, 1 zapping, 2 number entry, 3 the first channel at startup, 4 toggling the lock
     * of a locked channel. Any other value does nothing after a correct PIN.
     */
    private void showChannelLockDlgFragment(final EPGChannel channel, final int position, final int type) {
        FragmentManager fm = getSupportFragmentManager(); FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("fragment_channel_lock");
        if (prev != null) { ft.remove(prev); ft.addToBackStack(null); return; }
        lockDlgFragment = LockDlgFragment.newInstance(preferenceHelper.getSharedPreferenceParentPassword());
        lockDlgFragment.setOnPinEventListener(new LockDlgFragment.OnPinEventListener() {
            @Override
            public void OnPinCorrect() {
                switch (type) {
                    case 0:
                        // A click has not moved channel_pos yet, so it is set here.
                        channel_pos = position;
                        playSelectedChannel(channel);
                        break;
                    case 1:
                        // Zapping already moved channel_pos, so the channel plays and the EPG and
                        // info bar follow as in playPreviousChannel.
                        playSelectedChannel(channel);
                        if (!preferenceHelper.getSharedPreferenceISM3U())
                        {
                            handler.removeCallbacks(epgTicker);
                            epgTimer(stream_id);
                        }
                        else
                            showEpgInfo(null);
                        changeChannelInfo(channel_pos);
                        if (ly_control.getVisibility() == View.GONE) ly_control.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(hideInfoTicker);
                        infoHideTimer();
                        txt_name.setText(channel_name);
                        recycler_channel.setSelectedPosition(channel_pos);
                        break;
                    case 2:
                        // Number entry: same follow-up as findChannelInfo, including the direct
                        // EPG fetch.
                        playSelectedChannel(channel);
                        recycler_channel.setSelectedPosition(channel_pos);
                        handler.removeCallbacks(epgTicker);
                        getShortEpg(stream_id);
                        changeChannelInfo(channel_pos);
                        if (ly_control.getVisibility() == View.GONE && is_full) ly_control.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(hideInfoTicker);
                        infoHideTimer();
                        break;
                    case 3:
                        // Startup: plays epgChannels at channel_pos, which onCreate has already
                        // clamped, and puts the channel list's focus on that row.
                        playSelectedChannel(epgChannels.get(channel_pos));
                        stream_id = epgChannels.get(channel_pos).getStream_id();
                        if (!preferenceHelper.getSharedPreferenceISM3U()) {
                            handler.removeCallbacks(epgTicker);
                            epgTimer(stream_id);
                        } else
                            showEpgInfo(null);
                        txt_name.setText(channel_name);
                        changeChannelInfo(channel_pos);
                        recycler_channel.requestFocus();
                        recycler_channel.setSelectedPosition(channel_pos);
                        recycler_channel.scrollToPosition(channel_pos);
                        break;
                    case 4:
                        // Toggles the lock and sets the icon and message from the channel's flag.
                        controlLock(channel, position);
                        showLockImageIcon(!channel.is_locked());
                        if (channel.is_locked())
                            Toast.makeText(LiveActivity.this, wordModels.getChannel_unlocked(), Toast.LENGTH_SHORT).show();
                        else Toast.makeText(LiveActivity.this, wordModels.getChannel_locked(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            @Override public void OnPinIncorrect() { Toast.makeText(LiveActivity.this, wordModels.getPin_incorrect(), Toast.LENGTH_SHORT).show(); }
            @Override public void OnPutPinCode() { Toast.makeText(LiveActivity.this, wordModels.getPut_pin_code(), Toast.LENGTH_SHORT).show(); }
        });
        lockDlgFragment.show(fm, "fragment_channel_lock");
    }
    /**
     * Leaving for series or movies: the player is released first, and positions are saved only
     * while the resume_id category is open, before the screen finishes.
     */
    private void goToSeriesActivity() {
        releaseMediaPlayer(); startActivity(new Intent(this, SeriesActivity.class));
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("resume_id"))
            if (selectedChannel != null) saveCategoryAndChannelPosition();
        finish();
    }
    private void goToVodActivity() {
        releaseMediaPlayer(); startActivity(new Intent(this, MovieActivity.class));
        if (categoryModels.get(category_pos).getId().equalsIgnoreCase("resume_id"))
            if (selectedChannel != null) saveCategoryAndChannelPosition();
        finish();
    }
    /**
     * Shows the audio track picker for the current player when track info is mapped. With no
     * selector nothing happens, and with no mapped info a message appears. The disable option is
     * hidden, so audio cannot be switched off here.
     */
    private void showAudioTrack() {
        if (trackSelector == null) return;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            String title = wordModels.getAudio_track(); int rendererType = mappedTrackInfo.getRendererType(C.TRACK_TYPE_AUDIO);
            boolean allowAdaptiveSelections = rendererType == C.TRACK_TYPE_VIDEO || (rendererType == C.TRACK_TYPE_AUDIO && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
            TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(this, title, player, C.TRACK_TYPE_AUDIO);
            builder.setAllowAdaptiveSelections(allowAdaptiveSelections);
            builder.setShowDisableOption(false);
            DialogStyle.show(builder.build());
        } else Toast.makeText(getApplicationContext(), wordModels.getNo_audio(), Toast.LENGTH_LONG).show();
    }
    /**
     * Subtitle picker built the same way, without the setShowDisableOption(false) call used for
     * audio.
     */
    private void showSubtitleTrack() {
        if (trackSelector == null) return;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            String title = wordModels.getSubtitle(); int rendererType = mappedTrackInfo.getRendererType(C.TRACK_TYPE_TEXT);
            boolean allowAdaptiveSelections = rendererType == C.TRACK_TYPE_VIDEO || (rendererType == C.TRACK_TYPE_TEXT && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
            TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(this, title, player, C.TRACK_TYPE_TEXT);
            builder.setAllowAdaptiveSelections(allowAdaptiveSelections);
            DialogStyle.show(builder.build());
        } else Toast.makeText(getApplicationContext(), wordModels.getNo_subtitle(), Toast.LENGTH_LONG).show();
    }
    /**
     * Set to true only by toggleLiveInfoBar and cleared on every hide.
     */
    private boolean liveInfoDetailsVisible;
    /**
     * Empties the details line; called whenever the bar hides or its countdown restarts.
     */
    private void clearLiveInfoDetails() {
        if (txt_next_time != null) {
            txt_next_time.setText("");
        }
        if (txt_next_program != null) {
        }
    }
    /**
     * Handles Right in full screen. It opens the bar with fresh details and a five-second
     * countdown, or closes it at once and stops the countdown.
     */
    private void toggleLiveInfoBar() {
        if (ly_control == null) {
            return;
        }
        if (ly_control.getVisibility() == View.GONE) {
            liveInfoDetailsVisible = true;
            refreshLiveInfoDetails();
            ly_control.setVisibility(View.VISIBLE);
            showAndHideActionsButtons(false);
            focusStatus = FocusStatus.second;
            handler.removeCallbacks(hideInfoTicker);
            // A bar opened from the remote stays about five seconds, two more than infoHideTimer
            // gives.
            hide_time = 5;
            hideInfoTicker = () -> onInfoHideTick();
            hideInfoTicker.run();
        } else {
            ly_control.setVisibility(View.GONE);
            liveInfoDetailsVisible = false;
            clearLiveInfoDetails();
            hide_time = 0;
            showAndHideActionsButtons(false);
            focusStatus = FocusStatus.second;
            handler.removeCallbacks(hideInfoTicker);
        }
    }
    private void setCurrentEpgEvent(List<CatchUpEpg> epgEventList) {
        if (epgEventList != null && epgEventList.size() > 0) {
            // Start times are parsed as "yyyy-MM-dd HH:mm:ss", shifted by LTVApp.SERVER_OFFSET, and
            // formatted in the user's time format. Titles go through Utils.decode64String. Only
            // the first two events are shown.
            txt_current_program.setText(Utils.decode64String(epgEventList.get(0).getTitle())); txt_current_time.setText(Utils.getDateFromMillisecond(GetSharedInfo.getCurrentTimeFormat(this), Utils.getDateFromString("yyyy-MM-dd HH:mm:ss", epgEventList.get(0).getStart()).getTime() + LTVApp.SERVER_OFFSET));
            // The first event's progress value goes straight to the seek bar. With a single event,
            // the next line shows no information.
            seekBar.setProgress(epgEventList.get(0).getProgress());
            if (epgEventList.size() > 1) {
                txt_next_program.setText(Utils.decode64String(epgEventList.get(1).getTitle())); txt_next_time.setText(Utils.getDateFromMillisecond(GetSharedInfo.getCurrentTimeFormat(this), Utils.getDateFromString("yyyy-MM-dd HH:mm:ss", epgEventList.get(1).getStart()).getTime() + LTVApp.SERVER_OFFSET));
            } else { txt_next_time.setText(""); txt_next_program.setText(wordModels.getNo_information()); }
        } else {
            txt_current_time.setText(wordModels.getNo_information()); txt_current_program.setText(""); seekBar.setProgress(0); txt_next_time.setText(""); txt_next_program.setText(wordModels.getNo_information());
        }
    }
    /**
     * The search, catch-up, settings and add-group screens are launched for a result and release
     * the player first; onSearchOrGroupResult restarts playback when they return OK.
     */
    private void goToSearchActivity() { releaseMediaPlayer(); Intent i = new Intent(this, SearchActivity.class); i.putExtra("is_live", true); someActivityResultLauncher.launch(i); }
    /**
     * M3U sources have no catch-up. Otherwise the playing channel's name is passed through
     * LTVApp.channelName; before any channel has played, nothing happens.
     */
    private void goToCatchupActivity() {
        if (preferenceHelper.getSharedPreferenceISM3U())
        {
            Toast.makeText(this, wordModels.getNo_epg_avaliable(), Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (selectedChannel != null) {
                releaseMediaPlayer();LTVApp.channelName = selectedChannel.getName();
                Intent i = new Intent(this, CatchUpActivity.class); someActivityResultLauncher.launch(i);
            }
        }
    }
    private void goToSettingActivity() { releaseMediaPlayer(); someActivityResultLauncher.launch(new Intent(this, SettingActivity.class)); }
    /**
     * Positions are saved only while resume_id is open, with bound checks on category_pos.
     */
    private void goToAddGroupActivity() {
        if (categoryModels != null) {
            if (category_pos >= 0 && category_pos < categoryModels.size()) {
                CategoryModel categoryModel = categoryModels.get(category_pos);
                if (categoryModel != null && categoryModel.getId().equalsIgnoreCase("resume_id")) {
                    if (selectedChannel != null) saveCategoryAndChannelPosition();
                }
            }
        }
        releaseMediaPlayer(); someActivityResultLauncher.launch(new Intent(this, AddGroupActivity.class));
    }
    /**
     * Any bottom icon gaining focus restarts the three-second info-bar countdown.
     */
    @Override public void onFocusChange(View view, boolean hasFocus) { if (hasFocus) { handler.removeCallbacks(hideInfoTicker); infoHideTimer(); } }
    /**
     * Dispatches clicks from the tabs, icons and buttons. Home does nothing while browseNavLock is
     * set; otherwise it releases the player, saves positions for resume_id and finishes.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_home:
                if (browseNavLock) {
                    return;
                }
                releaseMediaPlayer();
                if (categoryModels.get(category_pos).getId().equalsIgnoreCase("resume_id"))
                    if (selectedChannel != null) saveCategoryAndChannelPosition();
                finish();
                break;
            case R.id.btn_catch_up:
            case R.id.image_epg: goToCatchupActivity(); break;
            case R.id.btn_search: goToSearchActivity(); break;
            case R.id.image_vod:
            case R.id.txt_movie:
                goToVodActivity();
                break;
            case R.id.image_series:
            case R.id.txt_series:
                goToSeriesActivity();
                break;
            // The search icon hides the info bar and resets focusStatus before the dialog opens.
            case R.id.image_search: ly_control.setVisibility(View.GONE); focusStatus = FocusStatus.second; showAndHideActionsButtons(false); showSearchDlgFragment(); break;
            // The button acts on the focused row (pre_channel_pos), while the favourite icon below
            // acts on the playing channel.
            case R.id.btn_fav:
                if (epgChannels.size() > 0) {
                    EPGChannel curr_channel = epgChannels.get(pre_channel_pos);
                    if (curr_channel != null) {
                        controlFav(curr_channel, pre_channel_pos);
                        showFavImageIcon(!curr_channel.is_favorite());

                        if (curr_channel.is_favorite())
                            Toast.makeText(this, wordModels.getChannel_removed_from_fav(), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(this, wordModels.getChannel_added_to_fav(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.image_audio:
                showAudioTrack();
                break;
            case R.id.image_subtitle: showSubtitleTrack(); break;
            case R.id.image_fav:
                if (selectedChannel != null) {
                    controlFav(selectedChannel, channel_pos);
                    showFavImageIcon(!selectedChannel.is_favorite());

                    if (selectedChannel.is_favorite())
                        Toast.makeText(this, wordModels.getChannel_removed_from_fav(), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, wordModels.getChannel_added_to_fav(), Toast.LENGTH_SHORT).show();
                }
                break;
            // Adult channels are locked by their category and cannot be toggled here. Locking
            // needs no PIN; unlocking asks for it through type 4.
            case R.id.image_lock:
                if (selectedChannel != null) {
                    if (isAdultChannel(selectedChannel.getCategory_id(), selectedChannel.getCategory_name())) Toast.makeText(this, wordModels.getChannel_locked_default(), Toast.LENGTH_SHORT).show();
                    else {
                        if (selectedChannel.is_locked()) showChannelLockDlgFragment(selectedChannel, channel_pos, 4);
                        else {
                            controlLock(selectedChannel, channel_pos);
                            showLockImageIcon(!selectedChannel.is_locked());
                            if (selectedChannel.is_locked())
                                Toast.makeText(this, wordModels.getChannel_unlocked(), Toast.LENGTH_SHORT).show();
                            else Toast.makeText(this, wordModels.getChannel_locked(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }
    /**
     * Handles the option menu choice: 0 renames, 1 clears selectedChannel, 2 toggles the
     * favourite, 3 moves up, 4 moves down, and 5 toggles the lock, asking for the PIN when the
     * channel is locked.
     */
    public void handleChannelOption(EPGChannel channel, int optionPosition, int channelPosition) {
        if (channel != null) {
            if (optionPosition == 0) LiveChannelEditSync.showRenameDialog(this, channel);
            else if (optionPosition == 1) selectedChannel = null;
            else if (optionPosition == 2) {
                controlFav(channel, channelPosition);
                showFavImageIcon(!channel.is_favorite());
            } else if (optionPosition == 3) {
                moveChannel(channel, channelPosition, true);
            } else if (optionPosition == 4) {
                moveChannel(channel, channelPosition, false);
            } else if (optionPosition == 5) {
                if (channel.is_locked()) showChannelLockDlgFragment(channel, channelPosition, 4);
                else { controlLock(channel, channelPosition); showLockImageIcon(!channel.is_locked()); }
            }
        }
    }
    /**
     * moveUp true moves the channel one row up, to the lower index; false moves it one row
     * down. Moves past either end are ignored.
     */
    private void moveChannel(EPGChannel channel, int channelPosition, boolean moveUp) {
        if (channel == null || epgChannels == null) {
            return;
        }
        int size = epgChannels.size();
        if (size <= 0) {
            return;
        }
        int toPosition;
        if (moveUp) {
            if (channelPosition <= 0) {
                return;
            }
            toPosition = channelPosition - 1;
        } else {
            toPosition = channelPosition + 1;
            if (toPosition >= size) {
                return;
            }
        }
        EPGChannel toChannel = epgChannels.get(toPosition);
        if (toChannel == null) {
            return;
        }
        if (channel.getChannelID() == toChannel.getChannelID()) {
        }
        // The saved order is set to 0 before the swap, and the reload below also asks for order 0.
        preferenceHelper.setSharedPreferenceLiveOrder(0);
        Realm realm = RealmController.with().realm;
        // The copy holds the same Realm objects, so the transaction writes their num fields in
        // place; the swap reads both rows from the list as it was before the move.
        ArrayList<EPGChannel> modifiableData = new ArrayList<>(epgChannels);
        realm.executeTransaction(
                new ChannelMoveTransaction(modifiableData, channelPosition, toPosition));
        // Selection follows the moved channel: moving row 4 up swaps it with row 3, and row 3
        // becomes both channel_pos and pre_channel_pos.
        channel_pos = toPosition;
        pre_channel_pos = toPosition;
        selectedChannel = channel;
        RealmController rc = RealmController.with();
        if (categoryModels != null) {
            epgChannels = rc.getLiveChannelsByCategory(
                    categoryModels.get(category_pos), "", preferenceHelper.getSharedPreferenceISM3U(), 0);
        }
        if (channelAdapter != null) {
            channelAdapter.updateData(epgChannels, toPosition);
        }
        if (recycler_channel != null) {
            recycler_channel.setSelectedPosition(toPosition);
            recycler_channel.scrollToPosition(toPosition);
        }
    }

    /** Swaps the stored order of two neighbouring channels. */
    private static final class ChannelMoveTransaction implements Realm.Transaction {
        private final List<EPGChannel> channels;
        private final int fromPosition;
        private final int toPosition;

        ChannelMoveTransaction(List<EPGChannel> channels, int fromPosition, int toPosition) {
            this.channels = channels;
            this.fromPosition = fromPosition;
            this.toPosition = toPosition;
        }

        @Override
        public void execute(@NonNull Realm realm) {
            // Only the num strings are exchanged: if row 3 has num "12" and row 4 has "13", they
            // end up with "13" and "12".
            EPGChannel fromChannel = channels.get(fromPosition);
            EPGChannel toChannel = channels.get(toPosition);
            String fromNum = fromChannel.getNum();
            fromChannel.setNum(toChannel.getNum());
            toChannel.setNum(fromNum);
        }
    }

    /**
     * Moves focus to the Home tab. It brings the tabs back, sets browseNavLock, and tries focus
     * directly and then in the up direction. Returns whether focus landed.
     */
    public boolean openTopChromeFocusHome() {
        forceTopChromeFocusable();
        browseNavLock = true;
        if (txt_home != null) {
            txt_home.setFocusable(true);
            txt_home.setFocusableInTouchMode(true);
            txt_home.setClickable(true);
            txt_home.bringToFront();
            if (txt_home.requestFocus() || txt_home.requestFocus(View.FOCUS_UP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same for the Live tab. It shows the top chrome first and, once focus lands, clears focus
     * from both lists.
     */
    public boolean openTopChromeFocusLive() {
        showLiveTopChrome();
        forceTopChromeFocusable();
        browseNavLock = true;
        if (txt_live != null) {
            txt_live.setFocusable(true);
            txt_live.setFocusableInTouchMode(true);
            txt_live.setClickable(true);
            txt_live.bringToFront();
            if (txt_live.requestFocus() || txt_live.requestFocus(View.FOCUS_UP)) {
                if (recycler_category != null) {
                    recycler_category.clearFocus();
                }
                if (recycler_channel != null) {
                    recycler_channel.clearFocus();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Central remote handling. MenuNavigation gets each event first. Back is consumed for both
     * down and up and acted on only on down. Next come, in turn, the overlay keys, the arrow moves
     * in the menu layout and the full-screen arrows; the switch handles what is left, and
     * unconsumed events go to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (MenuNavigation.dispatch(this, event))
            return true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_DOWN) {
                handleLiveBack();
            }
            return true;
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if (recycler_channel != null && recycler_channel.getVisibility() != View.GONE) {
                // With the overlay open, Left opens the next panel, Right closes one step, and
                // Enter plays the focused channel or opens the focused category; other keys take
                // the default path.
                if (liveFsOverlay) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideTiviLiveMenuStep();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        showTiviLiveMenu();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        /* Right steps the overlay back toward fullscreen. */
                        hideTiviLiveMenuStep();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        View focused = getCurrentFocus();
                        LiveVerticalGridView cat = recycler_category;
                        LiveVerticalGridView ch = recycler_channel;
                        if (focused != null && ch != null
                                && ch.findContainingViewHolder(focused) != null) {
                            playTiviMenuChannel();
                            return true;
                        }
                        if (ch != null && ch.hasFocus()) {
                            playTiviMenuChannel();
                            return true;
                        }
                        if (focused != null && cat != null
                                && cat.findContainingViewHolder(focused) != null) {
                            /* Enter on a category opens its channels. */
                            focusTiviMenuChannels();
                            return true;
                        }
                        if (cat != null && cat.hasFocus()) {
                            focusTiviMenuChannels();
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }
                /* Up from the first category moves to the top tabs. */
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    LiveVerticalGridView cat = recycler_category;
                    if (cat != null) {
                        View focused = getCurrentFocus();
                        RecyclerView.ViewHolder holder = focused != null ? cat.findContainingViewHolder(focused) : null;
                        if (holder != null || cat.hasFocus()) {
                            int adapterPos = holder != null
                                    ? holder.getBindingAdapterPosition()
                                    : cat.getSelectedPosition();
                            if (adapterPos <= 0) {
                                setFocusTopView(true);
                                forceTopChromeFocusable();
                                if (txt_home != null) {
                                    txt_home.setFocusable(true);
                                    if (txt_home.requestFocus()) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Left from the channel list goes to the categories, and Right from the categories
                // goes to the channels.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View focused = getCurrentFocus();
                    LiveVerticalGridView ch = recycler_channel;
                    if (ch != null
                            && ((focused != null && ch.findContainingViewHolder(focused) != null)
                            || ch.hasFocus())) {
                        LiveVerticalGridView cat = recycler_category;
                        if (cat != null) {
                            cat.requestFocus();
                            return true;
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View focused = getCurrentFocus();
                    LiveVerticalGridView cat = recycler_category;
                    if (cat != null
                            && ((focused != null && cat.findContainingViewHolder(focused) != null)
                            || cat.hasFocus())) {
                        LiveVerticalGridView ch = recycler_channel;
                        if (ch != null) {
                            ch.requestFocus();
                            return true;
                        }
                    }
                }
            }
            // In full screen with no channel panel, Right toggles the info bar, Left opens the
            // overlay menu, and Up and Down zap to the previous and next channel.
            if ((recycler_channel == null || recycler_channel.getVisibility() == View.GONE)) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && is_full) {
                    toggleLiveInfoBar();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && is_full) {
                    showTiviLiveMenu();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && is_full) {
                    playPreviousChannel();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && is_full) { playNextChannel(); return true; }
            }
            // Keys not consumed above, including arrow keys that matched no earlier case.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (ly_control.getVisibility() == View.VISIBLE) {
                        ly_control.setVisibility(View.GONE);
                        showAndHideActionsButtons(false);
                        focusStatus = FocusStatus.second;
                        return true;
                    } else if (is_full) {
                        is_full = false;
                        setFull();
                        return true;
                    } else {
                        exitLiveToHome();
                        return true;
                    }

                // Jumps ten rows back while the focused position is above 10: row 25 goes to 15,
                // and row 10 stays.
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (!is_full) {
                        if (recycler_category.hasFocus()) {
                            if (pre_category_pos > 10) {
                                pre_category_pos -= 10;
                                recycler_category.setSelectedPosition(pre_category_pos);
                            }
                        } else if (recycler_channel.hasFocus()) {
                            if (pre_channel_pos > 10) {
                                pre_channel_pos -= 10;
                                recycler_channel.setSelectedPosition(pre_channel_pos);
                            }
                        }
                    }
                    break;

                // Jumps ten rows forward while the position is below the size minus 11: with 50
                // channels, row 38 goes to 48 and row 39 stays. Category jumps start from the
                // grid's selected position.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (!is_full) {
                        if (recycler_category.hasFocus()) {
                            int current_position = recycler_category.getSelectedPosition();
                            if (current_position >= 0) {
                                pre_category_pos = current_position;
                            }
                            if (pre_category_pos < categoryModels.size() - 11) {
                                pre_category_pos += 10;
                                recycler_category.setSelectedPosition(pre_category_pos);
                            }
                        } else if (recycler_channel.hasFocus()) {
                            if (pre_channel_pos < epgChannels.size() - 11) {
                                pre_channel_pos += 10;
                                recycler_channel.setSelectedPosition(pre_channel_pos);
                            }
                        }
                    }
                    break;

                // Yellow or F5 toggles the favourite: the playing channel in full screen, the
                // focused row otherwise.
                case KeyEvent.KEYCODE_F5:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    if (is_full) {
                        if (selectedChannel != null) {
                            controlFav(selectedChannel, channel_pos);
                            showFavImageIcon(!selectedChannel.is_favorite());
                            if (selectedChannel.is_favorite())
                                Toast.makeText(this, wordModels.getChannel_removed_from_fav(), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(this, wordModels.getChannel_added_to_fav(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        EPGChannel curr_channel = epgChannels.get(pre_channel_pos);
                        if (curr_channel != null) {
                            controlFav(curr_channel, pre_channel_pos);
                            showFavImageIcon(!curr_channel.is_favorite());
                            if (curr_channel.is_favorite())
                                Toast.makeText(this, wordModels.getChannel_removed_from_fav(), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(this, wordModels.getChannel_added_to_fav(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_F6:
                case KeyEvent.KEYCODE_PROG_BLUE: {
                    showSearchDlgFragment();
                    break;
                }

                case KeyEvent.KEYCODE_PROG_RED: {
                    goToVodActivity();
                    break;
                }

                case KeyEvent.KEYCODE_PROG_GREEN: {
                    goToSeriesActivity();
                    break;
                }

                // Channel Up and Down zap only in full screen; Up plays the next row and Down the
                // previous one.
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (is_full)
                        playNextChannel();
                    break;

                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (is_full)
                        playPreviousChannel();
                    break;

                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Digits collect into key. Typing 1 then 2 gives key "12" and move_pos 12;
                    // findAndShowChannel checks the number, and the channel plays after the
                    // countdown.
                    if (txt_num.getVisibility() == View.GONE) txt_num.setVisibility(View.VISIBLE);
                    /* A leading zero is ignored. */
                    if (keyCode != KeyEvent.KEYCODE_0 || !key.isEmpty()) {
                        key += keyCode - KeyEvent.KEYCODE_0;
                        move_pos = Integer.parseInt(key);
                        findAndShowChannel();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Center with the info bar hidden leaves full screen for the menu layout.
                    if (is_full && ly_control.getVisibility() == View.GONE) {
                        is_full = false;
                        setFull();
                        return true;
                    }
                    break;

                // In full screen, Up hides the info bar in the first and second states and returns
                // the third state to second without consuming the key. In the menu layout, Up from
                // category row 0 goes to Home, Up from channel row 0 goes to Series, and Up from a
                // bottom button goes back to the channel list.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (is_full) {
                        switch (focusStatus) {
                            case first:
                            case second:
                                ly_control.setVisibility(View.GONE);
                                return true;
                            case third:
                                focusStatus = FocusStatus.second;
                                showAndHideActionsButtons(false);

                        }
                    } else {
                        View browseTabFocused = getCurrentFocus();
                        LiveVerticalGridView cat = recycler_category;
                        if (cat != null && (cat.hasFocus()
                                || (browseTabFocused != null
                                && cat.findContainingViewHolder(browseTabFocused) != null))) {
                            int adapterPos = -1;
                            if (browseTabFocused != null) {
                                RecyclerView.ViewHolder holder = cat.findContainingViewHolder(
                                        browseTabFocused);
                                if (holder != null) {
                                    adapterPos = holder.getBindingAdapterPosition();
                                }
                            }
                            if (adapterPos >= 0) {
                                pre_category_pos = adapterPos;
                            } else {
                                adapterPos = cat.getSelectedPosition();
                                if (adapterPos >= 0) {
                                    pre_category_pos = adapterPos;
                                } else {
                                    adapterPos = pre_category_pos;
                                }
                            }
                            if (adapterPos <= 0) {
                                setFocusTopView(true);
                                forceTopChromeFocusable();
                                if (txt_home != null) {
                                    txt_home.setFocusable(true);
                                    txt_home.setFocusableInTouchMode(true);
                                    txt_home.setClickable(true);
                                    txt_home.bringToFront();
                                    if (txt_home.requestFocus()) {
                                        return true;
                                    }
                                    if (txt_home.requestFocus(View.FOCUS_UP)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        View channelTabFocused = getCurrentFocus();
                        LiveVerticalGridView ch = recycler_channel;
                        if (ch != null && (ch.hasFocus()
                                || (channelTabFocused != null
                                && ch.findContainingViewHolder(channelTabFocused) != null))) {
                            int adapterPos = ch.getSelectedPosition();
                            if (adapterPos >= 0) {
                                pre_channel_pos = adapterPos;
                            } else {
                                adapterPos = pre_channel_pos;
                            }
                            if (adapterPos <= 0) {
                                setFocusTopView(true);
                                forceTopChromeFocusable();
                                if (txt_series != null) {
                                    txt_series.setFocusable(true);
                                    txt_series.bringToFront();
                                    if (txt_series.requestFocus()) {
                                        return true;
                                    }
                                }
                            }
                        }
                        if ((btn_catch_up != null && btn_catch_up.hasFocus())
                                || (btn_fav != null && btn_fav.hasFocus())
                                || (btn_search != null && btn_search.hasFocus())) {
                            if (ch != null) {
                                ch.requestFocus();
                                return true;
                            }
                        }
                    }
                    break;

                // In full screen, Down or Left shows the hidden bar, or steps focusStatus from
                // first to second to third. In the menu layout, focus goes from Home, Live or
                // Movies to the categories, and from Series or the search field to the channels.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (is_full) {
                        if (ly_control.getVisibility() == View.GONE) {
                            ly_control.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(hideInfoTicker);
                            infoHideTimer();
                        } else {
                            switch (focusStatus) {
                                case first:
                                    focusStatus = FocusStatus.second;
                                    return true;
                                case second:
                                    focusStatus = FocusStatus.third;
                                    showAndHideActionsButtons(true);
                                    return true;
                                case third:
                                    return true;
                            }
                        }
                    } else {
                        if ((txt_home != null && txt_home.hasFocus())
                                || (txt_live != null && txt_live.hasFocus())
                                || (txt_movie != null && txt_movie.hasFocus())) {
                            setFocusTopView(false);
                            if (recycler_category != null) {
                                recycler_category.requestFocus();
                                return true;
                            }
                        } else if ((txt_series != null && txt_series.hasFocus())
                                || (et_search != null && et_search.hasFocus())) {
                            setFocusTopView(false);
                            if (recycler_channel != null) {
                                recycler_channel.requestFocus();
                                return true;
                            }
                        }
                    }
                    break;

                // In the menu layout, Right leaves the catch-up button for the channel list. In
                // full screen it is consumed in the second state or when the EPG icon has focus.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!is_full) {
                        if (btn_catch_up.hasFocus()) {
                            setFocusButtons(false);
                            recycler_channel.requestFocus();
                            return true;
                        }
                    } else if (focusStatus == FocusStatus.second) {
                        return true;
                    } else if (image_epg.hasFocus()) {
                        return true;
                    }
                    break;

            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** The Voice key of the rename, number, search and lock fields waits for the recognizer here. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { if (VoiceInput.result(this, requestCode, resultCode, data)) return; super.onActivityResult(requestCode, resultCode, data); }

    /**
     * From API 24 on, the player is paused and released in onStop instead of onPause, because a
     * paused window can still be visible in multi-window mode; onPause below covers older
     * versions.
     */
    @Override public void onStop() { super.onStop(); if (Util.SDK_INT > 23) { if (playerView != null) playerView.onPause(); releaseMediaPlayer(); } }
    /**
     * Pending tickers are dropped before destruction, so none of them touches views afterwards.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * The counterpart of onStop and onPause: when the screen comes back (from Home, the screen
     * saver or a screen it opened) after the player was released, the last stream, content_url,
     * starts again. Before anything has played there is nothing to restart.
     */
    @Override public void onStart() { super.onStart(); if (Util.SDK_INT > 23) restartReleasedPlayback(); }
    /**
     * API 23 and below restart here, matching the release in onPause.
     */
    @Override public void onResume() { super.onResume(); if (Util.SDK_INT <= 23) restartReleasedPlayback(); }
    /**
     * Restarts only when the player was released, a URL has played before, the view exists and the
     * screen is not finishing.
     */
    private void restartReleasedPlayback() {
        if (player == null && content_url != null && playerView != null && !isFinishing()) { playerView.onResume(); playVideo(content_url); }
    }
    /**
     * Every pause cancels any pending LiveFocus preview.
     */
    @Override public void onPause() {
        LiveFocus.cancel(this);
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) playerView.onPause();
            releaseMediaPlayer();
        }
    }

    /**
     * Opens the category holding the stream: category_id first, then every other category
     * InitialCategory could start on (server categories that are not adult). Without a match the
     * start category and channel stay as they are.
     */
    private void findRequestedStream(String streamId, String categoryId) {
        // The scan skips the five fixed entries and the user groups: with 2 groups it starts at 7,
        // and Math.min keeps the start within the list.
        int start = Math.min(categoryModels.size(), preferenceHelper.getSharedPreferenceMyGroupCategory().size() + 5);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i < categoryModels.size(); i++) {
                String id = categoryModels.get(i).getId();
                // Pass 0 keeps only the category whose id equals categoryId, and pass 1 keeps
                // every other one. Both skip ids that InitialCategory.server rejects and adult
                // ids. The first channel with the same stream id sets the category and channel
                // positions and the list.
                if ((pass == 0) != id.equals(categoryId) || !InitialCategory.server(id) || Constants.xxx_live_categories.contains(id)) continue;
                RealmResults<EPGChannel> channels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(i), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
                for (int j = 0; j < channels.size(); j++) {
                    if (streamId.equals(channels.get(j).getStream_id())) {
                        category_pos = i; pre_category_pos = i; epgChannels = channels; channel_pos = j;
                        categoryAdapter.setCategoryPosition(i); recycler_category.setSelectedPosition(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the screen in this order: back handlers, layout, then preferences and words before
     * initView, which needs them. Next come the player settings, the categories, the starting
     * channel list and position, and the adapters. The layout mode and first playback come last.
     * With no categories, the screen finishes at once.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new BackCallback());
        setContentView(R.layout.activity_live);
        ensureOverlayBackCallback();
        suppressImeBack();
        Utils.FullScreenCall(this); preferenceHelper = new PreferenceHelper(this); wordModels = GetSharedInfo.getWordModel(this); initView();
        // Text tracks start disabled unless subtitles are enabled in preferences.
        dataSourceFactory = DemoUtil.getDataSourceFactory(this); trackSelectionParameters = new TrackSelectionParameters.Builder(this)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !preferenceHelper.getSharedPreferenceSubtitleEnable()).build();
        Intent lastIntent = getIntent();
        // is_full comes from the intent, and a start from the sports entry forces full screen.
        is_full = lastIntent.getBooleanExtra("is_full", false); boolean from_sports = lastIntent.getBooleanExtra("from_sports_live", false);
        if (from_sports) is_full = true;
        Constants.getLiveGroupModels(preferenceHelper.getSharedPreferenceInvisibleLiveCategories(), this);
        categoryModels = LTVApp.live_categories_filter;
        if (categoryModels == null || categoryModels.size() <= 0) {
            finish();
            return;
        }
        // InitialCategory picks the starting category; its channel list loads the same way as in
        // onCategorySelected, by channel name for user groups.
        category_pos = InitialCategory.first(this, categoryModels, 0);
        pre_category_pos = category_pos;
        categoryAdapter = new RecyclerLiveCategoryAdapter(this, categoryModels, preferenceHelper.getSharedPreferenceISM3U(), false, category_pos,
                (category, position, isClicked) -> onCategorySelected(category, position, isClicked));
        recycler_category.setAdapter(categoryAdapter);
        recycler_category.setSelectedPosition(category_pos);

        int cate_position = category_pos;
        if (cate_position > 4 && cate_position < preferenceHelper.getSharedPreferenceMyGroupCategory().size() + 5) {
            if (preferenceHelper.getSharedPreferenceMyGroupCategory().size() > 0) {
                String cat_name = preferenceHelper.getSharedPreferenceMyGroupCategory().get(cate_position - 5);
                List<String> channel_names = preferenceHelper.getSharedPreferenceMyGroupChannels(cat_name);
                epgChannels = RealmController.with().getEpgChannelsByNameArray(channel_names, "");
            }
        } else {
            epgChannels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), "", preferenceHelper.getSharedPreferenceISM3U(), preferenceHelper.getSharedPreferenceLiveOrder());
        }

        channel_pos = 0;
        // A sports_channel_pos extra replaces row 0.
        int sports_channel_pos = lastIntent.getIntExtra("sports_channel_pos", -1);
        if (sports_channel_pos >= 0) channel_pos = sports_channel_pos;
        // SportsHubBridge also names the stream it wants. When the positions do not lead to it (it
        // sent none, or InitialCategory opened another category), it is looked up by stream_id.
        String sports_stream_id = lastIntent.getStringExtra("stream_id");
        if (sports_stream_id != null && (epgChannels == null || channel_pos >= epgChannels.size()
                || !sports_stream_id.equals(epgChannels.get(channel_pos).getStream_id())))
            findRequestedStream(sports_stream_id, lastIntent.getStringExtra("category_id"));

        // An out-of-range row falls back to 0; an empty or absent list sets channel_pos to -1.
        if (epgChannels != null && epgChannels.size() > 0) {
            if (channel_pos > epgChannels.size() - 1) channel_pos = 0;
        } else channel_pos = -1;

        channelAdapter = new RecyclerLiveChannelAdapter(this, epgChannels, channel_pos,
                (channel, position, isClicked, isLongClicked) -> onChannelSelected(channel, position, isClicked, isLongClicked));
        // Focus on the tabs and buttons is switched off so the lists receive focus.
        recycler_channel.setAdapter(channelAdapter); setFocusTopView(false); setFocusButtons(false);
        epgAdapter = new EpgRecyclerAdapter(this, new ArrayList<>()); recycler_epg.setLayoutManager(new LinearLayoutManager(this)); recycler_epg.setAdapter(epgAdapter); recycler_epg.setFocusable(false);
        // setFull runs before playback so the layout matches is_full.
        if (epgChannels.size() > 0) {
            setFull();
            // If the chosen row belongs to an adult category, row 0 is used instead, and row 0
            // then goes only through the is_locked check.
            if (isAdultChannel(epgChannels.get(channel_pos).getCategory_id(), epgChannels.get(channel_pos).getCategory_name())) channel_pos = 0;
            // A locked start channel waits for the PIN with type 3; otherwise it plays and the EPG
            // ticker starts.
            if (epgChannels.get(channel_pos).is_locked())
                showChannelLockDlgFragment(epgChannels.get(channel_pos), channel_pos, 3);
            else {
                playSelectedChannel(epgChannels.get(channel_pos)); stream_id = epgChannels.get(channel_pos).getStream_id();
                if (!preferenceHelper.getSharedPreferenceISM3U())
                {
                    handler.removeCallbacks(epgTicker);
                    epgTimer(stream_id);
                }
                else
                    showEpgInfo(null);
                txt_name.setText(channel_name);
                changeChannelInfo(channel_pos);
                recycler_channel.requestFocus();
                recycler_channel.setSelectedPosition(channel_pos);
                recycler_channel.scrollToPosition(channel_pos);
            }
        } else {
            // An empty category opens the menu layout with focus on the categories.
            is_full = false;
            setFull();
            txt_name.setText("No channels in this category");
            recycler_category.requestFocus();
        }
        // In the menu layout, FocusChannelRunnable moves focus to channel row 0 after 200 ms,
        // which also resets channel_pos and pre_channel_pos to 0.
        if (!is_full) {
            if (recycler_category != null) {
                recycler_category.setSelectedPosition(category_pos);
            }
            if (recycler_channel != null) {
                recycler_channel.postDelayed(new FocusChannelRunnable(this), 200);
            }
        }
        SettingsLayouts.screen(this);
    }
}
