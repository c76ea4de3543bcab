/*
 * Stages a recording in chunks and then sends it to the connected Google Drive account with
 * Drive's resumable upload protocol. begin creates an empty cache file under a random token and
 * keeps its Transfer in memory; writeChunk fills it; upload checks that the file has reached its
 * declared size, gets an access token without a prompt for the account chosen by
 * useNotebookAccount, and calls send. Drive's session address for each token is saved in
 * SharedPreferences, so a retried upload asks Drive how much it holds and sends only the rest. A
 * successful upload or an abort deletes the staged file, its folder and the saved session.
 */
package com.solrivia.spino;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Uploads recordings to the notebook's Google Drive account with Drive's resumable upload. Files
 * are staged in chunks as MediaSharePlugin stages them; the upload session of each token is kept in
 * the transfer state, so a failed upload continues where Drive stopped.
 */
@CapacitorPlugin(name = "DriveMedia")
public class DriveMediaPlugin extends Plugin {
  /**
   * Both the silent authorization request and hasDrivePermission use this scope, so a token
   * granted only other scopes counts as no permission.
   */
  private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
  /**
   * Every task runs on this one thread, so the plain HashMap is read and changed in order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Lives only in this plugin instance, so a token from an earlier instance, or one already
   * discarded, is answered "Upload expired".
   */
  private final HashMap<String, MediaSharePlugin.Transfer> transfers = new HashMap<>();

  /**
   * A result with no granted-scope list is treated as lacking the Drive scope rather than failing.
   */
  static boolean hasDrivePermission(AuthorizationResult result) {
    return result.getGrantedScopes() != null && result.getGrantedScopes().contains(SCOPE);
  }

