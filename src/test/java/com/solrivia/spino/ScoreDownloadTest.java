/*
 * Tests, under Robolectric, the Notebook plugin's downloadPDF, downloadScore and cancelDownload
 * calls, driven through the App harness, which serves byte arrays at URL paths and sets the
 * network type. Each test gets a new App from the constructor, because JUnit builds one instance
 * per test, so served files and the metered setting never carry over. PDF results are read from
 * the refusal message. Score results carry httpStatus, bytes, a validator, a base64 body and, when
 * cut short, a partial object that a later call passes back to resume.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;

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
  /**
   * A Mutopia URL under /ftp/, the prefix these tests accept; the same host under /other/ is
   * refused.
   */
  private static final String PDF = "https://www.mutopiaproject.org/ftp/Bach/prelude.pdf";
  /**
   * Its 40-character hex segment stands where a branch name would be; the same path with main
   * instead is refused in the last test.
   */
  private static final String PATH = "/OpenScore/Lieder/0123456789abcdef0123456789abcdef01234567/";
  private static final String SCORE = "https://raw.githubusercontent.com" + PATH + "lied.mxl";
  private final App app;

  public ScoreDownloadTest() throws Exception { app = new App(); }

  /**
   * Runs the call synchronously and returns its answer; partial is a previous answer's partial
   * object, or null for a fresh download.
   */
  private JSONObject download(String method, String url, boolean wifiOnly, JSONObject partial) throws Exception {
    return app.call("Notebook", method, json("id", "x", "url", url, "wifiOnly", wifiOnly, "partial", partial));
  }

  /**
   * Strips the generic failure prefix where it is present, so the assertions compare only the
   * reason; WIFI_REQUIRED comes out unchanged.
   */
  private String refusal(String url) throws Exception {
    return download("downloadPDF", url, true, null).getString("message").replace("No se pudo descargar: ", "");
  }

  /**
   * Flag 0 is Base64.DEFAULT.
   */
  private static byte[] body(JSONObject answer) throws Exception { return Base64.decode(answer.getString("base64"), 0); }

  @Test
  public void downloadsAPdfWithProgressEvents() throws Exception {
    // 30,000 bytes led by a PDF header and padded with zeros; an "<html>" body in the next test is
    // refused, so the header is what passes here.
    byte[] pdf = Arrays.copyOf("%PDF-1.4".getBytes(), 30_000);
    app.serve("/ftp/Bach/prelude.pdf", pdf, null, null);
    // The listener is registered before the download so that its progress events are captured;
    // app.answer later reads one of them.
    String listener = app.post("Notebook", "addListener", json("eventName", "downloadProgress"));
    assertArrayEquals(pdf, body(download("downloadPDF", PDF, true, null)));
    JSONObject progress = app.answer(listener);
    assertEquals("x", progress.getString("id"));
    assertEquals(30_000, progress.getInt("total"));
    assertTrue(progress.getInt("loaded") > 0);
  }

  @Test
  public void refusesWhatIsNoPdfFromTheApprovedSource() throws Exception {
    app.serve("/ftp/notes.pdf", "<html>".getBytes(), null, null);
    assertEquals("La fuente no ha devuelto un PDF.", refusal("https://www.mutopiaproject.org/ftp/notes.pdf"));
    assertEquals("Fuente de descarga no admitida.", refusal("https://www.mutopiaproject.org/other/a.pdf"));
    app.serve("/ftp/gone.pdf", new byte[0], "status", "503");
    assertEquals("La fuente no está disponible. Reintenta más tarde.", refusal("https://www.mutopiaproject.org/ftp/gone.pdf"));
    // One byte over 20,000,000, just past the limit the message names.
    app.serve("/ftp/large.pdf", new byte[20_000_001], null, null);
    assertEquals("El PDF supera 20 MB.", refusal("https://www.mutopiaproject.org/ftp/large.pdf"));
    // The same approved URL that succeeded above is refused once the network is metered and
    // wifiOnly is true.
    app.network("metered");
    assertEquals("WIFI_REQUIRED", refusal(PDF));
  }

  @Test
  public void cancelStopsARunningDownloadThatCannotRunTwice() throws Exception {
    app.serve("/ftp/Bach/prelude.pdf", new byte[50_000], "cut", "10000 20000");
    String id = app.post("Notebook", "downloadPDF", json("id", "x", "url", PDF));
    // Gives the posted download time to start, so the second call finds it running instead of
    // starting a duplicate.
    Thread.sleep(500);
    assertEquals("La descarga ya está en curso.", download("downloadPDF", PDF, true, null).getString("message"));
    app.call("Notebook", "cancelDownload", json("id", "x"));
    assertEquals("No se pudo descargar: Descarga pausada.", app.answer(id).getString("message"));
  }

  @Test
  public void downloadsAScoreAndResumesAnInterruptedOne() throws Exception {
    byte[] score = new byte[40_000];
    Arrays.fill(score, (byte) 1);
    app.serve(PATH + "lied.mxl", score, null, null);
    JSONObject complete = download("downloadScore", SCORE, true, null);
    assertEquals(200, complete.getInt("httpStatus"));
    assertEquals(40_000, complete.getInt("bytes"));
    assertTrue(complete.getBoolean("complete") && complete.has("downloadedAt") && complete.getString("validator").startsWith("\""));
    // The file is served again with a cut, so this download stops early and answers with a partial
    // of 16,384 bytes instead of a complete one.
    File file = app.serve(PATH + "lied.mxl", score, "cut", "16384");
    JSONObject partial = download("downloadScore", SCORE, true, null).getJSONObject("partial");
    assertEquals(16_384, body(partial).length);
    // Removing the .cut file beside the served one lifts the cut, so the resume below gets the
    // remaining 23,616 bytes as a 206.
    new File(file + ".cut").delete();
    JSONObject resumed = download("downloadScore", SCORE, true, partial);
    assertEquals(206, resumed.getInt("httpStatus"));
    assertArrayEquals(score, body(resumed));
    // A changed file no longer matches the validator: the whole file comes again.
    Files.write(file.toPath(), new byte[41_000]);
    JSONObject restarted = download("downloadScore", SCORE, true, partial);
    assertEquals(200, restarted.getInt("httpStatus"));
    assertArrayEquals(new byte[41_000], body(restarted));
  }

  @Test
  public void refusesAMismatchedResumeAndReportsRetryAfter() throws Exception {
    // The 206 claims bytes 0-9 of 10, a range that starts at 0 instead of after the partial's
    // bytes; the call answers with an error and keeps no partial.
    app.serve(PATH + "lied.mxl", new byte[0], "status", "206\nContent-Range: bytes 0-9/10\nETag: \"v1\"");
    JSONObject refused = download("downloadScore", SCORE, true, json("url", SCORE, "validator", "\"v1\"", "base64", "AAAAAAA="));
    assertEquals("Invalid partial response; restart the download.", refused.getString("error"));
    assertFalse(refused.has("partial"));
    app.serve(PATH + "lied.mxl", new byte[0], "status", "503\nRetry-After: 120");
    JSONObject later = download("downloadScore", SCORE, true, null);
    assertEquals(503, later.getInt("httpStatus"));
    // A Retry-After of 120 seconds becomes now plus 120,000 ms; the 5,000 ms tolerance covers the
    // time the call takes.
    assertEquals(System.currentTimeMillis() + 120_000, later.getLong("nextAttemptAt"), 5_000);
    // The HTTP-date form of Retry-After is turned into that moment in epoch milliseconds.
    app.serve(PATH + "lied.mxl", new byte[0], "status", "429\nRetry-After: Wed, 21 Oct 2037 07:28:00 GMT");
    assertEquals(2139722880000L, download("downloadScore", SCORE, true, null).getLong("nextAttemptAt"));
  }

  @Test
  public void refusesUnapprovedScoreUrlsAndMeteredNetworksWhenWifiOnly() throws Exception {
    // Each URL differs from SCORE in one way: another host, an explicit port, a query string, an
    // encoded dot segment, a branch name instead of the hex segment, or a pdf extension.
    for (String url : new String[] {"https://example.org" + PATH + "a.mxl", "https://raw.githubusercontent.com:8443" + PATH + "a.mxl",
        SCORE + "?raw=1", SCORE.replace("lied", "%2e%2e/lied"),
        "https://raw.githubusercontent.com/OpenScore/Lieder/main/lied.mxl", SCORE.replace("mxl", "pdf")})
      assertEquals(url, "This score source is not approved for acquisition.", download("downloadScore", url, true, null).getString("error"));
    app.serve(PATH + "lied.mxl", new byte[100], null, null);
    app.network("metered");
    assertEquals("WIFI_REQUIRED", download("downloadScore", SCORE, true, null).getString("error"));
    // With wifiOnly false the metered network no longer blocks the download.
    assertTrue(download("downloadScore", SCORE, false, null).getBoolean("complete"));
  }
}
