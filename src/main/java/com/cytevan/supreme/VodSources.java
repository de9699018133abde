/*
 * Keeps a small registry of source sessions, each keyed by a hash of media type, id and addon
 * URLs, and reuses a live session for up to five minutes. A session sends provider stream
 * requests, subtitle requests and an optional metadata request to shared thread pools. It files
 * the returned rows into per-quality, per-provider queues and probes candidates until the
 * requested quality has enough verified sources. State is guarded by the session's monitor, and
 * listeners hear of changes through a debounced post to the main thread. Callers request a
 * quality, read the verified sources, may expand or reject them, and export the chosen one.
 */
package com.cytevan.supreme;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// One source session per media item and addon set, shared across activities.
// Provider queries, probing and subtitle collection continue in the session.
public final class VodSources {
    /**
     * The pools are shared by every session: four provider fetches, two probes, two subtitle
     * fetches and one metadata fetch can run at a time.
     */
    static final ExecutorService FETCH=Executors.newFixedThreadPool(4),PROBE=Executors.newFixedThreadPool(2),
            SUBS=Executors.newFixedThreadPool(2),META=Executors.newFixedThreadPool(1);
    /**
     * changed() posts listener callbacks through this handler so they run on the main thread.
     */
    static final Handler MAIN=new Handler(Looper.getMainLooper());
    /**
     * Insertion order doubles as age order, so eviction removes the first key.
     */
    static final LinkedHashMap<String,Session> SESSIONS=new LinkedHashMap<>();
    /**
     * Returns the cached session for the same type, id and addon URLs in the same order, unless it
     * is closed or five minutes old. Otherwise it creates, registers and starts a new session.
     */
    static synchronized Session create(Context c,JSONObject meta,String id,List<StremioActivity.Addon> all){
        String logical=meta.optString("type")+":"+id;
        for(StremioActivity.Addon a:all)logical+="|"+a.url;
        // A name-based UUID gives identical inputs the same fixed-length key, whatever the number
        // of addons.
        String key=UUID.nameUUIDFromBytes(logical.getBytes(StandardCharsets.UTF_8)).toString();
        Session s=SESSIONS.get(key);
        // elapsedRealtime keeps counting through sleep, so the 300000 ms age limit holds even
        // while the device is asleep.
        if(s!=null&&!s.closed&&SystemClock.elapsedRealtime()-s.created<5*60*1000L)return s;
        s=new Session(c.getApplicationContext(),key,meta,id,all);
        // Removed first, so a recreated session moves to the newest position.
        SESSIONS.remove(key);
        SESSIONS.put(key,s);
        // Low-RAM devices keep at most two sessions and others four. Evicted sessions are marked
        // closed, so their workers stop adding results.
        int limit=((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice()?2:4;
        while(SESSIONS.size()>limit){String old=SESSIONS.keySet().iterator().next();SESSIONS.remove(old).closed=true;}
        // The session starts only after it is registered and eviction has run.
        s.start();
        return s;
    }
    // Builds a local session from an already chosen plugin source and its
    // alternatives, grouped by resolution, and exports the chosen source.
    static synchronized JSONObject direct(Context c,JSONObject meta,PluginSource initial,
            List<PluginSource> additional){
        // A random key means create() never reuses a direct session and each call gets its own.
        String key="direct:"+UUID.randomUUID();
        try{
            // The copy lets the local-session flag be added without changing the caller's metadata
            // object.
            JSONObject directMeta=new JSONObject(meta.toString()).put("_localSession",true);
            // With an empty addon list and no start() call, the session fetches nothing, and its
            // sources come only from the given list.
            Session s=new Session(c.getApplicationContext(),key,directMeta,meta.optString("id"),new ArrayList<>());
            for(PluginSource ps:additional){
                int quality=SourceInfo.resolution(ps);
                // Resolutions outside the four slots fall back to slot 1; for example, -1 lands in
                // good[1].
                if(quality<0||quality>3)quality=1;
                s.good[quality].add(ps);
            }
            SESSIONS.put(key,s);
            // Direct sessions evict down to a fixed four, whatever the device's RAM class.
            while(SESSIONS.size()>4){String old=SESSIONS.keySet().iterator().next();SESSIONS.remove(old).closed=true;}
            int quality=SourceInfo.resolution(initial);
            // The chosen source's resolution is clamped the same way before it is exported. Any
            // failure above returns the source's raw stream instead.
            return s.export(initial,quality>=0&&quality<=3?quality:1);
        }catch(Exception e){return initial.stream;}
    }
    /**
     * Returns null once a session has been evicted.
     */
    synchronized static Session get(String key){return SESSIONS.get(key);}

    /**
     * Per-quality arrays have four slots, 0 to 3, but request() and expand() act only on slots 1
     * to 3.
     */
    public static final class Session{
        final Context c;final String key,id;final ArrayList<StremioActivity.Addon> providers;
        final long created=SystemClock.elapsedRealtime();
        /**
         * Maps each provider name to its pending candidates in arrival order. The linked map keeps
         * provider order stable, so next() breaks ties toward the earlier provider.
         */
        final LinkedHashMap<String,java.util.ArrayDeque<PluginSource>>[] queues=new LinkedHashMap[4];
        /**
         * Holds the sources that passed a probe, per quality.
         */
        final ArrayList<PluginSource>[] good=new ArrayList[4];
        /**
         * tried holds URLs already sent for probing. releases holds the provider and release pairs
         * already accepted, so each provider keeps one copy of a release per quality.
         */
        final HashSet<String>[] tried=new HashSet[4],releases=new HashSet[4];
        /**
         * attempts counts the candidates taken from each provider's queue. checking counts each
         * provider's probes still running.
         */
        final HashMap<String,Integer>[] attempts=new HashMap[4],checking=new HashMap[4];
        /**
         * inFlight is capped at 3 by pump(). targets holds the desired verified count, and
         * expanded records whether expand() lifted the cap to the source limit.
         */
        final int[] inFlight=new int[4],targets=new int[4];final boolean[] expanded=new boolean[4];
        /**
         * Keys have the form "quality|provider" and count the variants accepted from that
         * provider.
         */
        final HashMap<String,Integer> variantCounters=new HashMap<>();
        final ArrayList<JSONObject> subtitles=new ArrayList<>();final HashSet<String> subtitleUrls=new HashSet<>();
        /**
         * Listeners are held weakly and pruned once collected. The TreeMap keeps provider states
         * sorted by provider name.
         */
        final ArrayList<WeakReference<Runnable>> listeners=new ArrayList<>();final TreeMap<String,String> providerStates=new TreeMap<>();
        /**
         * wanted stays -1 until request() is called, and until then fetch, probe and reject paths
         * never pump. manifestsPending keeps exhausted() false while it is above zero.
         */
        volatile JSONObject meta;boolean closed,notifyPending;volatile int manifestsPending;int pendingProviders,wanted=-1;
        /**
         * Stops the same addon URL from being fetched twice, whether it arrives through start() or
         * providersUpdated().
         */
        final HashSet<String> startedProviders=new HashSet<>();
        Session(Context c,String k,JSONObject m,String id,List<StremioActivity.Addon> p){
            this.c=c;key=k;meta=m;this.id=id;providers=new ArrayList<>(p);
            for(int i=0;i<4;i++){queues[i]=new LinkedHashMap<>();good[i]=new ArrayList<>();tried[i]=new HashSet<>();releases[i]=new HashSet<>();
                attempts[i]=new HashMap<>();checking[i]=new HashMap<>();}
        }
        synchronized void listen(Runnable r){listeners.add(new WeakReference<>(r));}
        synchronized void unlisten(Runnable r){
            java.util.Iterator<WeakReference<Runnable>> i=listeners.iterator();
            while(i.hasNext()){Runnable x=i.next().get();if(x==null||x==r)i.remove();}
        }
        void changed(){
            // Coalesces bursts of changes into one listener notification after 80 ms.
            synchronized(this){if(notifyPending||closed)return;notifyPending=true;}
            // Live listeners are copied under the lock and run outside it, so callbacks never hold
            // the session monitor.
            MAIN.postDelayed(()->{
                ArrayList<Runnable> live=new ArrayList<>();synchronized(this){notifyPending=false;if(closed)return;
                java.util.Iterator<WeakReference<Runnable>> i=listeners.iterator();
                while(i.hasNext()){Runnable r=i.next().get();if(r==null)i.remove();else live.add(r);}}
                for(Runnable r:live)r.run();
            },80);
        }
        /**
         * Clears providers and adds each addon back through addProvider(), so every addon passes
         * the same filter and URL check. It fetches metadata only when no runtime is known.
         */
        void start(){
            ArrayList<StremioActivity.Addon> snapshot=new ArrayList<>(providers);providers.clear();
            for(StremioActivity.Addon a:snapshot)addProvider(a);
            if(meta.optString("runtime").isEmpty())META.execute(()->{
                String type=meta.optString("type","movie");
                // Addons are tried in order, and the first non-null meta object wins. Failures are
                // ignored and the next addon is tried.
                for(StremioActivity.Addon a:snapshot)
                        if(a.error.isEmpty()&&StremioActivity.resource(a.manifest,"meta",type,
                        meta.optString("id",id)))
                    try{JSONObject m=StremioActivity.fetch(a.base+"/meta/"+StremioActivity.enc(type)
                        +"/"+StremioActivity.enc(meta.optString("id",id))+".json").optJSONObject("meta");
                        // Swapping meta changes later reads, such as the runtime that check()
                        // passes to the probe.
                        if(m!=null){meta=m;break;}}catch(Exception ignored){}
            });
            changed();
        }
        /**
         * Ignores null, closed, disallowed or already-started addons. An addon with an error is
         * marked Unavailable. Otherwise a stream fetch is queued when the addon serves the id, or
         * an alternate id is possible, and a subtitle fetch when subtitles are declared.
         */
        synchronized void addProvider(StremioActivity.Addon a){
            if(a==null||closed||!AppConfig.allows(a,meta.optString("type","movie"),SourceLanguages.anime(meta,id))||
                    !startedProviders.add(a.url))return;
            providers.add(a);
            String type=meta.optString("type","movie");
            if(!a.error.isEmpty()){providerStates.put(a.name,"Unavailable");}
            else {
                boolean direct=StremioActivity.resource(a.manifest,"stream",type,id),
                        transferred=!direct&&AnimeIds.canAlternate(meta,id,type,a.manifest);
                // Every increment here is matched by the decrement in fetchProvider(), which runs
                // even after a failed request.
                if(direct||transferred){pendingProviders++;providerStates.put(a.name,"Loading");
                    FETCH.execute(()->fetchProvider(a,type));}
                if(StremioActivity.resource(a.manifest,"subtitles",type,id))SUBS.execute(()->fetchSubtitles(a,type));
            }
            changed();
        }
        /**
         * Records how many manifests are still loading, so exhausted() waits for them, then adds
         * the addon and refills the wanted quality.
         */
        synchronized void providersUpdated(StremioActivity.Addon a,int manifests){
            manifestsPending=manifests;addProvider(a);if(wanted>=0)pump(wanted);changed();
        }
        /**
         * The state stays Unavailable if any request throws. When the direct query adds nothing,
         * the alternate id is queried if it differs and the addon serves it.
         */
        void fetchProvider(StremioActivity.Addon a,String type){
            String state="Unavailable";
            try{
                JSONArray rows=null;
                if(StremioActivity.resource(a.manifest,"stream",type,id))
                    rows=StremioActivity.fetch(a.base+"/stream/"+StremioActivity.enc(type)+"/"
                            +StremioActivity.enc(id)+".json").optJSONArray("streams");
                int added=enqueueRows(a,rows);
                if(added==0&&!closed){
                    AnimeIds.Target target=AnimeIds.alternate(meta,id,type);
                    if(target!=null&&!target.id.equals(id)&&StremioActivity.resource(a.manifest,"stream",
                            target.kind,target.id)){
                        rows=StremioActivity.fetch(a.base+"/stream/"+StremioActivity.enc(target.kind)+"/"
                                +StremioActivity.enc(target.id)+".json").optJSONArray("streams");
                        added=enqueueRows(a,rows);
                    }
                }
                // The label reflects the last response: Ready if any row was queued, "No links" if
                // that response was empty or missing, or "No supported quality" otherwise.
                if(added>0)state="Ready";
                else state=rows==null||rows.length()==0?"No links":"No supported quality";
            }catch(Exception ignored){}
            // This runs on every path, because the exceptions above are caught, which keeps
            // exhausted() accurate.
            synchronized(this){pendingProviders--;providerStates.put(a.name,state);
                Log.i("SupremeVOD","Provider "+a.name+": "+state+"; still loading="+pendingProviders);
                if(wanted>=0)pump(wanted);}changed();
        }

        /**
         * Adds at most 240 rows per response, skipping non-feature rows, rejected languages,
         * non-web URLs and URLs repeated within this response. Each provider's queue holds at most
         * 60 per quality. Returns the number added.
         */
        int enqueueRows(StremioActivity.Addon a,JSONArray rows){
                    HashSet<String> local=new HashSet<>();int added=0,unknownProbes=0;
                    for(int j=0;rows!=null&&j<rows.length()&&added<240;j++){
                        if(closed)return added;
                        JSONObject o=rows.optJSONObject(j);
                        if(o==null||SourceProbe.nonFeature(o)||
                                !SourceLanguages.accepts(o,SourceLanguages.anime(meta,id))||
                                !PluginPlaybackActivity.web(o.optString("url"))||!local.add(o.optString("url")))continue;
                        PluginSource ps=new PluginSource(a.name,o);int quality=SourceInfo.quality(ps);
                // Rows without a quality tag are resolved by probing, at most
                // three per provider response.
                if(quality==4&&unknownProbes++<3)quality=ResolutionProbe.resolve(o);
                        // Slot 0 and the untagged value 4 are dropped here; for example, a fourth
                        // untagged row keeps 4 and is skipped.
                        if(quality<1||quality>3)continue;
                        synchronized(this){
                            if(!queues[quality].containsKey(a.name))queues[quality].put(a.name,new java.util.ArrayDeque<>());
                            if(queues[quality].get(a.name).size()<60){
                                // Pumping as each row lands starts probes before the whole
                                // response has been read.
                                queues[quality].get(a.name).add(ps);added++;if(wanted>=0)pump(wanted);}
                        }changed();
                    }
                    return added;
        }
        /**
         * Keeps at most 240 entries from the response, skips URLs any provider has already given,
         * and tags each entry with its provider. A failed request leaves the list unchanged and
         * sends no notification.
         */
        void fetchSubtitles(StremioActivity.Addon a,String type){
            try{JSONArray arr=StremioActivity.fetch(a.base+"/subtitles/"+StremioActivity.enc(type)+"/"
                    +StremioActivity.enc(id)+".json").optJSONArray("subtitles");
                synchronized(this){
                    for(int i=0;arr!=null&&i<arr.length()&&i<240;i++){JSONObject s=arr.optJSONObject(i);
                        if(s==null||!PluginPlaybackActivity.web(s.optString("url"))||
                                !subtitleUrls.add(s.optString("url")))continue;
                        s.put("_provider",a.name);subtitles.add(s);}
                }changed();
            }catch(Exception ignored){}
        }

        /**
         * Only the requested quality gets a background target and the others drop to 0, so pump()
         * stops sending new probes for them. Probes already running still finish.
         */
        synchronized void request(int quality){if(quality<1||quality>3)return;wanted=quality;
            for(int i=0;i<4;i++)targets[i]=i==quality?AppConfig.backgroundTargets(c):0;
            pump(quality);changed();}
        /**
         * Raises the target to the source limit when more sources are enabled, otherwise to the
         * background target, and pumps without notifying listeners.
         */
        void expand(int quality){synchronized(this){if(quality<1||quality>3)return;expanded[quality]=true;
            targets[quality]=AppConfig.moreSources(c)?AppConfig.sourceLimit(c):AppConfig.backgroundTargets(c);pump(quality);}}

        /**
         * Hides URLs that recently failed a probe but leaves them in good.
         */
        synchronized ArrayList<PluginSource> verified(int quality){
            ArrayList<PluginSource> out=new ArrayList<>();
            for(PluginSource ps:good[quality])if(!SourceProbe.failedRecently(c,ps.stream.optString("url")))out.add(ps);
            return out;
        }
        synchronized int candidates(int quality){int n=0;for(java.util.ArrayDeque<PluginSource> d:queues[quality].values())n+=d.size();return n;}
        /**
         * True only when no manifests or providers are loading, no probe runs at this quality, and
         * either nothing is queued or no provider is eligible in next().
         */
        synchronized boolean exhausted(int quality){
            return manifestsPending==0&&pendingProviders==0&&inFlight[quality]==0&&
                    (candidates(quality)==0||next(quality,true)==null);}

        /**
         * Callers hold the session lock. It picks the provider with the lowest load, active*100 +
         * attempts, where active counts running probes plus verified sources. Providers with 80
         * attempts or 20 active are skipped. For example, A with one verified source and 5
         * attempts scores 105, and B with 30 attempts scores 30, so B wins.
         */
        PluginSource next(int quality,boolean peek){
            String best=null;int bestLoad=Integer.MAX_VALUE;
            for(java.util.Map.Entry<String,java.util.ArrayDeque<PluginSource>> e:queues[quality].entrySet()){
                if(e.getValue().isEmpty())continue;int attemptCount=attempts[quality].containsKey(e.getKey())?
                        attempts[quality].get(e.getKey()):0;if(attemptCount>=80)continue;
                int active=checking[quality].containsKey(e.getKey())?checking[quality].get(e.getKey()):0;
                for(PluginSource v:good[quality])if(v.provider.equals(e.getKey()))active++;
                if(active>=20)continue;int load=active*100+attemptCount;
                if(load<bestLoad){best=e.getKey();bestLoad=load;}
            }
            if(best==null)return null;
            // A peek neither removes the candidate nor counts an attempt.
            if(peek)return queues[quality].get(best).peek();
            PluginSource taken=queues[quality].get(best).poll();
            attempts[quality].put(best,(attempts[quality].containsKey(best)?attempts[quality].get(best):0)+1);
            return taken;
        }
        /**
         * True when some provider has queued candidates, no probe running, no verified source at
         * this quality and fewer than 80 attempts. This lets pump() probe past the target to reach
         * more providers.
         */
        boolean diversity(int quality){
            for(String p:queues[quality].keySet())if(!queues[quality].get(p).isEmpty()&&
                    !(checking[quality].containsKey(p)&&checking[quality].get(p)>0)){
                boolean verified=false;for(PluginSource v:good[quality])if(p.equals(v.provider))verified=true;
                if(!verified&&(attempts[quality].get(p)==null||attempts[quality].get(p)<80))return true;
            }return false;
        }
        /**
         * Dispatches while open, targeted, below the cap and below 3 in flight, and either under
         * target or diversity() wants more. For example, with a target of 2, one verified and one
         * in flight, only diversity() allows another probe.
         */
        void pump(int quality){synchronized(this){while(!closed&&targets[quality]>0&&
                good[quality].size()+inFlight[quality]<(expanded[quality]?AppConfig.sourceLimit(c):
                Math.max(1,AppConfig.backgroundTargets(c)))&&(good[quality].size()+inFlight[quality]<targets[quality]||
                diversity(quality))&&inFlight[quality]<3){
            PluginSource ps=next(quality,false);if(ps==null)return;String url=ps.stream.optString("url");
            // A URL already tried at this quality or recently failed is skipped, though next() has
            // already counted the attempt.
            if(!tried[quality].add(url)||SourceProbe.failedRecently(c,url))continue;
            // These counters rise before dispatch, and check() lowers them when the probe ends.
            inFlight[quality]++;checking[quality].put(ps.provider,(checking[quality].containsKey(ps.provider)?checking[quality].get(ps.provider):0)+1);
            PROBE.execute(()->check(quality,ps));}}}

        void check(int quality,PluginSource ps){
            // Passes the runtime minutes from the metadata on to the probe.
            try{java.util.regex.Matcher m=java.util.regex.Pattern.compile("[0-9]+").matcher(
                    meta.optString("runtime",""));if(m.find())ps.stream.put("_featureMinutes",
                    Integer.parseInt(m.group()));}catch(Exception ignored){}
            // The blocking probe runs on a probe thread outside the session lock.
            boolean ok=SourceProbe.available(c,ps.stream);
            Log.i("SupremeVOD","Probe "+ps.provider+" "+SourceInfo.QUALITIES[quality]+
                    ": "+(ok?"verified":ps.stream.optString("_probeFailure","unavailable")));
            // The counters are lowered even for a closed session or a failed probe, so the
            // in-flight cap frees up.
            synchronized(this){inFlight[quality]--;checking[quality].put(ps.provider,Math.max(0,checking[quality].get(ps.provider)-1));
                // The release key is added last, so a source refused for being closed, failed or
                // over the limit does not mark its release as taken.
                if(!closed&&ok&&good[quality].size()<AppConfig.sourceLimit(c)&&
                        releases[quality].add(ps.provider+"|"+SourceInfo.releaseKey(ps))){
                    ps.videoBytes=SourceInfo.bytes(ps);String label=quality+"|"+ps.provider;
                    int variant=variantCounters.containsKey(label)?variantCounters.get(label)+1:1;
                    variantCounters.put(label,variant);
                    // Stable variant label: provider letter, short provider code,
                    // counter with A/B suffix and a hash of the release.
                    try{String prefix=ps.provider.toLowerCase(java.util.Locale.ROOT).contains("cineprime")?"C":
                            (ps.provider.toLowerCase(java.util.Locale.ROOT).contains("bungo")||
                             ps.provider.toLowerCase(java.util.Locale.ROOT).contains("bongo"))?"B":"S";
                        String clean=ps.provider.replaceAll("[^A-Za-z0-9]","").toUpperCase(java.util.Locale.ROOT);
                        // For example, "My Source!" becomes "MYSOURCE", which is cut to "MYSO".
                        if(clean.length()>4)clean=clean.substring(0,4);
                        // The same provider and release always give the same six-character mark.
                        String mark=UUID.nameUUIDFromBytes((ps.provider+SourceInfo.releaseKey(ps))
                                .getBytes(StandardCharsets.UTF_8)).toString().substring(0,6)
                                .toUpperCase(java.util.Locale.ROOT);
                        // Variants 1 and 2 give "01A" and "01B", and variant 3 gives "02A".
                        ps.stream.put("_variantMark",prefix+"-"+clean+"-"+
                                String.format(java.util.Locale.US,"%02d",(variant-1)/2+1)+
                                (variant%2==1?"A":"B")+"-"+mark);}catch(Exception ignored){}
                    good[quality].add(ps);}
                // Pumps whether or not the source was accepted, to refill the slot this probe
                // freed.
                pump(quality);}changed();
        }
        /**
         * Records the failure, removes every verified source with that URL at every quality, and
         * refills the wanted quality. The URL stays in tried, so it is never probed again here.
         */
        synchronized void reject(PluginSource ps){String url=ps.stream.optString("url");
            SourceProbe.markFailure(c,url);
            for(int i=0;i<4;i++){java.util.Iterator<PluginSource> it=good[i].iterator();
                while(it.hasNext())if(it.next().stream.optString("url").equals(url))it.remove();}
            if(wanted>=0)pump(wanted);changed();}

        /**
         * Copies the chosen stream, appends session subtitles whose URLs it does not already list,
         * and adds the session key so a player can find the session through get(). On error it
         * returns the stream unchanged.
         */
        synchronized JSONObject export(PluginSource selected,int quality){
            try{JSONObject s=new JSONObject(selected.stream.toString());
                JSONArray out=s.optJSONArray("subtitles");if(out==null)out=new JSONArray();
                HashSet<String> urls=new HashSet<>();for(int i=0;i<out.length();i++)if(out.optJSONObject(i)!=null)
                    urls.add(out.optJSONObject(i).optString("url"));
                for(JSONObject x:subtitles)if(urls.add(x.optString("url")))out.put(x);
                s.put("subtitles",out).put("_animeLanguagePolicy",SourceLanguages.anime(meta,id))
                        .put("_vodSession",key).put("_vodQuality",quality);return s;
            }catch(Exception e){return selected.stream;}
        }
    }
}
