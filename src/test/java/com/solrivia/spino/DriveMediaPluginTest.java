/*
 * Checks staged uploads to Google Drive by DriveMedia and DriveArchive: bytes are staged under a
 * token with begin and writeChunk, then upload sends them to the account picked for that plugin.
 * The stage helper is shared with the MediaShare and MediaTrim tests. Staged files sit under
 * spino-drive-media in the cache directory, and the recording test checks none are left once an
 * upload finishes or is aborted.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveMediaPluginTest {
  private final App app;

  public DriveMediaPluginTest() throws Exception { app = new App(); }

  /** Stages the bytes through begin and writeChunk, as MediaShare and MediaTrim take them; the token. */
  static String stage(App app, String plugin, byte[] bytes, String mimeType, String name) throws Exception {
    // kind is the part of the MIME type before the slash, so "audio/mp4" gives "audio".
    String token = app.call(plugin, "begin", json("size", bytes.length, "mimeType", mimeType, "name", name, "kind", mimeType.split("/")[0])).getString("token");
    app.send(plugin, token, bytes);
    return token;
  }

  @Test
  public void uploadsARecordingToTheNotebookAccountResumingAfterADrop() throws Exception {
    byte[] recording = new byte[300_000];
    Arrays.fill(recording, (byte) 7);
    String token = stage(app, "DriveMedia", recording, "audio/mp4", "take.m4a");
    // Upload is refused until an account is chosen with useNotebookAccount, and only the connected
    // notebook account's id is accepted.
    assertEquals("PERMISSION_REQUIRED", app.call("DriveMedia", "upload", json("token", token)).getString("code"));
    String ana = DriveNotebookPluginTest.connect(app, "DriveNotebook", "ana@example.com", null).getString("id");
    assertEquals("PERMISSION_REQUIRED", app.call("DriveMedia", "useNotebookAccount", json("accountId", "other")).getString("code"));
    assertEquals("{\"id\":\"" + ana + "\",\"email\":\"ana@example.com\",\"name\":\"ana\"}", app.call("DriveMedia", "useNotebookAccount", json("accountId", ana)).toString());
    // The server drops the next upload after 100,000 of the 300,000 bytes; the retry with the same
    // token then completes, so a failed upload keeps its staged bytes.
    app.server.drive.dropNextUploadAfter = 100_000;
    assertEquals("PROVIDER_ERROR", app.call("DriveMedia", "upload", json("token", token)).getString("code"));
    JSONObject uploaded = app.call("DriveMedia", "upload", json("token", token));
    assertEquals("take.m4a", uploaded.getString("name"));
    assertArrayEquals(recording, app.server.drive.content("ana@example.com", uploaded.getString("id")));
    // A finished upload deletes its staged file and spends the token, so a third upload reports it
    // as expired.
    assertEquals(0, new File(app.context.getCacheDir(), "spino-drive-media").list().length);
    assertEquals("Upload expired. Try again.", app.call("DriveMedia", "upload", json("token", token)).getString("message"));
    String unfinished = app.call("DriveMedia", "begin", json("size", 10, "mimeType", "audio/mp4", "name", "a.m4a")).getString("token");
    // A begin with no chunks written is not ready to upload; abort removes its staged file.
    assertEquals("The file is not ready to upload.", app.call("DriveMedia", "upload", json("token", unfinished)).getString("message"));
    app.call("DriveMedia", "abort", json("token", unfinished));
    assertEquals(0, new File(app.context.getCacheDir(), "spino-drive-media").list().length);
  }

  @Test
  public void uploadsAnArchiveToABackupAccount() throws Exception {
    // DriveArchive uses an account connected through DriveBackupAccount and chosen with
    // useBackupAccount, and uploads into the given folderId.
    String bea = DriveNotebookPluginTest.connect(app, "DriveBackupAccount", "bea@example.com", null).getString("id");
    assertEquals("bea@example.com", app.call("DriveArchive", "useBackupAccount", json("accountId", bea)).getString("email"));
    byte[] archive = "PK\3\4 notebook".getBytes();
    String token = stage(app, "DriveArchive", archive, "application/zip", "notebook.zip");
    JSONObject uploaded = app.call("DriveArchive", "upload", json("token", token, "folderId", "backups"));
    assertArrayEquals(archive, app.server.drive.content("bea@example.com", uploaded.getString("id")));
  }
}
