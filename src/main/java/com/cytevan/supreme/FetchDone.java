package com.cytevan.supreme;

import android.webkit.WebView;

import org.json.JSONObject;

final class FetchDone implements Runnable {
  final SportsHubBridge bridge;
  final String json;

  FetchDone(SportsHubBridge bridge, String json) {
    this.bridge = bridge;
    this.json = json;
  }

  @Override
  public void run() {
    // The activity may have been destroyed while the fetch ran, since onDestroy nulls web.
    if (bridge.activity.web == null) return;
    // Pass the JSON through an escaped string so it can never break the evaluateJavascript call.
    String js = "(function(s){try{var j=JSON.parse(s);if(window.__onGhostBroadcasts)window.__onGhostBroadcasts(j);}catch(e){try{if(window.__onGhostBroadcasts)window.__onGhostBroadcasts({});}catch(x){}}})(" + JSONObject.quote(json) + ")";
    // Malformed JSON still results in __onGhostBroadcasts({}), so the hub always gets exactly one
    // reply.
    bridge.activity.web.evaluateJavascript(js, null);
  }
}
