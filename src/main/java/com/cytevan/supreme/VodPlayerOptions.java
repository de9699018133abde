/*
 * Drives quality and source selection for on-demand playback in each activity, and fails over to
 * another verified source when the player errors or stalls. bind creates or reuses one instance
 * per activity, installs a control bar, and subscribes changed to the session, so each session
 * update refreshes subtitles, the bar and any pending quality request. A one-second tick polls the
 * player by reflection. An error, or 25 seconds without progress, calls fail, which rejects the
 * current source and queues a request that changed later resolves through switchTo. switchTo
 * writes the chosen stream and resume position into the activity intent and restarts playback, and
 * destroy stops the loop and unsubscribes.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class VodPlayerOptions {
    /**
     * Weak keys let a finished activity be collected even if destroy is never called; the static
     * entry points find their instance here.
     */
    static final Map<Activity, VodPlayerOptions> ALL = new WeakHashMap<>();
    final Activity activity;
    final VodSources.Session session;
    /**
     * Bound to the constructing thread's looper, so construction must happen on the UI thread for
     * tick to run there.
     */
    final Handler ui = new Handler();
    final Runnable update;
    LinearLayout bar;
    ImageButton quality, source;
    VodControlBar chrome;
    PluginSource active;
    /**
     * changing blocks reentry into switchTo. waiting marks a failover in progress, during which
     * tick does nothing and the saved position is kept. blockedFailure makes fail a no-op after a
     * failover found no working source, until a quality or source is picked again.
     */
    boolean changing, closed, waiting, blockedFailure;
    /**
     * pending holds the quality whose verified sources are awaited, or -1 when none is awaited.
     */
    int qualityIndex, pending = -1;
    /**
     * stalledAt is 0 unless progress stopped while playing; tick sets it on the first
     * non-advancing tick and calls fail once more than 25000 ms have passed, about 26 ticks later.
     * lastPosition starts at -1 so the first ready tick counts as progress.
     */
    long position, stalledAt, lastPosition = -1;

    /**
     * The repeating runnable reschedules itself only while open and while the activity is not
     * finishing.
     */
    VodPlayerOptions(Activity a, VodSources.Session s) { activity=a; session=s; update=this::changed; s.listen(update); ui.postDelayed(new Runnable(){public void run(){if(!closed && !activity.isFinishing()){tick();ui.postDelayed(this,1000);}}},1000); }

    static void bind(Activity a, JSONObject config) {
        VodSources.Session session = VodSources.get(config.optString("_vodSession"));
        if (session == null) return;
        VodPlayerOptions o = ALL.get(a);
        if (o == null) { o = new VodPlayerOptions(a, session); ALL.put(a, o); }
        // A missing key defaults to index 1; negative values clamp to 0.
        o.qualityIndex = Math.max(0, config.optInt("_vodQuality", 1));
        // The config itself is wrapped as the playing source, so later URL comparisons use its
        // stream.
        o.active = new PluginSource("", config);
        o.install(); o.changed();
    }

    /**
     * Every player query goes through here with no arguments; callers cast the result, and
     * exceptions propagate.
     */
    Object call(String method) throws Exception { return PluginPlaybackActivity.invoke(player(), "com.google.android.exoplayer2.Player", method, new Class[0]); }
    Object player() throws Exception { return NativeVodBridge.get(activity, "player"); }

    void install() {
        try {
            VodControlBar old = chrome;
            // Cancels the old bar's pending hide so it cannot act after being replaced.
            if (old != null) ui.removeCallbacks(old.hide);
            chrome = new VodControlBar(this);
            bar = chrome.panel;
            // Detach the previous control bar once the new one is in place
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
            ScreenFit.restore(activity);
        } catch (Exception e) { Log.e("SupremeVOD", "Unable to arrange VOD controls", e); }
    }

    void changed() {
        if (closed || active == null) return;
        PluginPlaybackActivity play = NativeVodBridge.sessions.get(activity);
        if (play != null) play.availableSubtitles = session.export(active, qualityIndex).optJSONArray("subtitles");
        if (chrome != null) chrome.sync();
        if (pending >= 0) {
            ArrayList<PluginSource> verified = session.verified(pending);
            // The first verified source wins. pending is cleared before switchTo, which may set it
            // again if that source failed recently. Exhaustion during a failover sets
            // blockedFailure, so repeated errors on the same stream do not restart the cycle.
            if (!verified.isEmpty()) { int q = pending; pending = -1; switchTo(verified.get(0), q); }
            else if (session.exhausted(pending)) { pending = -1; if (waiting) blockedFailure = true; waiting = false; Toast.makeText(activity, "No working source for this quality. Choose another quality.", Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * For a local session only qualities with verified sources among 0–3 appear; otherwise every
     * index except 0 does. Picking one only queues it, so current playback continues until changed
     * finds a verified source.
     */
    void qualities() { ArrayList<GlassCards.Entry> e = new ArrayList<>(); for (int i=0;i<=3;i++) if (session.meta.optBoolean("_localSession")?!session.verified(i).isEmpty():i!=0) { int q=i; int n=session.verified(i).size(); e.add(new GlassCards.Entry(SourceInfo.QUALITIES[i], n>0?n+" verified file variants":"Check available links", i==qualityIndex, () -> { blockedFailure=false; pending=q; session.request(q); changed(); })); } GlassCards.modal(activity,"Video quality","Playback continues while another quality is checked.",e).show(); }
    /**
     * The list stays tied to the quality at open time. refresh rebuilds only when a signature
     * changes; two items give ((2*31+hash(url))*31+hash(mark1))*31+hash(mark2). Items sort by
     * provider ignoring case, then by mark. Links in the text become [link], and text is cut to
     * 140 characters. The listener is removed when the modal closes.
     */
    void sources() { session.expand(qualityIndex); int quality=qualityIndex; GlassCards.Modal modal = new GlassCards.Modal(activity,"Verified sources · "+SourceInfo.QUALITIES[qualityIndex],"Grouped by provider. A/B marks different files; only verified links are shown."); Runnable[] refresh = new Runnable[1]; int[] signature={Integer.MIN_VALUE}; refresh[0]=()->{ ArrayList<PluginSource> items=session.verified(quality); int next=items.size()*31+active.stream.optString("url").hashCode(); for(PluginSource s:items) next=next*31+s.stream.optString("_variantMark").hashCode(); if(signature[0]==next) return; signature[0]=next; Collections.sort(items,(a,b)-> { int p=a.provider.compareToIgnoreCase(b.provider); return p==0?a.stream.optString("_variantMark").compareTo(b.stream.optString("_variantMark")):p; }); ArrayList<GlassCards.Entry> e = new ArrayList<>(); for (PluginSource source:items) { String group=source.provider.toLowerCase(Locale.ROOT).contains("cineprime")?"Cineprime":source.provider.toLowerCase(Locale.ROOT).contains("bungo")||source.provider.toLowerCase(Locale.ROOT).contains("bongo")?"Bungo":"Stremio"; String title=SourceInfo.filename(source); if(title.isEmpty()) title=source.stream.optString("title",source.stream.optString("description","")); String raw=title.replaceAll("https?://[^\\s]+","[link]").replace('\n',' '); if(raw.length()>140) raw=raw.substring(0,140)+"…"; String detail=group+" · "+source.provider+"\n"+SourceInfo.details(source)+" · "+SourceInfo.size(source)+(raw.isEmpty()?"":"\n"+raw); e.add(new GlassCards.Entry(source.stream.optString("_variantMark",source.provider),detail,source.stream.optString("url").equals(active.stream.optString("url")),()->switchTo(source,quality))); } if(e.isEmpty()) e.add(new GlassCards.Entry("Checking available sources…","Working links will appear here as checks complete.",false,null)); modal.entries(e); }; refresh[0].run(); session.listen(refresh[0]); modal.onClose=()->session.unlisten(refresh[0]); modal.show(); }
    /**
     * A recently failed source is not played; its quality is requested again instead. During
     * failover, playback resumes as playing at the position fail saved. Otherwise the live
     * position and play state are read. Stream, position (at least 0) and play flag go into the
     * intent before NativeVodBridge.start.
     */
    void switchTo(PluginSource s, int q) { if (changing || closed) return; if (SourceProbe.failedRecently(activity, s.stream.optString("url"))) { pending=q; session.request(q); changed(); return; } blockedFailure=false; changing=true; try { boolean ready = waiting || Boolean.TRUE.equals(call("getPlayWhenReady")); if(!waiting) position = ((Number)call("getCurrentPosition")).longValue(); activity.getIntent().putExtra("stream", session.export(s,q).toString()).putExtra("vodPosition", Math.max(0,position)).putExtra("vodPlaying", ready); qualityIndex=q; active=s; waiting=false; stalledAt=0; lastPosition=-1; NativeVodBridge.start(activity); } catch (Exception e) { Toast.makeText(activity,"Unable to switch source",Toast.LENGTH_SHORT).show(); } finally { changing=false; } }
    /**
     * Always returns true but acts once per failover: it keeps the furthest position, rejects the
     * active source and queues the same quality. changed may then switch at once if another source
     * is verified.
     */
    boolean fail() { if (changing || closed || blockedFailure || active == null) return true; try { if (!waiting) position = Math.max(position, ((Number)call("getCurrentPosition")).longValue()); } catch (Exception ignored) {} if (waiting) return true; waiting = true; session.reject(active); pending = qualityIndex; session.request(qualityIndex); Toast.makeText(activity, "Stream interrupted. Switching to a verified backup…", Toast.LENGTH_SHORT).show(); changed(); return true; }

    // Playback states: 2 = buffering, 3 = ready
    void tick() { try { ScreenFit.restore(activity); if(chrome!=null) chrome.sync(); if (session.meta.optBoolean("_legacySession")) return; if(!activity.hasWindowFocus()||changing||waiting)return; int state=((Number)call("getPlaybackState")).intValue(); long p=((Number)call("getCurrentPosition")).longValue(); if (call("getPlayerError")!=null) { fail(); return; } if(state==3&&p!=lastPosition){position=p;stalledAt=0;} else if(Boolean.TRUE.equals(call("getPlayWhenReady"))&&(state==2||state==3)){if(stalledAt==0)stalledAt=SystemClock.elapsedRealtime();else if(SystemClock.elapsedRealtime()-stalledAt>25000)fail();}else stalledAt=0; lastPosition=p; }catch(Exception ignored){} }

    /**
     * Returns false only when no controller is bound to the activity.
     */
    public static boolean languageFailed(Activity a) { VodPlayerOptions o=ALL.get(a); return o != null && o.fail(); }
    /**
     * Returns true without failover when the player reports no error; a failing query or a present
     * error goes to fail.
     */
    public static boolean failed(Activity a) { VodPlayerOptions o=ALL.get(a); if(o==null) return false; try { if(o.call("getPlayerError")==null) return true; }catch(Exception ignored){} return o.fail(); }
    /**
     * Keys reach the control bar only while the window has focus.
     */
    public static boolean key(Activity a, KeyEvent e) { VodPlayerOptions o=ALL.get(a); return o != null && o.chrome!=null && a.hasWindowFocus() && o.chrome.key(e); }
    /**
     * Clearing all callbacks stops the tick loop, and closed makes changed and fail return early.
     */
    static void destroy(Activity a){VodPlayerOptions o=ALL.remove(a);if(o!=null){o.closed=true;o.ui.removeCallbacksAndMessages(null);o.session.unlisten(o.update);}}
}
