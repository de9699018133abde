/*
 * Posted to the UI thread so exiting happens outside the JS bridge call.
 */
package com.cytevan.supreme;

final class CloseRunnable implements Runnable {
  final SportsHubBridge bridge;

  CloseRunnable(SportsHubBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void run() {
    bridge.activity.exitToHome();
  }
}
