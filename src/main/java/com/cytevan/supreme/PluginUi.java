/*
 * Static helpers that build white-text controls sized in density-independent pixels, plus
 * shortcuts to text entry binding and removing a tagged overlay.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class PluginUi {
    /**
     * Rounds dp times screen density, e.g. 60 dp at density 2.0 gives 120 px.
     */
    public static int dp(Context context,float value) { return Math.round(value*context.getResources().getDisplayMetrics().density); }
    /**
     * Text keeps its case, and ThemeKit supplies the current look. Clicks run the given action.
     */
    public static Button button(Activity activity,String text,Runnable action) { Button b=new Button(activity); b.setText(text); b.setTextColor(0xFFFFFFFF); b.setTextSize(14); b.setAllCaps(false); ThemeKit.currentStyle(b); b.setOnClickListener(v->action.run()); return b; }
    public static void bind(EditText field, Window window) { TextEntry.bind(field, window); }
    /**
     * Removes the view tagged "supreme_plugins" from the content root if present; it does nothing
     * when none is found.
     */
    public static void home(Activity activity){ViewGroup root=(ViewGroup)activity.findViewById(android.R.id.content);View v=root.findViewWithTag("supreme_plugins");if(v!=null)root.removeView(v);}
    /**
     * Padding is 8 dp left and right and 6 dp top and bottom.
     */
    public static TextView label(Activity activity,String text,int size) { TextView v=new TextView(activity); v.setText(text); v.setTextSize(size); v.setTextColor(0xFFFFFFFF); v.setPadding(dp(activity,8),dp(activity,6),dp(activity,8),dp(activity,6)); return v; }
}
