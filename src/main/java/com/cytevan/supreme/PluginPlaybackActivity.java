/*
 * Plays one stream full-screen with ExoPlayer, reached entirely through reflection, and lets the
 * user add downloaded subtitles. onCreate reads a JSON "stream" extra, builds the player with any
 * proxy request headers, restores a saved position and starts a once-a-second error poll. onPause
 * saves the position under the same preference key, and onDestroy stops everything. Subtitle
 * downloads run on one background thread and hand their result to the main-thread handler. There,
 * a request counter and the released flag drop results that are stale or that arrive after
 * teardown.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginPlaybackActivity extends Activity {
    /**
     * Held as Object because every player call goes through invoke or call by class name.
     */
    Object player;
    View playerView;
    JSONArray availableSubtitles;
    TextView status;
    Activity nativeHost;
    /**
     * Context used for the subtitle dialog and the cache directory: nativeHost when set, otherwise
     * this activity.
     */
    Activity host() {
        return nativeHost == null ? this : nativeHost;
    }
    String mediaUrl;
    SidecarCaptions sidecar;
    boolean resumeOnForeground;
    /**
     * Generation counter: each download takes the next value, and a result is applied only if the
     * counter still matches, so only the most recent choice wins. onDestroy bumps it too.
     */
    int subtitleRequest;
    boolean released;
    Runnable embeddedAction;
    /**
     * Set by the error poll so that SourceProbe.markFailure runs at most once per activity, even
     * though the notice is refreshed every second.
     */
    boolean failureMarked;
    /**
     * URLs of subtitle downloads that failed, added on the main thread.
     */
    final Set<String> failedSubtitles = new HashSet<>();
    /**
     * A single thread, so subtitle downloads run one at a time in the order they were requested.
     */
    final java.util.concurrent.ExecutorService subtitlesNet = java.util.concurrent.Executors.newSingleThreadExecutor();
 final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Accepts only http or https URIs that have a host; a parse exception counts as rejection.
     */
    static boolean web(String u) { try { Uri uri=Uri.parse(u); return ("https".equals(uri.getScheme())||"http".equals(uri.getScheme()))&&uri.getHost()!=null; } catch (Exception e) { return false; } }
    /**
     * Starts the activity named by the class string, not this class. It passes the serialized
     * choice from VodSources.direct plus title fields, and a missing "name" falls back to "Video".
     */
    public static void open(Activity host, JSONObject media, PluginSource best, List<PluginSource> choices) {
        host.startActivity(new Intent().setClassName(host, "com.fenvozo.livestore.activities.MoviePlayerActivity")
                .putExtra("stream", VodSources.direct(host, media, best, choices).toString())
                .putExtra("title", media.optString("name", "Video"))
                .putExtra("name", media.optString("name", "Video"))
                .putExtra("description", media.optString("description", ""))
                .putExtra("tmdb_id", media.optString("id", "")));
    }
    /**
     * Resolves the method on the named class or interface, so Player methods work on any
     * implementation. Reflection failures propagate to the caller.
     */
    static Object invoke(Object target, String className, String methodName, Class<?>[] types, Object... args) throws Exception { return Class.forName(className).getMethod(methodName, types).invoke(target, args); }
    void call(String method, Class<?>[] types, Object... args) throws Exception { invoke(player, "com.google.android.exoplayer2.Player", method, types, args); }
    @Override protected void onCreate(Bundle state) {
        // Immersive sticky full-screen hides the system bars until the user swipes, and the screen
        // is kept on during playback.
        super.onCreate(state); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(0xFF000000); setContentView(root);
        status=PluginUi.label(this,"Loading source…",18); status.setGravity(Gravity.CENTER);
        try {
            // A missing or malformed extra, or a URL that web rejects, throws here and lands in
            // the catch below before any player exists.
            JSONObject stream=new JSONObject(getIntent().getStringExtra("stream")); mediaUrl=stream.optString("url"); if (!web(mediaUrl)) throw new IllegalArgumentException();
            Class<?> builderType=Class.forName("com.google.android.exoplayer2.ExoPlayer$Builder");Object builder=builderType.getConstructor(Context.class).newInstance(this);
            // Walks behaviorHints.proxyHeaders.request; each missing level yields null, so no
            // custom header setup happens.
            JSONObject hints=stream.optJSONObject("behaviorHints"), proxy=hints==null?null:hints.optJSONObject("proxyHeaders"), request=proxy==null?null:proxy.optJSONObject("request");
            // Copies each header into an HTTP data source factory, wraps it in a default data
            // source factory and installs it as the builder's media source factory. This must
            // precede build, since the builder fixes its factory then.
            if (request!=null) { HashMap<String,String> headers=new HashMap<>(); Iterator<String> keys=request.keys(); while(keys.hasNext()) { String key=keys.next(); headers.put(key, request.optString(key)); } Object http=Class.forName("com.google.android.exoplayer2.upstream.DefaultHttpDataSource$Factory").getConstructor().newInstance(); http.getClass().getMethod("setDefaultRequestProperties", Map.class).invoke(http, headers); Object mediaFactory=Class.forName("com.google.android.exoplayer2.source.DefaultMediaSourceFactory").getConstructor(Context.class).newInstance(this); mediaFactory.getClass().getMethod("setDataSourceFactory", Class.forName("com.google.android.exoplayer2.upstream.DataSource$Factory")).invoke(mediaFactory, Class.forName("com.google.android.exoplayer2.upstream.DefaultDataSourceFactory").getConstructor(Context.class, Class.forName("com.google.android.exoplayer2.upstream.DataSource$Factory")).newInstance(this, http)); builderType.getMethod("setMediaSourceFactory", Class.forName("com.google.android.exoplayer2.source.MediaSource$Factory")).invoke(builder, mediaFactory); }
            player=builderType.getMethod("build").invoke(builder);
            Class<?> viewType=Class.forName("com.google.android.exoplayer2.ui.StyledPlayerView"); playerView=(View)viewType.getConstructor(Context.class).newInstance(this);
            viewType.getMethod("setPlayer", Class.forName("com.google.android.exoplayer2.Player")).invoke(playerView, player); root.addView(playerView, new FrameLayout.LayoutParams(-1,-1));
            // Reflection failure here is ignored so the view still works where this method is
            // absent.
            try { viewType.getMethod("setShowSubtitleButton", boolean.class).invoke(playerView, true); } catch (Exception ignored) {}
            Class<?> itemType=Class.forName("com.google.android.exoplayer2.MediaItem$Builder");Object item=itemType.getConstructor().newInstance();itemType.getMethod("setUri", String.class).invoke(item,mediaUrl);
            // Subtitles are read before prepare; if setup fails earlier, availableSubtitles stays
            // null and no Subtitles button appears.
            availableSubtitles=stream.optJSONArray("subtitles");item=itemType.getMethod("build").invoke(item);call("setMediaItem",new Class[]{Class.forName("com.google.android.exoplayer2.MediaItem")},item);call("prepare",new Class[0]);
            // The key is the hex hash of the URL, the same key onPause writes, so reopening the
            // same URL resumes at its saved millisecond position.
            long prior=getSharedPreferences("plugin_resume",0).getLong(Integer.toHexString(mediaUrl.hashCode()),0L);
            // seekTo runs only for a positive saved position, but play runs every time.
            if (prior > 0) call("seekTo",new Class[]{long.class},prior); call("play",new Class[0]);
            // The status label is added hidden here; the error poll below reuses it to show the
            // playback notice.
            root.addView(status,new FrameLayout.LayoutParams(-1,PluginUi.dp(this,60),Gravity.CENTER));status.setVisibility(View.GONE);
            // Poll once a second for a player error and show a notice when playback fails.
            ui.postDelayed(new Runnable() { @Override public void run() { if (released || isFinishing()) return; try { if (invoke(player,"com.google.android.exoplayer2.Player","getPlayerError",new Class[0])!=null) { if (!failureMarked) { failureMarked=true; SourceProbe.markFailure(PluginPlaybackActivity.this, mediaUrl); } status.setText("Playback unavailable. Go back and choose another source."); status.setBackgroundColor(0xCC111827); status.setVisibility(View.VISIBLE); } } catch (Exception ignored) {} ui.postDelayed(this,1000); } }, 1000);
        } catch (Exception e) { status.setText("This source could not be opened. Go back and choose another source.");
            // Any setup failure shows the message full-screen in place of the player.
            root.addView(status,new FrameLayout.LayoutParams(-1,-1)); }
            // The Back button is added whether or not setup succeeded, so the user can always
            // leave.
            Button back=PluginUi.button(this,"‹ Back",this::finish); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(PluginUi.dp(this,90),PluginUi.dp(this,40),Gravity.TOP|Gravity.LEFT); lp.leftMargin=PluginUi.dp(this,12);lp.topMargin=PluginUi.dp(this,12); root.addView(back,lp);
            // Shown only when the stream listed at least one subtitle.
            if (availableSubtitles!=null && availableSubtitles.length()>0) { Button subtitles=PluginUi.button(this,"Subtitles",this::subtitleMenu); FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(PluginUi.dp(this,120),PluginUi.dp(this,40),Gravity.TOP|Gravity.RIGHT); sp.rightMargin=PluginUi.dp(this,12);sp.topMargin=PluginUi.dp(this,12); root.addView(subtitles,sp); }
            if (playerView!=null) playerView.requestFocus();
    }
    /**
     * Consumes both the down and the up of Back but finishes only on the down, so the up never
     * reaches the default handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){if(e.getKeyCode()==KeyEvent.KEYCODE_BACK){if(e.getAction()==KeyEvent.ACTION_DOWN)finish();return true;}return super.dispatchKeyEvent(e);}
    @Override protected void onPause() { super.onPause();
        // Remembers whether playback was running so onResume can restart it. State 4 is
        // ExoPlayer's ended state, stored as 0 so a finished video starts over; a negative
        // position is clamped to 0.
        try { resumeOnForeground=Boolean.TRUE.equals(invoke(player,"com.google.android.exoplayer2.Player","getPlayWhenReady",new Class[0])); long position=((Number)invoke(player,"com.google.android.exoplayer2.Player","getCurrentPosition",new Class[0])).longValue();int state=((Number)invoke(player,"com.google.android.exoplayer2.Player","getPlaybackState",new Class[0])).intValue();getSharedPreferences("plugin_resume",0).edit().putLong(Integer.toHexString(mediaUrl.hashCode()),state==4?0:Math.max(0,position)).apply();call("pause",new Class[0]); }
        catch (Exception ignored) {} }
    /**
     * Resumes only if playback was running at pause, and clears the flag so a later resume does
     * not restart a video the user paused.
     */
    @Override protected void onResume() { super.onResume();if(resumeOnForeground){resumeOnForeground=false;try{call("play",new Class[0]);}catch(Exception ignored){}}}
    /**
     * released and the bumped counter make pending subtitle callbacks do nothing. shutdownNow
     * interrupts the download thread, and removing all handler messages stops the error poll
     * before the player is released.
     */
    @Override protected void onDestroy() { released=true;subtitleRequest++;subtitlesNet.shutdownNow();ui.removeCallbacksAndMessages(null); try { call("release",new Class[0]); } catch (Exception ignored) {} player=null; super.onDestroy(); }
    /**
     * Reads "lang", then "language", then "und", in lower case, and folds some three-letter codes
     * to two letters, e.g. "fre" gives "fr". Unknown codes pass through unchanged.
     */
    static String language(JSONObject sub){String lang=sub.optString("lang",sub.optString("language","und")).toLowerCase(java.util.Locale.ROOT);if(lang.equals("ara")||lang.equals("ar"))return"ar";if(lang.equals("eng")||lang.equals("en"))return"en";if(lang.equals("fre")||lang.equals("fra"))return"fr";if(lang.equals("ger")||lang.equals("deu"))return"de";if(lang.equals("spa"))return"es";return lang;}
    /**
     * Uses Locale's English display name, e.g. "fr" gives "French"; "und" and codes with no
     * display name are handled explicitly.
     */
    static String languageName(String code){if(code.equals("und"))return"Unspecified";String name=new Locale(code).getDisplayLanguage(Locale.ENGLISH);return name.isEmpty()?code:name;}
    void subtitleMenu() { SubtitlePanel.open(this); }
    /**
     * Numbers the options per provider, so two from provider A and one from B read "A · Option 1",
     * "A · Option 2", "B · Option 1", with any release name appended. "Languages" returns to the
     * language menu.
     */
    void subtitleSources(String language,ArrayList<JSONObject> options){String[] labels=new String[options.size()];HashMap<String,Integer> providerOptions=new HashMap<>();for(int i=0;i<options.size();i++){JSONObject option=options.get(i);String provider=option.optString("_provider",option.optString("name","Subtitle"));int index=providerOptions.containsKey(provider)?providerOptions.get(provider)+1:1;providerOptions.put(provider,index);String release=option.optString("release",option.optString("fileName",option.optString("filename","")));labels[i]=provider+" · Option "+index+(release.isEmpty()?"":" · "+release);}DialogStyle.builder(new AlertDialog.Builder(new android.view.ContextThemeWrapper(host(),android.R.style.Theme_Material_Dialog_Alert)).setTitle(languageName(language)+" subtitles").setItems(labels,(dialog,which)->downloadSubtitle(options.get(which))).setNegativeButton("Languages",(dialog,which)->subtitleMenu()));}
    /**
     * Reads in 8 KiB chunks and throws before writing a chunk that would take the total past
     * 4,000,000 bytes, which caps decompressed size.
     */
    static byte[] readSubtitle(java.io.InputStream source)throws Exception{ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] chunk=new byte[8*1024];for(;;){int read=source.read(chunk);if(read==-1)return output.toByteArray();if(output.size()+read>4000000)throw new IOException("Subtitle limit");output.write(chunk,0,read);}}
    /**
     * The download rewrites a "/subtitle/" path into a "/subtitles/" Referer without ".zip" for
     * one host, and rejects non-200 replies. Gzip is then unpacked, followed by zip, then
     * BOM-marked UTF-16 is decoded. Otherwise it tries strict UTF-8, falling back to windows-1256
     * for Arabic and windows-1252 otherwise. Empty, HTML-like or JSON-like text is rejected. Logs
     * show the HTTP code but not other messages.
     */
    void downloadSubtitle(JSONObject subtitle){int request=++subtitleRequest;status.setText("Loading subtitles…");status.setVisibility(View.VISIBLE);subtitlesNet.execute(()->{try{String source=subtitle.optString("url");if(!web(source))throw new IOException("Subtitle address");URL url=new URL(source);HashMap<String,String> headers=new HashMap<>();headers.put("User-Agent","Stremio/4.4");if(url.getHost().contains("yifysubtitles")&&url.getPath().startsWith("/subtitle/"))headers.put("Referer","https://"+url.getHost()+url.getPath().replace("/subtitle/","/subtitles/").replaceFirst("\\.zip$",""));NetworkClients.Reply reply=NetworkClients.request(source,null,headers,20000,2000000);if(reply.code!=200)throw new IOException("Subtitle HTTP "+reply.code);byte[] content=reply.bytes;
        // gzip magic bytes
        if(content.length>2&&(content[0]&255)==31&&(content[1]&255)==139){try(java.io.ByteArrayInputStream memory=new java.io.ByteArrayInputStream(content);java.util.zip.GZIPInputStream zipped=new java.util.zip.GZIPInputStream(memory)){content=readSubtitle(zipped);}}
        // zip archive: take the first subtitle file among the first 30 entries
        if(content.length>3&&content[0]=='P'&&content[1]=='K'){boolean found=false;try(java.io.ByteArrayInputStream memory=new java.io.ByteArrayInputStream(content);java.util.zip.ZipInputStream archive=new java.util.zip.ZipInputStream(memory)){int scanned=0;for(java.util.zip.ZipEntry entry;(entry=archive.getNextEntry())!=null&&scanned++<30;){String name=entry.getName().toLowerCase(java.util.Locale.ROOT);if(!entry.isDirectory()&&(name.endsWith(".srt")||name.endsWith(".vtt")||name.endsWith(".ass")||name.endsWith(".ssa"))){content=readSubtitle(archive);found=true;break;}}}if(!found)throw new IOException("Empty subtitle archive");}String text;if(content.length>1&&(content[0]&255)==0xFF&&(content[1]&255)==0xFE)text=new String(content,"UTF-16LE");else if(content.length>1&&(content[0]&255)==0xFE&&(content[1]&255)==0xFF)text=new String(content,"UTF-16BE");else{try{text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content)).toString();}catch(Exception encoding){text=new String(content,subtitle.optString("lang").toLowerCase(java.util.Locale.ROOT).startsWith("ar")?"windows-1256":"windows-1252");}}text=text.replace("\uFEFF","").trim();if(text.isEmpty()||text.toLowerCase(java.util.Locale.ROOT).startsWith("<html")||text.startsWith("{"))throw new IOException("Invalid subtitle");String mime=text.startsWith("WEBVTT")?"text/vtt":text.contains("[Script Info]")?"text/x-ssa":"application/x-subrip";File file=new File(host().getCacheDir(),"plugin-subtitle-"+Integer.toHexString(source.hashCode())+(mime.equals("text/vtt")?".vtt":mime.equals("text/x-ssa")?".ass":".srt"));try(FileOutputStream output=new FileOutputStream(file)){output.write(text.getBytes("UTF-8"));}ui.post(()->{if(!released&&request==subtitleRequest){try{applySubtitle(Uri.fromFile(file),mime,subtitle.optString("lang","und"));status.setVisibility(View.GONE);}catch(Exception ignored){status.setText("Subtitles could not be applied. Choose another source.");}}});}catch(Exception error){android.util.Log.w("SupremeVOD","Subtitle download failed: "+error.getClass().getSimpleName()+" "+(error.getMessage()==null||!error.getMessage().startsWith("Subtitle HTTP")?"invalid or unavailable subtitle":error.getMessage()));ui.post(()->{if(!released&&request==subtitleRequest){failedSubtitles.add(subtitle.optString("url"));status.setText("Subtitle source unavailable. Choose another option from this language.");}});}});}
 /**
  * Shows the file through SidecarCaptions, created on first use, then disables ExoPlayer track
  * type 3, text, so embedded captions do not draw as well. Exceptions reach the caller's message.
  */
 void applySubtitle(Uri uri,String mime,String language)throws Exception{if(sidecar==null)sidecar=new SidecarCaptions(this);sidecar.show(uri,mime);Object parameters=invoke(player,"com.google.android.exoplayer2.Player","getTrackSelectionParameters",new Class[0]);Object builder=parameters.getClass().getMethod("buildUpon").invoke(parameters);builder.getClass().getMethod("setTrackTypeDisabled",int.class,boolean.class).invoke(builder,3,true);parameters=builder.getClass().getMethod("build").invoke(builder);call("setTrackSelectionParameters",new Class[]{Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters")},parameters);}
 /**
  * VoiceInput.result gets the first look; a true return means it consumed the result.
  */
 @Override protected void onActivityResult(int code,int result,android.content.Intent data){if(VoiceInput.result(this,code,result,data))return;super.onActivityResult(code,result,data);}
}
