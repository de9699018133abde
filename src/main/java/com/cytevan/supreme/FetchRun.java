/*
 * Background lookup of home/away broadcasts, kept off the UI thread, whose JSON is posted back for
 * delivery to the page.
 */
package com.cytevan.supreme;

final class FetchRun implements Runnable {
  final SportsHubBridge bridge;
  final String home;
  final String away;

  FetchRun(SportsHubBridge bridge, String home, String away) {
    this.bridge = bridge;
    this.home = home;
    this.away = away;
  }

  @Override
  public void run() {
    String json = GhostHttp.m3ufyBroadcasts(home, away);
    // Null and empty results both become {}, so the page always receives parseable JSON.
    if (json == null) json = "{}";
    if (json.isEmpty()) json = "{}";
    bridge.activity.runOnUiThread(new FetchDone(bridge, json));
  }
}
