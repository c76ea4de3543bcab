/*
 * Stand-in for the hosts the app reaches over HTTPS and that no machine here can: the score hosts
 * www.mutopiaproject.org and raw.githubusercontent.com, and the Google Drive REST server
 * www.googleapis.com (DriveStandIn). One JDK HTTPS server on 127.0.0.1:443; the JVM finds it through
 * -Djdk.net.hosts.file (stubs/hosts) and trusts its certificate through -Djavax.net.ssl.trustStore,
 * both made by build/android-prepare.sh. Score files are served from a folder by their path, with a
 * strong ETag, Last-Modified, Content-Length and Range with If-Range, never compressed. Beside a
 * file, "<file>.status" answers its first line as the status with the other lines as headers and
 * no body, and "<file>.cut" holding "N [ms]" sends only N bytes of the body, then waits ms and
 * drops the connection. Android's HttpURLConnection sends PATCH, which the JVM's refuses; while the
 * server runs, the JVM's takes PATCH too (allowPatch).
 */
package com.solrivia.spino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoopbackHttpsServer {
  private static LoopbackHttpsServer running;
  /** Where score files are served from, by their URL path. */
  public final File folder;
  public final DriveStandIn drive = new DriveStandIn();
  private final HttpsServer server;

  private LoopbackHttpsServer(File folder) throws Exception {
    this.folder = folder;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(new File(System.getProperty("stand-in.dir"), "server.p12"))) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(managers.getKeyManagers(), null, null);
    initSunJsseWithoutConscrypt(ssl);
    allowPatch();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the server once per JVM; later calls empty its folder and Drive's files. */
  public static synchronized LoopbackHttpsServer start() throws Exception {
    if (running == null) running = new LoopbackHttpsServer(Files.createTempDirectory("score-hosts").toFile());
    for (File file : running.folder.listFiles()) delete(file);
    running.drive.reset();
    return running;
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }

  /**
   * Robolectric puts Conscrypt first among the JVM's providers; SunJSSE's first initialisation must
   * run without it, or it fails and the server resets every connection.
   */
  private static void initSunJsseWithoutConscrypt(SSLContext ssl) {
    java.security.Provider[] all = java.security.Security.getProviders();
    int position = -1;
    for (int i = 0; i < all.length; i++) if (all[i].getName().equals("Conscrypt")) position = i + 1;
    if (position > 0) java.security.Security.removeProvider("Conscrypt");
    try { ssl.createSSLEngine(); }
    finally { if (position > 0) java.security.Security.insertProviderAt(all[position - 1], position); }
  }

  /**
   * The JVM's HttpURLConnection.setRequestMethod takes only the methods in its list, which lacks
   * PATCH; PATCH takes the place of TRACE there, which nothing here sends. Needs
   * --add-opens java.base/java.net.
   */
  private static void allowPatch() throws ReflectiveOperationException {
    Field methods = HttpURLConnection.class.getDeclaredField("methods");
    methods.setAccessible(true);
    Collections.replaceAll(Arrays.asList((String[]) methods.get(null)), "TRACE", "PATCH");
  }

  /** Thrown to drop the connection without a (complete) answer. */
  static final class Drop extends IOException {}

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (String.valueOf(exchange.getRequestHeaders().getFirst("Host")).startsWith("www.googleapis.com")) drive.handle(exchange);
      else serve(exchange);
    } catch (Drop drop) {
      throw drop;
    } catch (Exception error) {
      if (exchange.getResponseCode() == -1) send(exchange, 500, "text/plain", String.valueOf(error).getBytes());
    }
    exchange.close();
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }

  private void serve(HttpExchange exchange) throws Exception {
    File file = new File(folder, exchange.getRequestURI().getPath());
    File status = new File(file.getPath() + ".status");
    if (status.isFile()) {
      List<String> lines = Files.readAllLines(status.toPath());
      for (String header : lines.subList(1, lines.size())) {
        int colon = header.indexOf(':');
        exchange.getResponseHeaders().add(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
      }
      send(exchange, Integer.parseInt(lines.get(0).trim()), null, new byte[0]);
      return;
    }
    if (!file.isFile()) { send(exchange, 404, "text/plain", "Not found".getBytes()); return; }
    byte[] content = Files.readAllBytes(file.toPath());
    StringBuilder digest = new StringBuilder("\"");
    for (byte item : MessageDigest.getInstance("SHA-256").digest(content)) digest.append(String.format("%02x", item & 255));
    String etag = digest.append('"').toString();
    String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC));
    exchange.getResponseHeaders().set("ETag", etag);
    exchange.getResponseHeaders().set("Last-Modified", modified);
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
    String range = exchange.getRequestHeaders().getFirst("Range");
    String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
    int status200 = 200;
    if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag) || ifRange.equals(modified))) {
      int from = Integer.parseInt(range.substring(6, range.length() - 1));
      if (from < content.length) {
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        content = Arrays.copyOfRange(content, from, content.length);
        status200 = 206;
      }
    }
    File cut = new File(file.getPath() + ".cut");
    if (!cut.isFile()) { send(exchange, status200, null, content); return; }
    String[] fault = new String(Files.readAllBytes(cut.toPath())).trim().split("\\s+");
    exchange.sendResponseHeaders(status200, content.length);
    OutputStream output = exchange.getResponseBody();
    output.write(content, 0, Math.min(content.length, Integer.parseInt(fault[0])));
    output.flush();
    if (fault.length > 1) Thread.sleep(Long.parseLong(fault[1]));
    throw new Drop();
  }
}
