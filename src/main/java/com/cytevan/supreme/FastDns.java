/*
 * Picks which server endpoint a playlist logs in through, by probing candidates in parallel and
 * keeping the ones that return a verified account. Endpoint lists come from a server catalogue
 * cached in shared preferences or, before any catalogue is stored, from the playlist's own url,
 * category_sync and dns fields, each normalised by strip. A forced per-playlist choice narrows the
 * list to one endpoint. scan gives each endpoint the playlist's credentials, runs probes on a
 * shared pool of eight daemon threads, and returns the verified logins as Hits sorted by response
 * time. The Scan is handed to the caller before probing starts, so another thread can close it;
 * closing bumps the round counter so in-flight probes discard their results.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FastDns {
    /**
     * Receives the Scan before any probe is submitted, so the caller holds a handle to close while
     * scan is still blocking.
     */
    public interface Started { void accept(Scan scan); }
    /**
     * BUDGET and RECOVERY_BUDGET are wall-clock limits in milliseconds for the quick and recovery
     * rounds; HIT_GRACE is how long a quick round keeps collecting after a hit.
     */
    public static final int BUDGET=1500,RECOVERY_BUDGET=6000,HIT_GRACE=100,LOGIN_TIMEOUT=4000;
    /**
     * The queue holds 128 tasks and uses AbortPolicy, so once eight probes run and 128 wait,
     * submit throws and round records ProbeQueueBusy for that seed; core threads time out after 20
     * idle seconds, leaving no threads between scans.
     */
    static final ThreadPoolExecutor workers=new ThreadPoolExecutor(8,8,20,TimeUnit.SECONDS,new LinkedBlockingQueue<>(128),r->{
        Thread t=new Thread(r,"SupremeDnsProbe"); t.setDaemon(true); return t;},new ThreadPoolExecutor.AbortPolicy());
    static {workers.allowCoreThreadTimeOut(true);}

    /**
     * One verified login: the credentialed URL probed, milliseconds from probe start to acceptance
     * including JSON parsing, and the user_info object.
     */
    public static final class Hit { public final String url; public final long millis; public final JSONObject account;
        Hit(String u, long ms, JSONObject a) {url=u; millis=ms; account=a;}}
    /**
     * State shared by the scanning thread, probe workers and whoever calls close.
     */
    public static final class Scan implements AutoCloseable {
        /**
         * Appended only by the thread running round, and read once scan has returned.
         */
        public final ArrayList<Hit> working=new ArrayList<>();
        /**
         * Error names written by probes from worker threads; the value is always 1, so the map
         * acts as a concurrent set.
         */
        public final ConcurrentHashMap<String,Integer> errors=new ConcurrentHashMap<>();
        final List<HttpURLConnection> active=Collections.synchronizedList(new ArrayList<>());
        final List<java.util.concurrent.Future<?>> jobs=Collections.synchronizedList(new ArrayList<>());
        /**
         * cancelled is set by close or on interrupt; recovered marks that the slower second round
         * was run.
         */
        public volatile boolean cancelled, recovered;
        /**
         * round is a generation counter: each round claims ++round and probes compare against the
         * current value, so any increment makes outstanding probes return null; tested counts
         * submitted probes and completed counts results taken, across both rounds.
         */
        volatile long deadline=SystemClock.elapsedRealtime()+BUDGET; volatile int round; public int tested, completed; public long elapsed;
        Scan(){}
        /**
         * Cancels every submitted future with interruption, then copies the connection list under
         * its lock and disconnects outside it, so disconnect calls do not hold the list lock.
         */
        void stopRound(){ synchronized(jobs){for(java.util.concurrent.Future<?> f:jobs)f.cancel(true); jobs.clear();}
            ArrayList<HttpURLConnection> snapshot; synchronized(active){snapshot=new ArrayList<>(active); active.clear();}
            for(HttpURLConnection c:snapshot)c.disconnect();}
        /**
         * Returns at once; the stop work runs on a daemon thread so a UI thread does not block on
         * disconnects.
         */
        @Override public void close() { cancelled=true; round++; Thread t=new Thread(this::stopRound,"SupremeDnsCancel"); t.setDaemon(true); t.start();}
    }

    /**
     * Holds catalog, catalog_known and catalog_at.
     */
    static SharedPreferences prefs(Context context){return context.getSharedPreferences("supreme_dns_fast",Context.MODE_PRIVATE);}
    // Normalises an endpoint (optionally prefixed with "label@@") to scheme://host[:port]/path, or "" when invalid.
    static String strip(String raw){ if(raw==null)return ""; int marker=raw.indexOf("@@"); String value=(marker<0?raw:raw.substring(marker+2)).trim();
        if(value.isEmpty())return ""; if(!value.contains("://"))value="http://"+value;
        // Non-http(s) schemes, a missing host and any user-info all give "".
        try {Uri u=Uri.parse(value); if(!("http".equalsIgnoreCase(u.getScheme())||"https".equalsIgnoreCase(u.getScheme()))||u.getHost()==null||u.getHost().isEmpty()||u.getUserInfo()!=null)return "";
            String path=u.getEncodedPath(); if(path==null||path.isEmpty()||path.equals("/"))path="/get.php";
            String scheme=u.getScheme().toLowerCase(Locale.ROOT); String hostName=u.getHost().toLowerCase(Locale.ROOT);
            // A host containing ':' that is not already bracketed is wrapped, so appending a port
            // keeps the authority parseable.
            if(hostName.indexOf(':')>=0&&!hostName.startsWith("["))hostName="["+hostName+"]"; int port=u.getPort();
            String authority=hostName+(port>0&&!(scheme.equals("http")&&port==80)&&!(scheme.equals("https")&&port==443)?":"+port:"");
            // Query and fragment are dropped, so differently written forms of one server reduce to
            // the same string for deduplication.
            return new Uri.Builder().scheme(scheme).encodedAuthority(authority).encodedPath(path).build().toString();
        } catch (Exception ignored){return "";}}
    /**
     * Walks arrays element by element and objects through their url field, and splits strings on
     * "||"; the insertion-ordered set keeps each endpoint at its first position.
     */
    static void seeds(Object raw,java.util.LinkedHashSet<String>set){if(raw instanceof JSONArray){JSONArray array=(JSONArray)raw; for(int index=0;index<array.length();index++)seeds(array.opt(index),set);}
        else if(raw instanceof JSONObject)seeds(((JSONObject)raw).opt("url"),set); else if(raw instanceof String)for(String entry:((String)raw).split("\\|\\|")){String clean=strip(entry); if(!clean.isEmpty())set.add(clean);}}
    /**
     * Order is url, then category_sync, then dns, so the playlist's own address comes first.
     */
    static List<String> own(JSONObject playlist){java.util.LinkedHashSet<String>set=new java.util.LinkedHashSet<>();seeds(playlist.opt("url"),set);seeds(playlist.opt("category_sync"),set);seeds(playlist.opt("dns"),set);return new ArrayList<>(set);}
    static void collectNames(Object raw,LinkedHashMap<String,String>names,String fallback){if(raw instanceof JSONArray){JSONArray array=(JSONArray)raw; for(int index=0;index<array.length();index++)collectNames(array.opt(index),names,fallback);} else if(raw instanceof JSONObject){JSONObject object=(JSONObject)raw; String label=object.optString("playlist_name",object.optString("name",fallback)).trim(); if(label.isEmpty())label=fallback; collectNames(object.opt("url"),names,label);} else if(raw instanceof String)for(String entry:((String)raw).split("\\|\\|")){int marker=entry.indexOf("@@");String label=marker>=0?entry.substring(0,marker).trim():fallback,clean=strip(entry);if(!clean.isEmpty()&&!names.containsKey(clean)&&label!=null&&!label.trim().isEmpty()&&!label.contains("://"))names.put(clean,label.trim());}}
    /**
     * Explicit _dns_names entries are stored first, so they win over every label collected
     * afterwards.
     */
    static JSONObject names(JSONObject playlist)throws Exception{LinkedHashMap<String,String>values=new LinkedHashMap<>();JSONObject map=playlist.optJSONObject("_dns_names");if(map!=null)for(java.util.Iterator<String>keys=map.keys();keys.hasNext();){String raw=keys.next(),clean=strip(raw),label=map.optString(raw);if(!clean.isEmpty()&&!label.trim().isEmpty())values.put(clean,label);}
        // category_sync and dns use an empty fallback, so only explicitly labelled entries there
        // are named; url entries fall back to the playlist name or "Playlist".
        collectNames(playlist.opt("category_sync"),values,"");collectNames(playlist.opt("dns"),values,"");String fallback=playlist.optString("playlist_name",playlist.optString("name","Playlist")).trim();if(fallback.isEmpty())fallback="Playlist";collectNames(playlist.opt("url"),values,fallback);return new JSONObject(values);}
    /**
     * Tries catalogue labels for server_id (or id), then _dns_names, then the migration-backup
     * entry with the same id, then names derived from the playlist. On an exception or a blank or
     * URL-like label it returns the playlist name, plus a 1-based position when there are several
     * endpoints; an unlisted endpoint gets position 1 because indexOf's -1 is clamped. Example:
     * third of three gives "Name · 3".
     */
    public static String endpointName(Context context,JSONObject playlist,String endpoint){String clean=strip(endpoint);try{String id=playlist.optString("server_id",playlist.optString("id"));JSONObject row=new JSONObject(prefs(context).getString("catalog","{}")).optJSONObject(id);JSONObject labels=row==null?null:row.optJSONObject("labels");String value=labels==null?"":labels.optString(clean);if(value.isEmpty()&&playlist.optJSONObject("_dns_names")!=null)value=playlist.getJSONObject("_dns_names").optString(clean);if(value.isEmpty()){JSONArray backups=new JSONObject(context.getSharedPreferences("PREF",Context.MODE_PRIVATE).getString("startup_login_migration_backup","{}")).optJSONArray("urls");if(backups!=null)for(int index=0;index<backups.length();index++){JSONObject item=backups.optJSONObject(index);if(item!=null&&id.equals(item.optString("server_id",item.optString("id")))){value=names(item).optString(clean);break;}}}if(value.isEmpty())value=names(playlist).optString(clean);if(!value.trim().isEmpty()&&!value.contains("://"))return value;}catch(Exception ignored){}List<String> endpoints=endpoints(context,playlist);String fallback=playlist.optString("playlist_name",playlist.optString("name","Playlist"));if(fallback.trim().isEmpty())fallback="Playlist";return fallback+(endpoints.size()>1?" · "+(Math.max(0,endpoints.indexOf(clean))+1):"");}
    /**
     * Reads urls, else portals, and changes nothing if both are absent; every seeds_ key is queued
     * for removal first, so servers missing from this body lose their seeds.
     */
    public static void cache(Context context,JSONObject body)throws Exception{JSONArray array=body.optJSONArray("urls");if(array==null)array=body.optJSONArray("portals");if(array==null)return;JSONObject catalog=new JSONObject();SharedPreferences values=context.getSharedPreferences("supreme_dns_force",Context.MODE_PRIVATE);android.content.SharedPreferences.Editor editor=values.edit();java.util.LinkedHashSet<String>seeds=new java.util.LinkedHashSet<>();for(String key:values.getAll().keySet())if(key.startsWith("seeds_"))editor.remove(key);
        // Playlists without an id are skipped; each row stores name, own endpoints and their
        // labels.
        for(int index=0;index<array.length();index++){JSONObject playlist=array.optJSONObject(index);if(playlist==null||playlist.optString("id").isEmpty())continue;List<String> endpoints=own(playlist);catalog.put(playlist.optString("id"),new JSONObject().put("name",playlist.optString("name")).put("endpoints",new JSONArray(endpoints)).put("labels",names(playlist)));seeds.addAll(endpoints);editor.putString("seeds_"+playlist.optString("id"),join(endpoints));}
        // The catalogue is committed synchronously and a failed commit throws before the seeds are
        // written. Each local playlist is then passed through forced, which clears forced choices
        // the new catalogue no longer lists.
        if(!prefs(context).edit().putString("catalog",catalog.toString()).putBoolean("catalog_known",true).putLong("catalog_at",System.currentTimeMillis()).commit())throw new java.io.IOException("Server catalogue save failed");editor.putString("panel_dns_seeds",join(new ArrayList<>(seeds))).commit();JSONArray local=new JSONObject(context.getSharedPreferences("PREF",Context.MODE_PRIVATE).getString("APP_INFO_MODEL","{}")).optJSONArray("urls");if(local!=null)for(int index=0;index<local.length();index++){JSONObject playlist=local.optJSONObject(index);if(playlist!=null)forced(context,playlist);}}
    /**
     * Inverse of the "||" split in seeds; an empty list gives "".
     */
    static String join(List<String>endpoints){StringBuilder out=new StringBuilder();for(String endpoint:endpoints){if(out.length()>0)out.append("||");out.append(endpoint);}return out.toString();}
    /**
     * Normalises entries and drops blanks and duplicates, keeping first order.
     */
    static List<String> array(JSONArray values){ArrayList<String>list=new ArrayList<>();if(values==null)return list;for(int index=0;index<values.length();index++){String clean=strip(values.optString(index));if(!clean.isEmpty()&&!list.contains(clean))list.add(clean);}return list;}
    /**
     * Once a catalogue has been stored (flag or timestamp), a playlist missing from it or an
     * unreadable catalogue gives an empty list; only before that does it fall back to the
     * playlist's own endpoints.
     */
    public static List<String> endpoints(Context context,JSONObject playlist){if(playlist.optBoolean("_server_unavailable",false))return new ArrayList<>();SharedPreferences values=prefs(context);boolean known=values.getBoolean("catalog_known",false)||values.getLong("catalog_at",0)>0;try{JSONObject catalog=new JSONObject(values.getString("catalog","{}"));JSONObject row=catalog.optJSONObject(playlist.optString("server_id",playlist.optString("id")));if(row!=null)return array(row.optJSONArray("endpoints"));if(known)return new ArrayList<>();}catch(Exception ignored){if(known)return new ArrayList<>();}return own(playlist);}
    /**
     * Returns the stored endpoint only while endpoints still contains it. Otherwise it returns ""
     * and deletes the key only when the list is authoritative (catalogue known or server
     * unavailable); before that the choice is kept.
     */
    public static String forced(Context context,JSONObject playlist){SharedPreferences values=context.getSharedPreferences("supreme_dns_force",Context.MODE_PRIVATE);String key="force_"+playlist.optString("id"),endpoint=strip(values.getString(key,""));if(endpoint.isEmpty())return "";if(endpoints(context,playlist).contains(endpoint))return endpoint;SharedPreferences cache=prefs(context);if(playlist.optBoolean("_server_unavailable",false)||cache.getBoolean("catalog_known",false)||cache.getLong("catalog_at",0)>0)values.edit().remove(key).commit();return "";}
    /**
     * True when no valid forced endpoint exists.
     */
    public static boolean automatic(Context context,JSONObject playlist){return forced(context,playlist).isEmpty();}
    /**
     * Automatic removes the force key and each endpoint entry stores itself; both save with apply
     * and then run changed.
     */
    public static void picker(Activity activity,JSONObject playlist,Runnable changed){List<String>endpoints=endpoints(activity,playlist);String selected=forced(activity,playlist);ArrayList<GlassCards.Entry>entries=new ArrayList<>();entries.add(new GlassCards.Entry("Automatic","Check connected servers and use the fastest verified login.",selected.isEmpty(),()->{activity.getSharedPreferences("supreme_dns_force",Context.MODE_PRIVATE).edit().remove("force_"+playlist.optString("id")).apply();changed.run();}));for(String endpoint:endpoints)entries.add(new GlassCards.Entry(endpointName(activity,playlist,endpoint),"Use this connected server only",endpoint.equals(selected),()->{activity.getSharedPreferences("supreme_dns_force",Context.MODE_PRIVATE).edit().putString("force_"+playlist.optString("id"),endpoint).apply();changed.run();}));GlassCards.modal(activity,ThemeKit.arabic(activity)?"اختر قائمة التشغيل":"Choose playlist",playlist.optString("name"),entries).show();}
    public static String credentials(String playlistUrl,String seed){Uri original=Uri.parse(playlistUrl),endpoint=Uri.parse(seed);return original.buildUpon().scheme(endpoint.getScheme()).encodedAuthority(endpoint.getEncodedAuthority()).encodedPath(endpoint.getEncodedPath()).build().toString();}
    public static String base(String playlistUrl){Uri uri=Uri.parse(playlistUrl);String path=uri.getEncodedPath();int slash=path==null?-1:path.lastIndexOf('/');return uri.buildUpon().encodedPath(slash<=0?"":path.substring(0,slash)).clearQuery().fragment(null).build().toString();}
    public static String apiBase(String value){return value.endsWith("/")?value:value+"/";}
    static String api(String playlistUrl){Uri uri=Uri.parse(playlistUrl);String path=uri.getEncodedPath();int slash=path==null?-1:path.lastIndexOf('/');String api=slash<0?"/":path.substring(0,slash+1);return uri.buildUpon().encodedPath(api+"player_api.php").clearQuery().fragment(null).appendQueryParameter("username",uri.getQueryParameter("username")).appendQueryParameter("password",uri.getQueryParameter("password")).build().toString();}
    /**
     * Quits early if cancelled, superseded or past the deadline, and caps the request timeout at
     * the remaining budget (at least 1 ms). A hit needs HTTP 200, user_info and server_info, auth
     * 1, status Active (missing counts as Active), and exp_date missing, zero or later than now in
     * seconds. Cancellation and the deadline are checked again after parsing, so late results are
     * discarded; exceptions are recorded by class name only while the generation is current.
     */
    static Hit probe(Scan scan,String seed,int generation,int timeout){long started=SystemClock.elapsedRealtime();try{if(scan.cancelled||generation!=scan.round||started>=scan.deadline)return null;int remaining=(int)Math.max(1,scan.deadline-started);Map<String,String>headers=new HashMap<>();headers.put("Accept","application/json");headers.put("User-Agent","Supreme/1");NetworkClients.Reply reply=NetworkClients.request(api(seed),null,headers,Math.min(timeout,remaining),32768,false);if(reply.code!=200){scan.errors.put("HTTP_"+reply.code,1);return null;}JSONObject root=new JSONObject(reply.text),user=root.optJSONObject("user_info");if(user==null||root.optJSONObject("server_info")==null||user.optInt("auth",0)!=1)return null;if(!user.optString("status","Active").equalsIgnoreCase("Active"))return null;long expiration=user.optLong("exp_date",0);if(expiration>0&&expiration*1000<=System.currentTimeMillis())return null;if(scan.cancelled||generation!=scan.round||SystemClock.elapsedRealtime()>scan.deadline)return null;return new Hit(seed,SystemClock.elapsedRealtime()-started,user);}catch(Exception error){if(!scan.cancelled&&generation==scan.round)scan.errors.put(error.getClass().getSimpleName(),1);return null;}}
    // Probes all seeds in parallel within the budget; a quick round keeps collecting for a short grace after the first hit, a recovery round stops at the first hit.
    static void round(Scan scan,List<String>seeds,int budget,int timeout,boolean stopAtFirst){if(scan.cancelled)return;scan.deadline=SystemClock.elapsedRealtime()+budget;int generation=++scan.round;ExecutorCompletionService<Hit>completion=new ExecutorCompletionService<>(workers);int finished=0,started=0;for(String seed:seeds){if(scan.cancelled)break;try{scan.jobs.add(completion.submit(()->probe(scan,seed,generation,timeout)));started++;}catch(RejectedExecutionException busy){scan.errors.put("ProbeQueueBusy",1);}}scan.tested+=started;long hardDeadline=scan.deadline;try{for(;finished<started&&!scan.cancelled;){long wait=Math.min(scan.deadline,hardDeadline)-SystemClock.elapsedRealtime();if(wait<=0)break;java.util.concurrent.Future<Hit>done=completion.poll(wait,TimeUnit.MILLISECONDS);if(done==null)break;scan.completed++;Hit hit=done.get();if(hit==null){finished++;continue;}scan.working.add(hit);if(!stopAtFirst){hardDeadline=Math.min(hardDeadline,SystemClock.elapsedRealtime()+HIT_GRACE);finished++;}else break;}}catch(InterruptedException ignored){Thread.currentThread().interrupt();scan.cancelled=true;}catch(Exception ignored){}finally{scan.round++;scan.stopRound();}}
    /**
     * Same scan with no endpoints excluded.
     */
    public static Scan scan(Context context,JSONObject playlist,Started started){return scan(context,playlist,started,Collections.emptySet());}
    /**
     * Blocks the calling thread for up to both budgets. A forced endpoint is tried alone,
     * otherwise every listed endpoint; excluded endpoints are compared after strip, and each
     * survivor carries the playlist's credentials.
     */
    public static Scan scan(Context context,JSONObject playlist,Started started,Set<String>ignoredEndpoints){Scan scan=new Scan();started.accept(scan);long timer=SystemClock.elapsedRealtime();String base=playlist.optString("url");String selected=forced(context,playlist);List<String>sources=selected.isEmpty()?endpoints(context,playlist):Collections.singletonList(selected);ArrayList<String>seeds=new ArrayList<>();for(String source:sources){if(ignoredEndpoints!=null&&ignoredEndpoints.contains(strip(source)))continue;seeds.add(credentials(base,source));}
        // The quick round allows 1100 ms per request within 1500 ms and keeps collecting for 100
        // ms after each hit. Only if it found nothing, was not cancelled and had seeds does a
        // recovery round run, with 3000 ms per request within 6000 ms, stopping at the first hit.
        // Each round ends by bumping the generation and stopping its jobs, and the results are
        // sorted fastest first.
        round(scan,seeds,BUDGET,1100,false);if(scan.working.isEmpty()&&!scan.cancelled&&!seeds.isEmpty()){scan.recovered=true;round(scan,seeds,RECOVERY_BUDGET,3000,true);}Collections.sort(scan.working,(a,b)->Long.compare(a.millis,b.millis));scan.elapsed=SystemClock.elapsedRealtime()-timer;return scan;}
    /**
     * Fallback order: verified hits fastest first, then in automatic mode every endpoint with
     * credentials, deduplicated and without the one already selected.
     */
    public static ArrayList<String> backups(Context context,JSONObject playlist,Scan scan,String selected){java.util.LinkedHashSet<String>values=new java.util.LinkedHashSet<>();for(Hit hit:scan.working)values.add(hit.url);if(automatic(context,playlist))for(String seed:endpoints(context,playlist))values.add(credentials(playlist.optString("url"),seed));values.remove(selected);return new ArrayList<>(values);}
    /**
     * A StartupPlaylistActivity context gets the fallback unchanged; otherwise DnsRace.choose is
     * invoked by reflection, and any failure there, including the class not loading, also returns
     * the fallback.
     */
    public static String choose(Context context,String fallbackBase){if(context instanceof StartupPlaylistActivity)return fallbackBase;try{Class<?> race=Class.forName("com.cytevan.supreme.DnsRace");Method choose=race.getMethod("choose",Context.class,String.class);return (String)choose.invoke(null,context,fallbackBase);}catch(Exception ignored){return fallbackBase;}}
    /**
     * These three forwarders act only for StartupPlaylistActivity and do nothing for any other
     * activity.
     */
    public static void track(Activity activity,Object result){if(activity instanceof StartupPlaylistActivity)((StartupPlaylistActivity)activity).dnsTrack(result);}
    public static void loginFailed(Activity activity){if(activity instanceof StartupPlaylistActivity)((StartupPlaylistActivity)activity).dnsLoginFailed();}
    public static void loginAccepted(Activity activity){if(activity instanceof StartupPlaylistActivity)((StartupPlaylistActivity)activity).dnsLoginAccepted();}
}
