/*
 * Turns a tap in the casting picker into playback. The three arrays are parallel, so index w in
 * each describes the channel shown at row w.
 */
package com.cytevan.supreme;

import android.content.DialogInterface;

/** Plays the channel picked in the casting picker. */
final class CastClick implements DialogInterface.OnClickListener {
  final SportsHubBridge bridge;
  final String[] streamIds;
  final String[] categoryIds;
  final String[] names;

  CastClick(SportsHubBridge bridge, String[] streamIds, String[] categoryIds, String[] names) {
    this.bridge = bridge;
    this.streamIds = streamIds;
    this.categoryIds = categoryIds;
    this.names = names;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    // Negative indexes, which dialogs use for buttons, and out-of-range rows are ignored.
    // categoryIds and names must be at least as long as streamIds.
    if (w >= 0 && w < streamIds.length) {
      bridge.playLiveNow(streamIds[w], categoryIds[w], names[w]);
    }
  }
}
