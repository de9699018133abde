package com.fenvozo.livestore.apps;

import android.app.Activity;

import com.fenvozo.livestore.activities.SettingActivity;
import com.fenvozo.livestore.dlgfragment.LanguageDlgFragment;
import com.fenvozo.livestore.net.NetworkTask;
import com.cytevan.supreme.PlaylistGuard;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;

import io.realm.RealmResults;

import java.util.List;

// This class is intentionally a delegate for several unrelated lambda call sites.
@SuppressWarnings({"ClassCanBeRecord", "unused"})
public final class BaseActivityCallback1 implements LanguageDlgFragment.ItemPositionListener, NetworkTask.OnCompleteListener, ListenerSet.Event, ListenerSet.IterationFinishedEvent, DefaultTrackSelector.TrackInfo.Factory {
    // Only create and the one-argument invoke read classId; the other listener methods forward to
    // one fixed target whatever its value.
    public final int classId;
    public final Object first;
    public final Object second;

    // Arguments come as (first, second, classId). An Activity in first tags this instance with it,
    // which PlaylistGuard.accept later checks in onComplete.
    public BaseActivityCallback1(Object obj, Object obj2, int i) {
        this.classId = i;
        this.first = obj;
        this.second = obj2;
        if (obj instanceof Activity) {
            PlaylistGuard.tag(this, (Activity) obj);
        }
    }

    @Override // com.fenvozo.livestore.dlgfragment.LanguageDlgFragment.ItemPositionListener
    public final void onItemPosition(int i) {
        SettingActivity.$r8$lambda$l61HhA1v5o3_qes1_BIoB_qQRP0((SettingActivity) this.first, (List) this.second, i);
    }

    @Override // com.fenvozo.livestore.net.NetworkTask.OnCompleteListener
    public final void onComplete(Object obj) {
        // Delivery is skipped when PlaylistGuard.accept returns false for this callback and its
        // Activity. first must be an Activity for this cast to pass.
        if (!PlaylistGuard.accept(this, (Activity) this.first)) {
            return;
        }
        BaseActivity.$r8$lambda$9Xg9hmuOBNsuItI_OIxOoabF0Uw((BaseActivity) this.first, (RealmResults) this.second, (List) obj);
    }

    @Override // com.google.android.exoplayer2.trackselection.DefaultTrackSelector.TrackInfo.Factory
    public final List create(int i, TrackGroup trackGroup, int[] iArr) {
        // Id 13 reads second as a String. Every other id reads it as an int[], so a wrong id fails
        // at the cast.
        switch (this.classId) {
            case 13:
                return DefaultTrackSelector.$r8$lambda$a61h7PpVEP1iVAKhOefXczU16G4((DefaultTrackSelector.Parameters) this.first, (String) this.second, i, trackGroup, iArr);
            default:
                return DefaultTrackSelector.$r8$lambda$RJHKYon4KBWh5h6TU7dMcobv_60((DefaultTrackSelector.Parameters) this.first, (int[]) this.second, i, trackGroup, iArr);
        }
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Every case expects first to be an AnalyticsListener.EventTime, and the type of second
        // depends on the id. Any id without a case, including 13 from create, falls to default and
        // casts second to List.
        switch (this.classId) {
            case 2:
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                Metadata metadata = (Metadata) this.second;
                DefaultAnalyticsCollector.$r8$lambda$Ra2gm0EM2zPpFWo7eI17gUXR2UU(eventTime, metadata, (AnalyticsListener) obj);
                break;
            case 3:
                AnalyticsListener.EventTime eventTime2 = (AnalyticsListener.EventTime) this.first;
                DeviceInfo deviceInfo = (DeviceInfo) this.second;
                DefaultAnalyticsCollector.$r8$lambda$DE_UHU_2PmVnpKVL6LksbxRZhfs(eventTime2, deviceInfo, (AnalyticsListener) obj);
                break;
            case 4:
                AnalyticsListener.EventTime eventTime3 = (AnalyticsListener.EventTime) this.first;
                TrackSelectionParameters trackSelectionParameters = (TrackSelectionParameters) this.second;
                DefaultAnalyticsCollector.$r8$lambda$9PcUfEE10y1wq2pg8zepwErgqQg(eventTime3, trackSelectionParameters, (AnalyticsListener) obj);
                break;
            case 6:
                AnalyticsListener.EventTime eventTime4 = (AnalyticsListener.EventTime) this.first;
                VideoSize videoSize = (VideoSize) this.second;
                DefaultAnalyticsCollector.$r8$lambda$9cDI5CJcKhClEGb_M7ss9sTpw14(eventTime4, videoSize, (AnalyticsListener) obj);
                break;
            case 7:
                AnalyticsListener.EventTime eventTime5 = (AnalyticsListener.EventTime) this.first;
                Tracks tracks = (Tracks) this.second;
                DefaultAnalyticsCollector.$r8$lambda$ngVZDNrELPlWsCVmG7J5GWL7oCA(eventTime5, tracks, (AnalyticsListener) obj);
                break;
            case 8:
                AnalyticsListener.EventTime eventTime6 = (AnalyticsListener.EventTime) this.first;
                AudioAttributes audioAttributes = (AudioAttributes) this.second;
                DefaultAnalyticsCollector.$r8$lambda$ZOIU5_MIMk5pqXWrc2k1FMH9ZgA(eventTime6, audioAttributes, (AnalyticsListener) obj);
                break;
            case 9:
                AnalyticsListener.EventTime eventTime7 = (AnalyticsListener.EventTime) this.first;
                Player.Commands commands = (Player.Commands) this.second;
                DefaultAnalyticsCollector.$r8$lambda$fIkgsua_M1QBc8sF9EID_uz9pqM(eventTime7, commands, (AnalyticsListener) obj);
                break;
            case 10:
                AnalyticsListener.EventTime eventTime8 = (AnalyticsListener.EventTime) this.first;
                CueGroup cueGroup = (CueGroup) this.second;
                DefaultAnalyticsCollector.$r8$lambda$_hWNWhzoUNOsm5ugG__dJjiB7SQ(eventTime8, cueGroup, (AnalyticsListener) obj);
                break;
            case 11:
                AnalyticsListener.EventTime eventTime9 = (AnalyticsListener.EventTime) this.first;
                PlaybackParameters playbackParameters = (PlaybackParameters) this.second;
                DefaultAnalyticsCollector.$r8$lambda$L_kW7dl9SdUjzXpHRl67LaZUu_Q(eventTime9, playbackParameters, (AnalyticsListener) obj);
                break;
            default:
                AnalyticsListener.EventTime eventTime10 = (AnalyticsListener.EventTime) this.first;
                List list = (List) this.second;
                DefaultAnalyticsCollector.$r8$lambda$KF5ejdvWdyFupDOS9HtrOevJ5sI(eventTime10, list, (AnalyticsListener) obj);
                break;
        }
    }

    @Override // com.google.android.exoplayer2.util.ListenerSet.IterationFinishedEvent
    public final void invoke(Object obj, FlagSet flagSet) {
        DefaultAnalyticsCollector.$r8$lambda$sWkn4iHlwtwbFRkqMwXc3fWrMko((DefaultAnalyticsCollector) this.first, (Player) this.second, (AnalyticsListener) obj, flagSet);
    }
}
