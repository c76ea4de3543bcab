/*
 * Exposes a Capacitor plugin that links one user-chosen document through the Storage Access
 * Framework and keeps a JSON backup in it, plus a local recovery copy in app storage. create
 * stages the text in a pending file and opens a create-document picker. On return, created writes
 * the document, reads it back to check its SHA-256, and only then saves its URI, display name and
 * hash in private preferences. pickBackup can instead link an existing document. write overwrites
 * the linked document only when its current hash matches the caller's expected hash, keeping the
 * old bytes as the recovery copy. Provider work runs on new threads, most of it under writeLock,
 * and pickerOpen allows one picker at a time.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "CloudBackup")
public class CloudBackupPlugin extends Plugin {
  /**
   * Byte ceiling, counted on UTF-8 encoded text and on bytes read from a provider, so a backup can
   * neither be sent nor read back above it.
   */
  private static final int LIMIT = 60_000_000;
  /**
   * Serializes provider writes, recovery-file changes and preference updates across the worker
   * threads that calls start; picked takes it only for its preference swap.
   */
  private final Object writeLock = new Object();
  /**
   * Set while a create or open picker is showing; each picker callback clears it first, and each
   * early failure in create and pickBackup clears it too, so a second picker request is rejected
   * rather than replacing the pending call.
   */
  private final AtomicBoolean pickerOpen = new AtomicBoolean(false);

  /**
   * Holds uri, name, hash, mode, setupPending and preserveSyncBase; disconnect clears all of them.
   */
  private SharedPreferences preferences() {
    return getContext().getSharedPreferences("spino-cloud-backup", Context.MODE_PRIVATE);
  }

  /**
   * Rejects null text and applies the limit to encoded bytes, so 30,000,000 two-byte characters
   * (60,000,000 bytes) pass, while one more such character fails.
   */
  private byte[] bytes(String text) throws IOException {
    if (text == null) throw new IOException("Backup content is missing.");
    byte[] value = text.getBytes(StandardCharsets.UTF_8);
    if (value.length > LIMIT) throw new IOException("The backup exceeds 60 MB.");
    return value;
  }

  /**
   * Buffers the whole content in memory in 16 KB chunks and fails as soon as the running total
   * plus the next chunk would pass LIMIT, without reading to the end; also used on file URIs for
   * the pending and recovery files.
   */
  private byte[] read(Uri uri) throws Exception {
    try (InputStream input = getContext().getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (input == null) throw new IOException("The provider cannot open this backup.");
      byte[] buffer = new byte[16384]; int count; while ((count = input.read(buffer)) != -1) {
        if (output.size() + count > LIMIT) throw new IOException("The backup exceeds 60 MB.");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Produces 64 lowercase hex characters; masking with 255 turns each byte into 0..255, so -1
   * prints as ff.
   */
  private String hash(byte[] value) throws Exception {
    StringBuilder result = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) result.append(String.format("%02x", item & 255));
    return result.toString();
  }

  /**
   * Mode wt truncates, so a shorter backup leaves no tail of the old one; the stream is closed
   * before the document is re-read, and a hash mismatch makes a provider that kept only part of
   * the data throw.
   */
  private void writeVerified(Uri uri, byte[] value) throws Exception {
    try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
      if (output == null) throw new IOException("The provider does not allow writing this backup.");
      output.write(value); output.flush();
    }
    if (!hash(read(uri)).equals(hash(value))) throw new IOException("The provider did not return the complete written backup. The last good local recovery copy is retained.");
  }

  /**
   * A null cursor, an empty result or any query error falls back to the fixed label.
   */
  private String name(Uri uri) {
    try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
    } catch (Exception ignored) {}
    return "SPino backup";
  }

  /**
   * The URI string saved by created or picked; without one, write and readLinked fail asking the
   * user to choose a destination.
   */
  private Uri destination() throws IOException {
    String value = preferences().getString("uri", null);
    if (value == null) throw new IOException("Choose a backup destination first.");
    return Uri.parse(value);
  }

  /**
   * Both files sit in app-private storage: the recovery copy holds the last known good content,
   * the pending file holds text between create and its picker result.
   */
  private File recoveryFile() { return new File(getContext().getFilesDir(), "cloud-last-good.json"); }
  private File pendingFile() { return new File(getContext().getFilesDir(), "cloud-picker-pending.json"); }

  /**
   * Maps exceptions to codes sent with rejections; the message test runs before the
   * FileNotFoundException check, so a FileNotFoundException whose message mentions a missing
   * content provider still yields PROVIDER_UNAVAILABLE.
   */
  private String providerErrorCode(Exception error) {
    if (error instanceof SecurityException) return "PERMISSION_REQUIRED";
    if (error.getMessage() != null && error.getMessage().contains("No content provider")) return "PROVIDER_UNAVAILABLE";
    if (error instanceof FileNotFoundException) return "FILE_UNAVAILABLE";
    return "PROVIDER_ERROR";
  }

  private void setupComplete(String mode) {
    setupComplete(mode, false);
  }

  /**
   * Commits the pending flag before firing the event, which is retained until a listener consumes
   * it; status keeps reporting setupPending until acknowledgeSetup clears it.
   */
  private void setupComplete(String mode, boolean preserveSyncBase) {
    preferences().edit().putBoolean("setupPending", true).putString("mode", mode).putBoolean("preserveSyncBase", preserveSyncBase).commit();
    notifyListeners("setupComplete", new JSObject(), true);
  }

  @PluginMethod
  public void acknowledgeSetup(PluginCall call) {
    preferences().edit().putBoolean("setupPending", false).commit();
    call.resolve();
  }

  /**
   * AtomicFile keeps the previous recovery copy if the write fails: failWrite rolls back, and the
   * error is rethrown for the caller's rejection.
   */
  private void recovery(byte[] value) throws Exception {
    AtomicFile recovery = new AtomicFile(recoveryFile()); FileOutputStream stream = null;
    try { stream = recovery.startWrite(); stream.write(value); recovery.finishWrite(stream); }
    catch (Exception error) { if (stream != null) recovery.failWrite(stream); throw error; }
  }

  @PluginMethod
  public void status(PluginCall call) {
    // linked only tests that a uri is stored and does not open the document; missing keys give an
    // empty name, a null hash, false flags and mode backup.
    call.resolve(new JSObject().put("linked", preferences().contains("uri")).put("name", preferences().getString("name", ""))
      .put("lastHash", preferences().getString("hash", null)).put("recoveryAvailable", recoveryFile().exists())
      .put("preserveSyncBase", preferences().getBoolean("preserveSyncBase", false))
      .put("setupPending", preferences().getBoolean("setupPending", false)).put("mode", preferences().getString("mode", "backup")));
  }

  @PluginMethod
  public void create(PluginCall call) {
    // Size and presence are checked before claiming the picker, so missing or oversized text is
    // rejected without touching pickerOpen.
    try { bytes(call.getString("text")); } catch (Exception error) { call.reject(error.getMessage()); return; }
    if (!pickerOpen.compareAndSet(false, true)) { call.reject("A file picker is already open."); return; }
    try {
      AtomicFile pending = new AtomicFile(pendingFile()); FileOutputStream stream = pending.startWrite();
      try { stream.write(bytes(call.getString("text"))); pending.finishWrite(stream); }
      catch (Exception error) { pending.failWrite(stream); throw error; }
      // Reached only after finishWrite succeeded; created reads the text back from the pending
      // file, not from the call.
      call.getData().remove("text");
    }
    catch (Exception error) { pickerOpen.set(false); call.reject("Could not prepare backup: " + error.getMessage()); return; }
    // Requests read, write and persistable grants, which created requires before linking.
    Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    picker.putExtra(Intent.EXTRA_TITLE, call.getString("name", "SPino-backup.json"));
    try { startActivityForResult(call, picker, "created"); } catch (Exception error) { pickerOpen.set(false); call.reject(error.getMessage()); }
  }

  /**
   * pickerOpen is freed even when the saved call is lost; a cancelled or empty result deletes the
   * staged text and resolves with cancelled instead of rejecting.
   */
  @ActivityCallback private void created(PluginCall call, ActivityResult result) {
    pickerOpen.set(false);
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) { new AtomicFile(pendingFile()).delete(); call.resolve(new JSObject().put("cancelled", true)); return; }
    Uri uri = result.getData().getData();
    // Order: check and persist the grant, write the staged text with verification, save it as
    // recovery, then store uri, name and hash and release a different old link; the pending file
    // is deleted on success or failure.
    new Thread(() -> {
      synchronized (writeLock) { try {
        // The destination must be granted both read and write access to be persisted.
        int allowed = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Both bits are required; a read-only grant, for example, fails here before anything is
        // persisted or written.
        if ((allowed & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) throw new IOException("This provider did not grant read/write access. Choose another destination.");
        getContext().getContentResolver().takePersistableUriPermission(uri, allowed);
        byte[] value = read(Uri.fromFile(pendingFile())); writeVerified(uri, value); recovery(value); String label = name(uri); String old = preferences().getString("uri", null);
        // Preferences change only after a verified write, so a failed link leaves the previous
        // destination linked.
        preferences().edit().putString("uri", uri.toString()).putString("name", label).putString("hash", hash(value)).commit();
        // The old grant is released only when its URI differs, since releasing the same URI would
        // drop the grant just taken.
        if (old != null && !old.equals(uri.toString())) release(Uri.parse(old));
        setupComplete(call.getString("mode", "backup"));
        call.resolve(new JSObject().put("name", label));
      } catch (Exception error) { call.reject("Backup destination could not be linked: " + error.getMessage(), "PROVIDER_ERROR"); } finally { new AtomicFile(pendingFile()).delete(); } }
    }).start();
  }

  @PluginMethod
  public void write(PluginCall call) {
    new Thread(() -> { synchronized (writeLock) { try {
      // The current remote hash must equal expectedHash, the hash the caller last knew; otherwise
      // the document stays untouched and the call fails with CONFLICT.
      Uri uri = destination(); byte[] current = read(uri);
      if (!hash(current).equals(call.getString("expectedHash", ""))) { call.reject("This backup changed outside this device. Restore it manually or create a separate backup file; it has not been overwritten.", "CONFLICT"); return; }
      // The pre-write content becomes the recovery copy before overwriting, and the stored hash
      // changes only after verification, so the next write's expectedHash must be the hash of this
      // text.
      byte[] value = bytes(call.getString("text")); recovery(current); writeVerified(uri, value); preferences().edit().putString("hash", hash(value)).commit();
      call.resolve(new JSObject().put("providerAccepted", true));
    } catch (Exception error) { call.reject("Backup could not be updated: " + error.getMessage(), providerErrorCode(error)); } } }).start();
  }

  // Lets the user pick any document; with "link" it becomes the linked destination.
  @PluginMethod
  public void pickBackup(PluginCall call) {
    // Same single-picker guard as create; nothing is staged, since the document is read after
    // selection.
    if (!pickerOpen.compareAndSet(false, true)) { call.reject("A file picker is already open."); return; }
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    if (call.getBoolean("link", false)) {
      // A linked file needs persistent read/write access for synchronization.
      picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }
    try { startActivityForResult(call, picker, "picked"); } catch (Exception error) { pickerOpen.set(false); call.reject(error.getMessage()); }
  }

  /**
   * With link false the chosen content is only returned; with link true an optional notebook id
   * check and both grant bits must pass before the grant is persisted and uri, name and hash are
   * stored.
   */
  @ActivityCallback private void picked(PluginCall call, ActivityResult result) {
    pickerOpen.set(false);
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) { call.resolve(new JSObject().put("cancelled", true)); return; }
    new Thread(() -> {
      try {
        Uri uri = result.getData().getData();
        byte[] value = read(uri);
        if (call.getBoolean("link", false)) {
          String expectedNotebookId = call.getString("expectedNotebookId");
          if (expectedNotebookId != null) {
            // Non-JSON content throws here, and a missing cloudBackup object fails the check, so
            // nothing is linked and the current link stays.
            JSONObject backup = new JSONObject(new String(value, StandardCharsets.UTF_8)).optJSONObject("cloudBackup");
            if (backup == null || !expectedNotebookId.equals(backup.optString("sharedNotebookId"))) throw new IOException("The selected file does not match the notebook QR. Your current connection was kept.");
          }
          int allowed = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          if (allowed != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) throw new IOException("This provider must grant persistent read/write access for synchronization.");
          getContext().getContentResolver().takePersistableUriPermission(uri, allowed);
          // Only this preference swap takes writeLock, so it cannot interleave with a running
          // write or link.
          synchronized (writeLock) { String old = preferences().getString("uri", null); preferences().edit().putString("uri", uri.toString()).putString("name", name(uri)).putString("hash", hash(value)).commit(); if (old != null && !old.equals(uri.toString())) release(Uri.parse(old)); }
          // preserveSyncBase is true only for a reconnect whose notebook id was checked; other
          // links store false.
          setupComplete("sync", expectedNotebookId != null && call.getBoolean("reconnect", false));
        }
        // Returns text, name and hash whether or not the document was linked.
        call.resolve(new JSObject().put("text", new String(value, StandardCharsets.UTF_8)).put("name", name(uri)).put("hash", hash(value)));
      } catch (Exception error) { call.reject("Backup could not be read: " + error.getMessage(), providerErrorCode(error)); }
    }).start();
  }

  // Reads the linked destination again without asking for a new provider grant.
  @PluginMethod
  public void readLinked(PluginCall call) {
    // Holding writeLock keeps this read from seeing a document in the middle of this plugin's own
    // write.
    new Thread(() -> { synchronized (writeLock) { try {
      byte[] value = read(destination());
      call.resolve(new JSObject().put("text", new String(value, StandardCharsets.UTF_8)).put("hash", hash(value)));
    } catch (Exception error) { call.reject("Shared notebook could not be read: " + error.getMessage(), providerErrorCode(error)); } } }).start();
  }

  @PluginMethod
  public void saveRecovery(PluginCall call) {
    // Caller text is stored as the recovery copy under the same size limit.
    new Thread(() -> { synchronized (writeLock) { try { recovery(bytes(call.getString("text"))); call.resolve(); } catch (Exception error) { call.reject("Local recovery copy could not be saved: " + error.getMessage()); } } }).start();
  }
  @PluginMethod
  public void readRecovery(PluginCall call) {
    // Any failure, a missing file included, gives the same rejection.
    new Thread(() -> { synchronized (writeLock) { try { call.resolve(new JSObject().put("text", new String(read(Uri.fromFile(recoveryFile())), StandardCharsets.UTF_8))); } catch (Exception error) { call.reject("No readable local recovery copy is available."); } } }).start();
  }
  @PluginMethod
  public void clearRecovery(PluginCall call) {
    new Thread(() -> { synchronized (writeLock) { new AtomicFile(recoveryFile()).delete(); call.resolve(); } }).start();
  }
  /**
   * Release failures are ignored, for instance when the grant no longer exists.
   */
  private void release(Uri uri) { try { getContext().getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) {} }
  @PluginMethod
  public void disconnect(PluginCall call) {
    // Clears every stored key, not just the link, then releases the old grant; the recovery file
    // is kept.
    new Thread(() -> { synchronized (writeLock) { String old = preferences().getString("uri", null); preferences().edit().clear().commit(); if (old != null) release(Uri.parse(old)); call.resolve(); } }).start();
  }
}
