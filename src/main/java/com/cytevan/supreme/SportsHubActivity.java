/*
 * Hosts the sports hub page in a fullscreen WebView built in onCreate, exposes the native bridge
 * to its script, and asks the page about Back before leaving. The web field is shared with helpers
 * that post results into the page and is set to null in onDestroy, so later callers must check it.
 */
package com.cytevan.supreme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fenvozo.livestore.activities.HomeActivity;

/**
 * Fullscreen WebView host for the sports hub (assets/sports_hub/index.html). Back returns to
 * HomeActivity; this activity provides the window and the SportsBridge JS bridge for native playback.
 */
public class SportsHubActivity extends Activity {

  WebView web;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    web = buildWebView();
    setContentView(web, new FrameLayout.LayoutParams(-1, -1));
    web.loadUrl("file:///android_asset/sports_hub/index.html");
  }

  @SuppressLint("SetJavaScriptEnabled")
  private WebView buildWebView() {
    WebView w = new WebView(this);
    w.setBackgroundColor(0xFF000000);
    w.setHorizontalScrollBarEnabled(false);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    // Lets media start without a tap, so playback the page starts itself is not blocked.
    s.setMediaPlaybackRequiresUserGesture(false);
    // Skips the HTTP cache, so page content is fetched fresh on each load.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    w.setWebViewClient(new WebViewClient());
    w.setWebChromeClient(new WebChromeClient());
    // Registered before loadUrl in onCreate, so the page's script can reach SportsBridge from its
    // first run.
    w.addJavascriptInterface(new SportsHubBridge(this), "SportsBridge");
    return w;
  }

  /** Returns to HomeActivity and finishes this activity. */
  @SuppressLint("WrongConstant")
  public void exitToHome() {
    Intent it = new Intent(this, HomeActivity.class);
    // Reuses an existing home activity and clears activities above it instead of stacking a new
    // one.
    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A failed launch is ignored so finish still runs.
    try { startActivity(it); } catch (Throwable ignored) {}
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Voice-input results are claimed first; all other results get the default handling.
    if (VoiceInput.result(this, requestCode, resultCode, data)) return;
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  @Deprecated
  public void onBackPressed() {
    // The answer arrives asynchronously in BackResultCallback, which exits unless it is hub or
    // cast. A missing handler or a script error yields exit.
    if (web != null) {
      // The hub applies its own internal back navigation and returns 'hub' or 'cast' when it handled Back.
      web.evaluateJavascript("(function(){try{if(window.__sportsHandleBack){return window.__sportsHandleBack();}return 'exit';}catch(e){return 'exit';}})()", new BackResultCallback(this));
    } else {
      exitToHome();
    }
  }

  @Override
  protected void onDestroy() {
    // Nulling after destroy makes later posted callbacks skip the dead WebView.
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }
}
