package com.solrivia.spino;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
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
 * a line: plugin calls, posted as the web layer posts them ("${name}" stands for that field of the
 * latest answer that had it), and the user's or the device's steps. Prints every answer and event.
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
      if (step.has("pluginId")) calls.put(app.post(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options")), step.getString("pluginId") + "." + step.getString("methodName"));
      else act(app, step);
      // Up to 10 s for the answers still to come, unless the user is asked something first.
      for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !app.prompting() && !answered(); ) App.idle();
      print();
    }
  }

  private boolean answered() throws Exception {
    for (Map.Entry<String, String> call : calls.entrySet())
      if (!call.getValue().endsWith("addListener") && App.results(call.getKey()).isEmpty()) return false;
    return true;
  }

  private void act(App app, JSONObject step) throws Exception {
    String kind = step.getString("step");
    if (kind.equals("pick") && step.has("text")) Files.writeString(new File(app.documents, step.getString("name")).toPath(), step.getString("text"));
    if (kind.equals("pick")) app.pick(step.getString("name"), step.has("flags") ? step.getInt("flags") : null);
    else if (kind.equals("cancel")) app.cancelPicker();
    else if (kind.equals("consent")) app.consent(step.optString("account", null), null);
    else if (kind.equals("permission")) app.permission(step.getBoolean("grant"));
    else if (kind.equals("network")) app.network(step.getString("type"));
    else if (kind.equals("alarms")) app.fireAlarms();
    else if (kind.equals("serve")) { // a file on the score hosts, with a fault ("cut" or "status") beside it
      String fault = step.has("cut") ? "cut" : step.has("status") ? "status" : null;
      app.serve(step.getString("path"), step.has("base64") ? Base64.decode(step.getString("base64"), 0) : step.getString("text").getBytes(), fault, step.optString(fault));
    } else if (kind.equals("send")) { // a file's bytes in writeChunk calls of 256 KiB, as the web layer sends them
      byte[] bytes = Files.readAllBytes(new File(step.getString("file")).toPath());
      for (int offset = 0; offset < bytes.length; offset += 256 * 1024) {
        String encoded = Base64.encodeToString(bytes, offset, Math.min(256 * 1024, bytes.length - offset), Base64.NO_WRAP);
        String id = app.post(step.getString("pluginId"), "writeChunk", App.json("token", step.get("token"), "offset", offset, "base64", encoded));
        calls.put(id, step.getString("pluginId") + ".writeChunk");
        app.answer(id);
      }
    } else throw new IllegalArgumentException("unknown step " + step);
  }

  private void print() throws Exception {
    List<JSONObject> results = App.results();
    for (JSONObject result : results.subList(printed, printed = results.size())) {
      String call = calls.getOrDefault(result.optString("callbackId"), result.optString("pluginId") + "." + result.optString("methodName"));
      JSONObject data = result.optJSONObject("data");
      JSONArray keys = data == null ? null : data.names();
      for (int i = 0; keys != null && i < keys.length(); i++) latest.put(keys.getString(i), data.get(keys.getString(i)));
      System.out.println("< " + call + (!result.optBoolean("success") ? " rejected " + result.optJSONObject("error")
        : (call.endsWith("addListener") ? " event " : " resolved ") + (data == null ? "{}" : data)));
    }
  }
}
