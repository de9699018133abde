package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's look: UI language, home theme (accent and background), themed buttons, cards and
 * icons, and the startup screen's playlist cards.
 */
public final class ThemeKit {
    /**
     * Names of the home themes, in the order of the PREF int "supreme_home_theme". Themes 0-2 use
     * the cinema home layout, 3 and 5 a column with a bottom row, the others two columns.
     */
    public static final String[] HOME_NAMES = {
            "Cinema · Cyan", "Cinema · Amber", "Cinema · Rose",
            "Columns · Ocean", "Split · Aurora", "Columns · Night"};
    static final int[] ACCENTS = {0xFF55DFFF, 0xFFFFB343, 0xFFFF7085, 0xFF4FC3F7, 0xFF7CF2B0, 0xFFB39DFF};
    /** Two gradient stops per theme, top-left to bottom-right; all dark so white text stays readable. */
    static final int[][] BACKGROUNDS = {
            {0xFF06121F, 0xFF0B2A3D}, {0xFF1A0F06, 0xFF3A2208}, {0xFF1A0710, 0xFF3B1024},
            {0xFF041826, 0xFF0A3550}, {0xFF05151A, 0xFF173A35}, {0xFF0A0A18, 0xFF1E1838}};

    /** What the startup screen reports: action 0 card (index), 1 add, 2 language, 3 VPN, 4 redraw, 5 panel sync. */
    public interface Login {
        void action(int action, int index);
    }

    private ThemeKit() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    static int dp(Context context, float value) {
        return PluginUi.dp(context, value);
    }

    /** True when the saved UI language (PREF language_code) is Arabic. */
    public static boolean arabic(Context context) {
        return "ar".equalsIgnoreCase(prefs(context).getString("language_code", "en"));
    }

