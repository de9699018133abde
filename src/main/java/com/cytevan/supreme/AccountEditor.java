/*
 * Builds and runs a dialog for adding a playlist account or editing an existing one, with an
 * in-dialog keyboard instead of the system input method. The constructor lays out the header, the
 * username and password fields, a DNS-mode button, a status line and actions, and picks a starting
 * service from AccountStore.services. While the dialog is open, fields, service rows and the
 * keyboard share the active, selected, chosenDns and dismissed state. The editor must be
 * constructed and then shown, which the static show does, and Save receives the result when commit
 * runs. The static credentials and mirrors helpers rewrite playlist URLs so they carry new login
 * details.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Playlist editor dialog with an inline keyboard. */
public final class AccountEditor {
    /**
     * Callback that stores the edit: it receives the selected service, the typed username and
     * password, and the chosen DNS endpoint, which is empty for automatic. Returning true closes
     * the dialog; false or a thrown exception leaves it open with an error message.
     */
    interface Save { boolean apply(JSONObject service, String user, String password, String dns) throws Exception; }

    final Activity activity;
    final JSONObject portal;
    /**
     * True when no portal was passed; it decides the title text, whether the service list is shown
     * and the dialog width.
     */
    final boolean adding;
    final boolean arabic;
    final int accent;
    /**
     * Landscape test (width greater than height in pixels); in landscape the form and keyboard sit
     * side by side.
     */
    final boolean wide;
    /**
     * Height in dp under 520; for example 1080 px at density 2.625 is about 411 dp, so compact
     * sizes are used.
     */
    final boolean compact;
    final Dialog dialog;
    final LinearLayout root;
    final ImageView serviceLogo;
    final TextView serviceName;
    final LinearLayout body;
    final LinearLayout form;
    final LinearLayout keyboardPane;
    final LinearLayout servicesPane;
    final LinearLayout serviceRows;
    final Button dns;
    final TextView status;
    final Button cancel;
    final Button done;
    final TextView activeLabel;
    final Save save;

    EditText user;
    EditText password;
    EditText server;
    EditText name;
    /**
     * Field the keyboard last targeted or that last gained focus; hideKeyboard gives focus back to
     * it.
     */
    EditText active;
    JSONArray choices;
    /**
     * Service the save will use, matched between lists by its "id" string; it stays null only when
     * there are no services and no portal.
     */
    JSONObject selected;
    /**
     * Endpoint picked in chooseDns; the empty string means automatic, and the constructor replaces
     * null with it so isEmpty checks never fail.
     */
    String chosenDns = "";
    InlineKeyboard keyboard;
    /**
     * Set by the dismiss listener so posted callbacks and refreshServices do nothing after the
     * dialog closes.
     */
    boolean dismissed;
    Runnable onClose;
    final ArrayList<EditText> fields = new ArrayList<>();

