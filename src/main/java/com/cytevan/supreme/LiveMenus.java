/*
 * Builds option menus for live channels and categories by reading and calling into another app's
 * activity and adapter objects through reflection. get, set and call find fields and methods by
 * name up the class hierarchy, and type resolves helper classes under a fixed package prefix.
 * channel and category build entry lists whose actions go through run, so a failing action is
 * logged and toasted instead of thrown. input collects text or a number for a Value callback.
 * Reordering rewrites the stored order and then pushes the new list, positions and selection back
 * into the activity and adapter fields.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LiveMenus {
    /**
     * An action that may throw; wrapping it with run keeps a menu tap from propagating the
     * exception.
     */
    interface Job { void run() throws Exception; }
    /**
     * Receives the trimmed, non-empty text from input; throwing IllegalArgumentException puts its
     * message on the field and keeps the dialog open.
     */
    interface Value { void save(String value) throws Exception; }

    /**
     * Searches the target's own class first, then each superclass, so private fields declared in a
     * parent are found; throws NoSuchFieldException once the chain runs out past Object.
     */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Same hierarchy walk as get, but assigns; Field.set throws if the value does not fit the
     * field's type.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Lets the fallback in call test a boxed argument against a primitive parameter with
     * isInstance, e.g. int.class becomes Integer.class so an Integer matches an int parameter;
     * other types pass through unchanged.
     */
    static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        return type;
    }

    /**
     * A Class target means a static call with a null receiver. Tries an exact public lookup first,
     * then scans declared methods up the hierarchy for the first one with the same name and arity
     * whose parameters accept every non-null argument.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Class<?>[] types = new Class<?>[args.length];
        boolean ordinary = true;
        for (int i = 0; i < args.length; i++) {
            // A null argument has no class, so the exact lookup is skipped and only the scan below
            // runs, where null is accepted by any parameter.
            if (args[i] == null) ordinary = false;
            else {
                Class<?> argument = args[i].getClass();
                // getMethod needs exact parameter types, so wrappers are turned back into
                // primitives: setChannelID with an Integer 7 looks for setChannelID(int).
                if (argument == Integer.class) argument = int.class;
                else if (argument == Boolean.class) argument = boolean.class;
                else if (argument == Long.class) argument = long.class;
                else if (argument == Float.class) argument = float.class;
                else if (argument == Double.class) argument = double.class;
                else if (argument == Short.class) argument = short.class;
                else if (argument == Byte.class) argument = byte.class;
                else if (argument == Character.class) argument = char.class;
                types[i] = argument;
            }
        }
        if (ordinary) {
            try {
                // getMethod only sees public methods, inherited ones included; anything else falls
                // through to the scan.
                Method method = type.getMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            } catch (NoSuchMethodException ignored) {}
        }
        // Fall back to any declared method whose parameters accept the arguments.
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // The first declared method that fits wins, so among overloads of the same arity
                // the result follows getDeclaredMethods order.
                if (!method.getName().equals(name) || parameters.length != args.length) continue;
                boolean match = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (args[i] != null && !box(parameters[i]).isInstance(args[i])) match = false;
                }
                if (match) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
            type = type.getSuperclass();
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Resolves a class by its name relative to the fixed package, e.g. "helper.RealmController";
     * throws ClassNotFoundException if it is absent.
     */
    static Class<?> type(String name) throws Exception {
        return Class.forName("com.fenvozo.livestore." + name);
    }

    /**
     * Unwraps ContextWrapper layers of the target's context field until an Activity or a plain
     * Context is reached; the cast throws if no Activity turns up, and callers catch that.
     */
    static Activity activity(Object target) throws Exception {
        Context context = (Context) get(target, "context");
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /**
     * Runs the job on the calling thread; an exception is logged by its simple class name only and
     * reported with a generic toast, so callers never see it.
     */
    static void run(final Activity activity, final Job job) {
        try {
            job.run();
        } catch (Exception failure) {
            Log.w("SupremeMenus", "Action unavailable: " + failure.getClass().getSimpleName());
            Toast.makeText(activity, "This change could not be saved. Try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The entry gets an empty subtitle, and its click goes through run so a failing action shows
     * the toast.
     */
    static GlassCards.Entry item(Activity activity, String title, final Job job) {
        return new GlassCards.Entry(title, "", false, () -> run(activity, job));
    }

    /**
     * Tightens each row's padding and spacing before showing, then resizes the shown window.
     */
    static void show(Activity activity, String title, String subtitle, List<GlassCards.Entry> entries) {
        GlassCards.Modal menu = GlassCards.modal(activity, title, subtitle, entries);
        for (int i = 0; i < menu.list.getChildCount(); i++) {
            View itemView = menu.list.getChildAt(i);
            itemView.setPadding(PluginUi.dp(activity, 14), PluginUi.dp(activity, 7), PluginUi.dp(activity, 14), PluginUi.dp(activity, 7));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            params.bottomMargin = PluginUi.dp(activity, 5);
            itemView.setLayoutParams(params);
        }
        menu.show();
        // Posted so the scroll view is set back to wrap content after the shown dialog has laid
        // out.
        menu.scroll.post(() -> menu.scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
        // Width is the smaller of 440dp and 82% of the screen: on a 1920px screen at density 2,
        // 440dp is 880px and 82% is 1574px, so 880px wins.
        if (menu.dialog.getWindow() != null) menu.dialog.getWindow().setLayout(Math.min(PluginUi.dp(activity, 440), (int) (activity.getResources().getDisplayMetrics().widthPixels * .82f)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * String.valueOf turns a null name into the text "null".
     */
    static String name(Object model) throws Exception {
        return String.valueOf(call(model, "getName"));
    }

    /**
     * Opens text entry for the field; reached from a tap and from the centre or Enter key.
     */
    static void keyboard(Activity activity, GlassCards.Modal menu, EditText input) {
        TextEntry.show(input);
    }

    /**
     * Save trims the text, rejects empty input, and closes the dialog only when value.save returns
     * normally. Number mode switches the keyboard to digits and adds a subtitle.
     */
    static void input(Activity activity, String title, String initial, boolean number, Value value) {
        GlassCards.Modal dialog = new GlassCards.Modal(activity, title, number ? "Choose its position in this list." : "");
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setTextSize(18);
        input.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(initial);
        input.setSelectAllOnFocus(true);
        input.setPadding(PluginUi.dp(activity, 12), 0, PluginUi.dp(activity, 12), 0);
        input.setBackground(dialog.card(false));
        dialog.list.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PluginUi.dp(activity, 54)));
        final Button save = dialog.button("Save", () -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) { input.setError("Enter a value"); return; }
            try {
                value.save(text);
                dialog.dialog.dismiss();
            } catch (IllegalArgumentException failure) {
                input.setError(failure.getMessage());
            } catch (Exception failure) {
                // Other failures are rethrown inside a job so run logs and toasts them; the dialog
                // stays open.
                run(activity, () -> { throw failure; });
            }
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PluginUi.dp(activity, 44));
        saveParams.topMargin = PluginUi.dp(activity, 14);
        dialog.list.addView(save, saveParams);
        // The field needs an id so Save can name it as its focus-up target, pairing with D-pad
        // down from the field to Save.
        input.setId(View.generateViewId());
        input.setNextFocusDownId(save.getId());
        save.setNextFocusUpId(input.getId());
        dialog.scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        // The window exists only after show, so sizing happens here: the smaller of 480dp and 72%
        // of the screen width.
        dialog.dialog.getWindow().setLayout(Math.min(PluginUi.dp(activity, 480), (int) (activity.getResources().getDisplayMetrics().widthPixels * .72f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setOnClickListener(v -> keyboard(activity, dialog, input));
        // Only key-up of centre or Enter opens text entry and consumes the event; other keys pass
        // through.
        input.setOnKeyListener((v, code, event) -> {
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() == KeyEvent.ACTION_UP) { keyboard(activity, dialog, input); return true; }
            return false;
        });
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key clicks Save, so it gets the same validation.
        input.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { save.performClick(); return true; }
            return false;
        });
        input.requestFocus();
    }

    /**
     * Turns a 1-based position typed by the user into a 0-based index. "3" with count 10 gives 2,
     * while "0", "11" or "abc" fail with "Enter a number from 1 to 10". With count 0 every value
     * fails.
     */
    static int number(String value, int count) {
        try {
            int position = Integer.parseInt(value);
            // The bare Exception only jumps to the catch, so range errors and parse errors share
            // one message.
            if (position < 1 || position > count) throw new Exception();
            return position - 1;
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Enter a number from 1 to " + count);
        }
    }

    /**
     * All building happens inside run, so a missing field or method shows the toast instead of a
     * menu. The channel list is read once here, and its size bounds the number check.
     */
    public static void channel(Activity activity, Object model, int index) {
        run(activity, () -> {
            ArrayList<GlassCards.Entry> entries = new ArrayList<>();
            List<?> channels = (List<?>) get(activity, "epgChannels");
            // The shown number is 1-based, and the entered one becomes a 0-based target for
            // moveChannel.
            entries.add(item(activity, "Change number", () -> input(activity, "Change channel number", String.valueOf(index + 1), true,
                value -> moveChannel(activity, model, index, number(value, channels.size())))));
            entries.add(item(activity, "Rename", () -> input(activity, "Rename channel", name(model), false,
                value -> { call(type("helper.LiveChannelEditSync"), "renameChannel", activity, model, value); call(get(activity, "channelAdapter"), "notifyDataSetChanged"); })));
            // Pinning is a move to index 0.
            entries.add(item(activity, "Pin to top", () -> moveChannel(activity, model, index, 0)));
            entries.add(item(activity, "Add to group", () -> groups(activity, model)));
            // The label reflects the favourite state when the menu opens; the toggle itself is
            // left to handleChannelOption.
            entries.add(item(activity, Boolean.TRUE.equals(call(model, "is_favorite")) ? "Remove from favourite" : "Add to favourite", () -> call(activity, "handleChannelOption", model, 2, index)));
            entries.add(item(activity, Boolean.TRUE.equals(call(model, "is_locked")) ? "Unlock" : "Lock", () -> call(activity, "handleChannelOption", model, 5, index)));
            show(activity, name(model), "Channel options", entries);
        });
    }

    /**
     * Tapping a saved group adds the channel's name to that group's stored list unless it is
     * already there, then toasts either way.
     */
    static void groups(Activity activity, Object model) throws Exception {
        Object preferences = get(activity, "preferenceHelper");
        List<?> categories = (List<?>) call(preferences, "getSharedPreferenceMyGroupCategory");
        ArrayList<GlassCards.Entry> entries = new ArrayList<>();
        for (Object group : categories) {
            final String title = String.valueOf(group);
            entries.add(item(activity, title, () -> {
                // The add goes into a fresh ArrayList, so it works even if the returned list is
                // unmodifiable, and the change is stored only through the setter.
                List<Object> list = new ArrayList<>((List<?>) call(preferences, "getSharedPreferenceMyGroupChannels", title));
                String channel = name(model);
                if (!list.contains(channel)) {
                    list.add(channel);
                    call(preferences, "setSharedPreferenceMyGroupChannels", title, list);
                }
                Toast.makeText(activity, "Added to " + title, Toast.LENGTH_SHORT).show();
            }));
        }
        // With no groups, a placeholder with a null action is shown; Manage groups is still
        // appended after it.
        if (entries.isEmpty()) entries.add(new GlassCards.Entry("No groups added yet", "Create a group to organize your channels.", false, null));
        entries.add(item(activity, "Manage groups", () -> call(activity, "goToAddGroupActivity")));
        show(activity, "Add to group", "Choose one of your saved groups.", entries);
    }

    /**
     * The from argument is replaced by a lookup on channelKey. The ascending ids are reassigned in
     * the new order inside a Realm transaction, so id order becomes display order. Afterwards the
     * saved order, channel list and positions are reloaded.
     */
    static void moveChannel(final Activity activity, final Object model, int from, int to) throws Exception {
        List<?> channels = (List<?>) get(activity, "epgChannels");
        final ArrayList<Object> ordered = new ArrayList<>(channels);
        final String key = String.valueOf(call(type("helper.LiveChannelOrderSync"), "channelKey", model));
        // The current position is looked up again by key, since the list may have changed.
        from = -1;
        for (int i = 0; i < ordered.size(); i++) {
            if (key.equals(String.valueOf(call(type("helper.LiveChannelOrderSync"), "channelKey", ordered.get(i))))) { from = i; break; }
        }
        // Checked before the bounds, so pinning a channel that is already first does nothing; a
        // key not found leaves from at -1, which fails below.
        if (from == to) return;
        // IllegalArgumentException so that, from the number dialog, the message shows on the
        // field.
        if (from < 0 || from >= ordered.size() || to < 0 || to >= ordered.size()) throw new IllegalArgumentException("Channel is no longer in this list");

        final ArrayList<Integer> ids = new ArrayList<>();
        // Ids are taken before the move and sorted. For [A=12, B=5, C=9], moving C to 0 gives [C,
        // A, B], which then receive 5, 9 and 12.
        for (Object channel : ordered) ids.add(((Number) call(channel, "getChannelID")).intValue());
        Collections.sort(ids);
        // The insert index applies after removal: moving index 1 to 3 in [A,B,C,D,E] gives
        // [A,C,D,B,E], so B ends at 3.
        ordered.add(to, ordered.remove(from));

        final Object controller = call(type("helper.RealmController"), "with");
        Object realm = get(controller, "realm");
        Object preferences = get(activity, "preferenceHelper");
        call(preferences, "setSharedPreferenceLiveOrder", 0);
        // Realm.Transaction is implemented through a proxy that hands the sorted ids out in the new order.
        Class<?> transactionType = Class.forName("io.realm.Realm$Transaction");
        // execute assigns the ids while executeTransaction holds the write transaction, which
        // Realm requires for changes to managed objects.
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("execute")) {
                for (int i = 0; i < ordered.size(); i++) call(ordered.get(i), "setChannelID", ids.get(i));
                return null;
            }
            if (method.getName().equals("toString")) return "Channel reorder";
            return null;
        };
        Object transaction = Proxy.newProxyInstance(transactionType.getClassLoader(), new Class<?>[]{transactionType}, handler);
        // Realm.Transaction is known only at runtime, so the method is looked up and invoked by
        // reflection with the proxy.
        realm.getClass().getMethod("executeTransaction", transactionType).invoke(realm, transaction);
        call(type("helper.LiveChannelOrderSync"), "updateSavedOrderFromRealm", activity, preferences);
        // Reloads the channels of the selected category, then points the activity's list,
        // positions and selection at the moved channel's new index.
        Object updated = call(controller, "getLiveChannelsByCategory", ((List<?>) get(activity, "categoryModels")).get((Integer) get(activity, "category_pos")), "", call(preferences, "getSharedPreferenceISM3U"), 0);
        set(activity, "epgChannels", updated);
        set(activity, "channel_pos", to);
        set(activity, "pre_channel_pos", to);
        set(activity, "selectedChannel", model);
        call(get(activity, "channelAdapter"), "updateData", updated, to);
        call(get(activity, "channelAdapter"), "notifyDataSetChanged");
        call(get(activity, "recycler_channel"), "setSelectedPosition", to);
    }

    /**
     * Returns true on every path, even after a failure, so the press counts as handled. The first
     * five rows and out-of-range indexes open no menu. Failures are only logged here, because
     * opening the menu is not wrapped by run.
     */
    public static boolean category(Object adapter, int index) {
        try {
            Activity activity = activity(adapter);
            List<?> categories = (List<?>) get(adapter, "categoryModels");
            if (index < 5 || index >= categories.size()) return true;
            Object model = categories.get(index);
            ArrayList<GlassCards.Entry> actions = new ArrayList<>();
            actions.add(item(activity, "Rename", () -> input(activity, "Rename category", name(model), false,
                value -> { call(type("helper.CategorySyncHelper"), "renameStoredCategory", activity, 0, model, value); call(adapter, "notifyDataSetChanged"); })));
            actions.add(item(activity, "Hide", () -> call(adapter, "hideCategory", index, model)));
            // The range is fixed when the menu opens, and positions are relative to its start.
            // With range [5, 8] and index 6 the dialog shows "2", and entering "3" targets 5 + 2 =
            // 7.
            final int[] range = categoryRange(adapter, index);
            actions.add(item(activity, "Change number", () -> input(activity, "Change category number", String.valueOf(index - range[0] + 1), true,
                value -> moveCategory(adapter, index, range[0] + number(value, range[1] - range[0])))));
            actions.add(item(activity, "Pin to top", () -> moveCategory(adapter, index, range[0])));
            show(activity, name(model), "Category options", actions);
        } catch (Exception failure) {
            Log.w("SupremeMenus", "Unable to open category menu", failure);
        }
        return true;
    }

    // The first five categories are fixed; user groups follow, then the remaining categories.
    static int[] categoryRange(Object adapter, int index) throws Exception {
        // Returns a half-open [start, end) range. With 12 categories and 3 groups, groupsEnd is 8,
        // so index 6 gives [5, 8] and index 9 gives [8, 12]; groupsEnd never exceeds the list
        // size.
        List<?> categories = (List<?>) get(adapter, "categoryModels");
        List<?> groups = (List<?>) call(get(adapter, "preferenceHelper"), "getSharedPreferenceMyGroupCategory");
        int groupsEnd = Math.min(categories.size(), groups.size() + 5);
        return index < groupsEnd ? new int[]{5, groupsEnd} : new int[]{groupsEnd, categories.size()};
    }

    /**
     * Targets outside the range of from are rejected with a message shown by input. The adapter's
     * list is reordered in place and saved, with group order kept in step when a group moves.
     */
    @SuppressWarnings("unchecked")
    static void moveCategory(Object adapter, int from, int to) throws Exception {
        List<Object> categories = (List<Object>) get(adapter, "categoryModels");
        int[] range = categoryRange(adapter, from);
        if (to < range[0] || to >= range[1]) throw new IllegalArgumentException("Choose a position in this category list");
        if (from == to) return;
        Object preferences = get(adapter, "preferenceHelper");
        Object moved = categories.remove(from);
        categories.add(to, moved);
        // Group entries start at index 5, so categories index 6 is groups index 1; moving it to 5
        // puts it first among the groups.
        if (from < ((List<?>) call(preferences, "getSharedPreferenceMyGroupCategory")).size() + 5) {
            ArrayList<Object> groups = new ArrayList<>((List<?>) call(preferences, "getSharedPreferenceMyGroupCategory"));
            groups.add(to - 5, groups.remove(from - 5));
            call(preferences, "setSharedPreferenceMyGroupCategory", groups);
        }
        // The whole reordered list is stored, not just the moved entry.
        call(preferences, "setSharedPreferenceLiveCategory", categories);
        set(adapter, "selected_position", to);
        call(adapter, "notifyDataSetChanged");
        Activity activity = activity(adapter);
        // Failures in this block are swallowed, so the adapter and stored order keep the move even
        // if the activity fields or listener cannot be reached.
        try {
            set(activity, "categoryModels", categories);
            set(activity, "category_pos", to);
            set(activity, "pre_category_pos", to);
            call(get(activity, "recycler_category"), "setSelectedPosition", to);
            // Calls the click listener as if the moved category had been tapped at its new
            // position.
            call(get(adapter, "clickFunctionListener"), "invoke", moved, to, true);
        } catch (Exception ignored) {}
    }
}
