/*
 * Builds a modal dialog for adding a playlist or editing a playlist's account credentials. When
 * adding, the dialog has name and server fields; when editing, it shows a read-only server line
 * with a DNS mode button. Username and password fields follow in both cases. The fields never
 * raise the system soft keyboard: focus, touch, click and DPAD events all go through showKeyboard,
 * which fills an InlineKeyboard pane beside or below the form, and hideIme is called again and
 * again to keep the system IME down. commit validates the fields and passes them to the Save
 * callback; dismissing the dialog closes the keyboard and runs onClose. The static credentials and
 * mirrors helpers rewrite the username and password query parameters of one URL or of a
 * "||"-separated list of entries.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/// Focused in-modal playlist credential editor with its own IME-safe keyboard.
public final class PlaylistEditor {
    /**
     * Returning true lets commit dismiss the dialog, false shows a "details changed" message, and
     * a thrown exception shows a generic save error. In edit mode the server argument is null and
     * the name is the portal's existing name.
     */
    interface Save { boolean apply(String name, String server, String user, String password) throws Exception; }

    /**
     * Holds each EditText built by field, in the order the fields are added to the form.
     */
    final ArrayList<EditText> fields = new ArrayList<>();
    final Activity activity;
    /**
     * Null when adding a new playlist; otherwise its "name" and "url" supply the title and the
     * starting credentials.
     */
    final JSONObject portal;
    final Save save;
    final Dialog dialog;
    final LinearLayout root, body, form, keyboardPane;
    final TextView activeLabel, status;
    final Button done, cancel;
    /**
     * wide is true when the display is wider than tall. compact is true when the height is under
     * 520dp: 1920px at density 3 is 640dp (not compact), while 1080px at density 2.625 is about
     * 411dp (compact).
     */
    final boolean adding, wide, arabic, compact;
    final int accent;
    /**
     * active is the field the keyboard last targeted or that last gained focus; hideKeyboard gives
     * focus back to it.
     */
    EditText name, server, user, password, active;
    /**
     * Created on the first showKeyboard call and then reused for every field through target().
     */
    InlineKeyboard keyboard;
    Runnable onClose;
    /**
     * Set only by the dismiss listener; showKeyboard and the posted touch callback check it so the
     * keyboard does not reopen after the dialog closes.
     */
    boolean dismissed;

    PlaylistEditor(Activity a, JSONObject p, Save s) {
        activity = a; portal = p; save = s; adding = p == null; arabic = ThemeKit.arabic(activity); accent = PlaylistDialogs.accent(activity);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        wide = dm.widthPixels > dm.heightPixels; compact = dm.heightPixels / dm.density < 520f;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        root = new LinearLayout(activity); root.setTag("playlist_editor"); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, compact ? 14 : 20), dp(activity, compact ? 10 : 16), dp(activity, compact ? 14 : 20), dp(activity, compact ? 10 : 16));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{0xEF101720, 0xF0090D14});
        bg.setCornerRadius(dp(activity, 20)); bg.setStroke(dp(activity, 1), ThemeKit.tint(accent, 160)); root.setBackground(bg); root.setElevation(dp(activity, 18));

        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(PlaylistDialogs.logo(activity, p), new LinearLayout.LayoutParams(dp(activity, compact ? 42 : 56), dp(activity, compact ? 42 : 56)));
        LinearLayout titles = new LinearLayout(activity); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(activity, 12), 0, 0, 0);
        // An edited portal without a "name" gets the title "Playlist".
        TextView title = label(adding ? tr("Add playlist", "إضافة قائمة تشغيل") : p.optString("name", "Playlist"), compact ? 19 : 22, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setTag("playlist_editor_title"); titles.addView(title);
        titles.addView(label(tr(adding ? "Manual account" : "Edit account credentials", adding ? "حساب يدوي" : "تعديل بيانات الحساب"), 12, 0xFFADBFCE));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = button("×", () -> dialog.dismiss()); close.setContentDescription(tr("Close playlist editor", "إغلاق محرر القائمة"));
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36)));
        root.addView(header);

        // A horizontal body puts the keyboard pane to the right of the form in landscape; a
        // vertical body stacks it below the form.
        body = new LinearLayout(activity); body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); body.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2); bodyParams.topMargin = dp(activity, compact ? 8 : 14); root.addView(body, bodyParams);
        form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); form.setTag("playlist_editor_form");
        body.addView(form, new LinearLayout.LayoutParams(-1, -2));
        keyboardPane = new LinearLayout(activity); keyboardPane.setOrientation(LinearLayout.VERTICAL); keyboardPane.setTag("playlist_keyboard_pane");
        keyboardPane.setPadding(dp(activity, 12), 0, 0, 0); keyboardPane.setVisibility(View.GONE);
        // A zero width with weight 1 lets the pane take whatever width the form leaves; resize
        // swaps these layout params as the keyboard opens and closes.
        body.addView(keyboardPane, new LinearLayout.LayoutParams(0, -2, 1));

        // Credentials come from the portal URL's query. When adding, the string is empty, so both
        // parameters are null and field shows them as empty text.
        Uri source = Uri.parse(p == null ? "" : p.optString("url", ""));
        if (adding) {
            name = field(tr("Playlist name", "اسم القائمة"), "", false, "name");
            server = field(tr("Server address", "عنوان الخادم"), "", false, "server"); server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else {
            // The authority includes any port, so a server on a custom port shows as host:port; a
            // URL without an authority shows an em dash.
            TextView host = label(tr("Server · ", "الخادم · ") + (source.getAuthority() == null ? "—" : source.getAuthority()), compact ? 11 : 12, 0xFFB0C6D5);
            host.setTag("playlist_server_readonly"); host.setSingleLine(true); host.setEllipsize(TextUtils.TruncateAt.MIDDLE); host.setPadding(0, 0, 0, dp(activity, compact ? 5 : 10));
            LinearLayout serverRow = new LinearLayout(activity); serverRow.setGravity(Gravity.CENTER_VERTICAL);
            serverRow.addView(host, new LinearLayout.LayoutParams(0, -2, 1));
            // refresh sets the label now and is also passed to the picker, so the button text
            // follows any DNS mode change made there.
            Button dns = button("", null); Runnable refresh = () -> dns.setText(FastDns.automatic(activity, p) ? "DNS: Auto" : "DNS: Manual");
            refresh.run(); dns.setTag("playlist_dns_mode"); dns.setTextSize(compact ? 9 : 11);
            dns.setOnClickListener(v -> FastDns.picker(activity, p, refresh));
            serverRow.addView(dns, new LinearLayout.LayoutParams(dp(activity, compact ? 80 : 100), dp(activity, compact ? 25 : 30))); form.addView(serverRow);
        }
        // field appends to the form in call order, so these two fields sit after the name and
        // server fields (adding) or after the server row (editing).
        user = field(tr("Username", "اسم المستخدم"), source.getQueryParameter("username"), false, "username");
        password = field(tr("Password", "كلمة المرور"), source.getQueryParameter("password"), true, "password");

        // The status line sits between the fields and the buttons and stays hidden until an error
        // or notice needs it.
        status = label("", compact ? 11 : 12, 0xFFFFA3AF); status.setTag("playlist_editor_status"); status.setVisibility(View.GONE); form.addView(status);
        LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.RIGHT);
        cancel = button(tr("Cancel", "إلغاء"), () -> dialog.dismiss()); done = button(tr("Save", "حفظ"), this::commit); done.setTag("playlist_editor_save");
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(activity, compact ? 36 : 42), 1));
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, dp(activity, compact ? 36 : 42), 1); doneParams.leftMargin = dp(activity, 10);
        actions.addView(done, doneParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2); actionParams.topMargin = dp(activity, compact ? 8 : 12); form.addView(actions, actionParams);

        activeLabel = label("", 12, 0xFFB9D4E5); activeLabel.setTypeface(null, Typeface.BOLD); keyboardPane.addView(activeLabel);
        // When editing a URL that has neither credential parameter, there is nothing to edit: the
        // fields are disabled (so showKeyboard ignores them) and Save is hidden.
        if (!adding && source.getQueryParameter("username") == null && source.getQueryParameter("password") == null) {
            user.setEnabled(false); password.setEnabled(false); done.setVisibility(View.GONE);
            status.setText(tr("This playlist has no account credentials to edit.", "لا توجد بيانات حساب قابلة للتعديل لهذه القائمة.")); status.setVisibility(View.VISIBLE);
        }

        // The transparent window background lets the rounded gradient of root show, with the
        // activity dimmed to half behind it.
        dialog.setContentView(root); Window w = dialog.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = w.getAttributes(); lp.dimAmount = .50f; lp.gravity = Gravity.CENTER; w.setAttributes(lp);
        // Keeping the system IME hidden and the window unresized means only the inline keyboard
        // changes the layout.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // While the keyboard pane is open, Back is consumed on both down and up and closes only
        // the pane on up, so one press does not also dismiss the dialog. Otherwise Back keeps its
        // default dismiss behavior.
        dialog.setOnKeyListener((d, k, e) -> { if (k == KeyEvent.KEYCODE_BACK) { if (keyboardPane.getVisibility() == View.VISIBLE) { if (e.getAction() == KeyEvent.ACTION_UP) hideKeyboard(); return true; } return false; } return false; });
        // Runs on every dismissal path (Cancel, ×, Back, successful save): it blocks later
        // keyboard opens, releases the keyboard, then notifies the caller.
        dialog.setOnDismissListener(d -> { dismissed = true; hideIme(); if (keyboard != null) keyboard.close(); if (onClose != null) onClose.run(); });
    }

    static int dp(Activity context, float v) { return PluginUi.dp(context, v); }
    /**
     * A StateListDrawable uses the first state that matches, so focused wins over pressed, and the
     * empty state set is the fallback.
     */
    static android.graphics.drawable.StateListDrawable focus(Activity context, int accent, int radius) {
        android.graphics.drawable.StateListDrawable d = new android.graphics.drawable.StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, PlaylistDialogs.shape(context, ThemeKit.tint(accent, 55), accent, radius));
        d.addState(new int[]{android.R.attr.state_pressed}, PlaylistDialogs.shape(context, ThemeKit.tint(accent, 65), accent, radius));
        d.addState(new int[]{}, PlaylistDialogs.shape(context, 0x88111A24, ThemeKit.tint(accent, 90), radius)); return d;
    }

    /**
     * onClose is set before show(), so the callback is in place for any dismissal.
     */
    static void show(Activity a, JSONObject p, Save s, Runnable close) {
        PlaylistEditor editor = new PlaylistEditor(a, p, s); editor.onClose = close; editor.show();
    }

    TextView label(String text, int size, int color) { TextView t = new TextView(activity); t.setText(text); t.setTextSize(size); t.setTextColor(color); return t; }
    String tr(String en, String ar) { return arabic ? ar : en; }
    Button button(String text, Runnable action) {
        Button b = PluginUi.button(activity, text, action); b.setId(View.generateViewId()); b.setTextSize(compact ? 11 : 13);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(activity, 5), 0, dp(activity, 5), 0);
        // Requesting focus on touch down gives touch users the same focused highlight that DPAD
        // users see. Returning false lets the click still fire.
        b.setBackground(focus(activity, accent, 10)); b.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_DOWN) v.requestFocus(); return false; });
        return b;
    }

    /**
     * Builds a label row with Copy and Paste buttons above a single-line input, adds it to the
     * form and to fields, and returns the input.
     */
    EditText field(String labelText, String value, boolean secret, String key) {
        LinearLayout holder = new LinearLayout(activity); holder.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(label(labelText, compact ? 12 : 13, 0xFFC7D8E6), new LinearLayout.LayoutParams(0, dp(activity, compact ? 24 : 28), 1));
        EditText edit = new EditText(activity); edit.setId(View.generateViewId());
        edit.setTag("playlist_field_" + key); edit.setContentDescription(labelText); edit.setTextColor(0xFFFFFFFF); edit.setHintTextColor(0xFF7791A6);
        edit.setTextSize(compact ? 14 : 16); edit.setSingleLine(true); edit.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL));
        if (secret) edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Turning off show-on-focus stops the system keyboard from opening when the field gains
        // focus. On API 26+ the field and its children are also excluded from autofill.
        edit.setShowSoftInputOnFocus(false); if (Build.VERSION.SDK_INT >= 26) edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Length caps are 2048 for the server, 96 for the name and 512 otherwise. The second
        // filter strips CR and LF from inserted text, returning null to accept text unchanged;
        // pasting "abc\r\n" inserts "abc".
        edit.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(key.equals("server") ? 2048 : key.equals("name") ? 96 : 512), (s, a, b, d, da, db) -> { String in = s.subSequence(a, b).toString(); String out = in.replace("\r", "").replace("\n", ""); return in.equals(out) ? null : out; }});
        edit.setText(value == null ? "" : value); edit.setBackground(focus(activity, accent, 10)); edit.setSelectAllOnFocus(false);
        // Refusing to create the selection action mode, together with disabling long click,
        // removes the system cut/copy/paste menu, so clipboard use goes through the Copy and Paste
        // buttons.
        edit.setCustomSelectionActionModeCallback(new ActionMode.Callback() { @Override public boolean onCreateActionMode(ActionMode m, Menu menu) { return false; } @Override public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; } @Override public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; } @Override public void onDestroyActionMode(ActionMode m) {} });
        // Moving focus into a field only retargets the open keyboard without moving focus into the
        // keys; a closed keyboard stays closed here.
        edit.setLongClickable(false); edit.setOnFocusChangeListener((v, focused) -> { if (focused) { active = edit; hideIme(); if (keyboardPane.getVisibility()==View.VISIBLE) showKeyboard(edit, false); } });
        edit.setOnClickListener(v -> showKeyboard(edit, true));
        // Touch down takes focus. Touch up posts the open request so it runs after the focus and
        // click handling, and only if the pane is still hidden and the dialog is still showing.
        edit.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_DOWN) edit.requestFocus(); if (e.getAction() == MotionEvent.ACTION_UP) edit.post(() -> { if (!dismissed && keyboardPane.getVisibility()!=View.VISIBLE) showKeyboard(edit, false); }); return false; });
        // Enter and DPAD center are consumed on both actions and open the keyboard on key up, with
        // focus moved to its first key.
        edit.setOnKeyListener((v, k, e) -> { if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) { if (e.getAction() == KeyEvent.ACTION_UP) showKeyboard(edit, true); return true; } return false; });
        Button copy = button(tr("Copy", "نسخ"), () -> copy(edit, secret)); copy.setTag("playlist_copy_" + key); copy.setContentDescription(tr("Copy ", "نسخ ") + labelText);
        Button paste = button(tr("Paste", "لصق"), () -> paste(edit)); paste.setTag("playlist_paste_" + key); paste.setContentDescription(tr("Paste ", "لصق ") + labelText);
        ClipboardIcon.apply(copy, false); ClipboardIcon.apply(paste, true);
        header.addView(copy, new LinearLayout.LayoutParams(dp(activity, compact ? 28 : 32), dp(activity, compact ? 24 : 28)));
        LinearLayout.LayoutParams pasteParams = new LinearLayout.LayoutParams(dp(activity, compact ? 28 : 32), dp(activity, compact ? 24 : 28)); pasteParams.leftMargin = dp(activity, 5); header.addView(paste, pasteParams);
        holder.addView(header); holder.addView(edit, new LinearLayout.LayoutParams(-1, dp(activity, compact ? 34 : 40)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(activity, compact ? 3 : 9); form.addView(holder, p); fields.add(edit); return edit;
    }

    /**
     * Uses root's window token, so it hides the IME for the dialog's window rather than the
     * activity's.
     */
    void hideIme() { InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(root.getWindowToken(), 0); }
    /**
     * Initial focus goes to Cancel, not to a field. hideIme is posted so it also runs after the
     * dialog has laid out.
     */
    void show() { DialogStyle.show(dialog); resize(false); cancel.requestFocus(); root.post(this::hideIme); }
    void resize(boolean keyboard) {
        // Width is 940dp for wide with the keyboard open, otherwise 560dp when adding or 500dp
        // when editing, capped at 94% of the screen width. For example, 1280px at density 2: 940dp
        // is 1880px, and the cap of 1203px wins.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics(); int target = Math.min(dp(activity, keyboard && wide ? 940 : (adding ? 560 : 500)), (int)(dm.widthPixels * .94f));
        // In wide layouts the form shrinks to a fixed 256 or 320dp while the keyboard is open so
        // the pane gets the rest. In narrow layouts the pane goes full width below the form with a
        // top gap.
        dialog.getWindow().setLayout(target, WindowManager.LayoutParams.WRAP_CONTENT); if (wide) { form.setLayoutParams(new LinearLayout.LayoutParams(keyboard ? dp(activity, compact ? 256 : 320) : -1, -2)); keyboardPane.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1)); } else { keyboardPane.setPadding(0, dp(activity, 8), 0, 0); keyboardPane.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); }
    }
    void showKeyboard(EditText edit, boolean focus) {
        if (dismissed || !edit.isEnabled()) return; hideIme(); active = edit;
        // The keyboard is built once with its close action wired to hideKeyboard, then pointed at
        // this field. Any failure is shown in the status line instead of being thrown out of a UI
        // callback.
        try { if (keyboard == null) keyboard = new InlineKeyboard(activity, keyboardPane, edit, accent, compact, () -> hideKeyboard()); keyboard.target(edit); activeLabel.setText(edit.getContentDescription()); keyboardPane.setVisibility(View.VISIBLE); keyboard.keys.setVisibility(View.VISIBLE); resize(true); if (focus) keyboard.focusFirst(); }
        catch (Exception ignored) { status.setText(tr("Keyboard could not be opened. Try again.", "تعذر فتح لوحة المفاتيح. حاول مجدداً.")); status.setVisibility(View.VISIBLE); }
        // Posted again so the system IME is hidden even if it was requested during this event's
        // handling.
        root.post(this::hideIme);
    }
    /**
     * Gives focus back to the last active field so DPAD navigation does not land on a hidden key.
     */
    void hideKeyboard() { keyboardPane.setVisibility(View.GONE); resize(false); if (active != null) active.requestFocus(); }
    void copy(EditText edit, boolean secret) {
        int a = edit.getSelectionStart(), b = edit.getSelectionEnd(); String value = edit.getText().toString();
        // Copies only the selection when there is one, else the whole field. A reversed selection
        // of 5..2 copies characters 2 to 4.
        String text = a >= 0 && b >= 0 && a != b ? value.substring(Math.min(a, b), Math.max(a, b)) : value;
        ClipData clip = ClipData.newPlainText(secret ? "Playlist password" : "Playlist field", text);
        // Password clips carry the sensitive-content extra on API 24+, where PersistableBundle
        // extras can be set on a clip description.
        if (secret && Build.VERSION.SDK_INT >= 24) { PersistableBundle extras = new PersistableBundle(); extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true); clip.getDescription().setExtras(extras); }
        ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).setPrimaryClip(clip); Toast.makeText(activity, tr("Copied", "تم النسخ"), Toast.LENGTH_SHORT).show();
    }
    void paste(EditText edit) {
        // An absent or itemless clip only shows a toast and leaves the field untouched.
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE); if (!cm.hasPrimaryClip() || cm.getPrimaryClip() == null || cm.getPrimaryClip().getItemCount() == 0) { Toast.makeText(activity, tr("Clipboard is empty", "الحافظة فارغة"), Toast.LENGTH_SHORT).show(); return; }
        // Replaces the selection, or inserts at the caret, with negative positions clamped to 0,
        // and then puts the caret after the pasted text. "abcdef" with 2..4 selected and "XY"
        // pasted becomes "abXYef" with the caret at 4. The field's filters apply, so the caret is
        // capped at the text length in case the paste was shortened.
        CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(activity); if (text == null) return; int a = Math.max(0, edit.getSelectionStart()), b = Math.max(0, edit.getSelectionEnd()); Editable e = edit.getText(); e.replace(Math.min(a, b), Math.max(a, b), text); edit.setSelection(Math.min(edit.length(), Math.min(a, b) + text.length())); active = edit;
        // Keeps the inline keyboard aimed at the field just pasted into, whether or not it is
        // visible.
        if (keyboardPane.getVisibility()==View.VISIBLE) showKeyboard(edit, false); else if (keyboard != null) keyboard.target(edit); hideIme();
    }

    /**
     * Checks name, then server (when adding), then username, then password, and reports only the
     * first failure.
     */
    void commit() {
        EditText invalid = null; String value = null;
        if (adding && name.getText().toString().trim().isEmpty()) { invalid = name; value = tr("Enter a playlist name", "أدخل اسم القائمة"); }
        else if (adding) { Uri u = Uri.parse(server.getText().toString().trim()); if (!("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme())) || u.getHost() == null || u.getQuery() != null || u.getFragment() != null || u.getUserInfo() != null) { invalid = server; value = tr("Enter a valid server address", "أدخل عنوان خادم صالحاً"); } }
        // Username and password are not trimmed: a value of only spaces passes and is saved as
        // entered.
        if (invalid == null && user.length() == 0) { invalid = user; value = tr("Enter the username", "أدخل اسم المستخدم"); }
        if (invalid == null && password.length() == 0) { invalid = password; value = tr("Enter the password", "أدخل كلمة المرور"); }
        if (invalid != null) { error(value, invalid); return; }
        // The name and server are trimmed before saving. A false result means the caller rejected
        // the save, and the dialog stays open.
        try { if (save.apply(adding ? name.getText().toString().trim() : portal.optString("name"), adding ? server.getText().toString().trim() : null, user.getText().toString(), password.getText().toString())) dialog.dismiss(); else error(tr("Playlist details changed. Reopen the editor.", "تغيرت بيانات القائمة. أعد فتح المحرر."), user); }
        catch (Exception e) { error(tr("Unable to save. Please try again.", "تعذر الحفظ. حاول مجدداً."), user); }
    }
    /**
     * Shows the message, focuses the offending field and opens the keyboard on it without moving
     * focus into the keys.
     */
    void error(String text, EditText where) { status.setText(text); status.setVisibility(View.VISIBLE); where.requestFocus(); showKeyboard(where, false); }

    static String credentials(String original, String u, String p) {
        Uri uri = Uri.parse(original); Uri.Builder b = uri.buildUpon().clearQuery(); boolean hu=false, hp=false;
        for (String k : uri.getQueryParameterNames()) { if (k.equals("username")) { b.appendQueryParameter(k, u); hu=true; } else if (k.equals("password")) { b.appendQueryParameter(k, p); hp=true; } else for (String v : uri.getQueryParameters(k)) b.appendQueryParameter(k, v); }
        if (!hu) b.appendQueryParameter("username", u); if (!hp) b.appendQueryParameter("password", p); return b.build().toString();
    }
    static String mirrors(String list, String u, String p) { StringBuilder sb = new StringBuilder(); String[] parts = list.split("\\|\\|", -1); for (int i=0;i<parts.length;i++){if(i>0)sb.append("||"); String entry=parts[i]; int h=entry.indexOf("http://"); if(h<0)h=entry.indexOf("https://"); if(h>=0){String prefix=entry.substring(0,h),url=entry.substring(h); Uri x=Uri.parse(url); if(x.getQueryParameter("username")!=null||x.getQueryParameter("password")!=null){sb.append(prefix).append(credentials(url,u,p)); continue;}} sb.append(entry);} return sb.toString(); }
}
