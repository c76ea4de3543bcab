/*
 * Tests the Notebook plugin's device features: keeping the screen awake for practice, bar colours
 * and fullscreen, network status, exporting and importing notebook JSON through document pickers,
 * showing a PDF in ScoreActivity, and scheduling reminder alarms that post notifications. Some
 * messages come back in Spanish and some in English, so each assertion pins the exact text for
 * that path. Window state is read from the activity's window after each call, and lifecycle
 * changes are driven through app.controller.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotebookPluginTest {
  private final App app;

  public NotebookPluginTest() throws Exception { app = new App(); }

  private boolean awake() {
    return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void practiceScreenStaysAwakeOnlyWhileRequestedAndResumed() throws Exception {
    app.call("Notebook", "practiceScreenAwake", json("enabled", true));
    assertTrue(awake());
    // Pausing clears the flag while the request stands, and resuming sets it again.
    app.controller.pause();
    assertFalse(awake());
    app.controller.resume();
    assertTrue(awake());
    app.call("Notebook", "practiceScreenAwake", json("enabled", false));
    // Once disabled, a pause and resume cycle does not bring the flag back.
    app.controller.pause().resume();
    assertFalse(awake());
  }

  @Test
  public void appearanceColoursTheBarsDarkByDefault() throws Exception {
    // dark false gives the light navigation bar colour; no options at all means dark, so both bars
    // take the dark colour.
    app.call("Notebook", "applyAppearance", json("dark", false));
    assertEquals(Color.parseColor("#f3f5fa"), app.activity.getWindow().getNavigationBarColor());
    app.call("Notebook", "applyAppearance", null);
    assertEquals(Color.parseColor("#14161a"), app.activity.getWindow().getStatusBarColor());
    assertEquals(Color.parseColor("#14161a"), app.activity.getWindow().getNavigationBarColor());
  }

  @Test
  public void scoreFullscreenHidesAndShowsTheSystemBars() throws Exception {
    app.call("Notebook", "scoreFullscreen", json("enabled", true));
    // Only the status and navigation bar bits are compared: enabled clears both, disabled sets
    // both.
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    assertEquals(0, app.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    app.call("Notebook", "scoreFullscreen", json("enabled", false));
    assertEquals(bars, app.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
  }

  @Test
  public void networkStatusReadsMissingCapabilitiesAsOfflineAndMetered() throws Exception {
    // A metered network is online but not on Wi-Fi; offline still reports metered, since a missing
    // unmetered capability reads as metered.
    app.network("metered");
    assertEquals("{\"online\":true,\"wifi\":false,\"metered\":true}", app.call("Notebook", "networkStatus", null).toString());
    app.network("offline");
    assertEquals("{\"online\":false,\"wifi\":false,\"metered\":true}", app.call("Notebook", "networkStatus", null).toString());
  }

  @Test
  public void exportWritesTheChosenDocumentAfterTruncatingItOrResolvesACancel() throws Exception {
    File document = new File(app.documents, "mine.json");
    // The existing file is longer than the new text, so reading back exactly {"v":2} shows the
    // document was truncated before writing.
    Files.writeString(document.toPath(), "an older and much longer backup");
    String id = app.post("Notebook", "exportFile", json("text", "{\"v\":2}", "name", "mine.json"));
    assertEquals("mine.json", app.opened().intent.getStringExtra(Intent.EXTRA_TITLE));
    app.pick("mine.json", null);
    assertFalse(app.answer(id).has("rejected"));
    assertEquals("{\"v\":2}", Files.readString(document.toPath()));
    // A missing text is refused before any picker; a cancelled picker resolves.
    assertEquals("Falta el contenido de la copia.", app.call("Notebook", "exportFile", new JSONObject()).getString("message"));
    assertFalse(app.prompting());
    id = app.post("Notebook", "exportFile", json("text", "{}"));
    app.cancelPicker();
    assertEquals("{\"cancelled\":true}", app.answer(id).toString());
  }

  @Test
  public void importReadsTheChosenDocumentUpTo60MillionBytes() throws Exception {
    Files.writeString(new File(app.documents, "notebook.json").toPath(), "{\"pieces\":[]}");
    String id = app.post("Notebook", "importFile", null);
    app.pick("notebook.json", null);
    assertEquals("{\"pieces\":[]}", app.answer(id).getString("text"));
    // setLength makes a file of 60,000,001 bytes, one over the limit; it is refused after the
    // pick.
    try (RandomAccessFile large = new RandomAccessFile(new File(app.documents, "large.json"), "rw")) { large.setLength(60_000_001); }
    id = app.post("Notebook", "importFile", null);
    app.pick("large.json", null);
    assertEquals("No se ha podido abrir la copia: El archivo supera el tamaño permitido.", app.answer(id).getString("message"));
  }

  /** Opens the PDF and starts the score viewer as the app started it: the viewer's page list. */
  private ViewGroup view(String body, String language) throws Exception {
    assertFalse(app.call("Notebook", "openPDF", json("base64", Base64.encodeToString(("%PDF-1.4\n" + body).getBytes(), 0), "language", language)).has("rejected"));
    Intent started = shadowOf(app.activity).getNextStartedActivity();
    ScoreActivity viewer = Robolectric.buildActivity(ScoreActivity.class, started).setup().get();
    assertEquals(language == null ? "Score" : "Partitura", viewer.getTitle());
    // The content view's first child holds the page list as its first child.
    return (ViewGroup) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  @Test
  public void openPdfShowsThePagesInTheScoreViewerOrSaysItCannot() throws Exception {
    // Two page objects give two entries in the page list, the second an ImageView, and the PDF is
    // cached as scores/partitura.pdf.
    ViewGroup pages = view("1 0 obj << /Type /Page /MediaBox [0 0 600 800] >> endobj 2 0 obj << /Type /Page >> endobj", "es");
    assertTrue(new File(app.activity.getCacheDir(), "scores/partitura.pdf").isFile());
    assertEquals(2, pages.getChildCount());
    assertTrue(pages.getChildAt(1) instanceof ImageView);
    // A PDF with no pages shows a text message instead of pages.
    assertEquals("The score can't be opened.", ((TextView) view("no pages", null).getChildAt(0)).getText().toString());
  }

  @Test
  public void openPdfRefusesAnythingButAPdfAndWritesNothing() throws Exception {
    // Plain text, a short base64 string and an empty string are all refused, and no PDF is written
    // to the cache.
    for (String base64 : new String[] {Base64.encodeToString("hello world".getBytes(), Base64.NO_WRAP), "JVBE", ""})
      assertEquals("PDF no válido.", app.call("Notebook", "openPDF", json("base64", base64)).getString("message"));
    assertFalse(new File(app.activity.getCacheDir(), "scores/partitura.pdf").exists());
  }

  private static JSONObject reminder(int id, String title) throws Exception {
    // A reminder due one minute from now.
    return json("id", id, "at", System.currentTimeMillis() + 60_000, "title", title, "body", "Practice");
  }

  @Test
  public void remindersAreScheduledWhetherPermissionIsDeniedOrGrantedAndReplaceEarlierOnes() throws Exception {
    String id = app.post("Notebook", "reminders", json("requestPermission", true, "items", new JSONArray().put(reminder(1, "Scales")).put(reminder(2, "Bach"))));
    app.permission(false);
    // Denied permission still schedules both alarms; enabled reports the denial.
    assertFalse(app.answer(id).getBoolean("enabled"));
    AlarmManager alarms = app.context.getSystemService(AlarmManager.class);
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    id = app.post("Notebook", "reminders", json("requestPermission", true, "items", new JSONArray().put(reminder(3, "Chopin"))));
    app.permission(true);
    assertTrue(app.answer(id).getBoolean("enabled"));
    // The second call replaces the earlier reminders, leaving only its own alarm.
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    // Firing the alarm posts a notification whose id is the reminder id, on the reminders channel.
    app.fireAlarms();
    Notification posted = shadowOf(app.context.getSystemService(NotificationManager.class)).getNotification(3);
    assertEquals("Chopin", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("reminders", posted.getChannelId());
  }
}
