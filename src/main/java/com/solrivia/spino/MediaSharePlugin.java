/*
 * Receives a recording or zip archive from the web side in base64 chunks and hands it to Android
 * sharing, a save dialog or an automatic backup. begin validates the request and creates an empty
 * file in its own token folder under the app cache, and writeChunk appends pieces strictly in
 * order until the file reaches its declared size. After that, share, save or saveAutomatic takes
 * the file once; abort drops it. Each plugin method runs its body on one single-thread worker, so
 * the transfers map is only touched there and needs no locking, while presenting blocks a second
 * dialog.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "MediaShare")
public class MediaSharePlugin extends Plugin {
  /**
   * Largest decoded chunk accepted per writeChunk call: 256 KiB.
   */
  private static final int CHUNK = 256 * 1024;
  /**
   * Largest declared file size: 250 MiB.
   */
  private static final long LIMIT = 250L * 1024 * 1024;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final HashMap<String, Transfer> transfers = new HashMap<>();
  /**
   * Set while a share chooser or save dialog is pending. It is volatile because the UI thread also
   * writes it when launching fails.
   */
  private volatile boolean presenting = false;

  /**
   * size is the declared total, while the file's current length counts the bytes received so far.
   * finished marks a file already handed to share or save, after which no chunk or second consumer
   * is accepted.
   */
  static class Transfer {
    final File file;
    final long size;
    final String mime;
    boolean finished = false;
    Transfer(File file, long size, String mime) {
      this.file = file; this.size = size; this.mime = mime;
    }
  }

  private File directory() throws IOException {
    File directory = new File(getContext().getCacheDir(), "spino-share");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Share cache unavailable.");
    return directory;
  }

  // Removes share folders older than a day, with any transfer still left unfinished in them.
  private void cleanup(File directory) {
    File[] items = directory.listFiles();
    if (items == null) return;
    long oldest = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
    // Folders are named by token. A transfer still in the map after a day was abandoned (the web
    // side lost its token), so it expires with its folder and no longer counts against the limit.
    for (File item : items) if (item.lastModified() < oldest) {
      transfers.remove(item.getName());
      File[] files = item.listFiles();
      if (files != null) for (File file : files) file.delete();
      item.delete();
    }
  }

  /**
   * Requires a whole JSON number. 1048576.0 passes, but 1.5 fails because its double differs from
   * the long 1, and NaN or infinity fail the finite check.
   */
  static long integer(PluginCall call, String key) throws IOException {
    Object value = call.getData().opt(key);
    if (!(value instanceof Number)) throw new IOException("Missing share size.");
    long result = ((Number) value).longValue();
    if (!Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() != result)
      throw new IOException("Invalid share size.");
    return result;
  }

  /**
   * The mime type must be zip or an audio or video type with a listed subtype, so "audio/webm"
   * passes and "image/png" fails. The name must be 1 to 200 characters with no path separators and
   * must not be "." or "..", which keeps the file inside its token folder.
   */
  static void validate(long size, String mime, String name) throws IOException {
    if (size < 1 || size > LIMIT || (!mime.equals("application/zip")
      && !mime.matches("(audio|video)/(webm|mp4|ogg|wav|x-wav|mpeg|midi)"))
      || name.isEmpty() || name.length() > 200 || name.contains("/")
      || name.contains("\\") || name.equals(".") || name.equals(".."))
      throw new IOException("Invalid recording share.");
  }

  static void append(Transfer value, long offset, String encoded) throws IOException {
    // The encoded length is checked before decoding. For 262144 bytes the base64 cap is ((262144 +
    // 2) / 3) * 4 = 349528 characters.
    if (offset < 0 || encoded.length() > ((CHUNK + 2) / 3) * 4)
      throw new IOException("Invalid share chunk.");
    byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
    // The offset must equal the bytes already written, so chunks arrive in order with no gaps or
    // repeats. After two full chunks the next offset must be 524288, and no chunk may run past the
    // declared size.
    if (bytes.length < 1 || bytes.length > CHUNK || offset != value.file.length()
      || bytes.length + offset > value.size)
      throw new IOException("Invalid share offset.");
    try (FileOutputStream output = new FileOutputStream(value.file, true)) { output.write(bytes); }
  }

  /**
   * A token that was never issued or was already removed rejects with the expired message.
   */
  private Transfer transfer(PluginCall call) throws IOException {
    Transfer value = transfers.get(call.getString("token", ""));
    if (value == null) throw new IOException("Share expired. Try again.");
    return value;
  }

  @PluginMethod
  public void begin(PluginCall call) {
    worker.execute(() -> { try {
      long size = integer(call, "size");
      String mime = call.getString("mimeType", "");
      String name = call.getString("name", "");
      validate(size, mime, name);
      File directory = directory();
      cleanup(directory);
      // Requires the file size plus 8 MiB of free space.
      if (directory.getUsableSpace() < size + 8L * 1024L * 1024L)
        throw new IOException("Not enough temporary space to share this recording.");
      // Every entry still in the map counts, including abandoned ones, until cleanup expires them
      // after a day.
      if (transfers.size() >= 2)
        throw new IOException("Another recording is being prepared.");
      // A random folder per transfer lets two transfers use the same file name.
      String token = UUID.randomUUID().toString();
      File folder = new File(directory, token);
      if (!folder.mkdir())
        throw new IOException("Share cache unavailable.");
      File file = new File(folder, name);
      if (!file.createNewFile()) { folder.delete();
        throw new IOException("Share cache unavailable.");
      }
      // The caller must pass this token to every later call for this file.
      transfers.put(token, new Transfer(file, size, mime));
      call.resolve(new JSObject().put("token", token));
    } catch (Exception error) { call.reject(error.getMessage()); } });
  }

  @PluginMethod
  public void writeChunk(PluginCall call) {
    worker.execute(() -> { try {
      Transfer value = transfer(call);
      long offset = integer(call, "offset");
      if (value.finished) throw new IOException("Invalid share chunk.");
      append(value, offset, call.getString("base64", ""));
      call.resolve();
    } catch (Exception error) { call.reject(error.getMessage()); } });
  }

  @PluginMethod
  public void share(PluginCall call) {
    worker.execute(() -> { try {
      Transfer value = transfer(call);
      if (value.finished || value.file.length() != value.size || presenting)
        throw new IOException("Recording is not ready to share.");
      Uri uri = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", value.file);
      Intent send = new Intent(Intent.ACTION_SEND).setType(value.mime)
        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT,
          call.getString("title", "SPino"));
      send.setClipData(ClipData.newRawUri(value.file.getName(), uri));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent chooser = Intent.createChooser(send,
        call.getString("dialogTitle", "Share recording"));
      // Both flags are set before the UI thread runs, so any share or save queued behind this one
      // on the worker is refused.
      value.finished = true;
      presenting = true;
      getActivity().runOnUiThread(() -> {
        try {
          getActivity().startActivity(chooser);
          // Removal is posted back to the worker to keep map access on one thread. The file stays
          // on disk until cleanup deletes its folder after a day.
          worker.execute(() -> {
            transfers.remove(call.getString("token", ""));
            presenting = false;
            call.resolve(new JSObject().put("launched", true));
          });
        } catch (Exception error) {
          // Reverting both flags lets the same token be shared again.
          presenting = false;
          value.finished = false;
          call.reject("Could not open Android sharing.");
        }
      });
    } catch (Exception error) { call.reject(error.getMessage()); } });
  }

  /**
   * Deletes the file and its token folder. An unknown token does nothing.
   */
  private void discard(String token) {
    Transfer value = transfers.remove(token);
    if (value != null) { value.file.delete(); value.file.getParentFile().delete(); }
  }

  @PluginMethod
  public void save(PluginCall call) {
    worker.execute(() -> { try {
      Transfer value = transfer(call);
      if (value.finished || value.file.length() != value.size || presenting)
        throw new IOException("The file is not ready to save.");
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType(value.mime)
        .putExtra(Intent.EXTRA_TITLE, value.file.getName());
      value.finished = true;
      presenting = true;
      getActivity().runOnUiThread(() -> {
        // The result is routed by name to saveResult.
        try { startActivityForResult(call, create, "saveResult"); }
        catch (Exception error) { worker.execute(() -> {
          presenting = false;
          discard(call.getString("token", ""));
          call.reject("Could not open the file save dialog.");
        }); }
      });
    } catch (Exception error) { call.reject(error.getMessage()); } });
  }

  @ActivityCallback
  private void saveResult(PluginCall call, ActivityResult result) {
    // With no call to answer, only the flag is cleared, and the transfer stays in the map.
    if (call == null) {
      presenting = false;
      return;
    }
    worker.execute(() -> {
      String token = call.getString("token", "");
      try {
        Uri destination = result.getData() == null ? null : result.getData().getData();
        // A cancel still reaches the finally block, so the cached file is discarded either way.
        if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
          call.resolve(new JSObject().put("cancelled", true));
          return;
        }
        Transfer value = transfer(call);
        // The output stream is passed as a supplier, so it is opened inside DocumentExport.write
        // rather than here.
        long bytes = DocumentExport.write(
          new FileInputStream(value.file),
          () -> getContext().getContentResolver().openOutputStream(destination, "w"),
          value.size);
        call.resolve(new JSObject().put("saved", true).put("bytes", bytes));
      } catch (Exception error) {
        call.reject("Could not save the file. Choose a destination and try again.",
          "SAVE_FAILED", error);
      } finally {
        discard(token);
        presenting = false;
      }
    });
  }

  @PluginMethod
  public void saveAutomatic(PluginCall call) {
    worker.execute(() -> {
      String token = call.getString("token", "");
      try {
        Transfer value = transfer(call);
        // Only zip archives qualify, and the file must be complete.
        if (value.finished || !value.mime.equals("application/zip")
          || value.file.length() != value.size)
          throw new IOException("The file is not ready to save.");
        value.finished = true;
        Uri uri = new LocalBackupArchive(getContext()).save(
          value.file, value.size, call.getString("notebookId", ""));
        call.resolve(new JSObject().put("saved", true)
          .put("bytes", value.size).put("uri", uri.toString()));
      } catch (Exception error) {
        call.reject("Could not save the automatic backup on this device.",
          "SAVE_FAILED", error);
      } finally {
        // The cache copy is dropped whether or not the backup succeeded.
        discard(token);
      }
    });
  }

  @PluginMethod
  public void commitAutomatic(PluginCall call) {
    worker.execute(() -> {
      try {
        // Uses no transfer, only the notebook id and the URI returned by saveAutomatic.
        new LocalBackupArchive(getContext()).commit(call.getString("notebookId", ""),
          Uri.parse(call.getString("uri", "")));
        call.resolve();
      } catch (Exception error) {
        call.reject("Could not finish automatic backup retention.",
          "SAVE_FAILED", error);
      }
    });
  }

  @PluginMethod
  public void abort(PluginCall call) {
    worker.execute(() -> {
      Transfer value = transfers.remove(call.getString("token", ""));
      // A finished transfer is only removed from the map, and its file is left for cleanup.
      if (value != null && !value.finished) {
        value.file.delete();
        value.file.getParentFile().delete();
      }
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() { worker.shutdownNow(); }
}
