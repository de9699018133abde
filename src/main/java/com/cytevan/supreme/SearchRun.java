/*
 * Runs a channel search on the UI thread for a waiting caller and stores the JSON result in
 * out[0].
 */
package com.cytevan.supreme;

import java.util.concurrent.CountDownLatch;

final class SearchRun implements Runnable {
  final SportsHubBridge bridge;
  final String query;
  final String[] out;
  final CountDownLatch latch;

  SearchRun(SportsHubBridge bridge, String query, String[] out, CountDownLatch latch) {
    this.bridge = bridge;
    this.query = query;
    this.out = out;
    this.latch = latch;
  }

  @Override
  public void run() {
    try {
      out[0] = bridge.searchLiveNow(query);
    } finally {
      latch.countDown();
    }
  }
}
