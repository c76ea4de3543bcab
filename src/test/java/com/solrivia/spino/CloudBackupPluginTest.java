/*
 * Exercises the CloudBackup plugin through App: create opens a document picker and links the
 * chosen file, write overwrites that file only when the caller's expected hash matches, pickBackup
 * reads or links an existing file, and a local recovery copy outlives disconnect. Calls that open
 * a picker are started with post, then settled by pick or cancelPicker, and their result is
 * collected with answer; calls that finish at once go through call. Picked files live in
 * app.documents, so content is checked by reading them back.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;

import android.content.Intent;

import com.solrivia.spino.standin.DocumentsStandIn;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupPluginTest {
  /**
   * The lastHash that status reports once the linked document holds the text "a"; a write must
   * name it as expectedHash to replace that content.
   */
  private static final String HASH_A = "ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb";
  private final App app;

  public CloudBackupPluginTest() throws Exception { app = new App(); }

  private JSONObject call(String method, JSONObject options) throws Exception { return app.call("CloudBackup", method, options); }

  /**
   * Runs a whole create: posts it, checks the picker was opened with the requested name as its
   * title, picks that document with the given grant flags (null for the default grant) and returns
   * the plugin's answer.
   */
  private JSONObject create(String text, String name, Integer flags) throws Exception {
    String id = app.post("CloudBackup", "create", json("text", text, "name", name, "mode", "sync"));
    assertEquals(name, app.opened().intent.getStringExtra(Intent.EXTRA_TITLE));
    app.pick(name, flags);
    return app.answer(id);
  }

  private String read(String name) throws Exception { return Files.readString(new File(app.documents, name).toPath()); }

  @Test
  public void createLinksTheChosenDocument() throws Exception {
    // The listener is registered before create so the setupComplete event can be collected with
    // answer once setup has happened.
    String events = app.post("CloudBackup", "addListener", json("eventName", "setupComplete"));
    assertEquals("{\"name\":\"backup.json\"}", create("a", "backup.json", null).toString());
    assertEquals("a", read("backup.json"));
    app.answer(events);
    // A first create leaves setup pending until acknowledgeSetup, and the written text also
    // becomes the recovery copy.
    assertEquals("{\"linked\":true,\"name\":\"backup.json\",\"lastHash\":\"" + HASH_A + "\",\"recoveryAvailable\":true,"
      + "\"preserveSyncBase\":false,\"setupPending\":true,\"mode\":\"sync\"}", call("status", null).toString());
    assertEquals("a", call("readRecovery", null).getString("text"));
    call("acknowledgeSetup", null);
    assertFalse(call("status", null).getBoolean("setupPending"));
    // Without read and write access the document is refused and the link stays.
    assertTrue(create("b", "other.json", Intent.FLAG_GRANT_READ_URI_PERMISSION).getString("message").contains("did not grant read/write access"));
    assertEquals("backup.json", call("status", null).getString("name"));
  }

  @Test
  public void createRefusesBeforeAnyPickerAndDropsTheTextWhenCancelled() throws Exception {
    assertEquals("Backup content is missing.", call("create", new JSONObject()).getString("message"));
    // Both refusals come before any picker opens; 60,000,001 characters is one over the limit the
    // message names.
    assertEquals("The backup exceeds 60 MB.", call("create", json("text", "x".repeat(60_000_001))).getString("message"));
    assertFalse(app.prompting());
    String id = app.post("CloudBackup", "create", json("text", "a"));
    app.opened();
    // While the create's picker is open, a second picker call is refused rather than queued.
    assertEquals("A file picker is already open.", call("pickBackup", null).getString("message"));
    app.cancelPicker();
    assertEquals("{\"cancelled\":true}", app.answer(id).toString());
    // Cancelling also deletes the file that holds the pending text in the app's files directory
    // while the picker is open.
    assertFalse(new File(app.context.getFilesDir(), "cloud-picker-pending.json").exists());
  }

  @Test
  public void writeOverwritesOnlyAnUnchangedDocument() throws Exception {
    create("a", "backup.json", null);
    // A hash that differs from the linked document's is refused as CONFLICT, and the document
    // keeps "a".
    JSONObject conflict = call("write", json("text", "b", "expectedHash", "0".repeat(64)));
    assertEquals("CONFLICT", conflict.getString("code"));
    assertEquals("a", read("backup.json"));
    // After the successful write below, readRecovery returns the replaced text "a", not the
    // "local" copy saved here.
    call("saveRecovery", json("text", "local"));
    assertTrue(call("write", json("text", "b", "expectedHash", HASH_A)).getBoolean("providerAccepted"));
    assertEquals("b", read("backup.json"));
    assertEquals("a", call("readRecovery", null).getString("text"));
    assertEquals("b", call("readLinked", null).getString("text"));
    // lastHash follows the hash of what is now in the document.
    assertEquals(call("readLinked", null).getString("hash"), call("status", null).getString("lastHash"));
  }

  /**
   * Posts pickBackup with the given options, picks the named document with the default grant and
   * returns the answer.
   */
  private JSONObject pick(String name, JSONObject options) throws Exception {
    String id = app.post("CloudBackup", "pickBackup", options);
    app.pick(name, null);
    return app.answer(id);
  }

  @Test
  public void pickReadsOrLinksABackupOfTheExpectedNotebook() throws Exception {
    Files.writeString(new File(app.documents, "shared.json").toPath(), "{\"cloudBackup\":{\"sharedNotebookId\":\"nb1\"}}");
    // Without link, pickBackup only reads the file and returns its name and hash; nothing gets
    // linked.
    JSONObject read = pick("shared.json", null);
    assertEquals("shared.json", read.getString("name"));
    assertFalse(call("status", null).getBoolean("linked"));
    // The file's sharedNotebookId is nb1, so expecting nb2 refuses the link.
    assertTrue(pick("shared.json", json("link", true, "expectedNotebookId", "nb2")).getString("message").contains("does not match"));
    assertFalse(call("status", null).getBoolean("linked"));
    // A matching reconnect links in sync mode, keeps the sync base and takes the hash read earlier
    // as lastHash.
    pick("shared.json", json("link", true, "expectedNotebookId", "nb1", "reconnect", true));
    JSONObject status = call("status", null);
    assertEquals("sync", status.getString("mode"));
    assertTrue(status.getBoolean("preserveSyncBase"));
    assertEquals(read.getString("hash"), status.getString("lastHash"));
    // Reconnecting without an expected notebook id leaves preserveSyncBase false.
    pick("shared.json", json("link", true, "reconnect", true));
    assertFalse(call("status", null).getBoolean("preserveSyncBase"));
  }

  @Test
  public void recoveryCopyAndDisconnect() throws Exception {
    // Before any link, readLinked reports a missing destination, and readRecovery has no copy to
    // return.
    assertEquals("Shared notebook could not be read: Choose a backup destination first.", call("readLinked", null).getString("message"));
    assertEquals("No readable local recovery copy is available.", call("readRecovery", null).getString("message"));
    create("a", "backup.json", null);
    call("saveRecovery", json("text", "kept"));
    call("disconnect", null);
    // disconnect clears the link and name, ends pending setup and returns to backup mode, but
    // keeps the recovery copy.
    assertEquals("{\"linked\":false,\"name\":\"\",\"recoveryAvailable\":true,\"preserveSyncBase\":false,\"setupPending\":false,\"mode\":\"backup\"}", call("status", null).toString());
    assertEquals("kept", call("readRecovery", null).getString("text"));
    call("clearRecovery", null);
    assertFalse(call("status", null).getBoolean("recoveryAvailable"));
  }

  @Test
  public void providerErrorsMapToTheirCodes() throws Exception {
    create("a", "backup.json", null);
    // A name in DocumentsStandIn.revoked makes access to that document fail, which maps to
    // PERMISSION_REQUIRED; a deleted file maps to FILE_UNAVAILABLE.
    DocumentsStandIn.revoked.add("backup.json");
    assertEquals("PERMISSION_REQUIRED", call("readLinked", null).getString("code"));
    DocumentsStandIn.revoked.clear();
    new File(app.documents, "backup.json").delete();
    assertEquals("FILE_UNAVAILABLE", call("readLinked", null).getString("code"));
    // Picking corrupt.json to link it fails in the provider and maps to PROVIDER_ERROR.
    assertEquals("PROVIDER_ERROR", pick("corrupt.json", json("link", true, "expectedNotebookId", "nb1")).getString("code"));
  }
}
