/*
 * Opens a panel page for uploading a playlist icon in whatever app handles the URL. The address is
 * built from PanelUrl._panelUrl, then dns.php, then the playlist id as a query parameter.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.PanelUrl;
import com.fenvozo.livestore.models.AppInfoModel;

import java.util.ArrayList;

class UploadClick implements View.OnClickListener {

    private final Context ctx;
    private final AppInfoModel.UrlModel model;

    public UploadClick(Context ctx, AppInfoModel.UrlModel model, int index, ArrayList<String> values) {
        this.ctx = ctx;
        this.model = model;
    }

    @Override
    public void onClick(View v) {
        if (ctx == null) {
            return;
        }

        String base = PanelUrl._panelUrl;
        // No URL can be built without a base, so the user gets a short toast instead.
        if (base == null || base.length() == 0) {
            Toast.makeText(ctx, "Set playlist icon in panel DNS", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder b = new StringBuilder();
        // The base is appended as it is, so it must end in a slash. For example, base B/ and id 7
        // give B/dns.php?upload_icon=1&playlist=7.
        b.append(base);
        b.append("dns.php?upload_icon=1");

        if (model != null) {
            b.append("&playlist=");
            b.append(model.getId());
        }

        String url = b.toString();

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a context that is not an Activity throws unless NEW_TASK
            // is set.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(ctx, "Set playlist icon in panel DNS", Toast.LENGTH_SHORT).show();
        }
    }
}
