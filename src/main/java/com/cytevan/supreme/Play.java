/*
 * Defers playback of one chosen stream to the UI thread. run passes the stream id, category id and
 * name unchanged to the bridge's player launcher.
 */
package com.cytevan.supreme;

final class Play implements Runnable {
  final SportsHubBridge bridge;
  final String streamId;
  final String categoryId;
  final String name;

  Play(SportsHubBridge bridge, String streamId, String categoryId, String name) {
    this.bridge = bridge;
    this.streamId = streamId;
    this.categoryId = categoryId;
    this.name = name;
  }

  @Override
  public void run() {
    bridge.playLiveNow(streamId, categoryId, name);
  }
}
