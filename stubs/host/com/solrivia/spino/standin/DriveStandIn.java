/*
 * Stand-in for the Google Drive REST server, served by LoopbackHttpsServer for www.googleapis.com.
 * Only what the app's calls use, with files kept in memory per account: /drive/v3/about for the
 * token's user (401 for an unknown or retired token, as the Google sign-in stand-in says which
 * account a token is), creating a file by multipart or resumable upload, reading a file's metadata
 * or its content (alt=media) with its ETag, and updating a file's content, where an If-Match ETag
 * that is no longer current gets 412. A resumable session answers 308 with a Range header for what
 * it holds and creates the file when all bytes arrived.
 */
package com.solrivia.spino.standin;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class DriveStandIn {
  private static final Pattern FILE = Pattern.compile("/(upload/)?drive/v[23]/files/([\\w-]+)");

  private static final class DriveFile {
    final String id = UUID.randomUUID().toString().replace("-", "");
    JSONObject metadata;
    byte[] content;
    int version = 1;
    String etag() { return "\"" + id + "/" + version + "\""; }
  }

  private static final class Session {
    final String account;
    final JSONObject metadata;
    final long size;
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    Session(String account, JSONObject metadata, long size) { this.account = account; this.metadata = metadata; this.size = size; }
  }

  private final Map<String, Map<String, DriveFile>> files = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  /** When above 0, the next resumable upload request is dropped after this many of its bytes. */
  public volatile int dropNextUploadAfter;
  /** When set, the next request's token has expired on Google's side: 401. */
  public volatile boolean expireNextToken;
  /** The token of the latest request. */
  public volatile String lastToken;

  synchronized void reset() { files.clear(); sessions.clear(); dropNextUploadAfter = 0; expireNextToken = false; }

  /** The content of a file of the account, or null. */
  public synchronized byte[] content(String email, String id) {
    DriveFile file = files.getOrDefault(email, Map.of()).get(id);
    return file == null ? null : file.content;
  }

  /**
   * Derived from the email alone, so one account always gets the same id; Drive issues its own
   * ids.
   */
  public static String permissionId(String email) {
    return Long.toUnsignedString(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
  }

  synchronized void handle(HttpExchange exchange) throws Exception {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    lastToken = authorization.replaceFirst("^Bearer ", "");
    String email = expireNextToken ? null : AuthorizationClient.accountOf(lastToken);
    expireNextToken = false;
    if (email == null) { json(exchange, 401, error(401, "Invalid Credentials"), null); return; }
    Map<String, DriveFile> own = files.computeIfAbsent(email, key -> new HashMap<>());
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    if (method.equals("GET") && path.equals("/drive/v3/about")) {
      // The display name here is the part of the email before the @, where Drive gives the user's
      // profile name.
      json(exchange, 200, new JSONObject().put("user", new JSONObject().put("permissionId", permissionId(email))
        .put("displayName", email.substring(0, email.indexOf('@'))).put("emailAddress", email)), null);
      return;
    }
    if (path.equals("/upload/drive/v3/files") && method.equals("POST") && query.contains("uploadType=resumable")) {
      String id = UUID.randomUUID().toString();
      sessions.put(id, new Session(email, new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)),
        Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"))));
      exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
      LoopbackHttpsServer.send(exchange, 200, null, new byte[0]);
      return;
    }
    if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && query.contains("upload_id=")) {
      resume(exchange, sessions.get(query.substring(query.indexOf("upload_id=") + 10)), email, own);
      return;
    }
    if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
      DriveFile file = new DriveFile();
      write(exchange, file);
      own.put(file.id, file);
      json(exchange, 200, file.metadata, file.etag());
      return;
    }
    Matcher match = FILE.matcher(path);
    DriveFile file = match.matches() ? own.get(match.group(2)) : null;
    if (file == null) { json(exchange, 404, error(404, "File not found"), null); return; }
    // Any method on a file other than GET, PUT and PATCH gets 405 here, DELETE included, which
    // Drive serves by deleting the file.
    if (method.equals("GET") && query.contains("alt=media")) {
      exchange.getResponseHeaders().set("ETag", file.etag());
      LoopbackHttpsServer.send(exchange, 200, file.metadata.optString("mimeType", "application/octet-stream"), file.content);
    } else if (method.equals("GET")) json(exchange, 200, file.metadata, file.etag());
    else if (method.equals("PUT") || method.equals("PATCH")) {
      String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
      if (ifMatch != null && !ifMatch.equals(file.etag())) { json(exchange, 412, error(412, "Precondition Failed"), null); return; }
      // Every PUT or PATCH replaces the content with the request body, also on
      // /drive/v3/files/<id> without upload/, where Drive takes a JSON body as new metadata and
      // keeps the content.
      write(exchange, file);
      file.version++;
      json(exchange, 200, file.metadata, file.etag());
    } else json(exchange, 405, error(405, "Method not allowed"), null);
  }

  private void resume(HttpExchange exchange, Session session, String email, Map<String, DriveFile> own) throws Exception {
    if (session == null || !session.account.equals(email)) { json(exchange, 404, error(404, "No upload session"), null); return; }
    String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
    Matcher bytes = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);
    if (bytes.matches() && Long.parseLong(bytes.group(1)) == session.received.size()) {
      int drop = dropNextUploadAfter;
      dropNextUploadAfter = 0;
      long limit = session.received.size() + drop;
      try (InputStream input = exchange.getRequestBody()) {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
          if (drop > 0 && session.received.size() + read > limit) {
            session.received.write(buffer, 0, (int) (limit - session.received.size()));
            throw new LoopbackHttpsServer.Drop();
          }
          session.received.write(buffer, 0, read);
        }
      }
    } else body(exchange);
    if (session.received.size() < session.size) {
      if (session.received.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
      LoopbackHttpsServer.send(exchange, 308, null, new byte[0]);
      return;
    }
    DriveFile file = new DriveFile();
    // X-Upload-Content-Type is not read here, so a resumable upload whose metadata lacks mimeType
    // is served as application/octet-stream, whereas Drive takes the type from that header.
    file.metadata = session.metadata.put("id", file.id).put("kind", "drive#file");
    file.content = session.received.toByteArray();
    own.put(file.id, file);
    sessions.values().remove(session);
    json(exchange, 200, file.metadata, file.etag());
  }

  /** Takes the content, and with a multipart body the metadata too, from the request. */
  private static void write(HttpExchange exchange, DriveFile file) throws Exception {
    byte[] body = body(exchange);
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    JSONObject metadata = file.metadata == null ? new JSONObject().put("name", "Untitled") : file.metadata;
    if (type.startsWith("multipart/related")) {
      // Bytes are kept one to one as ISO-8859-1 characters while the parts are split.
      String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("\r?\n?--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)));
      String head = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4);
      JSONObject given = new JSONObject(new String(head.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      for (java.util.Iterator<String> keys = given.keys(); keys.hasNext(); ) { String key = keys.next(); metadata.put(key, given.get(key)); }
      body = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    } else if (!type.equals("null") && !metadata.has("mimeType")) metadata.put("mimeType", type.replaceFirst(";.*", ""));
    file.metadata = metadata.put("id", file.id).put("kind", "drive#file");
    file.content = body;
  }

  private static byte[] body(HttpExchange exchange) throws Exception {
    try (InputStream input = exchange.getRequestBody()) { return input.readAllBytes(); }
  }

  private static JSONObject error(int code, String message) throws Exception {
    return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
  }

  private static void json(HttpExchange exchange, int status, JSONObject body, String etag) throws Exception {
    if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
    LoopbackHttpsServer.send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }
}
