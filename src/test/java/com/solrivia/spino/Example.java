package com.solrivia.spino;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example (README): starts the app and runs the script file named by -Dscript, one JSON object
 * a line. A plugin call ({"pluginId", "methodName", "options"}) is posted as the web layer posts
 * it; "${name}" in it stands for that field of the latest answer that had it. Other lines are the
 * user's or the device's steps ({"step": ...}). Every answer and event is printed when it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private final Map<String, String> calls = new HashMap<>();
  private final Map<String, Object> latest = new HashMap<>();
  private int printed;

  @Test
  public void run() throws Exception {
    App app = new App();
    for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
      if (line.isBlank() || line.startsWith("#")) continue;
      Matcher names = Pattern.compile("\"\\$\\{(\\w+)\\}\"").matcher(line);
      StringBuilder resolved = new StringBuilder();
      while (names.find()) names.appendReplacement(resolved, Matcher.quoteReplacement(JSONObject.wrap(latest.get(names.group(1))).toString()));
      JSONObject step = new JSONObject(names.appendTail(resolved).toString());
      System.out.println("> " + step);
      if (step.has("pluginId")) {
        String id = app.post(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options"));
        calls.put(id, step.getString("pluginId") + "." + step.getString("methodName"));
      } else act(app, step);
      // Up to 10 s for the answers still to come, unless the user is asked something first.
      for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !app.prompting() && !answered(); ) App.idle();
      print();
    }
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !answered(); ) App.idle();
    print();
  }

  /** Whether every call but the listeners has its answer. */
  private boolean answered() throws Exception {
    for (Map.Entry<String, String> call : calls.entrySet())
      if (!call.getValue().endsWith("addListener") && App.results(call.getKey()).isEmpty()) return false;
    return true;
  }

  private void act(App app, JSONObject step) throws Exception {
    switch (step.getString("step")) {
      case "document": // a file of the user's, for the picker
        Files.writeString(new File(app.documents, step.getString("name")).toPath(), step.getString("text"));
        break;
      case "pick":
        app.pick(step.getString("name"), step.has("flags") ? step.getInt("flags") : null);
        break;
      case "cancel":
        app.cancelPicker();
        break;
      case "consent": {
        JSONArray scopes = step.optJSONArray("scopes");
        ArrayList<String> granted = null;
        if (scopes != null) { granted = new ArrayList<>(); for (int i = 0; i < scopes.length(); i++) granted.add(scopes.getString(i)); }
        app.consent(step.optString("account", null), granted);
        break;
      }
      case "permission":
        app.permission(step.getBoolean("grant"));
        break;
      case "network":
        app.network(step.getString("type"));
        break;
      case "alarms":
        app.fireAlarms();
        break;
      case "serve": { // a file on the score hosts, by its path; "cut" and "status" as LoopbackHttpsServer says
        File file = new File(app.server.folder, step.getString("path"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), step.has("base64") ? Base64.decode(step.getString("base64"), Base64.DEFAULT) : step.optString("text").getBytes(StandardCharsets.UTF_8));
        for (String fault : new String[] {"cut", "status"})
          if (step.has(fault)) Files.writeString(new File(file.getPath() + "." + fault).toPath(), step.getString(fault));
        break;
      }
      case "send": { // a file's bytes, in writeChunk calls of 256 KiB as the web layer sends them
        byte[] bytes = Files.readAllBytes(new File(step.getString("file")).toPath());
        for (int offset = 0; offset < bytes.length; offset += 256 * 1024) {
          String encoded = Base64.encodeToString(bytes, offset, Math.min(256 * 1024, bytes.length - offset), Base64.NO_WRAP);
          String id = app.post(step.getString("pluginId"), "writeChunk", new JSONObject().put("token", step.getString("token")).put("offset", offset).put("base64", encoded));
          calls.put(id, step.getString("pluginId") + ".writeChunk");
          app.answer(id);
        }
        break;
      }
      case "wait":
        for (long end = System.currentTimeMillis() + step.getLong("ms"); System.currentTimeMillis() < end; ) App.idle();
        break;
      default:
        throw new IllegalArgumentException("unknown step " + step);
    }
  }

  private void print() throws Exception {
    List<String> scripts = RecordingShadowWebView.EVALUATED;
    for (; printed < scripts.size(); printed++) {
      String script = scripts.get(printed);
      if (!script.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
      String call = calls.getOrDefault(result.optString("callbackId"), result.optString("pluginId") + "." + result.optString("methodName"));
      JSONObject data = result.optJSONObject("data");
      if (data != null) for (Iterator<String> keys = data.keys(); keys.hasNext(); ) { String key = keys.next(); latest.put(key, data.get(key)); }
      System.out.println("< " + call + (result.optBoolean("success")
        ? (result.optBoolean("save") && call.endsWith("addListener") ? " event " : " resolved ") + (data == null ? "{}" : data)
        : " rejected " + result.optJSONObject("error")));
    }
  }
}
