package com.solrivia.spino;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.solrivia.spino.standin.DocumentsStandIn;
import com.solrivia.spino.standin.DownloadsStandIn;
import com.solrivia.spino.standin.LoopbackHttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer's part: starts MainActivity under Robolectric with the stand-ins, posts plugin
 * calls to the bridge's message handler as Capacitor's JavaScript posts them and reads the answers
 * the bridge sends back; and plays the user's and the device's part at pickers, the consent screen,
 * permission prompts, the network and alarms.
 */
final class App {
  private static final String PREFIX = "window.Capacitor.fromNative(";
  private final AtomicInteger ids = new AtomicInteger();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Context context = RuntimeEnvironment.getApplication();
  final LoopbackHttpsServer server;
  /** The user's documents, served to the document picker. */
  final File documents;
  private final MessageHandler handler;
  private ShadowActivity.IntentSenderRequest answered;
  private ShadowActivity.PermissionsRequest asked;

  App() throws Exception {
    RecordingShadowWebView.EVALUATED.clear();
    // Capacitor checks the WebView's version, which Robolectric has none of.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    server = LoopbackHttpsServer.start();
    DocumentsStandIn.folder = documents = Files.createTempDirectory("documents").toFile();
    DocumentsStandIn.revoked.clear();
    Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
    DownloadsStandIn.folder = Files.createTempDirectory("storage").toFile();
    Robolectric.setupContentProvider(DownloadsStandIn.class, "media");
    network("wifi");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Posts what window.androidBridge.postMessage(JSON.stringify(call)) posts; returns the callbackId. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = Integer.toString(ids.incrementAndGet());
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options == null ? new JSONObject() : options).toString());
    return id;
  }

  /** Every answer and event the bridge has sent for a callbackId. */
  static List<JSONObject> results(String id) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (String script : RecordingShadowWebView.EVALUATED) {
      if (!script.startsWith(PREFIX)) continue;
      JSONObject result = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
      if (id.equals(result.optString("callbackId"))) found.add(result);
    }
    return found;
  }

  static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(5);
  }

  /** Runs the main looper until the call's answer came; the answer's data, or its error. */
  JSONObject answer(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; idle()) {
      List<JSONObject> found = results(id);
      if (!found.isEmpty()) {
        JSONObject result = found.get(0);
        if (!result.getBoolean("success")) return result.getJSONObject("error").put("rejected", true);
        return result.has("data") ? result.getJSONObject("data") : new JSONObject();
      }
    }
    throw new AssertionError("no answer for call " + id);
  }

  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  /** The activity the app started for a result, such as the document picker, once it is open. */
  ShadowActivity.IntentForResult opened() throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; idle()) {
      ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
      // Activities started without a result (the score viewer) are passed over.
      if (started != null && started.requestCode < 0) shadowOf(activity).getNextStartedActivityForResult();
      else if (started != null) return started;
    }
    throw new AssertionError("no picker opened");
  }

  /**
   * The user picks the document of that name in the picker (for a create-document picker, it is
   * made); the answer grants what the picker asked for, or the given flags.
   */
  void pick(String name, Integer flags) throws Exception {
    ShadowActivity.IntentForResult started = opened();
    shadowOf(activity).getNextStartedActivityForResult();
    new File(documents, name).createNewFile();
    int asked = started.intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    Intent answer = new Intent().setData(DocumentsStandIn.uri(name)).addFlags(flags != null ? flags : asked | Intent.FLAG_GRANT_READ_URI_PERMISSION
      | (Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction()) ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
  }

  void cancelPicker() throws Exception {
    ShadowActivity.IntentForResult started = opened();
    shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
  }

  /**
   * The user answers the Google consent screen: with an account (granting the asked scopes, or
   * only the given ones), or dismisses it (account null).
   */
  void consent(String email, ArrayList<String> scopes) throws Exception {
    ShadowActivity.IntentSenderRequest request = null;
    for (long end = System.currentTimeMillis() + 10_000; (request == null || request == answered) && System.currentTimeMillis() < end; idle())
      request = shadowOf(activity).getLastIntentSenderRequest();
    if (request == null || request == answered) throw new AssertionError("no consent screen opened");
    answered = request;
    PendingIntent screen = PendingIntent.getActivity(context, 0, new Intent("com.google.android.gms.auth.api.identity.CONSENT")
      .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    Intent answer = email == null ? null : new Intent(((ShadowPendingIntent) shadowOf(screen)).getSavedIntent())
      .putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
    if (answer != null && scopes != null) answer.putStringArrayListExtra("scopes", scopes);
    activity.getActivityResultRegistry().dispatchResult(request.requestCode, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
  }

  /** Whether a picker, the consent screen or a permission prompt waits for the user. */
  boolean prompting() {
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
    return started != null && started.requestCode >= 0 || shadow.getLastIntentSenderRequest() != answered
      || shadow.getLastRequestedPermission() != asked;
  }

  /** The user grants or denies the notification permission prompt. */
  void permission(boolean grant) throws Exception {
    ShadowActivity.PermissionsRequest request = null;
    for (long end = System.currentTimeMillis() + 10_000; (request == null || request == asked) && System.currentTimeMillis() < end; idle())
      request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == asked) throw new AssertionError("no permission prompt");
    asked = request;
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** The device's network: "wifi" (unmetered), "metered" (cellular) or "offline". */
  void network(String kind) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    boolean wifi = kind.equals("wifi");
    if (kind.equals("offline")) {
      shadowOf(manager).setActiveNetworkInfo(null);
      return;
    }
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (wifi) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** Time passes every scheduled alarm: each fires. */
  void fireAlarms() throws Exception {
    ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarms.fireAlarm(alarm);
    idle();
  }
}
