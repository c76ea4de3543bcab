package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.nio.charset.StandardCharsets;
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
    app.call("Notebook", "practiceScreenAwake", new JSONObject().put("enabled", true));
    assertTrue(awake());
    app.controller.pause();
    assertFalse(awake());
    app.controller.resume();
    assertTrue(awake());
    app.call("Notebook", "practiceScreenAwake", new JSONObject().put("enabled", false));
    app.controller.pause().resume();
    assertFalse(awake());
  }

  @Test
  public void appearanceColoursTheBarsDarkByDefault() throws Exception {
    app.call("Notebook", "applyAppearance", new JSONObject().put("dark", false));
    assertEquals(Color.parseColor("#f3f5fa"), app.activity.getWindow().getNavigationBarColor());
    app.call("Notebook", "applyAppearance", null);
    assertEquals(Color.parseColor("#14161a"), app.activity.getWindow().getStatusBarColor());
    assertEquals(Color.parseColor("#14161a"), app.activity.getWindow().getNavigationBarColor());
  }

  private int bars() {
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    return app.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars;
  }

  @Test
  public void scoreFullscreenHidesAndShowsTheSystemBars() throws Exception {
    app.call("Notebook", "scoreFullscreen", new JSONObject().put("enabled", true));
    assertEquals(0, bars());
    app.call("Notebook", "scoreFullscreen", new JSONObject().put("enabled", false));
    assertEquals(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars(), bars());
  }

  @Test
  public void networkStatusReadsMissingCapabilitiesAsOfflineAndMetered() throws Exception {
    app.network("metered");
    assertEquals("{\"online\":true,\"wifi\":false,\"metered\":true}", app.call("Notebook", "networkStatus", null).toString());
    app.network("offline");
    assertEquals("{\"online\":false,\"wifi\":false,\"metered\":true}", app.call("Notebook", "networkStatus", null).toString());
  }

  @Test
  public void exportWritesTheChosenDocumentAfterTruncatingIt() throws Exception {
    File document = new File(app.documents, "mine.json");
    Files.writeString(document.toPath(), "an older and much longer backup");
    String id = app.post("Notebook", "exportFile", new JSONObject().put("text", "{\"v\":2}").put("name", "mine.json"));
    assertEquals("mine.json", app.opened().intent.getStringExtra(Intent.EXTRA_TITLE));
    app.pick("mine.json", null);
    assertFalse(app.answer(id).has("rejected"));
    assertEquals("{\"v\":2}", Files.readString(document.toPath()));
  }

  @Test
  public void exportRefusesMissingTextBeforeAnyPickerAndResolvesACancel() throws Exception {
    assertEquals("Falta el contenido de la copia.", app.call("Notebook", "exportFile", new JSONObject()).getString("message"));
    assertFalse(app.prompting());
    String id = app.post("Notebook", "exportFile", new JSONObject().put("text", "{}"));
    app.cancelPicker();
    assertEquals("{\"cancelled\":true}", app.answer(id).toString());
  }

  @Test
  public void importReadsTheChosenDocumentUpTo60MillionBytes() throws Exception {
    Files.writeString(new File(app.documents, "notebook.json").toPath(), "{\"pieces\":[]}");
    String id = app.post("Notebook", "importFile", null);
    app.pick("notebook.json", null);
    assertEquals("{\"pieces\":[]}", app.answer(id).getString("text"));
    try (RandomAccessFile large = new RandomAccessFile(new File(app.documents, "large.json"), "rw")) { large.setLength(60_000_001); }
    id = app.post("Notebook", "importFile", null);
    app.pick("large.json", null);
    assertEquals("No se ha podido abrir la copia: El archivo supera el tamaño permitido.", app.answer(id).getString("message"));
  }

  private static String pdf(String body) {
    return Base64.encodeToString(("%PDF-1.4\n" + body).getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
  }

  @Test
  public void openPdfShowsThePagesInTheScoreViewer() throws Exception {
    String pages = "1 0 obj << /Type /Page /MediaBox [0 0 600 800] >> endobj 2 0 obj << /Type /Page >> endobj";
    assertFalse(app.call("Notebook", "openPDF", new JSONObject().put("base64", pdf(pages)).put("language", "es")).has("rejected"));
    assertTrue(new File(app.activity.getCacheDir(), "scores/partitura.pdf").isFile());
    Intent started = shadowOf(app.activity).getNextStartedActivity();
    assertEquals("es", started.getStringExtra("language"));
    ScoreActivity viewer = Robolectric.buildActivity(ScoreActivity.class, started).setup().get();
    ViewGroup shown = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup list = (ViewGroup) shown.getChildAt(0);
    assertEquals(2, list.getChildCount());
    assertTrue(list.getChildAt(1) instanceof ImageView);
    assertEquals("Partitura", viewer.getTitle());
  }

  @Test
  public void scoreViewerSaysWhenThePdfCannotBeRead() throws Exception {
    app.call("Notebook", "openPDF", new JSONObject().put("base64", pdf("no pages")));
    Intent started = shadowOf(app.activity).getNextStartedActivity();
    assertEquals("en", started.getStringExtra("language"));
    ScoreActivity viewer = Robolectric.buildActivity(ScoreActivity.class, started).setup().get();
    ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    assertEquals("The score can't be opened.", ((TextView) list.getChildAt(0)).getText().toString());
  }

  @Test
  public void openPdfRefusesAnythingButAPdfAndWritesNothing() throws Exception {
    for (String base64 : new String[] {Base64.encodeToString("hello world".getBytes(), Base64.NO_WRAP), "JVBE", ""})
      assertEquals("PDF no válido.", app.call("Notebook", "openPDF", new JSONObject().put("base64", base64)).getString("message"));
    assertFalse(new File(app.activity.getCacheDir(), "scores/partitura.pdf").exists());
  }

  private static JSONObject reminder(int id, String title) throws Exception {
    return new JSONObject().put("id", id).put("at", System.currentTimeMillis() + 60_000).put("title", title).put("body", "Practice");
  }

  @Test
  public void remindersAskPermissionThenReplaceTheAlarmsAndNotify() throws Exception {
    String id = app.post("Notebook", "reminders", new JSONObject().put("requestPermission", true)
      .put("items", new JSONArray().put(reminder(1, "Scales")).put(reminder(2, "Bach"))));
    app.permission(true);
    assertTrue(app.answer(id).getBoolean("enabled"));
    AlarmManager alarms = app.context.getSystemService(AlarmManager.class);
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    app.call("Notebook", "reminders", new JSONObject().put("requestPermission", true).put("items", new JSONArray().put(reminder(3, "Chopin"))));
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    app.fireAlarms();
    Notification posted = shadowOf(app.context.getSystemService(NotificationManager.class)).getNotification(3);
    assertEquals("Chopin", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("reminders", posted.getChannelId());
  }

  @Test
  public void remindersAreScheduledEvenWhenPermissionIsDenied() throws Exception {
    String id = app.post("Notebook", "reminders", new JSONObject().put("requestPermission", true)
      .put("items", new JSONArray().put(reminder(1, "Scales"))));
    app.permission(false);
    assertFalse(app.answer(id).getBoolean("enabled"));
    assertEquals(1, shadowOf(app.context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
  }
}
