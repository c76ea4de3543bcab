/*
 * Tests MediaTrim, which cuts a staged audio or video recording to a millisecond range, optionally
 * adding title cards before and after it (bookends), and answers with the result's path, size and
 * MIME type. Sources are staged under spino-trim in the cache, either uploaded in chunks or taken
 * from a camera file named by nativeVideoToken; a second begin is refused while a job is open
 * unless that job is a day old. Trims run on the plugin's worker executor, so the tests drive
 * loopers and latches to reach the states they check, including a cancel that races a trim.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.HandlerThread;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTrimPluginTest {
  private final App app;

  public MediaTrimPluginTest() throws Exception { app = new App(); }

  private String upload(String name) throws Exception {
    // Reads the fixture from the test resources under /media; an .mp4 name is staged as video,
    // anything else as audio, with no name.
    return DriveMediaPluginTest.stage(app, "MediaTrim", getClass().getResourceAsStream("/media/" + name).readAllBytes(), name.endsWith("mp4") ? "video/mp4" : "audio/mp4", null);
  }

  private JSONObject trim(String token, long start, long end, boolean bookends) throws Exception {
    return app.call("MediaTrim", "trim", json("token", token, "startMs", start, "endMs", end, "bookends", bookends));
  }

  @Test
  public void trimsAnAudioRecordingUploadedInChunks() throws Exception {
    String token = upload("audio.m4a");
    // Trims 200 to 1200 ms with title cards; progress then reads 100, and the same token cannot be
    // trimmed again.
    JSONObject trimmed = trim(token, 200, 1200, true);
    assertEquals("audio/mp4", trimmed.getString("mimeType"));
    assertTrue(trimmed.getLong("bytes") > 0 && new File(trimmed.getString("path")).length() == trimmed.getLong("bytes"));
    assertEquals(100, app.call("MediaTrim", "progress", json("token", token)).getInt("percent"));
    assertEquals("Invalid recording segment.", trim(token, 0, 1000, false).getString("message"));
  }

  @Test
  public void trimsAVideoFromItsStartAndReusesACameraFile() throws Exception {
    byte[] video = getClass().getResourceAsStream("/media/video.mp4").readAllBytes();
    String camera = UUID.randomUUID().toString();
    // A camera file is kept in spino-camera under a random UUID; begin with that nativeVideoToken
    // is ready at once without any chunks, and the trim leaves the camera file in place.
    File cached = new File(app.context.getCacheDir(), "spino-camera/" + camera + ".mp4");
    cached.getParentFile().mkdirs();
    Files.write(cached.toPath(), video);
    JSONObject job = app.call("MediaTrim", "begin", json("size", video.length, "kind", "video", "nativeVideoToken", camera));
    assertTrue(job.getBoolean("ready"));
    assertEquals("video/mp4", trim(job.getString("token"), 0, 1000, false).getString("mimeType"));
    assertTrue(cached.isFile());
  }

  private JSONObject chunk(String token, int offset, String base64) throws Exception {
    return app.call("MediaTrim", "writeChunk", json("token", token, "offset", offset, "base64", base64));
  }

  @Test
  public void beginWriteChunkAndTrimRules() throws Exception {
    // Rejected sizes are zero and 262,144,001, one over 262,144,000; image is not a trimmable
    // kind.
    for (Object[] bad : new Object[][] {{0, "audio"}, {262_144_001, "audio"}, {10, "image"}})
      assertEquals("Invalid recording trim.", app.call("MediaTrim", "begin", json("size", bad[0], "kind", bad[1])).getString("message"));
    String token = app.call("MediaTrim", "begin", json("size", 4, "kind", "audio")).getString("token");
    // A second begin is refused while the first job is open.
    assertEquals("Invalid recording trim.", app.call("MediaTrim", "begin", json("size", 4, "kind", "audio")).getString("message"));
    // A job left for a day (its token lost on the web side) gives way to a new one.
    new File(app.context.getCacheDir(), "spino-trim/" + token + ".source").setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
    token = app.call("MediaTrim", "begin", json("size", 4, "kind", "audio")).getString("token");
    assertEquals("Invalid trim offset.", chunk(token, 1, "AAA=").getString("message"));
    assertEquals("Invalid trim offset.", chunk(token, 0, "AAAAAAA=").getString("message"));
    chunk(token, 0, "AAA=");
    // A source with only part of its declared bytes cannot be trimmed.
    assertEquals("Invalid recording segment.", trim(token, 0, 1000, false).getString("message"));
    chunk(token, 3, "AA==");
    // A 199 ms segment and one ending at 901,001 ms are refused as well.
    assertEquals("Invalid recording segment.", trim(token, 100, 299, false).getString("message"));
    assertEquals("Invalid recording segment.", trim(token, 0, 901_001, false).getString("message"));
  }

  @Test
  public void drawsTitleCardsForAVideoAndCancels() throws Exception {
    String token = upload("video.mp4");
    String source = new File(app.context.getCacheDir(), "spino-trim/" + token + ".source").getPath();
    // Gives the staged source a 160 by 120 frame size so title cards can be drawn for it.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
    String trim = app.post("MediaTrim", "trim", json("token", token, "startMs", 500, "endMs", 1500, "bookends", true));
    File intro = new File(app.context.getCacheDir(), "spino-trim/" + token + "-intro.png");
    // Polls for up to ten seconds, running App.idle each pass, until the outro card exists, so the
    // cancel below lands while the trim is running.
    for (long end = System.currentTimeMillis() + 10_000; !new File(intro.getPath().replace("intro", "outro")).isFile() && System.currentTimeMillis() < end; ) App.idle();
    assertTrue(intro.isFile());
    assertTrue(app.call("MediaTrim", "cancel", json("token", "unknown")).length() == 0);
    app.call("MediaTrim", "cancel", json("token", token));
    assertEquals("CANCELLED", app.answer(trim).getString("code"));
    // Cancelling deletes the intro card and the source and frees the job, so a new begin succeeds.
    assertFalse(intro.exists() || new File(source).exists());
    assertTrue(app.call("MediaTrim", "begin", json("size", 4, "kind", "audio")).has("token"));
  }

  @Test
  public void aCancelWhileTheTrimIsCheckedSettlesIt() throws Exception {
    String token = upload("audio.m4a");
    // The cancel is posted before the trim, so it arrives while the trim is still being checked.
    String cancel = app.post("MediaTrim", "cancel", json("token", token));
    String trim = app.post("MediaTrim", "trim", json("token", token, "startMs", 0, "endMs", 1000, "bookends", false));
    // Runs the calls queued on the bridge's handler thread so both reach the plugin.
    shadowOf(ReflectionHelpers.<HandlerThread>getField(app.activity.getBridge(), "handlerThread").getLooper()).idle();
    // The trim is checked; the cancel's worker step waits until the trim's start has run after the cancel's first step.
    CountDownLatch checked = new CountDownLatch(1), release = new CountDownLatch(1);
    // Holds the worker with a task that signals checked and then waits for release, so main-thread
    // steps run while worker steps queue behind it.
    ReflectionHelpers.<ExecutorService>getField(app.activity.getBridge().getPlugin("MediaTrim").getInstance(), "worker").execute(() -> {
      checked.countDown();
      try { release.await(); } catch (InterruptedException ignored) {}
    });
    checked.await();
    App.idle();
    release.countDown();
    assertEquals("CANCELLED", app.answer(trim).getString("code"));
    // The cancel itself resolves with an empty object.
    assertEquals(0, app.answer(cancel).length());
  }
}
