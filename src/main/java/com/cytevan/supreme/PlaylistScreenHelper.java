/*
 * Makes the playlist screen's language and add buttons usable and keeps the update button hidden,
 * by looking views up on a given Activity and installing listeners built from small nested classes
 * that each hold that Activity. attach runs attachNow at once and again after 200 and 1000 ms on
 * the main looper, so views that appear later still get wired; each attachNow pass also schedules
 * PlaylistBottomFix.Run after 500 and 2000 ms. The add and update actions reach the activity
 * through reflection on its declared methods. The language actions write the saved code through
 * PreferenceHelper before recreating the activity.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvozo.livestore.adapter.PortalRecyclerAdapter;
import com.fenvozo.livestore.dlgfragment.LanguageDlgFragment;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.LanguageModel;
import com.fenvozo.livestore.view.LiveVerticalGridView;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Wires the language, add and update buttons of the playlist screen.
 */
public class PlaylistScreenHelper {

    public static void attach(final Activity activity) {
        if (activity == null) return;
        // Attach now, then again after short delays.
        attachNow(activity);
        // The handler uses the main looper, so the delayed passes run on the UI thread whatever
        // thread called attach; one Attach instance is posted twice, giving three attachNow passes
        // in total.
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Attach(activity);
        h.postDelayed(r, 200);
        h.postDelayed(r, 1000);
    }

    
    /**
     * Call it to immediately attach all right side buttons.
     */
    public static void attachNow(Activity activity) {
        if (activity == null) return;
        // A finishing activity is skipped so nothing is wired on views being torn down; this also
        // covers delayed passes that fire after the user has left.
        if (activity.isFinishing()) return;
        // Each wire step looks up its own view and returns when it is absent, so a missing button
        // does not stop the later steps.
        wireLang(activity);
        wireAdd(activity);
        wireUpdate(activity);
        hideRecyclerAdd(activity);
        forceIconCrop(activity);
        PlaylistCenterHelper.center(activity);
        PlaylistBottomFix.fix(activity);
        // Each pass posts two more bottom fixes, so one attach call leads to three direct
        // PlaylistBottomFix.fix calls and six delayed PlaylistBottomFix.Run runs.
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new PlaylistBottomFix.Run(activity);
        h.postDelayed(r, 500);
        h.postDelayed(r, 2000);
    }

