/*
 * Stand-in for the WebView provider, which Robolectric lacks: names an installed WebView package,
 * whose version Capacitor checks, and, as its WebView runs no script, keeps every script Capacitor's
 * bridge hands to evaluateJavascript, in order, so the web layer's part (the example and the tests)
 * can read the answers and events the bridge sends.
 */
package com.solrivia.spino.standin;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
  public static final List<String> EVALUATED = new CopyOnWriteArrayList<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    return webView;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    EVALUATED.add(script);
    super.evaluateJavascript(script, callback);
  }
}
