/*
 * Builds one tappable service row per portal inside the ly_buttons container of a root view and
 * highlights the row whose id matches the current selection. fill hands off to fillServices, which
 * clears the container, relabels two column headers and picks the selected id from the default
 * model or from DnsPicker's edit model. It then takes portals from the DnsPicker cache, or else
 * from stored app info, and inflates and paints a row for each. Each row carries its portal id as
 * its tag and a ServiceClick that reports the choice back to DnsPicker. The static selectedId is
 * shared with paintRow, so it must be set before any row is painted.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.utils.ImageLoaderJava;

import java.util.ArrayList;
import java.util.List;

public class DnsRows {

    /**
     * Id of the portal to highlight. It is reset on every fillServices call and read by paintRow,
     * and being static it holds one value for all roots.
     */
    private static String selectedId;

    // The name/value lists and the spinner are ignored.
    public static void fill(View root, Context ctx,
                            AppInfoModel.UrlModel defaultModel,
                            ArrayList<String> names,
                            ArrayList<String> values,
                            Spinner spinner) {
        fillServices(root, ctx, defaultModel);
    }

    public static void fillServices(View root, Context ctx, AppInfoModel.UrlModel defaultModel) {
        // Without a root or a context there is nothing to build, so the method returns before
        // touching any view.
        if (root == null || ctx == null) {
            return;
        }

        View child = root.findViewById(com.fenvozo.livestore.R.id.ly_buttons);
        // The instanceof check also rejects a null lookup, so a layout without ly_buttons is left
        // untouched.
        if (!(child instanceof LinearLayout)) {
            return;
        }
        LinearLayout list = (LinearLayout) child;
        // Clearing first means repeated calls rebuild the list instead of appending duplicate
        // rows.
        list.removeAllViews();

        // reuse existing labels
        View colService = root.findViewById(com.fenvozo.livestore.R.id.str_mac_address);
        if (colService instanceof TextView) {
            ((TextView) colService).setText("Service");
        }
        View colPlaylist = root.findViewById(com.fenvozo.livestore.R.id.str_list_name);
        if (colPlaylist instanceof TextView) {
            ((TextView) colPlaylist).setText("Playlist DNS");
        }

        // selection
        selectedId = null;
        // An explicit default model wins, then the model DnsPicker is editing. If neither exists,
        // no row is highlighted.
        if (defaultModel != null) {
            selectedId = defaultModel.getId();
        } else {
            AppInfoModel.UrlModel current = DnsPicker.peekEditModel();
            if (current != null) {
                selectedId = current.getId();
            }
        }

        // portals from the DnsPicker cache, falling back to the saved app info
        List<AppInfoModel.UrlModel> portals = DnsPicker.cachedPortals();

        Log.e("SUPREME_DNS", "fillServices portals=" + (portals == null ? -1 : portals.size()));

        // An empty cache counts as missing. The fallback reads stored app info and also fills
        // DnsPicker's cache, so later calls can skip this read.
        if (portals == null || portals.isEmpty()) {
            portals = null;
            // Any failure while reading stored info is swallowed and leaves portals null, which
            // ends the method below.
            try {
                PreferenceHelper helper = new PreferenceHelper(ctx);
                AppInfoModel info = helper.getSharedPreferenceAppInfo();
                if (info != null) {
                    DnsPicker.cachePortals(info);
                    portals = info.getResult();
                }
            } catch (Throwable ignored) {
            }
        }

        // With no portals the container stays empty, because it was already cleared above.
        if (portals == null || portals.isEmpty()) {
            return;
        }

        // inflate service_row
        LayoutInflater inflater = LayoutInflater.from(ctx);
        Resources res = ctx.getResources();
        String pkg = ctx.getPackageName();
        // getIdentifier returns 0 when no layout of that name exists, and in that case no rows are
        // built.
        int layoutId = res.getIdentifier("service_row", "layout", pkg);
        Log.e("SUPREME_DNS", "service_row id=" + layoutId);
        if (layoutId == 0) {
            return;
        }

        for (int i = 0; i < portals.size(); i++) {
            AppInfoModel.UrlModel m = portals.get(i);
            if (m == null) {
                continue;
            }

            // Passing the parent with attachToRoot false gives the row the container's layout
            // params without adding it. addView adds it later, once painting and click wiring are
            // done.
            View row = inflater.inflate(layoutId, list, false);
            if (row == null) {
                continue;
            }

            // The tag must be set before paintRow, which compares it with selectedId to choose the
            // background.
            row.setTag(m.getId());

            paintRow(row, m, ctx);

            // i is the position in the portals list, counting skipped null entries, not the child
            // position. For example, portals [A, null, B] give B index 2 but child position 1.
            row.setOnClickListener(new ServiceClick(root, ctx, m, i));

            list.addView(row);
        }

        Log.e("SUPREME_DNS", "ly_buttons children=" + list.getChildCount());
    }

    // paint a single service_row
    private static void paintRow(View row, AppInfoModel.UrlModel m, Context ctx) {
        if (row == null || m == null || ctx == null) {
            return;
        }

        TextView txtName = row.findViewById(com.fenvozo.livestore.R.id.txt_name);
        if (txtName != null) {
            String pn = m.getName();
            // A null, empty or whitespace-only name falls back to "Server"; any other name is
            // shown trimmed.
            if (pn != null && !pn.trim().isEmpty()) {
                txtName.setText(pn.trim());
            } else {
                txtName.setText("Server");
            }
        }

        Resources res = ctx.getResources();
        String pkg = ctx.getPackageName();
        int defLogoId = res.getIdentifier("portal_logo", "drawable", pkg);

        ImageView img = row.findViewById(com.fenvozo.livestore.R.id.image_def);
        if (img != null) {
            String icon = m.getIcon();
            // A non-blank icon URL is loaded with the bundled logo as placeholder. Otherwise the
            // bundled logo is set directly if it exists, and if not, the image from the inflated
            // layout stays.
            if (icon != null && !icon.trim().isEmpty()) {
                ImageLoaderJava.imageLoaderUrlWithPlaceHolder(
                        ctx,
                        img,
                        icon.trim(),
                        defLogoId
                );
            } else if (defLogoId != 0) {
                img.setImageResource(defLogoId);
            }
        }

        // A drawable missing by name gives id 0, which leaves that case without a background
        // change.
        int selBgId = res.getIdentifier("service_row_sel", "drawable", pkg);
        int normBgId = res.getIdentifier("item_edit_bg", "drawable", pkg);

        Object tag = row.getTag();

        // A row is selected only when its tag and selectedId are both non-null and equal. If the
        // selection drawable is missing, a selected row gets the normal background.
        if (tag != null && selectedId != null && selectedId.equals(tag) && selBgId != 0) {
            row.setBackgroundResource(selBgId);
        } else if (normBgId != 0) {
            row.setBackgroundResource(normBgId);
        }
    }
}
