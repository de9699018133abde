/*
 * Builds a custom settings page over an activity's own content and drives its D-pad focus,
 * reaching into the host activity by reflection for its setting list and handlers. apply hides the
 * first content child, reads the stored theme, and lays out either a two-column scrolling tile
 * grid or a ring of orbit items around a logo. It then wires explicit next-focus ids between the
 * tiles and the two header buttons. handleKey uses those ids to move focus itself and turns centre
 * or enter into clicks. tile builds each entry and its click behaviour, and the helpers put, dp,
 * field and invoke position views and reach private members.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class SettingsLayouts {
    /**
     * Static, so the resume callback in screen is registered at most once for as long as this
     * class stays loaded, however many activities call screen.
     */
    private static boolean lifecycleRegistered;

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.0, dp(activity, 12)
     * returns 24.
     */
    static int dp(Activity activity, float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared on a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object target, String name) throws Exception {
        Field field=target.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(target);
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Matches on name and parameter count only, taking the first declared method that fits,
        // and searches only the exact runtime class; overloads with equal arity are not told
        // apart.
        for(Method method:target.getClass().getDeclaredMethods()) if(method.getName().equals(name)&&method.getParameterTypes().length==args.length){method.setAccessible(true); return method.invoke(target,args);}
        // The exception message is the method name, so a failed lookup can be told apart from a
        // failure inside the invoked method.
        throw new Exception(name);
    }

    /**
     * The corner radius is given in dp and the stroke is always 1dp wide.
     */
    static GradientDrawable panel(int color,int stroke,int radius,Activity activity){GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(activity,radius)); g.setStroke(dp(activity,1),stroke); return g;}

    /** Applies the themed background to the host activity and re-applies it whenever a live, movie or series screen resumes. */
    public static void screen(Activity activity){
        // Views are looked up by resource name, so a layout that lacks live_preview_scrim or
        // image_bg is skipped by the null checks below.
        MenuNavigation.enter(activity);
        MenuPerformance.apply(activity);
        android.view.View scrim=activity.findViewById(activity.getResources().getIdentifier("live_preview_scrim","id",activity.getPackageName()));
        if(scrim!=null) scrim.setBackgroundColor(0x330A101A);
        // The callback calls screen again on every resume of an activity whose simple class name
        // is LiveActivity, MovieActivity or SeriesActivity; the flag is already set by then, so no
        // second callback is added.
        if(!lifecycleRegistered){lifecycleRegistered=true;activity.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks(){public void onActivityCreated(Activity a,Bundle b){} public void onActivityStarted(Activity a){} public void onActivityStopped(Activity a){} public void onActivitySaveInstanceState(Activity a,Bundle b){} public void onActivityDestroyed(Activity a){} public void onActivityPaused(Activity a){} public void onActivityResumed(Activity a){String n=a.getClass().getSimpleName();if(n.equals("LiveActivity")||n.equals("MovieActivity")||n.equals("SeriesActivity"))screen(a);}});}
        android.view.View bg=activity.findViewById(activity.getResources().getIdentifier("image_bg","id",activity.getPackageName()));
        // An ImageView gets the theme drawable as its image, centre-cropped; any other view gets
        // it as its background.
        if(bg instanceof ImageView){ImageView iv=(ImageView)bg;iv.setImageDrawable(ThemeKit.background(activity));iv.setScaleType(ImageView.ScaleType.CENTER_CROP);}
        else if(bg!=null)bg.setBackground(ThemeKit.background(activity));
    }

    public static void apply(Activity activity){
        try{
            ViewGroup root=(ViewGroup)activity.findViewById(android.R.id.content);
            // Removing the previous page by tag lets apply rebuild in place, which the theme
            // button relies on.
            View old=root.findViewWithTag("supreme_settings"); if(old!=null)root.removeView(old);
            // The original content is hidden rather than removed, so the catch block can show it
            // again.
            if(root.getChildCount()>0) root.getChildAt(0).setVisibility(View.GONE);
            // The modulo folds the stored int to two themes; a stored 3 reads as 1.
            int theme=activity.getSharedPreferences("PREF",Activity.MODE_PRIVATE).getInt("supreme_settings_theme",0)%2;
            // Screen size in dp: 1920 px at density 2 gives w = 960.
            int w=Math.round(activity.getResources().getDisplayMetrics().widthPixels/activity.getResources().getDisplayMetrics().density);
            int h=Math.round(activity.getResources().getDisplayMetrics().heightPixels/activity.getResources().getDisplayMetrics().density);
            FrameLayout page=new FrameLayout(activity); page.setTag("supreme_settings");
            page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,theme==0?new int[]{0xFF07152F,0xFF102C50,0xFF030B19}:new int[]{0xFF001019,0xFF00383C,0xFF010B12}));
            root.addView(page,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            Button back=PluginUi.button(activity,"‹ Back",()->activity.onBackPressed()); back.setTag("settings_back"); put(activity,page,back,18,12,84,38);
            TextView title=PluginUi.label(activity,"Settings",23); title.setGravity(Gravity.CENTER); put(activity,page,title,w/2-90,12,180,38);
            // Writes the other theme (1 - theme), then calls apply again, which replaces this page
            // with one built in the new layout.
            Button themeBtn=PluginUi.button(activity,theme==0?"Theme: Blue Tiles":"Theme: Aurora Orbit",()->{activity.getSharedPreferences("PREF",Activity.MODE_PRIVATE).edit().putInt("supreme_settings_theme",1-theme).apply();apply(activity);}); themeBtn.setTag("settings_theme"); put(activity,page,themeBtn,w-245,12,225,38);
            // settingLists is read from the activity by reflection, and each item is queried
            // through invoke by method name.
            List<?> all=(List<?>)field(activity,"settingLists"); ArrayList<Object> items=new ArrayList<>();
            // Items at these positions are left out of both layouts.
            for(Object item:all){int p=((Number)invoke(item,"getPosition")).intValue(); if(p==19||p==20||p==2||p==15||p==11)continue; items.add(item);}
            ArrayList<View> rendered=new ArrayList<>(); int[] tileColors={0xFFC56AFF,0xFF52BAFF,0xFF00E9C5,0xFFFFB34D,0xFFFF70BB,0xFF54D7FF,0xFFFF6D88};
            if(theme==0){
                ScrollView scroll=new ScrollView(activity); scroll.setTag("settings_scroll"); scroll.setFocusable(false);
                // The scroll area starts at (35, 65) dp and fills the width less 70 dp and the
                // height less 78 dp.
                LinearLayout content=new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(activity,8),dp(activity,8),dp(activity,8),dp(activity,8)); scroll.addView(content); put(activity,page,scroll,35,65,w-70,h-78); LinearLayout row=null;
                // A new row starts on each even index, so row is set before its first use. Each
                // tile is (w-100)/2 dp wide; for w = 960 that is 430 dp.
                for(int i=0;i<items.size();i++){if(i%2==0){row=new LinearLayout(activity);content.addView(row);} View t=tile(activity,items.get(i),tileColors[i%tileColors.length],false); rendered.add(t); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(activity,(w-100)/2),dp(activity,64)); lp.setMargins(dp(activity,5),dp(activity,5),dp(activity,5),dp(activity,5)); row.addView(t,lp);}
            } else {
                // The ring radius is the smaller of 27% of the width and half the height left
                // after 220 dp. For w = 960 and h = 540 this gives min(259.2, 160) = 160, centred
                // at (480, 294).
                float cx=w/2f,cy=h/2f+24,r=Math.min(w*.27f,(h-220)/2f);
                View ring=new View(activity);GradientDrawable rg=new GradientDrawable();rg.setShape(GradientDrawable.OVAL);rg.setColor(0x0900DCE5);rg.setStroke(dp(activity,1),0x6655E8ED);ring.setBackground(rg);put(activity,page,ring,Math.round(cx-r),Math.round(cy-r),Math.round(r*2),Math.round(r*2));
                // The colour matrix scales each RGB channel by 1.15 and adds 8, brightening the
                // logo. The page's content description starts at orbit-right.
                FrameLayout center=new FrameLayout(activity);center.setLayerType(View.LAYER_TYPE_SOFTWARE,null);center.setBackground(new OrbitGlow(0xFF00EAFF,true));ImageView logo=new ImageView(activity);logo.setImageResource(activity.getResources().getIdentifier("home_logo","drawable",activity.getPackageName()));logo.setScaleType(ImageView.ScaleType.FIT_CENTER);ColorMatrix logoMatrix=new ColorMatrix(new float[]{1.15f,0,0,0,8,0,1.15f,0,0,8,0,0,1.15f,0,8,0,0,0,1,0});logo.setColorFilter(new ColorMatrixColorFilter(logoMatrix));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);lp.setMargins(dp(activity,10),dp(activity,10),dp(activity,10),dp(activity,10));center.addView(logo,lp);put(activity,page,center,Math.round(cx-65),Math.round(cy-65),130,130);page.setContentDescription("orbit-right");int[] orbitColors={0xFFCB44FF,0xFF3AABFF,0xFF00FFAD,0xFFFF55C8,0xFFFFFF42,0xFF00EAFF,0xFFFFA238,0xFFFF4C6E};
                // Angles start at -90° (top) and step evenly clockwise; with 8 items, i = 2 lands
                // at 0°, to the right of centre. The tile t is never added to the page: orbitItem
                // copies its tag and description and forwards clicks to it. On focus the item
                // grows to 1.18× and its tint moves halfway to white (0xFF00EAFF becomes red 127).
                // Index 0 and index exactly size/2 leave the description unchanged. Labels sit on
                // an ellipse with horizontal radius r+79 and vertical radius r+51.
                for(int i=0;i<items.size();i++){final int index=i;double a=(-90.0+(i*360.0/items.size()))*Math.PI/180.0;Object item=items.get(i);int accent=orbitColors[i%orbitColors.length];View t=tile(activity,item,accent,true);FrameLayout orbitItem=new FrameLayout(activity);orbitItem.setId(View.generateViewId());orbitItem.setTag(t.getTag());orbitItem.setContentDescription(t.getContentDescription());orbitItem.setFocusable(true);orbitItem.setFocusableInTouchMode(true);orbitItem.setClickable(true);orbitItem.setLayerType(View.LAYER_TYPE_SOFTWARE,null);orbitItem.setBackground(new OrbitGlow(accent,false));ImageView icon=new ImageView(activity);icon.setImageResource(((Number)invoke(item,"getImage_url")).intValue());icon.setColorFilter(accent);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);ip.setMargins(dp(activity,12),dp(activity,12),dp(activity,12),dp(activity,12));orbitItem.addView(icon,ip);orbitItem.setOnClickListener(v->t.performClick());orbitItem.setOnHoverListener((v,e)->{if(e.getAction()==android.view.MotionEvent.ACTION_HOVER_ENTER)v.requestFocus();return false;});orbitItem.setOnFocusChangeListener((v,f)->{v.setBackground(new OrbitGlow(accent,f));v.animate().scaleX(f?1.18f:1f).scaleY(f?1.18f:1f).setDuration(120).start();icon.setColorFilter(f?Color.rgb((Color.red(accent)+255)/2,(Color.green(accent)+255)/2,(Color.blue(accent)+255)/2):accent);if(f&&index>0&&index<items.size()/2)page.setContentDescription("orbit-right");else if(f&&index>items.size()/2)page.setContentDescription("orbit-left");});put(activity,page,orbitItem,Math.round((float)Math.cos(a)*r+cx-32),Math.round(cy+(float)Math.sin(a)*r-32),64,64);rendered.add(orbitItem);TextView label=PluginUi.label(activity,((Number)invoke(item,"getPosition")).intValue()==13?"App player":String.valueOf(invoke(item,"getName")),11);label.setPadding(0,0,0,0);label.setTextColor(0xFFF4FFFF);label.setGravity(Gravity.CENTER);label.setMaxLines(2);label.setTypeface(null,Typeface.BOLD);put(activity,page,label,Math.round((float)Math.cos(a)*(r+79)+cx-42),Math.round(cy+(float)Math.sin(a)*(r+51)-18),84,36);}
            }
            // Grid links: tiles in the first row go up to back (i = 0) or theme (i = 1). Otherwise
            // tiles move two indices up or down and one step sideways within a row. At an edge a
            // tile points to itself, so focus stays put.
            if(theme==0)
            for(int i=0;i<rendered.size();i++){View t=rendered.get(i);t.setNextFocusUpId(i<2?(i==0?back:themeBtn).getId():rendered.get(i-2).getId());t.setNextFocusDownId(i+2<rendered.size()?rendered.get(i+2).getId():t.getId());t.setNextFocusLeftId(i%2==1?rendered.get(i-1).getId():t.getId());t.setNextFocusRightId(i%2==0&&i+1<rendered.size()?rendered.get(i+1).getId():t.getId());}
            else{for(View t:rendered){
                // Link each orbit item to its nearest neighbour in every D-pad direction, penalising sideways offset.
                int[]dirs={KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT};
                // Centres come from the pixel margins that put set. Because UP < DOWN < LEFT in
                // key codes, direction < LEFT selects a vertical move, whose lateral offset is
                // |dx|. Candidates less than 5dp ahead are skipped, the item itself included. For
                // an up move with dx = 30 and dy = -100, the score is 104.4 + 51 = 155.4. With no
                // candidate, best stays the item itself, except that up falls back to the theme
                // button.
                for(int direction:dirs){float ax=((FrameLayout.LayoutParams)t.getLayoutParams()).leftMargin+t.getLayoutParams().width/2f,ay=((FrameLayout.LayoutParams)t.getLayoutParams()).topMargin+t.getLayoutParams().height/2f;View best=t;double bestDistance=Double.MAX_VALUE;for(View c:rendered){float bx=((FrameLayout.LayoutParams)c.getLayoutParams()).leftMargin+c.getLayoutParams().width/2f,by=((FrameLayout.LayoutParams)c.getLayoutParams()).topMargin+c.getLayoutParams().height/2f,dx=bx-ax,dy=by-ay,dir=direction==KeyEvent.KEYCODE_DPAD_UP?-dy:direction==KeyEvent.KEYCODE_DPAD_DOWN?dy:direction==KeyEvent.KEYCODE_DPAD_LEFT?-dx:dx,lateral=direction<KeyEvent.KEYCODE_DPAD_LEFT?Math.abs(dx):Math.abs(dy);if(dir<dp(activity,5)) continue;double distance=Math.hypot(dx,dy)+lateral*1.7;if(distance<bestDistance){bestDistance=distance;best=c;}}if(direction==KeyEvent.KEYCODE_DPAD_UP&&best==t)best=themeBtn;if(direction==KeyEvent.KEYCODE_DPAD_UP)t.setNextFocusUpId(best.getId());if(direction==KeyEvent.KEYCODE_DPAD_DOWN)t.setNextFocusDownId(best.getId());if(direction==KeyEvent.KEYCODE_DPAD_LEFT)t.setNextFocusLeftId(best.getId());if(direction==KeyEvent.KEYCODE_DPAD_RIGHT)t.setNextFocusRightId(best.getId());}
            }}
            // Header links keep focus from leaving the header sideways or upwards.
            back.setNextFocusUpId(back.getId()); back.setNextFocusLeftId(back.getId()); back.setNextFocusRightId(themeBtn.getId()); themeBtn.setNextFocusLeftId(back.getId()); themeBtn.setNextFocusRightId(themeBtn.getId()); themeBtn.setNextFocusUpId(themeBtn.getId());
            // From the theme button, down goes to the second grid tile (or the only one) but to
            // the top orbit item. Focus is posted so it is requested after the page is attached.
            // With no items there are no down links and no initial focus.
            if(!rendered.isEmpty()){back.setNextFocusDownId(rendered.get(0).getId()); themeBtn.setNextFocusDownId(rendered.get(theme==0?Math.min(1,rendered.size()-1):0).getId()); page.post(()->rendered.get(0).requestFocus());}
        }catch(Exception e){Log.e("SupremeSettings","Unable to apply settings",e);ViewGroup r=(ViewGroup)activity.findViewById(android.R.id.content);View p=r.findViewWithTag("supreme_settings");if(p!=null)r.removeView(p);if(r.getChildCount()>0)r.getChildAt(0).setVisibility(View.VISIBLE);}
    }

    /**
     * Only consumes keys while the page is shown and the window has focus; handled keys are
     * DPAD_UP through DPAD_CENTER, plus ENTER. Focus outside the page is pulled to back first.
     * Centre and enter click only on ACTION_UP but consume both actions. Arrows move only on
     * ACTION_DOWN, following the explicit next-focus id looked up inside the page, and scroll the
     * target into view.
     */
    public static boolean handleKey(Activity activity,KeyEvent event){ViewGroup root=(ViewGroup)activity.findViewById(android.R.id.content);ViewGroup page=(ViewGroup)root.findViewWithTag("supreme_settings");if(page==null||!page.isShown()||!activity.hasWindowFocus())return false;int key=event.getKeyCode();if(key<KeyEvent.KEYCODE_DPAD_UP||key>KeyEvent.KEYCODE_DPAD_CENTER&&key!=KeyEvent.KEYCODE_ENTER)return false;View focus=activity.getCurrentFocus();if(focus==null||!inside(focus,page)){View first=page.findViewWithTag("settings_back");if(first!=null)first.requestFocus();focus=activity.getCurrentFocus();}if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){if(event.getAction()==KeyEvent.ACTION_UP&&focus!=null)focus.performClick();return true;}if(event.getAction()!=KeyEvent.ACTION_DOWN||focus==null)return true;int nextId=key==KeyEvent.KEYCODE_DPAD_UP?focus.getNextFocusUpId():key==KeyEvent.KEYCODE_DPAD_DOWN?focus.getNextFocusDownId():key==KeyEvent.KEYCODE_DPAD_LEFT?focus.getNextFocusLeftId():focus.getNextFocusRightId();View next=page.findViewById(nextId);if(next!=null&&next.isShown()&&next.isFocusable()){next.requestFocus();next.requestRectangleOnScreen(new android.graphics.Rect(0,0,next.getWidth(),next.getHeight()),false);}return true;}

    /**
     * Walks up parents until it reaches the given group or a non-View parent, such as the window
     * root.
     */
    static boolean inside(View v,ViewGroup parent){while(v!=null){if(v==parent)return true;ViewParent p=v.getParent();v=p instanceof View?(View)p:null;}return false;}

    /**
     * Gives the view an id when it has none, so focus links can name it. Margins act as absolute
     * x/y positions within the FrameLayout.
     */
    static void put(Activity activity,FrameLayout panel,View view,int x,int y,int width,int height){if(view.getId()==View.NO_ID)view.setId(View.generateViewId());FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(activity,width),dp(activity,height));lp.leftMargin=dp(activity,x);lp.topMargin=dp(activity,y);panel.addView(view,lp);}

    /**
     * Position 13 is always labelled App player. The focused state is listed first, so a view both
     * focused and pressed shows the focused panel. Position 8 asks for confirmation, then calls
     * ClearHistoryChannels on the activity. Positions 19 and 20 both store the chosen index under
     * supreme_home_theme. Other positions call the activity's lambda$onCreate$0 with the item, the
     * position and true. Any exception shows a toast.
     */
    static View tile(Activity activity,Object item,int accent,boolean radial)throws Exception{String name=((Number)invoke(item,"getPosition")).intValue()==13?"App player":String.valueOf(invoke(item,"getName"));int image=((Number)invoke(item,"getImage_url")).intValue();final int position=((Number)invoke(item,"getPosition")).intValue();LinearLayout row=new LinearLayout(activity);row.setId(View.generateViewId());row.setGravity(Gravity.CENTER_VERTICAL);ThemeKit.style(row,0);StateListDrawable focus=new StateListDrawable();focus.addState(new int[]{android.R.attr.state_focused},panel(0xFF234D70,accent,radial?30:10,activity));focus.addState(new int[]{android.R.attr.state_pressed},panel(0xFF30638B,0xFFFFFFFF,10,activity));focus.addState(new int[0],panel(radial?0xCC001C25:0xFF10213A,radial?accent:0xFF264C79,radial?30:10,activity));row.setBackground(focus);ImageView icon=new ImageView(activity);icon.setImageResource(image);icon.setColorFilter(accent);row.addView(icon,new LinearLayout.LayoutParams(dp(activity,radial?24:28),dp(activity,radial?24:28)));TextView label=PluginUi.label(activity,name,radial?12:14);label.setPadding(dp(activity,8),0,0,0);label.setGravity(Gravity.CENTER_VERTICAL);label.setMaxLines(2);row.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.setTag("setting_"+position);row.setContentDescription(name);row.setOnClickListener(v->{try{if(position==13){DialogStyle.builder(new AlertDialog.Builder(activity).setTitle("App player").setMessage("Movies and episodes always play inside Supreme using the built-in player.").setPositiveButton("OK",null));return;}if(position==8){DialogStyle.show(new AlertDialog.Builder(activity).setTitle("Clear channel history?").setMessage("Remove recently watched channels from this playlist?").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->{try{invoke(activity,"ClearHistoryChannels");}catch(Exception ignored){Toast.makeText(activity,"History could not be cleared",Toast.LENGTH_SHORT).show();}}).create());return;}if(position==19||position==20){DialogStyle.builder(new AlertDialog.Builder(activity).setTitle(position==19?"Home theme":"Screen background").setItems(ThemeKit.HOME_NAMES,(d,w)->{activity.getSharedPreferences("PREF",Activity.MODE_PRIVATE).edit().putInt("supreme_home_theme",w).apply();Toast.makeText(activity,"Appearance updated",Toast.LENGTH_SHORT).show();}));return;}invoke(activity,"lambda$onCreate$0",item,position,true);}catch(Exception ignored){Toast.makeText(activity,"Unable to open setting",Toast.LENGTH_SHORT).show();}});return row;}
}