    /**
     * Builds every view up front but does not show the dialog; show() must be called afterwards. A
     * null portal means adding.
     */
    AccountEditor(Activity activity, JSONObject portal, Save save) {
        this.activity = activity;
        this.portal = portal;
        this.save = save;
        adding = portal == null;
        arabic = ThemeKit.arabic(activity);
        accent = PlaylistDialogs.accent(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        wide = metrics.widthPixels > metrics.heightPixels;
        // The height is converted to dp by dividing by density, so the same physical screen gives
        // the same result at any density.
        compact = metrics.heightPixels / metrics.density < 520;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);

        root = new LinearLayout(activity);
        root.setTag("playlist_editor");
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, compact ? 14 : 20), dp(activity, compact ? 10 : 16),
                dp(activity, compact ? 14 : 20), dp(activity, compact ? 10 : 16));
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xEF101720, 0xF0090D14});
        panel.setCornerRadius(dp(activity, 20));
        panel.setStroke(dp(activity, 1), ThemeKit.tint(accent, 160));
        root.setBackground(panel);
        root.setElevation(dp(activity, 18));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        serviceLogo = PlaylistDialogs.logo(activity, portal);
        header.addView(serviceLogo, new LinearLayout.LayoutParams(dp(activity, compact ? 42 : 56), dp(activity, compact ? 42 : 56)));
        LinearLayout heading = new LinearLayout(activity);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(dp(activity, 12), 0, 0, 0);
        TextView headingTitle = label(adding
                ? localize("Add playlist", "إضافة قائمة تشغيل")
                : portal.optString("name", "Playlist"), compact ? 19 : 22, Color.WHITE);
        headingTitle.setTypeface(null, Typeface.BOLD);
        headingTitle.setMaxLines(1);
        headingTitle.setEllipsize(TextUtils.TruncateAt.END);
        headingTitle.setTag("playlist_editor_title");
        serviceName = headingTitle;
        heading.addView(headingTitle);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button("×", () -> dialog.dismiss());
        close.setContentDescription(localize("Close playlist editor", "إغلاق محرر القائمة"));
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36)));
        root.addView(header);

        body = new LinearLayout(activity);
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        body.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(activity, compact ? 8 : 14);
        root.addView(body, bodyParams);

        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setTag("playlist_editor_form");
        body.addView(form, new LinearLayout.LayoutParams(-1, -2));
        keyboardPane = new LinearLayout(activity);
        keyboardPane.setOrientation(LinearLayout.VERTICAL);
        keyboardPane.setTag("playlist_keyboard_pane");
        keyboardPane.setPadding(dp(activity, 12), 0, 0, 0);
        keyboardPane.setVisibility(View.GONE);
        body.addView(keyboardPane, new LinearLayout.LayoutParams(0, -2, 1));

        choices = AccountStore.services(activity);
        JSONObject preferred = null;
        if (portal != null) {
            for (int i = 0; i < choices.length(); i++) {
                JSONObject service = choices.optJSONObject(i);
                // For an existing portal, the service whose id equals AccountStore.sid(portal) is
                // chosen; if several match, the last one wins.
                if (service != null && service.optString("id").equals(AccountStore.sid(portal))) preferred = service;
            }
            if (preferred == null) {
                // With no matching service, a copy of the portal tagged with its sid is used.
                // Parsing toString() builds a new object, so the put does not change the caller's
                // portal.
                try { preferred = new JSONObject(portal.toString()).put("id", AccountStore.sid(portal)); }
                catch (Exception ignored) {}
            }
            // Restores any endpoint already forced for this portal; a null result is turned into
            // "" below.
            chosenDns = FastDns.forced(activity, portal);
        } else if (choices.length() > 0) preferred = choices.optJSONObject(0);
        selected = preferred;
        if (chosenDns == null) chosenDns = "";

        servicesPane = new LinearLayout(activity);
        servicesPane.setOrientation(LinearLayout.VERTICAL);
        servicesPane.setPadding(dp(activity, 12), 0, 0, 0);
        servicesPane.setTag("playlist_servers");
        servicesPane.addView(label(localize("Server", "الخدمة"), 12, 0xFFC7D8E6));
        ScrollView servicesScroll = new ScrollView(activity);
        serviceRows = new LinearLayout(activity);
        serviceRows.setOrientation(LinearLayout.VERTICAL);
        servicesScroll.addView(serviceRows);
        buildServices();
        servicesPane.addView(servicesScroll,
                new LinearLayout.LayoutParams(-1, dp(activity, compact ? 180 : 220)));
        // The service picker is added to the body only when adding; when editing, the service is
        // fixed.
        if (adding) body.addView(servicesPane,
                new LinearLayout.LayoutParams(dp(activity, compact ? 170 : 210), -2));

        form.addView(label(localize("Playlist", "قائمة التشغيل"), compact ? 12 : 13, 0xFFC7D8E6));
        dns = button("", () -> chooseDns());
        dns.setTag("playlist_dns_mode");
        form.addView(dns, new LinearLayout.LayoutParams(-1, dp(activity, compact ? 32 : 38)));

        // When adding, the empty URI has no query, so both parameters are null and field() shows
        // empty text.
        Uri uri = Uri.parse(portal == null ? "" : portal.optString("url", ""));
        user = field(localize("Username", "اسم المستخدم"), uri.getQueryParameter("username"), false, "username");
        password = field(localize("Password", "كلمة المرور"), uri.getQueryParameter("password"), false, "password");
        // The password field is switched to the visible-password input type with no
        // transformation, so its text is shown in plain form.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password.setTransformationMethod(null);
        password.setTypeface(Typeface.DEFAULT);

        status = label("", compact ? 11 : 12, 0xFFFFA3AF);
        status.setTag("playlist_editor_status");
        status.setVisibility(View.GONE);
        form.addView(status);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.RIGHT);
        cancel = button(localize("Cancel", "إلغاء"), () -> dialog.dismiss());
        done = button(localize("Save", "حفظ"), () -> commit());
        done.setTag("playlist_editor_save");
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(activity, compact ? 36 : 42), 1));
        LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(0, dp(activity, compact ? 36 : 42), 1);
        confirmParams.leftMargin = dp(activity, 10);
        actions.addView(done, confirmParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(activity, compact ? 8 : 12);
        form.addView(actions, actionParams);

        activeLabel = label("", 12, 0xFFB9D4E5);
        activeLabel.setTypeface(null, Typeface.BOLD);
        keyboardPane.addView(activeLabel);

        // Run once before display so the DNS button and, when adding, the title already name the
        // starting service.
        refreshDns();
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.dimAmount = 0.5f;
        layout.gravity = Gravity.CENTER;
        window.setAttributes(layout);
        // Never show both Android's large IME and our local keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // While the inline keyboard is open, Back closes only the keyboard. Both key-down and
        // key-up are consumed, so the dialog itself is not dismissed, and the hide happens on
        // key-up.
        dialog.setOnKeyListener((d, key, event) -> {
            if (key == KeyEvent.KEYCODE_BACK && keyboardPane.getVisibility() == View.VISIBLE) {
                if (event.getAction() == KeyEvent.ACTION_UP) hideKeyboard();
                return true;
            }
            return false;
        });
        // Every dismissal path (close, cancel, successful save, system) passes through here. The
        // dismissed flag is set first so pending posts see it, then the keyboard is released and
        // onClose runs.
        dialog.setOnDismissListener(ignored -> {
            dismissed = true;
            hideIme();
            if (keyboard != null) keyboard.close();
            if (onClose != null) onClose.run();
        });
    }

    /**
     * Converts dp to pixels through PluginUi so sizes match the rest of the plugin UI.
     */
    static int dp(Activity activity, float value) { return PluginUi.dp(activity, value); }

    /**
     * StateListDrawable uses the first state set that matches, so the empty default state must be
     * added after focused and pressed, or it would hide them.
     */
    static StateListDrawable focus(Activity activity, int color, int radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_focused},
                PlaylistDialogs.shape(activity, ThemeKit.tint(color, 55), color, radius));
        drawable.addState(new int[] {android.R.attr.state_pressed},
                PlaylistDialogs.shape(activity, ThemeKit.tint(color, 65), color, radius));
        drawable.addState(new int[0], PlaylistDialogs.shape(activity, 0x88111A24, ThemeKit.tint(color, 90), radius));
        return drawable;
    }

    /**
     * Usual entry point: builds the editor, stores the close callback before showing it, and
     * returns the editor so callers can later call refreshServices.
     */
    static AccountEditor show(Activity activity, JSONObject portal, Save save, Runnable onClose) {
        AccountEditor editor = new AccountEditor(activity, portal, save);
        editor.onClose = onClose;
        editor.show();
        return editor;
    }

    TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Picks the Arabic text when ThemeKit reported an Arabic locale at construction time.
     */
    String localize(String english, String arabic) { return this.arabic ? arabic : english; }

    /**
     * Every button gets a generated id and the accent focus background. Touch-down requests focus
     * so the focused look also appears on touch; returning false lets the click still happen.
     */
    Button button(String text, Runnable action) {
        Button button = PluginUi.button(activity, text, action);
        button.setId(View.generateViewId());
        button.setTextSize(compact ? 11 : 13);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(activity, 5), 0, dp(activity, 5), 0);
        button.setBackground(focus(activity, accent, 10));
        button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus();
            return false;
        });
        return button;
    }

    /**
     * Appends a titled input box to the form, so fields appear in call order. Username and
     * password are created before status and actions are added, which keeps them above those
     * views.
     */
    EditText field(String text, String value, boolean secret, String tag) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(label(text, compact ? 12 : 13, 0xFFC7D8E6),
                new LinearLayout.LayoutParams(0, dp(activity, compact ? 24 : 28), 1));
        EditText input = new EditText(activity);
        input.setId(View.generateViewId());
        input.setTag("playlist_field_" + tag);
        input.setContentDescription(text);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xFF7791A6);
        input.setTextSize(compact ? 14 : 16);
        input.setSingleLine(true);
        input.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        input.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        if (secret) input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Stops the system input method from opening on focus; text entry goes through
        // InlineKeyboard.
        input.setShowSoftInputOnFocus(false);
        if (Build.VERSION.SDK_INT >= 26)
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Two filters: a length cap chosen by tag (the username and password tags get 512), then
        // one that removes CR and LF. Returning null keeps the input unchanged; for example,
        // pasting "ab\ncd" stores "abcd".
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(
                tag.equals("server") ? 2048 : tag.equals("name") ? 96 : 512),
                (source, start, end, destination, destinationStart, destinationEnd) -> {
                    String typed = source.subSequence(start, end).toString();
                    String clean = typed.replace("\r", "").replace("\n", "");
                    return typed.equals(clean) ? null : clean;
                }});
        input.setText(value == null ? "" : value);
        input.setBackground(focus(activity, accent, 10));
        input.setSelectAllOnFocus(false);
        // Refusing to create the action mode, together with disabling long-click, keeps the system
        // cut/copy/paste toolbar from appearing on these fields.
        input.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) { return false; }
            @Override public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(android.view.ActionMode mode) {}
        });
        input.setLongClickable(false);
        // Focus moves, for example from D-pad navigation, update active. If the keyboard is
        // already open it is retargeted without moving focus into the keys.
        input.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (hasFocus) {
                active = input;
                hideIme();
                if (keyboardPane.getVisibility() == View.VISIBLE) showKeyboard(input, false);
            }
        });
        // A click opens the keyboard and moves focus to its first key, which suits D-pad users.
        input.setOnClickListener(view -> showKeyboard(input, true));
        // Touch-up posts the opening so it runs after the click and focus handling; it is skipped
        // when the dialog has closed or the pane is already visible.
        input.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) input.requestFocus();
            if (event.getAction() == MotionEvent.ACTION_UP) input.post(() -> {
                if (!dismissed && keyboardPane.getVisibility() != View.VISIBLE) showKeyboard(input, false);
            });
            return false;
        });
        // Enter and D-pad center are consumed on both down and up so the field does not act on
        // them; the keyboard opens on up.
        input.setOnKeyListener((view, key, event) -> {
            if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) showKeyboard(input, true);
            return true;
        });
        box.addView(title);
        box.addView(input, new LinearLayout.LayoutParams(-1, dp(activity, compact ? 34 : 40)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(activity, compact ? 3 : 9);
        form.addView(box, params);
        fields.add(input);
        return input;
    }

    /**
     * Hides any system input method shown for this dialog's window; it is called often because
     * focus changes can bring one up.
     */
    void hideIme() {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * The window layout is sized only after DialogStyle.show has shown it. Cancel gets initial
     * focus, and the IME hide is posted so it runs after the first layout.
     */
    void show() {
        DialogStyle.show(dialog);
        resize(false);
        cancel.requestFocus();
        root.post(this::hideIme);
    }

    /**
     * Width is the smaller of a dp cap and 94% of the screen width. Example at 1920 px wide and
     * density 2: with the keyboard open in landscape, 940 dp is 1880 px but 94% is 1804, so 1804
     * is used; when adding with the keyboard closed, 660 dp gives 1320.
     */
    void resize(boolean keyboardVisible) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = Math.min(dp(activity, keyboardVisible && wide ? 940 : adding ? 660 : 500),
                (int) (metrics.widthPixels * 0.94f));
        dialog.getWindow().setLayout(width, -2);
        if (wide) {
            // In landscape with the keyboard open, the form gets a fixed width and the keyboard
            // pane takes the rest. When adding without the keyboard, the form shares space by
            // weight with the fixed-width services pane; when editing, it fills the row.
            form.setLayoutParams(new LinearLayout.LayoutParams(
                    keyboardVisible ? dp(activity, compact ? 256 : 320) : adding ? 0 : -1, -2,
                    keyboardVisible || !adding ? 0 : 1));
            keyboardPane.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            keyboardPane.setPadding(0, dp(activity, 8), 0, 0);
            keyboardPane.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }
        // The service list is hidden while the keyboard is open so the keyboard has room.
        servicesPane.setVisibility(adding && !keyboardVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens or retargets the inline keyboard for a field. Nothing happens once the dialog has
     * closed or the field is disabled.
     */
    void showKeyboard(EditText field, boolean focusFirstKey) {
        if (dismissed || !field.isEnabled()) return;
        hideIme();
        active = field;
        try {
            // The keyboard is created once and reused; only its target changes between fields. Its
            // close callback routes back to hideKeyboard.
            if (keyboard == null) keyboard = new InlineKeyboard(activity, keyboardPane, field,
                    accent, compact, this::hideKeyboard);
            keyboard.target(field);
            activeLabel.setText(field.getContentDescription());
            keyboardPane.setVisibility(View.VISIBLE);
            keyboard.keys.setVisibility(View.VISIBLE);
            resize(true);
            if (focusFirstKey) keyboard.focusFirst();
        } catch (Exception ignored) {
            status.setText(localize("Keyboard could not be opened. Try again.",
                    "تعذر فتح لوحة المفاتيح. حاول مجدداً."));
            status.setVisibility(View.VISIBLE);
        }
        // Posted so it runs after any focus change above that might have raised the system input
        // method.
        root.post(this::hideIme);
    }

    /**
     * Resizing with false restores the normal width and shows the services pane again when adding.
     */
    void hideKeyboard() {
        keyboardPane.setVisibility(View.GONE);
        resize(false);
        if (active != null) active.requestFocus();
    }

    /**
     * Copies the selected text, or the whole field when nothing is selected. Min and max handle a
     * selection made backwards.
     */
    void copy(EditText field, boolean secret) {
        int start = field.getSelectionStart();
        int end = field.getSelectionEnd();
        String source = field.getText().toString();
        String text = start >= 0 && end >= 0 && start != end
                ? source.substring(Math.min(start, end), Math.max(start, end)) : source;
        ClipData clip = ClipData.newPlainText(secret ? "Playlist password" : "Playlist field", text);
        // For secrets, the clip description is marked sensitive so the system can hide the copied
        // value in its preview.
        if (secret && Build.VERSION.SDK_INT >= 24) {
            android.os.PersistableBundle extras = new android.os.PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        Toast.makeText(activity, localize("Copied", "تم النسخ"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the first clipboard item at the cursor, replacing any selection. With "abc" and the
     * cursor at 1, pasting "XY" gives "aXYbc" with the cursor at 3.
     */
    void paste(EditText field) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The empty checks come before reading item 0, so a missing or empty clip shows a toast
        // instead of failing.
        if (!clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null
                || clipboard.getPrimaryClip().getItemCount() == 0) {
            Toast.makeText(activity, localize("Clipboard is empty", "الحافظة فارغة"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence pasted = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
        if (pasted == null) return;
        // A selection offset of -1, meaning no cursor, is clamped to 0, so the paste then goes at
        // the start.
        int start = Math.max(0, field.getSelectionStart());
        int end = Math.max(0, field.getSelectionEnd());
        field.getText().replace(Math.min(start, end), Math.max(start, end), pasted);
        field.setSelection(Math.min(field.length(), Math.min(start, end) + pasted.length()));
        active = field;
        if (keyboardPane.getVisibility() == View.VISIBLE) showKeyboard(field, false);
        else if (keyboard != null) keyboard.target(field);
        hideIme();
    }

    /**
     * Checks run in a fixed order: a selected service, then the username, then the password. The
     * first failure stops the save and opens the keyboard on the field concerned.
     */
    void commit() {
        if (selected == null) {
            status.setText(localize("No servers are available. Reopen Add playlist after the panel loads.",
                    "لا توجد خدمات متاحة. أعد فتح إضافة قائمة بعد تحميل اللوحة."));
            status.setVisibility(View.VISIBLE);
            return;
        }
        if (user.length() == 0) { error(localize("Enter the username", "أدخل اسم المستخدم"), user); return; }
        if (password.length() == 0) { error(localize("Enter the password", "أدخل كلمة المرور"), password); return; }
        try {
            if (save.apply(selected, user.getText().toString(), password.getText().toString(), chosenDns))
                dialog.dismiss();
            else error(localize("Unable to save. Try again.", "تعذر الحفظ. حاول مجدداً."), user);
        } catch (Exception ignored) {
            error(localize("Unable to save. Please try again.", "تعذر الحفظ. حاول مجدداً."), user);
        }
    }

    /**
     * Rebuilds every row from choices, so it must be called again whenever selected or choices
     * change. The selected row gets a check mark and an extra spoken word.
     */
    void buildServices() {
        serviceRows.removeAllViews();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject service = choices.optJSONObject(i);
            if (service == null) continue;
            boolean selectedService = selected != null &&
                    service.optString("id").equals(selected.optString("id"));
            LinearLayout row = new LinearLayout(activity);
            row.setId(View.generateViewId());
            row.setTag("playlist_server_" + i);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 6), dp(activity, 3), dp(activity, 6), dp(activity, 3));
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setClickable(true);
            row.setBackground(focus(activity, accent, 10));
            row.setContentDescription(service.optString("name", "Server") +
                    (selectedService ? localize(" selected", " محدد") : ""));
            row.setOnClickListener(view -> select(service));
            row.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus();
                return false;
            });
            ImageView logo = PlaylistDialogs.logo(activity, service);
            logo.setTag("playlist_server_logo_" + i);
            row.addView(logo, new LinearLayout.LayoutParams(
                    dp(activity, compact ? 30 : 34), dp(activity, compact ? 30 : 34)));
            TextView serviceTitle = label((selectedService ? "✓  " : "") + service.optString("name", "Server"),
                    compact ? 11 : 13, Color.WHITE);
            serviceTitle.setMaxLines(2);
            serviceTitle.setEllipsize(TextUtils.TruncateAt.END);
            serviceTitle.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1);
            titleParams.leftMargin = dp(activity, 7);
            row.addView(serviceTitle, titleParams);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                    dp(activity, compact ? 42 : 46));
            params.bottomMargin = dp(activity, 6);
            serviceRows.addView(row, params);
        }
    }

    /**
     * Reloads the service list while adding, keeping the current selection when its id is still
     * listed and otherwise falling back to the first service.
     */
    void refreshServices() {
        if (dismissed || !adding) return;
        choices = AccountStore.services(activity);
        JSONObject preserved = null;
        for (int i = 0; i < choices.length(); i++) {
            JSONObject service = choices.optJSONObject(i);
            if (service != null && selected != null &&
                    service.optString("id").equals(selected.optString("id"))) preserved = service;
        }
        // When the list is empty and nothing was kept, selected becomes null, and commit then
        // refuses to save.
        selected = preserved == null && choices.length() > 0 ? choices.optJSONObject(0) : preserved;
        // A chosen endpoint that the newly selected service no longer offers is reset to
        // automatic.
        if (selected != null && !chosenDns.isEmpty() &&
                !FastDns.endpoints(activity, selected).contains(chosenDns)) chosenDns = "";
        buildServices();
        refreshDns();
    }

    /**
     * Changing service resets the DNS choice and clears the credentials, since they belong to the
     * previous service.
     */
    void select(JSONObject service) {
        selected = service;
        chosenDns = "";
        user.setText("");
        password.setText("");
        buildServices();
        refreshDns();
        // After the rebuild, focus moves to the row whose service id matches the one just picked,
        // so D-pad focus stays on the choice.
        for (int i = 0; i < choices.length(); i++)
            if (choices.optJSONObject(i) != null &&
                    choices.optJSONObject(i).optString("id").equals(service.optString("id")))
                serviceRows.getChildAt(i).requestFocus();
    }

    /**
     * Syncs the header logo, the DNS button text and, when adding, the title with selected and
     * chosenDns; call it after changing either.
     */
    void refreshDns() {
        PlaylistDialogs.bindLogo(activity, serviceLogo, selected);
        // An endpoint is shown by the name FastDns gives it for the selected service, followed by
        // a dropdown arrow.
        dns.setText(chosenDns.isEmpty() ? localize("Automatic ▾", "تلقائي ▾")
                : FastDns.endpointName(activity, selected, chosenDns) + " ▾");
        dns.setContentDescription(localize("Playlist: ", "قائمة التشغيل: ") + dns.getText());
        if (adding) serviceName.setText(localize("Add playlist", "إضافة قائمة تشغيل") +
                (selected == null ? "" : " · " + selected.optString("name")));
    }

    /**
     * Offers Automatic first, then each endpoint FastDns lists for the selected service, with the
     * current choice marked. Nothing opens when no service is selected.
     */
    void chooseDns() {
        if (selected == null) return;
        ArrayList<GlassCards.Entry> entries = new ArrayList<>();
        // Each entry's action writes chosenDns and then refreshes the button; the loop captures
        // each endpoint string separately.
        entries.add(new GlassCards.Entry(localize("Automatic", "تلقائي"), null,
                chosenDns.isEmpty(), () -> { chosenDns = ""; refreshDns(); }));
        for (String endpoint : FastDns.endpoints(activity, selected)) {
            entries.add(new GlassCards.Entry(FastDns.endpointName(activity, selected, endpoint), null,
                    endpoint.equals(chosenDns), () -> { chosenDns = endpoint; refreshDns(); }));
        }
        GlassCards.modal(activity, localize("Choose playlist", "اختر قائمة التشغيل"), null, entries).show();
    }

    /**
     * Shows the message, focuses the field and opens the keyboard on it without moving focus to
     * the keys.
     */
    void error(String text, EditText field) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
        field.requestFocus();
        showKeyboard(field, false);
    }

    static String credentials(String url, String accountUser, String accountPass) {
        Uri parsed = Uri.parse(url);
        Uri.Builder rebuilt = parsed.buildUpon().clearQuery();
        boolean user = false;
        boolean pass = false;
        // getQueryParameterNames gives each name once, so repeated username or password parameters
        // become a single one with the new value. Other names keep all their values.
        for (String name : parsed.getQueryParameterNames()) {
            if (name.equals("username")) {
                rebuilt.appendQueryParameter(name, accountUser);
                user = true;
            } else if (name.equals("password")) {
                rebuilt.appendQueryParameter(name, accountPass);
                pass = true;
            } else for (String value : parsed.getQueryParameters(name))
                rebuilt.appendQueryParameter(name, value);
        }
        if (!user) rebuilt.appendQueryParameter("username", accountUser);
        if (!pass) rebuilt.appendQueryParameter("password", accountPass);
        return rebuilt.build().toString();
    }

    /**
     * Rewrites a "||"-joined list of entries; each entry may have a text label before its URL.
     */
    static String mirrors(String serialized, String accountUser, String accountPass) {
        StringBuilder output = new StringBuilder();
        // Limit -1 keeps empty entries, including trailing ones, so joining with "||" again keeps
        // the separator count.
        String[] items = serialized.split("\\|\\|", -1);
        for (int i = 0; i < items.length; i++) {
            if (i > 0) output.append("||");
            String item = items[i];
            int split = item.indexOf("http://");
            if (split < 0) split = item.indexOf("https://");
            if (split >= 0) {
                String label = item.substring(0, split);
                String url = item.substring(split);
                Uri uri = Uri.parse(url);
                if (uri.getQueryParameter("username") != null || uri.getQueryParameter("password") != null) {
                    output.append(label).append(credentials(url, accountUser, accountPass));
                    continue;
                }
            }
            output.append(item);
        }
        return output.toString();
    }
}
