package com.solrivia.spino;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
  private final List<String> posted = new ArrayList<>();
  private final Map<String, Object> latest = new HashMap<>();
  private int printed;

  @Test
  public void run() throws Exception {
    App app = new App();
    for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
      if (line.isBlank() || line.startsWith("#")) continue;
      // "${name}" is replaced by the value (a string as a string), ${name} inside a string by its text.
      Matcher names = Pattern.compile("\"\\$\\{(\\w+)\\}\"|\\$\\{(\\w+)\\}").matcher(line);
      StringBuilder resolved = new StringBuilder();
      while (names.find()) {
        boolean whole = names.group(1) != null;
        Object value = latest.get(whole ? names.group(1) : names.group(2));
        String text = whole && !(value instanceof String) ? String.valueOf(JSONObject.wrap(value)) : JSONObject.quote(String.valueOf(value));
        names.appendReplacement(resolved, Matcher.quoteReplacement(whole ? text : text.substring(1, text.length() - 1)));
      }
      JSONObject step = new JSONObject(names.appendTail(resolved).toString());
      System.out.println("> " + step);
      String id = step.has("step") ? act(app, step) : app.post(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options"));
      if (id != null && !step.getString("methodName").equals("addListener")) posted.add(id);
      // Up to 10 s for the answers still to come, unless the user is asked something first.
      for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !app.prompting() && !answered(); ) App.idle();
      print();
    }
  }

  private boolean answered() throws Exception {
    for (String id : posted) if (App.results(id).isEmpty()) return false;
    return true;
  }

  private String act(App app, JSONObject step) throws Exception {
    String kind = step.getString("step");
    if (kind.equals("pick") && step.has("text")) Files.writeString(new File(app.documents, step.getString("name")).toPath(), step.getString("text"));
    if (kind.equals("pick")) app.pick(step.getString("name"), step.has("flags") ? step.getInt("flags") : null);
    else if (kind.equals("cancel")) app.cancelPicker();
    else if (kind.equals("consent")) app.consent(step.optString("account", null), null);
    else if (kind.equals("permission")) app.permission(step.getBoolean("grant"));
    else if (kind.equals("network")) app.network(step.getString("type"));
    else if (kind.equals("alarms")) app.fireAlarms();
    else if (kind.equals("serve")) {
      String fault = step.has("cut") ? "cut" : step.has("status") ? "status" : null;
      app.serve(step.getString("path"), step.has("base64") ? Base64.decode(step.getString("base64"), 0) : step.getString("text").getBytes(), fault, step.optString(fault));
    } else if (kind.equals("send")) app.send(step.getString("pluginId"), step.getString("token"), Files.readAllBytes(new File(step.getString("file")).toPath()));
    else throw new IllegalArgumentException("unknown step " + step);
    return null;
  }

  private void print() throws Exception {
    List<JSONObject> results = App.results();
    for (JSONObject result : results.subList(printed, printed = results.size())) {
      String call = result.optString("pluginId") + "." + result.optString("methodName");
      JSONObject data = result.optJSONObject("data");
      JSONArray keys = data == null ? null : data.names();
      for (int i = 0; keys != null && i < keys.length(); i++) latest.put(keys.getString(i), data.get(keys.getString(i)));
      System.out.println("< " + call + (!result.optBoolean("success") ? " rejected " + result.optJSONObject("error")
        : (call.endsWith("addListener") ? " event " : " resolved ") + (data == null ? "{}" : data)));
    }
  }
}
