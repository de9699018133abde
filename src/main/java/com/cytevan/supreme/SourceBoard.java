/*
 * Builds the source picker inside activity.body: a back button, a title, a provider status line,
 * six filter buttons (All plus the five quality names) and five quality sections. add() files each
 * source's card under a provider block in its quality section, with providers kept in
 * case-insensitive alphabetical order. filter, add and prune all finish through refresh, which
 * recounts the cards, updates labels and section visibility, and then calls link to rebuild D-pad
 * focus between the filter bar and the card grid. cards is the single record of shown sources that
 * the counts come from.
 */
package com.cytevan.supreme;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class SourceBoard {
    final StremioActivity activity; final JSONObject meta; final TextView summary;
    /**
     * filters[0] is All, and filters[i+1] belongs to quality i, so index arithmetic elsewhere
     * offsets by one.
     */
    final LinearLayout[] sections = new LinearLayout[5]; final TextView[] headings = new TextView[5]; final Button[] filters = new Button[6];
    /**
     * Each quality has its own provider map, keyed case-insensitively to match the alphabetical
     * placement in add(). states is sorted, so the summary lists providers by name.
     */
    final TreeMap<String,LinearLayout>[] providerRows = new TreeMap[5]; final TreeMap<String,String> states = new TreeMap<>();
    /**
     * selected is -1 for All, or otherwise a quality index.
     */
    final HashMap<PluginSource,View> cards = new HashMap<>(); final HashMap<String,Integer> counts = new HashMap<>(); int selected=-1;
    SourceBoard(StremioActivity owner,JSONObject item){activity=owner;meta=item;activity.body.addView(activity.button(activity.series(item)?"‹ Episodes":"‹ "+ThemeKit.movieBox(activity),()->activity.sourceBack()),new LinearLayout.LayoutParams(activity.dp(160),activity.dp(36)));
        activity.body.addView(activity.label(item.optString("name","Video"),24)); summary=activity.label("Contacting providers…",12);summary.setTextColor(0xffb8d9e7);summary.setMaxLines(3);activity.body.addView(summary);
        HorizontalScrollView toolbar=new HorizontalScrollView(activity);toolbar.setHorizontalScrollBarEnabled(false);LinearLayout buttons=new LinearLayout(activity);
        // quality is index-1, so the All button passes -1. The last button, Unspecified, gets a
        // wider 116 dp slot.
        for(int index=0;index<6;index++){int quality=index-1;Button button=activity.button(index==0?"All":SourceInfo.QUALITIES[quality],()->filter(quality));button.setId(View.generateViewId());button.setTextSize(12);button.setPadding(activity.dp(8),0,activity.dp(8),0);filters[index]=button;LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(activity.dp(index==5?116:86),activity.dp(34));params.rightMargin=activity.dp(6);buttons.addView(button,params);}toolbar.addView(buttons);activity.body.addView(toolbar);
        int[] colors={0xff90cfff,0xff55dfff,0xffbb97ff,0xffffcf68,0xffb9c9d9};
        // Sections start hidden, and refresh reveals them once they hold cards.
        for(int quality=0;quality<5;quality++){providerRows[quality]=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);sections[quality]=new LinearLayout(activity);sections[quality].setOrientation(LinearLayout.VERTICAL);headings[quality]=activity.label(SourceInfo.QUALITIES[quality],18);headings[quality].setTextColor(colors[quality]);sections[quality].addView(headings[quality]);sections[quality].setVisibility(View.GONE);activity.body.addView(sections[quality]);}
        // This highlights All and runs the first refresh before any cards exist.
        filter(-1);
    }
    void filter(int quality){selected=quality;for(int index=0;index<filters.length;index++)filters[index].setTextColor(index-1==quality?0xff57ebff:0xffffffff);refresh();}
    /**
     * A repeated provider overwrites its earlier status. The summary is rebuilt as, for example,
     * "A: searching   •   B: 3 found".
     */
    void state(String provider,String status){states.put(provider,status);StringBuilder text=new StringBuilder();for(Map.Entry<String,String>entry:states.entrySet()){if(text.length()!=0)text.append("   •   ");text.append(entry.getKey()).append(": ").append(entry.getValue());}summary.setText(text.toString());}
    /**
     * insertAt is the provider's position in the sorted map plus 1, because the heading occupies
     * child 0. With alpha and gamma present, adding Beta gives insertAt 2, which places it between
     * them.
     */
    void add(PluginSource source){int quality=SourceInfo.quality(source);String provider=source.provider;LinearLayout providerLayout=providerRows[quality].get(provider);if(providerLayout==null){providerLayout=new LinearLayout(activity);providerLayout.setOrientation(LinearLayout.VERTICAL);TextView heading=activity.label(provider,13);heading.setTypeface(null,Typeface.BOLD);heading.setTextColor(0xffe9faff);providerLayout.addView(heading);LinearLayout copies=new LinearLayout(activity);copies.setTag("copies");providerLayout.addView(copies);providerRows[quality].put(provider,providerLayout);int insertAt=1;for(String ordered:providerRows[quality].keySet())if(ordered.equals(provider))break;else insertAt++;sections[quality].addView(providerLayout,insertAt);}
        // The copy number is the provider's existing card count in this quality plus one. A click
        // opens playback with the activity's whole current source list.
        LinearLayout copies=(LinearLayout)providerLayout.findViewWithTag("copies");int copyNumber=copies.getChildCount()+1;FrameLayout card=new FrameLayout(activity);ThemeKit.style(card,0);card.setId(View.generateViewId());card.setTag(source);card.setContentDescription(provider+" "+SourceInfo.QUALITIES[quality]+" copy "+copyNumber+" "+SourceInfo.size(source));card.setPadding(activity.dp(12),activity.dp(7),activity.dp(12),activity.dp(7));card.setOnClickListener(view->PluginPlaybackActivity.open(activity,meta,source,activity.currentSources));
        // Copies sit side by side in the default horizontal row, each with weight 1 so they share
        // the width. Middle ellipsizing keeps the file extension visible.
        LinearLayout column=new LinearLayout(activity);column.setOrientation(LinearLayout.VERTICAL);LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);TextView title=activity.label(provider+" · Copy "+copyNumber,13);title.setPadding(0,0,activity.dp(8),0);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);title.setTypeface(null,Typeface.BOLD);header.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView size=activity.label(SourceInfo.size(source),13);size.setTextColor(0xff5cecff);size.setTypeface(null,Typeface.BOLD);size.setPadding(0,0,0,0);header.addView(size);column.addView(header);TextView details=activity.label(SourceInfo.details(source),12);details.setPadding(0,activity.dp(5),0,0);details.setTextColor(0xffc4d8e6);column.addView(details);String file=SourceInfo.filename(source);if(!file.isEmpty()){TextView filename=activity.label(file,10);filename.setPadding(0,activity.dp(4),0,0);filename.setTextColor(0xff9eb5c9);filename.setSingleLine(true);filename.setEllipsize(TextUtils.TruncateAt.MIDDLE);column.addView(filename);}card.addView(column,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER_VERTICAL));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,activity.dp(78),1);params.setMargins(activity.dp(3),0,activity.dp(3),activity.dp(7));copies.addView(card,params);cards.put(source,card);refresh();}
    /**
     * Totals come from cards, so pruned sources drop out of the counts. A section shows only if it
     * has cards and matches the filter.
     */
    void refresh(){int[] totals=new int[5];for(PluginSource source:cards.keySet())totals[SourceInfo.quality(source)]++;for(int quality=0;quality<5;quality++){headings[quality].setText(SourceInfo.QUALITIES[quality]+" · "+totals[quality]+" working copies");filters[quality+1].setText(SourceInfo.QUALITIES[quality]+" "+totals[quality]);sections[quality].setVisibility(totals[quality]>0&&(selected<0||selected==quality)?View.VISIBLE:View.GONE);}filters[0].setText("All "+cards.size());link();}
    /**
     * Treats each provider's copies row as one grid row, ordered by quality and then provider, and
     * wires up, down, left and right focus between cards.
     */
    void link(){
        ArrayList<ArrayList<View>> rows = new ArrayList<>();
        for (int q=0;q<5;q++) {
            if (sections[q].getVisibility()!=View.VISIBLE) continue;
            for (LinearLayout provider : providerRows[q].values()) {
                LinearLayout copies = (LinearLayout) provider.findViewWithTag("copies");
                ArrayList<View> copyViews = new ArrayList<>();
                for (int index=0;index<copies.getChildCount();index++) copyViews.add(copies.getChildAt(index));
                // A provider block emptied by prune keeps its heading but gets no row here.
                if (!copyViews.isEmpty()) rows.add(copyViews);
            }
        }
        for (int rowIndex=0; rowIndex<rows.size(); rowIndex++) {
            ArrayList<View> row = rows.get(rowIndex);
            for (int copyIndex=0; copyIndex<row.size(); copyIndex++) {
                View view=row.get(copyIndex);
                // Left and right are clamped, so focus stays put at the row ends.
                view.setNextFocusLeftId(row.get(Math.max(0, copyIndex-1)).getId());
                view.setNextFocusRightId(row.get(Math.min(row.size()-1, copyIndex+1)).getId());
                int upId;
                // The top row leads up to the highlighted filter button; selected -1 maps to All.
                if (rowIndex==0) upId = filters[selected + 1].getId();
                else {
                    ArrayList<View> previous = rows.get(rowIndex-1);
                    // The column is clamped to the shorter row. Copy index 2 under a row of two
                    // cards moves up to index 1.
                    upId = previous.get(Math.min(copyIndex, previous.size()-1)).getId();
                }
                view.setNextFocusUpId(upId);
                int downId;
                // The bottom row points down to itself, so focus can't fall off the grid.
                if (rowIndex==rows.size()-1) downId = view.getId();
                else {
                    ArrayList<View> next = rows.get(rowIndex+1);
                    downId = next.get(Math.min(copyIndex, next.size()-1)).getId();
                }
                view.setNextFocusDownId(downId);
            }
        }
        // With no cards, the filter buttons keep whatever down target they already had.
        for (Button filter : filters) if (!rows.isEmpty()) filter.setNextFocusDownId(rows.get(0).get(0).getId());
    }
    /**
     * Iterating over a copy lets cards be removed mid-loop. Dropping the source from
     * currentSources keeps it out of the list later passed to playback.
     */
    void prune(){for(PluginSource source:new ArrayList<>(cards.keySet()))if(SourceProbe.failedRecently(activity,source.stream.optString("url"))){View card=cards.remove(source);if(card.getParent() instanceof ViewGroup)((ViewGroup)card.getParent()).removeView(card);activity.currentSources.remove(source);}refresh();}
}
