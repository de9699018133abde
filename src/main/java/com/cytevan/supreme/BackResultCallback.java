package com.cytevan.supreme;

import android.webkit.ValueCallback;

/** Callback from the WebView JS hub back-handler: exit only when nothing else handled Back. */
final class BackResultCallback implements ValueCallback<String> {
  final SportsHubActivity activity;

  BackResultCallback(SportsHubActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceiveValue(String v) {
    // evaluateJavascript returns a JSON-encoded value, so 'hub' arrives as "\"hub\"" and the
    // quotes are stripped. A null result counts as 'exit'.
    String r = (v == null ? "exit" : v).replace("\"", "");
    // hub/cast are in-app internal navigation. Only exit when nothing else handled it.
    if ("hub".equalsIgnoreCase(r)) return;
    if ("cast".equalsIgnoreCase(r)) return;
    // Any other value, including "null" or 'exit', leaves the hub.
    activity.exitToHome();
  }
}
