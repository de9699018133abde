/*
 * Click handler that moves a spinner to one fixed position, so a tapped view can stand for one
 * spinner entry.
 */
package com.cytevan.supreme;

import android.view.View;
import android.widget.Spinner;

class SelectClick implements View.OnClickListener {

    private final Spinner spinner;
    private final int index;

    public SelectClick(Spinner spinner, int index) {
        this.spinner = spinner;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // A null spinner makes the click do nothing.
        if (spinner != null) {
            spinner.setSelection(index);
        }
    }
}
