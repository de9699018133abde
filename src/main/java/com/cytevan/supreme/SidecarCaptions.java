/*
 * Loads a subtitle file from a content Uri, parses it into timed cues sorted by start, and
 * overlays them as a TextView at the bottom of the activity's content view. show() must run first:
 * it fills cues, creates the view, sets running and posts tick. tick then reads the player
 * position every 200 ms and swaps the text when the active cue changes. The fields cues, text,
 * shown and running are shared by show, tick, position and clear, and clear stops the loop and
 * resets all of them.
 */
package com.cytevan.supreme;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SidecarCaptions {
    /**
     * Start and end are in milliseconds; a cue counts as active from start up to, but not
     * including, end.
     */
    static final class Cue { long start, end; String value; Cue(long s,long e,String v){start=s;end=e;value=v;} }
    final PluginPlaybackActivity playback; final java.util.ArrayList<Cue> cues = new java.util.ArrayList<>(); TextView text;
    /**
     * shown caches the text on screen, so the view is only touched when the active cue changes.
     */
    String shown = ""; boolean running;
    final Runnable tick = new Runnable(){ public void run(){
        // Returning here without reposting ends the polling loop.
        if(!running || playback.released || text==null) return;
        // The delay preference shifts captions later: with delay 500, a cue starting at 10000 ms
        // appears when the player reaches 10500 ms.
        try { long time = ((Number)PluginPlaybackActivity.invoke(playback.player,"com.google.android.exoplayer2.Player","getCurrentPosition",new Class[0])).longValue()
                - SubtitleAppearance.prefs(playback.host()).getInt("delay",0);
            position();
            // last cue whose start is not after the current time
            int high=cues.size()-1,index=-1,low=0; while(low<=high){int middle=(low+high)>>>1; if(cues.get(middle).start<=time){index=middle;low=middle+1;} else high=middle-1;}
            // Before the first cue or in a gap between cues, the result is empty text.
            String next=index>=0&&time<cues.get(index).end?cues.get(index).value:"";
            if(!next.equals(shown)){shown=next; SubtitleAppearance.content(playback.host(),text,next); text.setVisibility(next.isEmpty()?View.INVISIBLE:View.VISIBLE);}
        } catch(Exception ignored) {}
        // The repost sits outside the try, so one failed position read does not end the loop.
        playback.ui.postDelayed(this,200);
    }};
    SidecarCaptions(PluginPlaybackActivity p){playback=p;}
    /**
     * Fields are folded in base 60: "01:02:03,500" becomes 3723.5 s, which is 3723500 ms. Any
     * parse failure returns -1, which parse rejects.
     */
    static long timestamp(String v){try{String[] parts=v.trim().replace(',','.').split(":");double total=0;for(String p:parts)total=total*60d+Double.parseDouble(p);return (long)(total*1000d);}catch(Exception e){return -1;}}
    static java.util.ArrayList<Cue> parse(String input,String type){
        java.util.ArrayList<Cue> result=new java.util.ArrayList<>(); String data=input.replace("\r","").replace("\ufeff","");
        // The split limit of 10 keeps commas in the text field. Fields 1 and 2 hold start and end,
        // and brace override blocks are stripped. Cues with a bad time or with end not after start
        // are dropped.
        if(type.equals("text/x-ssa")) { for(String line:data.split("\n")) if(line.startsWith("Dialogue:")){String[] f=line.substring(9).split(",",10);if(f.length>=10){long s=timestamp(f[1]),e=timestamp(f[2]);String t=f[9].replaceAll("\\{[^}]*\\}","").replace("\\N","\n").replace("\\n","\n");if(s>=0&&e>s)result.add(new Cue(s,e,t));}} }
        else { Matcher m=Pattern.compile("(?m)^[ \\t]*((?:[0-9]{1,3}:)?[0-9]{2}:[0-9]{2}[.,][0-9]{1,3})[ \\t]+-->[ \\t]+((?:[0-9]{1,3}:)?[0-9]{2}:[0-9]{2}[.,][0-9]{1,3})[^\\n]*\\n").matcher(data); while(m.find()){int terminator=data.indexOf("\n\n",m.end()); String body=data.substring(m.end(),terminator<0?data.length():terminator).trim().replaceAll("<[^>]+>","").replace("&amp;","&").replace("&lt;","<").replace("&gt;",">").replace("&nbsp;"," "); long s=timestamp(m.group(1)),e=timestamp(m.group(2)); if(s>=0&&e>s&&!body.isEmpty())result.add(new Cue(s,e,body)); if(result.size()>=15000)break; } }
        // tick's binary search depends on this ascending start order.
        Collections.sort(result,(a,b)->Long.compare(a.start,b.start)); return result;
    }
    /**
     * Calling clear first lets a new file replace the previous one. If nothing parses, this throws
     * while text is still null, so no view is added.
     */
    void show(Uri source,String mime) throws Exception { clear(); if(source==null)return; byte[] bytes; try(InputStream in=playback.host().getContentResolver().openInputStream(source)){bytes=PluginPlaybackActivity.readSubtitle(in);} cues.addAll(parse(new String(bytes,"UTF-8"),mime)); if(cues.isEmpty()) throw new IOException("No timed captions");
        text=new TextView(playback.host()); text.setGravity(Gravity.CENTER); text.setMaxLines(4); text.setHorizontallyScrolling(false);
        text.setTextColor(Color.WHITE); text.setTextSize(22); text.setShadowLayer(3,1,2,0xFF000000); text.setPadding(PluginUi.dp(playback.host(),20),0,PluginUi.dp(playback.host(),20),0);
        // The overlay takes no focus, clicks or accessibility reads, so D-pad navigation skips it.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); text.setFocusable(false); text.setClickable(false);
        // running is set before the first post, or tick would return at once.
        FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM); layout.bottomMargin=PluginUi.dp(playback.host(),42); ((ViewGroup)playback.host().findViewById(android.R.id.content)).addView(text,layout); SubtitleAppearance.text(playback.host(),text);position();running=true;playback.ui.post(tick); Log.i("SupremeVOD","Sidecar captions active; video timeline retained; cues="+cues.size()); }
    /**
     * If the control bar can't be read, it is treated as hidden.
     */
    void position(){if(text==null)return; boolean controls=false; try{controls=((View)NativeVodBridge.get(playback.host(),"ly_control")).getVisibility()==View.VISIBLE;}catch(Exception ignored){}
        // Width is the screen width minus the editing panel width minus 40 dp, but never below 180
        // dp. At density 2, 1920 px with a 600 px panel gives 1240 px.
        FrameLayout.LayoutParams layout=(FrameLayout.LayoutParams)text.getLayoutParams(); int bottom=SubtitleAppearance.bottom(playback.host(),controls); text.setMaxWidth(Math.max(PluginUi.dp(playback.host(),180),playback.host().getResources().getDisplayMetrics().widthPixels-(SubtitleAppearance.editing.containsKey(playback.host())?SubtitleAppearance.editing.get(playback.host()):0)-PluginUi.dp(playback.host(),40)));
        // Layout params are reapplied only when a margin changed, which avoids a relayout on every
        // 200 ms tick.
        int right=SubtitleAppearance.editing.containsKey(playback.host())?SubtitleAppearance.editing.get(playback.host()):0; if(layout.bottomMargin!=bottom||layout.rightMargin!=right){layout.bottomMargin=bottom; layout.rightMargin=right; text.setLayoutParams(layout);} }
    /**
     * Stopping the loop before removing the view keeps a pending tick from touching a detached
     * TextView.
     */
    void clear(){running=false;playback.ui.removeCallbacks(tick);if(text!=null&&text.getParent() instanceof ViewGroup)((ViewGroup)text.getParent()).removeView(text);text=null;cues.clear();shown="";}
}
