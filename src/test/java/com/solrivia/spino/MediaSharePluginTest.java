/*
 * Tests MediaShare, which hands on a file staged under a token in the cache folder spino-share:
 * share launches a send through a file-provider uri with a read grant, save writes the file to a
 * document the user picks, and saveAutomatic stores a backup zip in Downloads, with
 * commitAutomatic keeping the newest seven per notebook. Each of these spends the token, so
 * reusing it is reported as expired. begin rejects bad sizes, types and names and limits how many
 * transfers are staged at once.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;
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

  /**
   * Stages the name's own bytes as the file, so "take.m4a" is 8 bytes and its content can be
   * checked against the name.
   */
  private String stage(String mimeType, String name) throws Exception {
    return DriveMediaPluginTest.stage(app, "MediaShare", name.getBytes(), mimeType, name);
  }

  private JSONObject call(String method, JSONObject options) throws Exception { return app.call("MediaShare", method, options); }

  @Test
  public void sharesAFinishedRecordingOnce() throws Exception {
    String token = stage("audio/mp4", "take.m4a");
    assertTrue(call("share", json("token", token, "title", "Take", "dialogTitle", "Share")).getBoolean("launched"));
    // The started activity wraps the send intent in EXTRA_INTENT.
    Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("audio/mp4", send.getType());
    assertEquals("Take", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.solrivia.spino.fileprovider", stream.getAuthority());
    assertEquals("take.m4a", new String(app.context.getContentResolver().openInputStream(stream).readAllBytes()));
    // A share spends its token.
    assertEquals("Share expired. Try again.", call("share", json("token", token)).getString("message"));
  }

  @Test
  public void beginAndWriteChunkRules() throws Exception {
    // Rejected: zero size, a fractional size, a non-media type and a name that climbs out of its
    // folder.
    for (Object[] bad : new Object[][] {{0, "audio/mp4", "a.m4a"}, {1.5, "audio/mp4", "a.m4a"}, {10, "text/plain", "a.txt"}, {10, "audio/mp4", "../a.m4a"}})
      assertTrue(call("begin", json("size", bad[0], "mimeType", bad[1], "name", bad[2])).has("rejected"));
    String token = call("begin", json("size", 4, "mimeType", "audio/webm", "name", "a.webm")).getString("token");
    call("begin", json("size", 4, "mimeType", "audio/webm", "name", "b.webm"));
    // With two transfers already staged, a third begin is refused.
    assertEquals("Another recording is being prepared.", call("begin", json("size", 4, "mimeType", "audio/webm", "name", "c.webm")).getString("message"));
    // An offset past what has been written, and a chunk longer than the declared 4 bytes, are both
    // refused.
    assertEquals("Invalid share offset.", call("writeChunk", json("token", token, "offset", 2, "base64", "AAA=")).getString("message"));
    assertEquals("Invalid share offset.", call("writeChunk", json("token", token, "offset", 0, "base64", "AAAAAAA=")).getString("message"));
    // A transfer left unfinished for a day (its token lost on the web side) expires and holds no place.
    for (File folder : new File(app.context.getCacheDir(), "spino-share").listFiles()) folder.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
    assertTrue(call("begin", json("size", 4, "mimeType", "audio/webm", "name", "c.webm")).has("token"));
    call("abort", json("token", token));
    // abort deletes the token's staging folder; an unknown token resolves empty.
    assertFalse(new File(app.context.getCacheDir(), "spino-share/" + token).exists());
    assertTrue(call("abort", json("token", "unknown")).length() == 0);
  }

  @Test
  public void savesThroughThePickerAndRemovesTheStagedFile() throws Exception {
    // save opens the picker titled with the staged name and, once picked, answers with the bytes
    // written.
    String id = app.post("MediaShare", "save", json("token", stage("video/mp4", "clip.mp4")));
    assertEquals("clip.mp4", app.opened().intent.getStringExtra(Intent.EXTRA_TITLE));
    app.pick("clip.mp4", null);
    assertEquals("{\"saved\":true,\"bytes\":8}", app.answer(id).toString());
    assertEquals("clip.mp4", Files.readString(new File(app.documents, "clip.mp4").toPath()));
    id = app.post("MediaShare", "save", json("token", stage("video/mp4", "other.mp4")));
    app.cancelPicker();
    assertEquals("{\"cancelled\":true}", app.answer(id).toString());
    // Both the saved and the cancelled transfer leave nothing staged.
    assertEquals(0, new File(app.context.getCacheDir(), "spino-share").list().length);
  }

  /**
   * Stages a zip and saves it for notebookId, returning the MediaStore uri, or an empty string
   * when the answer has none.
   */
  private String saveAutomatic(String notebookId, String name) throws Exception {
    return call("saveAutomatic", json("token", stage("application/zip", name), "notebookId", notebookId)).optString("uri");
  }

  @Test
  public void automaticBackupsKeepTheNewestSevenPerNotebook() throws Exception {
    String first = saveAutomatic("nb1", "backup-0.zip");
    try (Cursor entry = app.context.getContentResolver().query(Uri.parse(first), null, null, null, null)) {
      entry.moveToFirst();
      // The file is stored under the notebook's own folder in Download and is no longer pending
      // once saved.
      assertEquals("Download/SPino backups/nb1/", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
      assertEquals(0, entry.getInt(entry.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
    }
    // Committing a uri under another notebook fails as SAVE_FAILED; committing the same uri twice
    // is accepted.
    assertEquals("SAVE_FAILED", call("commitAutomatic", json("notebookId", "nb2", "uri", first)).getString("code"));
    call("commitAutomatic", json("notebookId", "nb1", "uri", first));
    call("commitAutomatic", json("notebookId", "nb1", "uri", first));
    for (int i = 1; i < 8; i++) call("commitAutomatic", json("notebookId", "nb1", "uri", saveAutomatic("nb1", "backup-" + i + ".zip")));
    // Eight backups committed for nb1 leave seven in Downloads.
    assertEquals(7, app.context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    // A notebook id that climbs out of its folder and a staged file that is not a zip are both
    // rejected.
    assertTrue(call("saveAutomatic", json("token", stage("application/zip", "a.zip"), "notebookId", "../x")).has("rejected"));
    assertTrue(call("saveAutomatic", json("token", stage("audio/mp4", "a.zip"), "notebookId", "nb1")).has("rejected"));
  }
}
