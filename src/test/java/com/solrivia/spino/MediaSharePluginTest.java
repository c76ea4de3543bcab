package com.solrivia.spino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSharePluginTest {
  private final App app;

  public MediaSharePluginTest() throws Exception { app = new App(); }

  private String stage(String mimeType, String name) throws Exception {
    return DriveMediaPluginTest.stage(app, "MediaShare", name.getBytes(), mimeType, name);
  }

  private JSONObject call(String method, JSONObject options) throws Exception { return app.call("MediaShare", method, options); }

  @Test
  public void sharesAFinishedRecordingOnce() throws Exception {
    String token = stage("audio/mp4", "take.m4a");
    assertTrue(call("share", new JSONObject().put("token", token).put("title", "Take").put("dialogTitle", "Share")).getBoolean("launched"));
    Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("audio/mp4", send.getType());
    assertEquals("Take", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.solrivia.spino.fileprovider", stream.getAuthority());
    assertEquals("take.m4a", new String(app.context.getContentResolver().openInputStream(stream).readAllBytes()));
    assertEquals("Share expired. Try again.", call("share", new JSONObject().put("token", token)).getString("message"));
  }

  @Test
  public void beginAndWriteChunkRules() throws Exception {
    for (Object[] bad : new Object[][] {{0, "audio/mp4", "a.m4a"}, {262_144_001, "audio/mp4", "a.m4a"}, {1.5, "audio/mp4", "a.m4a"},
        {10, "text/plain", "a.txt"}, {10, "audio/mp4", "../a.m4a"}, {10, "audio/mp4", ".."}})
      assertTrue(call("begin", new JSONObject().put("size", bad[0]).put("mimeType", bad[1]).put("name", bad[2])).has("rejected"));
    String token = call("begin", new JSONObject().put("size", 4).put("mimeType", "audio/webm").put("name", "a.webm")).getString("token");
    call("begin", new JSONObject().put("size", 4).put("mimeType", "audio/webm").put("name", "b.webm"));
    assertEquals("Another recording is being prepared.", call("begin", new JSONObject().put("size", 4).put("mimeType", "audio/webm").put("name", "c.webm")).getString("message"));
    assertEquals("Invalid share offset.", call("writeChunk", new JSONObject().put("token", token).put("offset", 2).put("base64", "AAA=")).getString("message"));
    assertEquals("Invalid share offset.", call("writeChunk", new JSONObject().put("token", token).put("offset", 0).put("base64", "AAAAAAA=")).getString("message"));
    call("abort", new JSONObject().put("token", token));
    assertFalse(new File(app.context.getCacheDir(), "spino-share/" + token).exists());
    assertTrue(call("abort", new JSONObject().put("token", "unknown")).length() == 0);
  }

  @Test
  public void savesThroughThePickerAndRemovesTheStagedFile() throws Exception {
    String id = app.post("MediaShare", "save", new JSONObject().put("token", stage("video/mp4", "clip.mp4")));
    assertEquals("clip.mp4", app.opened().intent.getStringExtra(Intent.EXTRA_TITLE));
    app.pick("clip.mp4", null);
    assertEquals("{\"saved\":true,\"bytes\":8}", app.answer(id).toString());
    assertEquals("clip.mp4", Files.readString(new File(app.documents, "clip.mp4").toPath()));
    id = app.post("MediaShare", "save", new JSONObject().put("token", stage("video/mp4", "other.mp4")));
    app.cancelPicker();
    assertEquals("{\"cancelled\":true}", app.answer(id).toString());
    assertEquals(0, new File(app.context.getCacheDir(), "spino-share").list().length);
  }

  private String saveAutomatic(String notebookId, String name) throws Exception {
    return call("saveAutomatic", new JSONObject().put("token", stage("application/zip", name)).put("notebookId", notebookId)).optString("uri");
  }

  @Test
  public void automaticBackupsKeepTheNewestSevenPerNotebook() throws Exception {
    String first = saveAutomatic("nb1", "backup-0.zip");
    try (Cursor entry = app.context.getContentResolver().query(Uri.parse(first), null, null, null, null)) {
      entry.moveToFirst();
      assertEquals("Download/SPino backups/nb1/", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
      assertEquals(0, entry.getInt(entry.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
    }
    assertEquals("SAVE_FAILED", call("commitAutomatic", new JSONObject().put("notebookId", "nb2").put("uri", first)).getString("code"));
    call("commitAutomatic", new JSONObject().put("notebookId", "nb1").put("uri", first));
    call("commitAutomatic", new JSONObject().put("notebookId", "nb1").put("uri", first));
    for (int i = 1; i < 8; i++) call("commitAutomatic", new JSONObject().put("notebookId", "nb1").put("uri", saveAutomatic("nb1", "backup-" + i + ".zip")));
    assertEquals(7, app.context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    assertTrue(call("saveAutomatic", new JSONObject().put("token", stage("application/zip", "a.zip")).put("notebookId", "../x")).has("rejected"));
    assertTrue(call("saveAutomatic", new JSONObject().put("token", stage("audio/mp4", "a.zip")).put("notebookId", "nb1")).has("rejected"));
  }
}