    /** Applies the icon fill to the image of each playlist item currently shown. */
    private static void forceIconCrop(Activity a) {
        // Only children the list currently holds are visited; items bound later are styled on the
        // next attachNow pass. Any failure is caught so icon styling never aborts attachNow.
        try {
            View v = a.findViewById(com.fenvozo.livestore.R.id.recycler_playlist);
            if (v instanceof ViewGroup) {
                ViewGroup rv = (ViewGroup) v;
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View child   = rv.getChildAt(i);
                    View imgView = child == null ? null : child.findViewById(com.fenvozo.livestore.R.id.image_def);
                    if (imgView instanceof ImageView) PlaylistIconFill.apply((ImageView) imgView);
                }
            }
        } catch (Throwable ignored){}
    }

    private static void hideRecyclerAdd(Activity a) {
    }

    private static View createUpdateButton(Activity a) {
        View vpnButton = a.findViewById(com.cytevan.migrationlab.R.id.btn_playlist_vpn);
        if (vpnButton == null) return null;
        // The button can only be inserted when vpnButton sits inside a ViewGroup; otherwise null
        // is returned and nothing is created.
        ViewGroup row; if (vpnButton.getParent() instanceof ViewGroup) row = (ViewGroup) vpnButton.getParent(); else row = null;
        if (row == null) return null;

        // Create the Update button
        TextView btn = new TextView(a);
        btn.setId(R.id.btn_update);
        btn.setText("Update"); btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(14); btn.setTypeface(null, android.graphics.Typeface.BOLD);
        btn.setGravity(Gravity.CENTER); btn.setBackgroundResource(R.drawable.btn_update_bg);
        btn.setPadding(24, 12, 24, 12);

        // put it in row right after vpnButton
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -2);
        lp.rightMargin = 16; lp.leftMargin = 8;
        // Inserting at the next index keeps the button right after vpnButton in child order.
        row.addView(btn, row.indexOfChild(vpnButton) + 1, lp);
        // Position it just right of vpnButton
        btn.setX(vpnButton.getRight() + 8);
        btn.setY(vpnButton.getY());

        // Focus is linked both ways so D-pad right from vpnButton reaches the new button, left
        // returns, and down moves into the playlist grid.
        vpnButton.setNextFocusRightId(btn.getId());
        btn.setNextFocusLeftId(vpnButton.getId());
        btn.setNextFocusDownId(com.fenvozo.livestore.R.id.recycler_playlist);
        return btn;
    }

    /** Opens the activity's add-playlist dialog. */
    public static void openAdd(Activity caller) {
        if (caller == null) return;
        try {
            // getDeclaredMethod only searches the runtime class itself, so a subclass that does
            // not declare showAddPlaylistDlgFragment(int) fails here; that failure, like any
            // thrown by the dialog code, is swallowed and nothing opens.
            Method m = caller.getClass().getDeclaredMethod("showAddPlaylistDlgFragment", int.class);
            m.setAccessible(true);
            m.invoke(caller, -1);
        } catch (Throwable ignored) {}
    }

    /** Reloads the playlist being edited, else the focused one, else the first one. */
    public static void openUpdate(Activity caller) {
        if (caller == null) return;
        try {
            // The order of preference is the model DnsPicker holds for editing, then the grid's
            // item at lastSelectedPosition, then the first item.
            AppInfoModel.UrlModel url = DnsPicker.peekEditModel(); int pos = DnsPicker.peekEditPos();
            if (url == null) {
                View rv = caller.findViewById(com.fenvozo.livestore.R.id.recycler_playlist);
                if (rv instanceof LiveVerticalGridView) {
                    pos = ((LiveVerticalGridView) rv).lastSelectedPosition;
                    RecyclerView.Adapter adapter = ((LiveVerticalGridView) rv).getAdapter();
                    if (adapter instanceof PortalRecyclerAdapter) {
                        PortalRecyclerAdapter portalAdapter = (PortalRecyclerAdapter) adapter;
                        // The focused index is used only if it lies in 0..size-1; for example with
                        // 3 portals and lastSelectedPosition 5, url stays null and the first-item
                        // fallback below runs with pos reset to 0.
                        if (pos >= 0 && portalAdapter.portals!=null && pos < portalAdapter.portals .size()) url = portalAdapter.portals .get(pos);
                    }
                }
            }
            if (url == null) {
                // Fall back to the first playlist
                View rv = caller.findViewById(com.fenvozo.livestore.R.id.recycler_playlist);
                // This lookup checks only for RecyclerView, so the first-item fallback also works
                // when the grid is not a LiveVerticalGridView.
                if (rv instanceof RecyclerView) {
                    RecyclerView.Adapter adapter = ((RecyclerView) rv).getAdapter();
                    if (adapter instanceof PortalRecyclerAdapter) {
                        PortalRecyclerAdapter portalAdapter = (PortalRecyclerAdapter) adapter;
                        if (portalAdapter.portals!=null && !portalAdapter.portals .isEmpty()) { pos = 0; url = portalAdapter.portals .get(0); }
                    }
                }
            }
            // notePlaylist, allowHome and attachReload run before loadingData is invoked, so their
            // effects are in place when the reload starts; the return skips the toast only when
            // the reflective call succeeds.
            if (url != null) {
                DnsPicker.notePlaylist(pos, url);
                NavGate.allowHome();
                LoadProgress.attachReload(caller);
                // Let the activity's own loadingData do the reload.
                Method m = caller.getClass().getDeclaredMethod("loadingData", AppInfoModel.UrlModel.class);
                m.setAccessible(true); m.invoke(caller, url);
                return;
            }
        } catch (Throwable ignored) {}
        // Reached when no playlist could be chosen or any step above threw, including a missing
        // loadingData method; the toast itself is guarded too.
        try { Toast.makeText(caller, "Select a playlist first", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }

    private static void wireAdd(Activity activity) {
        // btnaddNew is preferred and btnadd is the fallback; with neither present nothing is
        // wired.
        View add = activity.findViewById(R.id.btnaddNew); if (add == null) add = activity.findViewById(R.id.btnadd); if (add == null) return;
        add .setVisibility(View.VISIBLE);
        add .setClickable(true); add .setFocusable(true);
        // Raising the button above its siblings keeps overlapping views from drawing over it or
        // taking its touches.
        add .bringToFront();
        add .setOnClickListener(new AddClick(activity));
    }

    private static void wireUpdate(Activity activity) {
        View btn = activity.findViewById(R.id.btn_update); if (btn == null) return;
        // The update button is hidden and taken out of focus and click handling on every pass, so
        // one added by createUpdateButton is hidden again on the next pass.
        btn .setVisibility(View.GONE); btn .setFocusable(false); btn .setClickable(false);
    }

    private static long sLastLangMs = 0;

    private static void wireLang(Activity activity) {
        View lang = activity.findViewById(com.cytevan.migrationlab.R.id.btn_playlist_lang);
        if (lang == null) return;
        lang    .setVisibility(View.VISIBLE);
        // Not focusable in touch mode, so a tap is delivered as a click instead of first moving
        // focus to the button.
        lang    .setClickable(true); lang    .setFocusable(true); lang    .setFocusableInTouchMode(false);
        lang    .setElevation(50); lang    .bringToFront();
        refreshLangLabel(activity, lang );
        // Key, click and touch paths all end in openLanguage; LangComboKey gives PlaylistChromeKey
        // the first chance at each key.
        lang    .setOnKeyListener(new LangComboKey(activity));
        lang    .setOnClickListener(new LangClick(activity));
        lang    .setOnTouchListener(new LangTouch(activity));
        lang    .setContentDescription("lang_wired"); android.util.Log.e("PlaylistLang", "EN wired");
    }

    /** Shows the saved language as AR or EN on the given label. */
    public static void refreshLangLabel(Activity a, View lang) {
        if (lang == null || !(lang instanceof TextView)) return;
        try {
            PreferenceHelper p = new PreferenceHelper(a);
            String cur = p.getSharedPreferenceLanguageCode();
            // Any saved code other than ar, in any letter case, shows EN; for example AR shows AR,
            // fr shows EN, and null or empty shows EN.
            String code = cur==null||cur.length()==0 ? "EN" : (("ar".equalsIgnoreCase(cur)) ? "AR" : "EN");
            ((TextView) lang).setText(code );
        } catch(Throwable ignored){}
    }

    /** Toggles the saved language between English and Arabic and recreates the activity. */
    public static void openLanguage(Activity a) {
        if (a == null) return;
        android.util.Log.e("PlaylistLang", "open enter");
        try {
            PreferenceHelper pf = new PreferenceHelper(a);
            String cur = pf.getSharedPreferenceLanguageCode();
            // Only ar switches to en; every other saved value, including null, switches to ar, and
            // label names the new language.
            boolean isAr = cur != null && "ar".equalsIgnoreCase(cur);
            String want = isAr ? "en" : "ar";
            String label = isAr ? "EN" : "AR";
            pf.setSharedPreferenceLanguageCode(want );
            android.util.Log.e("PlaylistLang", "set " + want);
            View b = a.findViewById(com.cytevan.migrationlab.R.id.btn_playlist_lang);
            if (b instanceof TextView) ((TextView) b).setText(label);
            Toast.makeText(a, label, Toast.LENGTH_SHORT).show();
            // recreate comes after the preference write, so the rebuilt activity reads the new
            // code.
            a.recreate();
        } catch (Throwable t) { android.util.Log.e("PlaylistLang", "openLanguage fail"); }
    }

    /**
     * Holds the activity given at wiring time so a click opens that activity's add dialog.
     */
    static class AddClick implements View.OnClickListener {
        final Activity a;

        AddClick(Activity a) { this.a = a; }

        /**
         * Passes the activity through; openAdd itself returns on null.
         */
        public void onClick(View v) { PlaylistScreenHelper.openAdd(a); }
    }

    /**
     * Runnable form of attachNow for delayed posting; failures are logged and caught so a failing
     * pass does not escape into the main looper.
     */
    static class Attach implements Runnable {
        final Activity a;

        Attach(Activity a) { this.a = a; }

        public void run() { try { Log.e("PlaylistLang", "Attach.run"); PlaylistScreenHelper.attachNow(a); } catch (Throwable t) { Log.e("PlaylistLang", "Attach fail", t); } }
    }

    static class LangClick implements View.OnClickListener {
        final Activity a;

        LangClick(Activity a) { this.a = a; }

        public void onClick(View v) { if (a != null) { Log.e("PlaylistLang", "click"); PlaylistScreenHelper.openLanguage(a); } }
    }

    static class LangComboKey implements View.OnKeyListener {
        final LangKey lang; final PlaylistChromeKey chrome;

        LangComboKey(Activity a) { this.lang = new LangKey(a); this.chrome = new PlaylistChromeKey(a); }

        public boolean onKey(View v, int k, KeyEvent e) {
            // A key consumed by PlaylistChromeKey never reaches LangKey.
            if (chrome.onKey(v, k, e)) return true;
            return lang.onKey(v, k, e);
        }
    }

    static class LangKey implements View.OnKeyListener {
        final Activity a;

        LangKey(Activity a) { this.a = a; }

        public boolean onKey(View v, int k, KeyEvent e) {
            // Only the down event of center or enter toggles the language, so one press toggles
            // once instead of on both down and up.
            if (e == null || e.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (k != KeyEvent.KEYCODE_DPAD_CENTER && k != KeyEvent.KEYCODE_ENTER) return false;
            if (a != null) { PlaylistScreenHelper.openLanguage(a); return true; }
            return false;
        }
    }

    /**
     * Sets the language to the entry at position p of the saved app info's language list, after
     * LocalLanguages.attach(app) has run on it; a missing app info or list, an out-of-range
     * position or a null code leaves the setting unchanged.
     */
    static class LangPick implements LanguageDlgFragment.ItemPositionListener {
        final Activity a;

        LangPick(Activity a) { this.a = a; }

        public void onItemPosition(int p){ if(a==null) return; try{ PreferenceHelper pf=new PreferenceHelper(a); AppInfoModel app=pf.getSharedPreferenceAppInfo(); if(app==null) return; LocalLanguages.attach(app); List<LanguageModel> list=app.getLanguageModels(); if(list==null||p<0||p>=list.size()) return; LanguageModel m=list.get(p); String code=m==null?null:m.getCode(); if(code==null) return; pf.setSharedPreferenceLanguageCode(code); a.recreate(); } catch(Throwable t){} }
    }

    static class LangSimple implements DialogInterface.OnClickListener {
        final Activity a;

        LangSimple(Activity a) { this.a = a; }

        /**
         * Button index 0 picks en and any other index picks ar.
         */
        public void onClick(DialogInterface d,int w){ if(a==null) return; String code=(w==0)?"en":"ar"; try{ new PreferenceHelper(a).setSharedPreferenceLanguageCode(code); a.recreate(); } catch(Throwable t){} }
    }

    static class LangTouch implements View.OnTouchListener {
        private static long lastMs=0;
        final Activity a;

        LangTouch(Activity a) { this.a = a; }

        /**
         * Up events return false so the click listener still gets the tap; lastMs is static, so it
         * is shared by every LangTouch instance.
         */
        public boolean onTouch(View v,MotionEvent e){ if(e==null||e.getAction()==MotionEvent.ACTION_UP) return false; long now=SystemClock.uptimeMillis(); if(now-lastMs<800){lastMs=now;if(a!=null){Log.e("PlaylistLang","touch");PlaylistScreenHelper.openLanguage(a);return true;}} return false; }
    }

    static class Recreate implements Runnable {
        final Activity a;

        Recreate(Activity a) { this.a = a; }

        /**
         * The finishing check keeps a delayed post from rebuilding an activity that is already
         * closing.
         */
        public void run() { if (a != null && !a.isFinishing()) a.recreate(); }
    }

    static class UpdateClick implements View.OnClickListener {
        final Activity a;

        UpdateClick(Activity a) { this.a = a; }

        public void onClick(View v) { PlaylistScreenHelper.openUpdate(a); }
    }
}
