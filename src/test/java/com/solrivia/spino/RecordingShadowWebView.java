package com.solrivia.spino;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web layer's receiving end: keeps every script the bridge hands to the WebView. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
  static final List<String> EVALUATED = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    EVALUATED.add(script);
    super.evaluateJavascript(script, callback);
  }
}
