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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.solrivia.spino.standin.DocumentsStandIn;
import com.solrivia.spino.standin.DownloadsStandIn;
import com.solrivia.spino.standin.LoopbackHttpsServer;
import com.solrivia.spino.standin.RecordingShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

/** The web layer's part (plugin calls posted to the bridge as Capacitor's JavaScript posts them), and the user's and the device's. */
final class App {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final ShadowActivity shadow;
  final Context context = RuntimeEnvironment.getApplication();
  final LoopbackHttpsServer server = LoopbackHttpsServer.start();
  /** The user's documents, served to the document picker. */
  final File documents = Files.createTempDirectory("documents").toFile();
  private final MessageHandler handler;
  private int ids;
  private ShadowActivity.IntentSenderRequest consented;
  private ShadowActivity.PermissionsRequest answered;

  App() throws Exception {
    RecordingShadowWebView.EVALUATED.clear();
    DocumentsStandIn.folder = documents;
    DocumentsStandIn.revoked.clear();
    Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
    DownloadsStandIn.folder = Files.createTempDirectory("storage").toFile();
    Robolectric.setupContentProvider(DownloadsStandIn.class, "media");
    network("wifi");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    shadow = shadowOf(activity);
    handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  static JSONObject json(Object... pairs) throws Exception {
    JSONObject object = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
    return object;
  }

  /** Posts as window.androidBridge.postMessage(JSON.stringify(call)) does; the callbackId. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = Integer.toString(++ids);
    handler.postMessage(json("type", "message", "callbackId", id, "pluginId", pluginId, "methodName", methodName,
      "options", options == null ? new JSONObject() : options).toString());
    return id;
  }

  /** Every answer and event the bridge sent. */
  static List<JSONObject> results() throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (String script : RecordingShadowWebView.EVALUATED)
      if (script.startsWith("window.Capacitor.fromNative(")) found.add(new JSONObject(script.substring(28, script.length() - 1)));
    return found;
  }

  static List<JSONObject> results(String id) throws Exception {
    List<JSONObject> found = results();
    found.removeIf(result -> !id.equals(result.optString("callbackId")));
    return found;
  }

  static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    Thread.sleep(5);
  }

  /** Runs the main looper until what is awaited is there, for 20 s at most. */
  static <T> T await(String what, Callable<T> found) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; idle()) {
      T value = found.call();
      if (value != null) return value;
    }
    throw new AssertionError("no " + what);
  }

  /** The call's answer: its data, or its error with "rejected". */
  JSONObject answer(String id) throws Exception {
    JSONObject result = await("answer", () -> { List<JSONObject> found = results(id); return found.isEmpty() ? null : found.get(0); });
    if (!result.getBoolean("success")) return result.getJSONObject("error").put("rejected", true);
    return result.has("data") ? result.getJSONObject("data") : new JSONObject();
  }

  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  /** The picker or prompt the app started for a result; activities started without one are passed over. */
  private IntentForResult picker() {
    IntentForResult started = shadow.peekNextStartedActivityForResult();
    if (started != null && started.requestCode < 0) shadow.getNextStartedActivityForResult();
    return started != null && started.requestCode >= 0 ? started : null;
  }

  IntentForResult opened() throws Exception { return await("picker", this::picker); }

  /** Takes the started picker or prompt off the queue once it is there (prompts start on the plugin's thread); its intent. */
  private Intent take() throws Exception {
    Intent started = opened().intent;
    shadow.getNextStartedActivityForResult();
    return started;
  }

  /** Whether a picker, the consent screen or a permission prompt waits for the user. */
  boolean prompting() {
    return picker() != null || shadow.getLastIntentSenderRequest() != consented || shadow.getLastRequestedPermission() != answered;
  }

  /** The user picks that document (a create-document picker makes it), granting what was asked or the given flags. */
  void pick(String name, Integer flags) throws Exception {
    Intent asked = take();
    new File(documents, name).createNewFile();
    int grants = asked.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) | Intent.FLAG_GRANT_READ_URI_PERMISSION
      | (Intent.ACTION_CREATE_DOCUMENT.equals(asked.getAction()) ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
    shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri(name)).addFlags(flags != null ? flags : grants));
  }

  void cancelPicker() throws Exception {
    shadow.receiveResult(take(), Activity.RESULT_CANCELED, null);
  }

  /** The user answers the Google consent screen with an account (granting the asked scopes, or the given ones), or dismisses it (null). */
  void consent(String email, ArrayList<String> scopes) throws Exception {
    consented = await("consent screen", () -> shadow.getLastIntentSenderRequest() != consented ? shadow.getLastIntentSenderRequest() : null);
    take();
    PendingIntent screen = PendingIntent.getActivity(context, 0, new Intent("com.google.android.gms.auth.api.identity.CONSENT")
      .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    Intent answer = email == null ? null : new Intent(((ShadowPendingIntent) shadowOf(screen)).getSavedIntent()).putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
    if (scopes != null) answer.putStringArrayListExtra("scopes", scopes);
    activity.getActivityResultRegistry().dispatchResult(consented.requestCode, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
  }

  /** The user grants or denies the notification permission prompt. */
  void permission(boolean grant) throws Exception {
    // Asked on the plugin's thread: the prompt is up once the activity holds the request.
    await("permission prompt", () -> ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest") ? true : null);
    answered = shadow.getLastRequestedPermission();
    take();
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
    // As the activity's own dispatch does, the request is over before its result is handed on.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, new int[] {grant ? 0 : -1});
  }

  /** Sends the bytes in writeChunk calls of 256 KiB, as the web layer sends them. */
  void send(String pluginId, String token, byte[] bytes) throws Exception {
    for (int offset = 0; offset < bytes.length; offset += 256 * 1024)
      answer(post(pluginId, "writeChunk", json("token", token, "offset", offset,
        "base64", android.util.Base64.encodeToString(bytes, offset, Math.min(256 * 1024, bytes.length - offset), 2))));
  }

  /** Puts a file on the score hosts, with a fault beside it ("cut" or "status", as LoopbackHttpsServer says). */
  File serve(String path, byte[] content, String fault, String value) throws Exception {
    File file = new File(server.folder, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    new File(file + ".cut").delete();
    new File(file + ".status").delete();
    if (fault != null) Files.writeString(new File(file + "." + fault).toPath(), value);
    return file;
  }

  /** The device's network: "wifi" (unmetered), "metered" (cellular) or "offline". */
  void network(String kind) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    boolean wifi = kind.equals("wifi");
    shadowOf(manager).setActiveNetworkInfo(kind.equals("offline") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    if (kind.equals("offline")) return;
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
