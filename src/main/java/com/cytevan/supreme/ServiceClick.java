/*
 * Click handler for a service row. It records the chosen portal and its list index with DnsPicker,
 * then rebinds the root view to that portal.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.view.View;

import com.fenvozo.livestore.models.AppInfoModel;

class ServiceClick implements View.OnClickListener {

    private final View root;
    private final Context ctx;
    private final AppInfoModel.UrlModel model;
    private final int index;

    public ServiceClick(View root, Context ctx, AppInfoModel.UrlModel model, int index) {
        this.root = root;
        this.ctx = ctx;
        this.model = model;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (model == null) {
            return;
        }

        // remember choice
        DnsPicker.notePlaylist(index, model);

        // Binding needs both a root and a context. Without them the choice is still recorded
        // above.
        if (root != null && ctx != null) {
            DnsPicker.bind(root, ctx, model);
        }
    }
}
