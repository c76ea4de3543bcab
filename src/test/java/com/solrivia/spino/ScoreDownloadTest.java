package com.solrivia.spino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreDownloadTest {
  private static final String PDF = "https://www.mutopiaproject.org/ftp/Bach/prelude.pdf";
  private static final String SCORE = "https://raw.githubusercontent.com/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/lied.mxl";
  private final App app;

  public ScoreDownloadTest() throws Exception { app = new App(); }

  private File serve(String path, byte[] content, String fault, String value) throws Exception {
    File file = new File(app.server.folder, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    new File(file.getPath() + ".cut").delete();
    new File(file.getPath() + ".status").delete();
    if (fault != null) Files.writeString(new File(file.getPath() + "." + fault).toPath(), value);
    return file;
  }

  private JSONObject download(String method, String url, boolean wifiOnly, JSONObject partial) throws Exception {
    return app.call("Notebook", method, new JSONObject().put("id", "x").put("url", url).put("wifiOnly", wifiOnly).put("partial", partial));
  }

  private static byte[] bytes(int size) {
    byte[] content = new byte[size];
    for (int i = 0; i < size; i++) content[i] = (byte) (i * 31 + 7);
    return content;
  }

  @Test
  public void downloadsAPdfWithProgressEvents() throws Exception {
    byte[] pdf = Arrays.copyOf("%PDF-1.4 prelude".getBytes(), 30_000);
    serve("/ftp/Bach/prelude.pdf", pdf, null, null);
    String listener = app.post("Notebook", "addListener", new JSONObject().put("eventName", "downloadProgress"));
    assertArrayEquals(pdf, Base64.decode(download("downloadPDF", PDF, true, null).getString("base64"), Base64.DEFAULT));
    JSONObject progress = app.answer(listener);
    assertEquals("x", progress.getString("id"));
    assertEquals(30_000, progress.getInt("total"));
    assertTrue(progress.getInt("loaded") > 0);
  }

  @Test
  public void refusesWhatIsNoPdfFromTheApprovedSource() throws Exception {
    serve("/ftp/notes.pdf", "<html>".getBytes(), null, null);
    assertEquals("No se pudo descargar: La fuente no ha devuelto un PDF.", download("downloadPDF", "https://www.mutopiaproject.org/ftp/notes.pdf", true, null).getString("message"));
    assertEquals("No se pudo descargar: Fuente de descarga no admitida.", download("downloadPDF", "https://www.mutopiaproject.org/other/a.pdf", true, null).getString("message"));
    assertEquals("No se pudo descargar: Fuente de descarga no admitida.", download("downloadPDF", "https://www.googleapis.com/ftp/a.pdf", true, null).getString("message"));
    serve("/ftp/gone.pdf", new byte[0], "status", "503");
    assertEquals("No se pudo descargar: La fuente no está disponible. Reintenta más tarde.", download("downloadPDF", "https://www.mutopiaproject.org/ftp/gone.pdf", true, null).getString("message"));
    serve("/ftp/large.pdf", Arrays.copyOf("%PDF-".getBytes(), 20_000_001), null, null);
    assertEquals("No se pudo descargar: El PDF supera 20 MB.", download("downloadPDF", "https://www.mutopiaproject.org/ftp/large.pdf", true, null).getString("message"));
    app.network("metered");
    assertEquals("No se pudo descargar: WIFI_REQUIRED", download("downloadPDF", PDF, true, null).getString("message"));
  }

  @Test
  public void cancelStopsARunningDownloadThatCannotRunTwice() throws Exception {
    serve("/ftp/Bach/prelude.pdf", Arrays.copyOf("%PDF-".getBytes(), 50_000), "cut", "10000 20000");
    String id = app.post("Notebook", "downloadPDF", new JSONObject().put("id", "x").put("url", PDF));
    Thread.sleep(500);
    assertEquals("La descarga ya está en curso.", download("downloadPDF", PDF, true, null).getString("message"));
    app.call("Notebook", "cancelDownload", new JSONObject().put("id", "x"));
    assertEquals("No se pudo descargar: Descarga pausada.", app.answer(id).getString("message"));
  }

  @Test
  public void downloadsAScoreAndResumesAnInterruptedOne() throws Exception {
    byte[] score = bytes(40_000);
    File file = serve("/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/lied.mxl", score, null, null);
    JSONObject complete = download("downloadScore", SCORE, true, null);
    assertTrue(complete.getBoolean("complete"));
    assertEquals(200, complete.getInt("httpStatus"));
    assertEquals(40_000, complete.getInt("bytes"));
    assertTrue(complete.getString("validator").startsWith("\""));
    assertTrue(complete.has("downloadedAt"));
    serve(file.getPath().substring(app.server.folder.getPath().length()), score, "cut", "16384");
    JSONObject interrupted = download("downloadScore", SCORE, true, null);
    assertFalse(interrupted.getBoolean("complete"));
    JSONObject partial = interrupted.getJSONObject("partial");
    assertEquals(16_384, Base64.decode(partial.getString("base64"), Base64.DEFAULT).length);
    new File(file.getPath() + ".cut").delete();
    JSONObject resumed = download("downloadScore", SCORE, true, partial);
    assertEquals(206, resumed.getInt("httpStatus"));
    assertArrayEquals(score, Base64.decode(resumed.getString("base64"), Base64.DEFAULT));
    // A changed file no longer matches the validator: the whole file comes again.
    byte[] changed = bytes(41_000);
    Files.write(file.toPath(), changed);
    JSONObject restarted = download("downloadScore", SCORE, true, partial);
    assertEquals(200, restarted.getInt("httpStatus"));
    assertArrayEquals(changed, Base64.decode(restarted.getString("base64"), Base64.DEFAULT));
  }

  @Test
  public void refusesAMismatchedResumeAndReportsRetryAfter() throws Exception {
    File file = serve("/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/lied.mxl", new byte[0], "status",
      "206\nContent-Range: bytes 0-9/10\nETag: \"v1\"");
    JSONObject partial = new JSONObject().put("url", SCORE).put("validator", "\"v1\"").put("base64", Base64.encodeToString(new byte[5], Base64.NO_WRAP));
    JSONObject refused = download("downloadScore", SCORE, true, partial);
    assertEquals("Invalid partial response; restart the download.", refused.getString("error"));
    assertFalse(refused.has("partial"));
    Files.writeString(new File(file.getPath() + ".status").toPath(), "503\nRetry-After: 120");
    JSONObject later = download("downloadScore", SCORE, true, null);
    assertEquals(503, later.getInt("httpStatus"));
    assertEquals(System.currentTimeMillis() + 120_000, later.getLong("nextAttemptAt"), 5_000);
    Files.writeString(new File(file.getPath() + ".status").toPath(), "429\nRetry-After: Wed, 21 Oct 2037 07:28:00 GMT");
    assertEquals(2139722880000L, download("downloadScore", SCORE, true, null).getLong("nextAttemptAt"));
  }

  @Test
  public void refusesUnapprovedScoreUrlsAndMeteredNetworksWhenWifiOnly() throws Exception {
    String base = "https://raw.githubusercontent.com/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/";
    for (String url : new String[] {"https://example.org/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/a.mxl",
        "https://raw.githubusercontent.com:8443/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/a.mxl",
        base + "a.mxl?raw=1", base + "%2e%2e/a.mxl", base + "a%2Fb.mxl", base.replace("Lieder", "Other") + "a.mxl",
        "https://raw.githubusercontent.com/OpenScore/Lieder/main/a.mxl", base + "a.pdf"})
      assertEquals(url, "This score source is not approved for acquisition.", download("downloadScore", url, true, null).getString("error"));
    serve("/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/lied.mxl", bytes(100), null, null);
    app.network("metered");
    assertEquals("WIFI_REQUIRED", download("downloadScore", SCORE, true, null).getString("error"));
    assertTrue(download("downloadScore", SCORE, false, null).getBoolean("complete"));
  }
}
