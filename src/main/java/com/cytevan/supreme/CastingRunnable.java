/*
 * Carries a query and live flag onto the UI thread, where run opens the bridge's casting picker.
 */
package com.cytevan.supreme;

final class CastingRunnable implements Runnable {
  final SportsHubBridge bridge;
  final String query;
  final boolean live;

  CastingRunnable(SportsHubBridge bridge, String query, boolean live) {
    this.bridge = bridge;
    this.query = query;
    this.live = live;
  }

  @Override
  public void run() {
    bridge.openCasting(query, live);
  }
}