    /** The colour with its alpha replaced by the given 0-255 value. */
    public static int tint(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /** Index of the saved home theme; unknown or negative values give theme 0. */
    static int theme(Context context) {
        int theme = prefs(context).getInt("supreme_home_theme", 0);
        return theme < 0 ? 0 : theme % HOME_NAMES.length;
    }

    /** Accent colour of the current home theme. */
    public static int accent(Context context) {
        return ACCENTS[theme(context)];
    }

    /** Screen background of the current home theme: a new dark diagonal gradient each call. */
    public static Drawable background(Context context) {
        int[] colors = BACKGROUNDS[theme(context)];
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colors[0], colors[1]});
    }

    /** Display name of the movie world (Stremio) section. */
    public static String movieBox(Context context) {
        return arabic(context) ? "عالم الأفلام" : "Movie World";
    }

    /**
     * Icon of a main section by its home tile id: ly_live, ly_movie, ly_series or ly_world. Any
     * other id gets a plain rounded square.
     */
    public static Drawable mainIcon(Context context, String id) {
        if ("ly_movie".equals(id)) return new MenuIcon(true);
        if ("ly_series".equals(id)) return new MenuIcon(false);
        return new Glyph("ly_live".equals(id) ? Glyph.LIVE : "ly_world".equals(id) ? Glyph.WORLD : Glyph.OTHER);
    }

    static GradientDrawable shape(Context context, int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /** Focused, pressed and resting states for a themed button or card; the empty state stays last. */
    static StateListDrawable states(Context context, int accent, int restingStroke, float radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, shape(context, tint(accent, 90), accent, radius));
        states.addState(new int[]{android.R.attr.state_pressed}, shape(context, tint(accent, 120), accent, radius));
        states.addState(new int[]{}, shape(context, 0xB0142230, restingStroke, radius));
        return states;
    }

    /**
     * Gives a button (or any view) the current theme's background; an EditText gets a field
     * background whose border lights up in the accent while focused.
     */
    public static void currentStyle(View view) {
        Context context = view.getContext();
        int accent = UiPalette.accent(context);
        if (view instanceof EditText) {
            StateListDrawable field = new StateListDrawable();
            field.addState(new int[]{android.R.attr.state_focused}, shape(context, 0xCC0E1A26, accent, 10));
            field.addState(new int[]{}, shape(context, 0xAA0E1A26, 0x665C7184, 10));
            view.setBackground(field);
            return;
        }
        view.setBackground(states(context, accent, 0x665C7184, 10));
        view.setFocusable(true);
    }

    /**
     * Card style for a tile (kind 0, the only kind in use): themed focus background, focusable and
     * clickable, 8dp padding. Callers may replace padding or background afterwards.
     */
    public static void style(View view, int kind) {
        Context context = view.getContext();
        view.setBackground(states(context, UiPalette.accent(context), 0x665C7184, 12));
        view.setFocusable(true);
        view.setClickable(true);
        int padding = dp(context, 8);
        view.setPadding(padding, padding, padding, padding);
    }

    static View find(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Draws the startup screen on the activity_change_playlist layout: the top bar (language, VPN,
     * add, plus Theme and Refresh buttons added once) and one focusable card per saved playlist in
     * recycler_playlist, followed by an "Add playlist" card. Every user action is reported through
     * callback. Safe to call again for a redraw: the grid keeps its adapter and selection.
     *
     * @param portals saved playlists (APP_INFO_MODEL.urls), may be null
     * @param counts  live/movie/series counts of the library in use; they fill unknown totals of the
     *                selected playlist's card
     */
    public static void login(Activity activity, JSONArray portals, int[] counts, Login callback) {
        boolean ar = arabic(activity);
        int accent = PlaylistDialogs.accent(activity);
        View lang = find(activity, "btn_playlist_lang");
        View vpn = find(activity, "btn_playlist_vpn");
        View add = find(activity, "btn_playlist_add");
        View addBox = find(activity, "ly_playlist_add");
        View grid = find(activity, "recycler_playlist");
        if (lang instanceof TextView) ((TextView) lang).setText(ar ? "AR" : "EN");
        if (vpn instanceof TextView) ((TextView) vpn).setText("VPN");
        if (add instanceof TextView) ((TextView) add).setText(ar ? "+ إضافة قائمة" : "+ Add playlist");
        bar(activity, lang, accent, v -> callback.action(2, -1));
        bar(activity, vpn, accent, v -> callback.action(3, -1));
        bar(activity, add, accent, v -> callback.action(1, -1));
        if (addBox != null) addBox.setOnClickListener(v -> callback.action(1, -1));
        ViewGroup tools = vpn != null && vpn.getParent() instanceof ViewGroup ? (ViewGroup) vpn.getParent() : null;
        if (tools != null) {
            tool(activity, tools, "login_theme", ar ? "المظهر" : "Theme", accent, v -> {
                // Cycles the startup accent (cyan, amber, pink) that PlaylistDialogs.accent reads.
                int next = (Math.max(0, prefs(activity).getInt("supreme_login_theme", 0)) + 1) % 3;
                prefs(activity).edit().putInt("supreme_login_theme", next).apply();
                callback.action(4, -1);
            });
            tool(activity, tools, "login_refresh", ar ? "تحديث القوائم" : "Refresh", accent, v -> callback.action(5, -1));
        }
        if (!(grid instanceof RecyclerView)) return;
        RecyclerView list = (RecyclerView) grid;
        if (lang != null) list.setNextFocusUpId(lang.getId());
        for (View top : new View[]{lang, vpn, add}) if (top != null) top.setNextFocusDownId(list.getId());
        if (list instanceof VerticalGridView) {
            int width = list.getWidth() > 0 ? list.getWidth()
                    : (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.84f);
            ((VerticalGridView) list).setNumColumns(Math.max(1, Math.min(5, width / dp(activity, 220))));
        }
        Cards cards = list.getAdapter() instanceof Cards ? (Cards) list.getAdapter() : null;
        boolean first = cards == null;
        if (first) cards = new Cards(activity);
        cards.portals = portals == null ? new JSONArray() : portals;
        cards.counts = counts;
        cards.accent = accent;
        cards.arabic = ar;
        cards.selected = prefs(activity).getInt("playlist_position", -1);
        cards.callback = callback;
        if (first) list.setAdapter(cards);
        else cards.notifyDataSetChanged();
        // Focus goes to the grid only when nothing else on the screen holds it, so a redraw never
        // pulls focus away from the top bar.
        View focused = activity.getCurrentFocus();
        if (focused == null || focused == list || isInside(focused, list)) {
            int count = cards.getItemCount();
            int position = first && cards.selected >= 0 && cards.selected < count - 1 ? cards.selected : 0;
            list.post(() -> {
                if (list instanceof VerticalGridView) {
                    VerticalGridView vertical = (VerticalGridView) list;
                    int current = vertical.getSelectedPosition();
                    vertical.setSelectedPosition(first || current < 0 || current >= count ? position : current);
                }
                list.requestFocus();
            });
        }
    }

    static boolean isInside(View view, View parent) {
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) if (p == parent) return true;
        return false;
    }

    static void bar(Activity activity, View button, int accent, View.OnClickListener click) {
        if (button == null) return;
        button.setBackground(states(activity, accent, tint(accent, 110), 10));
        button.setFocusable(true);
        button.setOnClickListener(click);
        if (button instanceof TextView) ((TextView) button).setTextColor(0xFFFFFFFF);
    }

    /** Adds the tagged tool button to the top bar once; later calls only refresh label, colour and action. */
    static void tool(Activity activity, ViewGroup bar, String tag, String label, int accent, View.OnClickListener click) {
        View existing = bar.findViewWithTag(tag);
        TextView button;
        if (existing instanceof TextView) {
            button = (TextView) existing;
        } else {
            button = new TextView(activity);
            button.setId(View.generateViewId());
            button.setTag(tag);
            button.setTextSize(14);
            button.setGravity(android.view.Gravity.CENTER);
            button.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 40));
            params.leftMargin = dp(activity, 8);
            bar.addView(button, generate(bar, params));
        }
        button.setText(label);
        bar(activity, button, accent, click);
    }

    /** Converts margin params into the bar's own LayoutParams type when it is a LinearLayout. */
    static ViewGroup.LayoutParams generate(ViewGroup bar, ViewGroup.MarginLayoutParams params) {
        if (bar instanceof android.widget.LinearLayout) {
            android.widget.LinearLayout.LayoutParams linear = new android.widget.LinearLayout.LayoutParams(params);
            linear.gravity = android.view.Gravity.CENTER_VERTICAL;
            return linear;
        }
        return params;
    }

    /** Playlist cards of the startup screen, then one "Add playlist" card. */
    static final class Cards extends RecyclerView.Adapter<Cards.Holder> {
        final Activity activity;
        JSONArray portals = new JSONArray();
        int[] counts;
        int accent;
        boolean arabic;
        int selected = -1;
        Login callback;

        Cards(Activity activity) {
            this.activity = activity;
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ImageView logo;
            final TextView name;
            final TextView totals;

            Holder(View card) {
                super(card);
                logo = card.findViewById(R.id.image_def);
                name = card.findViewById(R.id.txt_name);
                totals = card.findViewById(R.id.txt_counts);
            }
        }

        @Override
        public int getItemCount() {
            return portals.length() + 1;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_login_playlist, parent, false);
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setClickable(true);
            card.setOnFocusChangeListener((v, focused) -> {
                v.setScaleX(focused ? 1.04f : 1f);
                v.setScaleY(focused ? 1.04f : 1f);
            });
            return new Holder(card);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            boolean adding = position >= portals.length();
            JSONObject portal = adding ? null : portals.optJSONObject(position);
            boolean active = !adding && position == selected;
            holder.itemView.setBackground(states(activity, accent, active ? accent : 0x665C7184, 14));
            if (adding) {
                holder.logo.setVisibility(View.GONE);
                holder.name.setText(arabic ? "+ إضافة قائمة" : "+ Add playlist");
                holder.totals.setText(portals.length() == 0
                        ? (arabic ? "أضف قائمة تشغيل للبدء" : "Add a playlist to get started") : "");
                holder.itemView.setContentDescription(holder.name.getText());
                holder.itemView.setOnClickListener(v -> callback.action(1, -1));
                return;
            }
            holder.logo.setVisibility(View.VISIBLE);
            PlaylistDialogs.bindLogo(activity, holder.logo, portal);
            String name = portal == null ? "" : portal.optString("name");
            holder.name.setText(name.isEmpty() ? (arabic ? "قائمة تشغيل" : "Playlist") : name);
            holder.totals.setText(totals(portal, active));
            holder.itemView.setContentDescription(holder.name.getText());
            final int index = position;
            holder.itemView.setOnClickListener(v -> callback.action(0, index));
            holder.itemView.setOnKeyListener((v, key, event) -> {
                // Menu on a card opens the same actions as a click.
                if (key != KeyEvent.KEYCODE_MENU || event.getAction() != KeyEvent.ACTION_UP) return false;
                callback.action(0, index);
                return true;
            });
        }

        /** "LIVE n · MOVIES n · SERIES n"; unknown totals show an em dash. */
        String totals(JSONObject portal, boolean active) {
            int[] totals = AccountStore.totals(activity, portal);
            String[] names = arabic ? new String[]{"مباشر", "أفلام", "مسلسلات"}
                    : new String[]{"LIVE", "MOVIES", "SERIES"};
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                int value = totals[i];
                if (value < 0 && active && counts != null && counts.length > i && counts[i] > 0) value = counts[i];
                if (i > 0) text.append(" · ");
                text.append(names[i]).append(' ')
                        .append(value < 0 ? "—" : NumberFormat.getIntegerInstance().format(value));
            }
            return text.toString();
        }
    }

    /** White outline icons on a 64x64 grid for the live section, the movie world and anything else. */
    static final class Glyph extends Drawable {
        static final int LIVE = 0, WORLD = 1, OTHER = 2;
        final int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(int kind) {
            this.kind = kind;
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 64f, getBounds().height() / 64f);
            if (kind == LIVE) {
                // A broadcast mast: a solid centre dot with two waves on each side.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(32, 32, 6, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(new RectF(18, 18, 46, 46), 135, 90, false, paint);
                canvas.drawArc(new RectF(18, 18, 46, 46), -45, 90, false, paint);
                canvas.drawArc(new RectF(7, 7, 57, 57), 135, 90, false, paint);
                canvas.drawArc(new RectF(7, 7, 57, 57), -45, 90, false, paint);
            } else if (kind == WORLD) {
                // A globe: outline, one meridian, the equator and two parallels.
                canvas.drawCircle(32, 32, 24, paint);
                canvas.drawOval(new RectF(21, 8, 43, 56), paint);
                canvas.drawLine(8, 32, 56, 32, paint);
                canvas.drawLine(13, 20, 51, 20, paint);
                canvas.drawLine(13, 44, 51, 44, paint);
            } else {
                canvas.drawRoundRect(new RectF(12, 12, 52, 52), 8, 8, paint);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