  /** The notebook's Drive account, as DriveNotebookPlugin keeps it. */
  protected SharedPreferences accountPreferences(String accountId) {
    return getContext().getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE);
  }

  /**
   * Both names can be overridden. This one is the folder under the cache directory that holds one
   * subfolder per token; the next is the preferences file that holds the selected account and the
   * sessions.
   */
  protected String transferCacheName() { return "spino-drive-media"; }

  protected String transferStateName() { return "spino-drive-media"; }

  private SharedPreferences state() {
    return getContext().getSharedPreferences(transferStateName(), Context.MODE_PRIVATE);
  }

  /** The stored state of that account, which must still be the connected one. */
  private SharedPreferences connected(String accountId) throws IOException {
    SharedPreferences account = accountPreferences(accountId);
    // An empty id is refused even when nothing is stored, because "" would otherwise equal the
    // default and pass.
    if (accountId.isEmpty() || !accountId.equals(account.getString("id", ""))) throw new IOException("Reconnect the same Google Drive account.");
    return account;
  }

  @PluginMethod
  public void useNotebookAccount(PluginCall call) {
    String accountId = call.getString("accountId", "");
    SharedPreferences account;
    try { account = connected(accountId); }
    catch (IOException error) { call.reject(error.getMessage(), "PERMISSION_REQUIRED"); return; }
    // upload reads this key later to pick the account; commit writes it before the call resolves.
    state().edit().putString("account", accountId).commit();
    call.resolve(new JSObject().put("id", accountId).put("email", account.getString("email", ""))
      .put("name", account.getString("name", "")));
  }

  private MediaSharePlugin.Transfer transfer(PluginCall call) throws IOException {
    // A call without a token looks up "", which never matches a UUID key.
    MediaSharePlugin.Transfer value = transfers.get(call.getString("token", ""));
    if (value == null) throw new IOException("Upload expired. Try again.");
    return value;
  }

  @PluginMethod
  public void begin(PluginCall call) {
    // Any exception raised inside the task, including a failed validation, rejects the call with
    // that exception's message.
    worker.execute(() -> { try {
      long size = MediaSharePlugin.integer(call, "size");
      String mime = call.getString("mimeType", "");
      String name = call.getString("name", "");
      MediaSharePlugin.validate(size, mime, name);
      String token = UUID.randomUUID().toString();
      // A fresh UUID folder per token keeps the caller's file name as given, without clashing with
      // other staged files that share the name; mkdirs returning false means the folder could not
      // be made.
      File folder = new File(new File(getContext().getCacheDir(), transferCacheName()), token);
      File file = new File(folder, name);
      if (!folder.mkdirs() || !file.createNewFile()) throw new IOException("Upload cache unavailable.");
      transfers.put(token, new MediaSharePlugin.Transfer(file, size, mime));
      call.resolve(new JSObject().put("token", token));
    } catch (Exception error) { call.reject(error.getMessage()); } });
  }

  @PluginMethod
  public void writeChunk(PluginCall call) {
    // Chunks run one at a time on the worker, so chunks posted in order are written in that order.
    worker.execute(() -> { try {
      MediaSharePlugin.Transfer value = transfer(call);
      MediaSharePlugin.append(value, MediaSharePlugin.integer(call, "offset"), call.getString("base64", ""));
      call.resolve();
    } catch (Exception error) { call.reject(error.getMessage()); } });
  }

  @PluginMethod
  public void upload(PluginCall call) {
    worker.execute(() -> {
      String token = call.getString("token", "");
      MediaSharePlugin.Transfer value;
      String accessToken;
      try {
        value = transfer(call);
        // For example, a declared size of 1000 with 768 bytes written is rejected here, before any
        // account or network work.
        if (value.file.length() != value.size) throw new IOException("The file is not ready to upload.");
      } catch (Exception error) { call.reject(error.getMessage()); return; }
      try {
        // The selected account must still be the stored one, and its token comes without a prompt.
        String email = connected(state().getString("account", "")).getString("email", "");
        // Tasks.await blocks the worker thread for at most 20 s; a timeout, a changed account or a
        // failure all end in the PERMISSION_REQUIRED rejection below.
        AuthorizationResult result = Tasks.await(Identity.getAuthorizationClient(getActivity()).authorize(
          AuthorizationRequest.builder().setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
            .setAccount(new Account(email, "com.google")).build()), 20, TimeUnit.SECONDS);
        // A result that needs a resolution would require showing UI to the user, so upload treats
        // it as missing permission and never prompts.
        if (result.hasResolution() || !hasDrivePermission(result)) throw new IOException();
        accessToken = result.getAccessToken();
      } catch (Exception error) {
        call.reject("Reconnect Google Drive to renew permission.", "PERMISSION_REQUIRED");
        return;
      }
      try {
        JSONObject file = send(token, value, accessToken, call.getString("folderId"));
        // Cleanup happens only after Drive has answered with the file's metadata.
        discard(token);
        call.resolve(new JSObject().put("id", file.getString("id")).put("name", file.optString("name")));
      } catch (Exception error) {
        // The staged file and the session stay, so upload can be called again for this token.
        call.reject("The Drive upload did not complete. Try again.", "PROVIDER_ERROR", error);
      }
    });
  }

  /**
   * Redirects are not followed, so Drive's 308 answers come back as status codes to send. Caching
   * is also off.
   */
  private static HttpURLConnection open(String address, String method, String accessToken) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(10_000); connection.setReadTimeout(60_000);
    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    return connection;
  }

  /**
   * Fixed-length streaming sends the body without buffering all of it in memory. The try block
   * closes the given stream even when the write fails.
   */
  private static void write(HttpURLConnection connection, InputStream body, long length, String type) throws IOException {
    connection.setDoOutput(true);
    if (type != null) connection.setRequestProperty("Content-Type", type);
    connection.setFixedLengthStreamingMode(length);
    try (InputStream input = body; OutputStream output = connection.getOutputStream()) { input.transferTo(output); }
  }

  /**
   * getInputStream throws for error statuses, so only a successful answer is parsed as JSON.
   */
  private static JSONObject finished(HttpURLConnection connection) throws Exception {
    try (InputStream input = connection.getInputStream()) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Continues the token's session where Drive stopped, or opens a new one, then sends the rest of
   * the file. Answers Drive's metadata of the created file.
   */
  private JSONObject send(String token, MediaSharePlugin.Transfer value, String accessToken, String folderId) throws Exception {
    String session = state().getString("session." + token, null);
    long sent = 0;
    if (session != null) {
      HttpURLConnection query = open(session, "PUT", accessToken);
      query.setRequestProperty("Content-Range", "bytes */" + value.size);
      write(query, InputStream.nullInputStream(), 0, null);
      int status = query.getResponseCode();
      // Drive already has the complete file from an earlier attempt whose answer never arrived, so
      // its metadata is returned without sending anything.
      if (status == 200 || status == 201) return finished(query);
      if (status == 308) {
        // Range "bytes=0-N" means Drive holds N + 1 bytes; no Range means none.
        String range = query.getHeaderField("Range");
        // For example, "bytes=0-524287" gives 524288 bytes already held.
        if (range != null) sent = Long.parseLong(range.substring(range.lastIndexOf('-') + 1)) + 1;
      } else if (status == 404 || status == 410) session = null;
      else throw new IOException("HTTP " + status);
    }
    if (session == null) {
      // The name comes from the staged file, which is the name passed to begin.
      JSONObject metadata = new JSONObject().put("name", value.file.getName()).put("mimeType", value.mime);
      if (folderId != null) metadata.put("parents", new JSArray().put(folderId));
      HttpURLConnection start = open("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable", "POST", accessToken);
      start.setRequestProperty("X-Upload-Content-Type", value.mime);
      start.setRequestProperty("X-Upload-Content-Length", Long.toString(value.size));
      byte[] body = metadata.toString().getBytes(StandardCharsets.UTF_8);
      write(start, new java.io.ByteArrayInputStream(body), body.length, "application/json; charset=UTF-8");
      session = start.getHeaderField("Location");
      // Only 200 opens a session; the Location header is the address that every later PUT for this
      // token uses.
      if (start.getResponseCode() != 200 || session == null) throw new IOException("HTTP " + start.getResponseCode());
      // The session is saved before any file bytes are sent, so a failure during the body still
      // leaves it for the next upload call.
      if (!state().edit().putString("session." + token, session).commit()) throw new IOException();
    }
    HttpURLConnection upload = open(session, "PUT", accessToken);
    // For example, with size 1000 and 400 bytes already held, this is "bytes 400-999/1000" and the
    // next lines send the 600 bytes after skipping 400.
    upload.setRequestProperty("Content-Range", "bytes " + sent + "-" + (value.size - 1) + "/" + value.size);
    FileInputStream input = new FileInputStream(value.file);
    input.skipNBytes(sent);
    write(upload, input, value.size - sent, value.mime);
    int status = upload.getResponseCode();
    // A 308 after the full body also lands here; the session stays saved for a retry.
    if (status != 200 && status != 201) throw new IOException("HTTP " + status);
    return finished(upload);
  }

  private void discard(String token) {
    MediaSharePlugin.Transfer value = transfers.remove(token);
    // The file is deleted first because the token's folder can be removed only once it is empty.
    if (value != null) { value.file.delete(); value.file.getParentFile().delete(); }
    // The session is removed even for an unknown token, so abort always resolves.
    state().edit().remove("session." + token).commit();
  }

  @PluginMethod
  public void abort(PluginCall call) {
    worker.execute(() -> { discard(call.getString("token", "")); call.resolve(); });
  }

  /**
   * shutdownNow interrupts a running task and drops the queued ones.
   */
  @Override
  protected void handleOnDestroy() { worker.shutdownNow(); }
}
