/*
 * Trims a recorded audio or video file for a Capacitor web layer and can wrap video in generated
 * intro and outro title cards. A call to begin creates the one active Job. For an upload,
 * writeChunk appends Base64 chunks until the source reaches the declared size. A video already in
 * the camera cache is used in place instead. trim checks the request on the single worker thread,
 * then starts a Media3 Transformer on the main thread. progress and cancel also run on the main
 * thread, so the transformer and exportCall fields are only touched there.
 */
package com.solrivia.spino;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name="MediaTrim")
public class MediaTrimPlugin extends Plugin {
  /**
   * Maximum declared source size and trimmed output size, in bytes: the camera cache's limit,
   * 250 × 1024 × 1024.
   */
  private static final long LIMIT = NativeVideoFiles.LIMIT;
  /**
   * Largest decoded chunk writeChunk accepts, 256 KiB.
   */
  private static final int CHUNK = 256 * 1024;
  /**
   * One thread, so begin, writeChunk and the checks in trim run strictly in arrival order and
   * never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The single active trim; volatile because it is read on the main thread and written on the
   * worker.
   */
  private volatile Job job;
  private Transformer transformer;
  /**
   * The trim call whose export is in flight, kept so the listener, cancel or an error can settle
   * it exactly once.
   */
  private PluginCall exportCall;

  /**
   * Per-trim state keyed by a random token. Every file path is derived from the token, so cleanup
   * can rebuild the names.
   */
  private static class Job {
    final String token, kind;
    final long size;
    final boolean borrowed;
    final File source, output;
    /**
     * Set once an export starts; it blocks further chunks and a second trim for the same job.
     */
    volatile boolean exporting = false;
    volatile int percent = 0;
    Job(File directory, String token, long size, String kind, File borrowedVideo) {
      this.token = token;
      this.size = size;
      this.kind = kind;
      // A camera cache file is used directly and is never deleted by deleteFiles.
      borrowed = borrowedVideo != null;
      source = borrowed ? borrowedVideo : new File(directory, token + ".source");
      output = new File(directory, token + ".mp4");
    }
  }

  /**
   * Starts a job, replying with its token and whether the source is already complete ("ready" is
   * true only when a camera file was found).
   */
  @PluginMethod
  public void begin(PluginCall call) {
    worker.execute(() -> {
      try {
        long size = integer(call, "size");
        String kind = call.getString("kind", "");
        // Only one job may exist at a time; cancel must clear the previous one first. A job whose
        // source has not been touched for a day was abandoned (the web side lost its token), so it
        // is replaced.
        Job previous = job;
        if ((previous != null && previous.source.lastModified() >= System.currentTimeMillis() - 24L * 60 * 60 * 1000) || size < 1 || size > LIMIT || !("audio".equals(kind) || "video".equals(kind))) throw new IOException("Invalid recording trim.");
        File directory = new File(getContext().getCacheDir(), "spino-trim");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Trim cache unavailable.");
        File[] oldFiles = directory.listFiles();
        // Clears leftovers from earlier jobs, since at most one job's files are meant to live
        // here.
        if (oldFiles != null) for (File old : oldFiles) old.delete();
        String cameraToken = "video".equals(kind) ? call.getString("nativeVideoToken") : null;
        File borrowedVideo = NativeVideoFiles.find(getContext(), cameraToken, size);
        // Requires room for the copied source and the output (2 × size), or the output alone when
        // borrowing, plus 16 MiB of headroom.
        if (directory.getUsableSpace() < (borrowedVideo == null ? 2 : 1) * size + 16L * 1024 * 1024) throw new IOException("Not enough space to trim this recording.");
        Job value = new Job(directory, UUID.randomUUID().toString(), size, kind, borrowedVideo);
        // Creates an empty source file so writeChunk can check the first offset against a length
        // of 0.
        if (!value.borrowed && !value.source.createNewFile()) throw new IOException("Trim cache unavailable.");
        job = value;
        call.resolve(new JSObject().put("token", value.token).put("ready", value.borrowed));
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  /**
   * Appends one Base64 chunk. Chunks must arrive in order: each offset must equal the current file
   * length, so a repeated or skipped chunk is rejected.
   */
  @PluginMethod
  public void writeChunk(PluginCall call) {
    worker.execute(() -> {
      try {
        Job value = selected(call);
        long offset = integer(call, "offset");
        String data = call.getString("base64", "");
        // (262144 + 2) / 3 * 4 = 349528 characters, the Base64 length of exactly CHUNK bytes, so
        // oversized input is rejected before decoding.
        if (value.borrowed || value.exporting || data.length() > (CHUNK + 2) / 3 * 4) throw new IOException("Invalid trim chunk.");
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        // The chunk may not push the file past the size declared in begin.
        if (bytes.length < 1 || bytes.length > CHUNK || offset != value.source.length() || offset + bytes.length > value.size) throw new IOException("Invalid trim offset.");
        try (FileOutputStream out = new FileOutputStream(value.source, true)) { out.write(bytes); }
        call.resolve();
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  /**
   * Exports the segment from startMs to endMs of a fully written source into the job's .mp4
   * output, optionally with bookend cards.
   */
  @PluginMethod
  public void trim(PluginCall call) {
    worker.execute(() -> {
      try {
        Job value = selected(call);
        long start = integer(call, "startMs"), end = integer(call, "endMs");
        // The segment must be at least 200 ms and end no later than 901000 ms, and the upload must
        // be complete.
        if (value.exporting || value.source.length() != value.size || start < 0 || end - start < 200 || end > 901000L) throw new IOException("Invalid recording segment.");
        // Set on the worker before posting, so a second trim queued behind this one fails the
        // exporting check.
        value.exporting = true;
        main.post(() -> {
          // A cancel may run between the post and this point; the job identity check catches that.
          if (job != value) { call.reject("Trim cancelled.", "CANCELLED"); return; }
          exportCall = call;
          try {
            MediaItem item = new MediaItem.Builder()
              .setUri(Uri.fromFile(value.source))
              .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setAllowUnseekableMedia(true).setStartPositionMs(start).setEndPositionMs(end).build())
              .build();
            // For audio jobs, video is dropped so the output holds only the audio track.
            EditedMediaItem trackSelection = new EditedMediaItem.Builder(item).setRemoveVideo(value.kind.equals("audio")).build();
            transformer = new Transformer.Builder(getContext())
              .setAudioMimeType("audio/mp4a-latm")
              .setVideoMimeType("video/avc")
              .addListener(new Transformer.Listener() {
                @Override public void onCompleted(Composition composition, ExportResult result) {
                  // Stale callbacks from a cancelled or replaced job, or an export already
                  // settled, are ignored.
                  if (job != value || exportCall == null) return;
                  PluginCall pending = exportCall;
                  exportCall = null;
                  transformer = null;
                  value.percent = 100;
                  // An empty output, or one over LIMIT, is rejected rather than returned.
                  if (value.output.length() < 1 || value.output.length() > LIMIT) {
                    pending.reject("The trimmed recording is empty or too large.", "TRIM");
                    return;
                  }
                  File resultFile = value.output;
                  JSObject reply = new JSObject();
                  // Bookended exports of camera videos are moved into the camera cache under the
                  // same token, so the result can be passed back later as a nativeVideoToken. If
                  // the rename fails, the cache path is returned instead.
                  if (value.borrowed && Boolean.TRUE.equals(call.getBoolean("bookends", false))) {
                    try {
                      File retainedOutput = NativeVideoFiles.newOutput(getContext(), value.token);
                      if (value.output.renameTo(retainedOutput)) {
                        resultFile = retainedOutput;
                        reply.put("nativeVideoToken", value.token);
                      }
                    } catch (IOException ignored) {}
                  }
                  pending.resolve(reply.put("path", resultFile.getAbsolutePath()).put("bytes", resultFile.length()).put("mimeType", value.kind + "/mp4"));
                }
                @Override public void onError(Composition composition, ExportResult result, ExportException error) {
                  if (job != value || exportCall == null) return;
                  PluginCall pending = exportCall;
                  exportCall = null;
                  transformer = null;
                  pending.reject("Could not trim this recording. The original is kept.", "TRIM", error);
                }
              }).build();
            // Bookends apply only to video; an audio job with bookends set exports the plain
            // trimmed item.
            if (Boolean.TRUE.equals(call.getBoolean("bookends", false)) && value.kind.equals("video")) {
              transformer.start(bookends(value, trackSelection, end - start, call.getString("title", "SPino"), call.getString("date", "")), value.output.getAbsolutePath());
            } else transformer.start(trackSelection, value.output.getAbsolutePath());
          } catch (Exception error) {
            // Clears state on a synchronous failure so a later progress or cancel does not touch a
            // half-built transformer.
            exportCall = null;
            if (transformer != null) transformer.cancel();
            transformer = null;
            call.reject("Could not trim this recording. The original is kept.", "TRIM", error);
          }
        });
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  /**
   * Reads a required integral number. Fractional, NaN, infinite or non-numeric values throw; for
   * example 1.5 gives longValue 1, which does not equal 1.5.
   */
  private static long integer(PluginCall call, String key) throws IOException {
    Object value = call.getData().opt(key);
    if (!(value instanceof Number)) throw new IOException("Invalid trim value.");
    Number number = (Number) value;
    long integral = number.longValue();
    if (!Double.isFinite(number.doubleValue()) || integral != number.doubleValue()) throw new IOException("Invalid trim value.");
    return integral;
  }

  /**
   * Returns the active job only if the caller's token matches, so calls for an old job fail with
   * an expiry message.
   */
  private Job selected(PluginCall call) throws IOException {
    Job value = job;
    if (value == null || !value.token.equals(call.getString("token"))) throw new IOException("Trim expired. Try again.");
    return value;
  }

  /**
   * Builds a per-frame colour matrix for a segment of durationMs. time is in microseconds and
   * brightness ramps over 300 ms at each end. For example, at 100 ms into a 2000 ms segment the
   * opacity is 100000 / 300000 ≈ 0.33. RGB are scaled by opacity and alpha is kept.
   */
  private static RgbMatrix fade(long durationMs) {
    return (time, format) -> {
      float opacity = Math.max(0f, Math.min(1f, Math.min(time / 300_000f, (durationMs * 1_000L - time) / 300_000f)));
      return new float[] { opacity, 0, 0, 0, 0, opacity, 0, 0, 0, 0, opacity, 0, 0, 0, 0, 1 };
    };
  }

  /**
   * Builds a three-item sequence: a 3 s intro card, the trimmed body and a 2 s outro card. All are
   * scaled to one frame size, and the fade restarts at each segment boundary.
   */
  private Composition bookends(Job value, EditedMediaItem videoItem, long bodyDuration, String title, String date) throws Exception {
    int rawWidth = 0, rawHeight = 0, rotation = 0;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(value.source.getAbsolutePath());
      rawWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      rawHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      String rotationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      rotation = rotationText == null ? 0 : Integer.parseInt(rotationText);
    } finally { retriever.release(); }
    // The metadata width and height are pre-rotation, so they are swapped for 90° and 270° to get
    // the displayed shape.
    if (rotation == 90 || rotation == 270) { int width = rawWidth; rawWidth = rawHeight; rawHeight = width; }
    // Only downscales, so that the long side is at most 1920. For example, 3840×2160 gives a scale
    // of 0.5 and a frame of 1920×1080.
    float scale = Math.min(1f, 1920f / Math.max(rawWidth, rawHeight));
    // Each dimension is rounded down to an even number, with a minimum of 2.
    int width = Math.max(2, Math.round(rawWidth * scale) / 2 * 2), height = Math.max(2, Math.round(rawHeight * scale) / 2 * 2);
    Presentation presentation = Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT);
    EditedMediaItem intro = card(value, true, width, height, title, date, 3000, presentation);
    EditedMediaItem outro = card(value, false, width, height, title, date, 2000, presentation);
    // The body reuses the clipped media item but gets the shared Presentation, so its frames match
    // the cards' size.
    EditedMediaItem body = new EditedMediaItem.Builder(videoItem.mediaItem).setEffects(new Effects(Collections.emptyList(), Collections.singletonList(presentation))).build();
    // Fades each segment (intro, body, outro) in and out on the composition timeline.
    RgbMatrix timedFade = (time, format) -> {
      // Converts composition time from microseconds to ms to pick the segment. It then shifts time
      // back to that segment's start, so each fade begins at zero.
      long milliseconds = time / 1_000;
      if (milliseconds < 3000) return fade(3000).getMatrix(time, format);
      if (milliseconds < 3000 + bodyDuration) return fade(bodyDuration).getMatrix(time - 3_000_000, format);
      return fade(2000).getMatrix(time - (3000 + bodyDuration) * 1_000L, format);
    };
    // An audio track is forced across the sequence; the image cards themselves carry no sound.
    return new Composition.Builder(new EditedMediaItemSequence.Builder(intro, body, outro).experimentalSetForceAudioTrack(true).build())
      .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(timedFade)))
      .build();
  }

  /**
   * Draws one card to a PNG beside the output and returns it as a still image of durationMs at 30
   * fps. The intro shows the symbol, caption, wrapped title and date; the outro shows only the
   * symbol and caption.
   */
  private EditedMediaItem card(Job value, boolean opening, int width, int height, String title, String date, long durationMs, Presentation presentation) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    try {
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.rgb(20, 23, 27));
      boolean portrait = height > width;
      // Drawing uses a design space 720 units wide for portrait or 1280 wide for landscape, then
      // scales to the real frame.
      float scale = width / (portrait ? 720f : 1280f);
      float designWidth = width / scale, designHeight = height / scale;
      canvas.scale(scale, scale);
      float mark = opening ? 170f : 230f, top = opening ? (portrait ? .223f : .167f) * designHeight : (designHeight - 280f) / 2f;
      try (InputStream input = getContext().getAssets().open("public/brand/spino-recording-symbol.png")) {
        Bitmap symbol = BitmapFactory.decodeStream(input);
        Paint drawing = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(symbol, null, new RectF((designWidth - mark) / 2f, top, (designWidth + mark) / 2f, top + mark), drawing);
        symbol.recycle();
        drawing.setTextAlign(Paint.Align.CENTER);
        drawing.setColor(Color.rgb(168, 181, 201)); drawing.setTextSize(26f); drawing.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText("recordings.example", designWidth / 2f, top + mark + 43f, drawing);
        if (opening) {
          drawing.setTextSize(portrait ? 38f : 54f); drawing.setTypeface(Typeface.create("serif", Typeface.NORMAL)); drawing.setColor(Color.rgb(243, 244, 247));
          List<String> lines = new ArrayList<>();
          String line = "";
          for (String word : title.split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // Greedy word wrap: a word moves to a new line once the line would exceed the width
            // minus 80 units of margin. A single overlong word still gets its own line.
            if (!line.isEmpty() && drawing.measureText(next) > designWidth - 80f) { lines.add(line); line = word; } else line = next;
          }
          if (!line.isEmpty()) lines.add(line);
          float titleY = (portrait ? .46f : .54f) * designHeight, lineHeight = portrait ? 48f : 62f;
          float block = Math.max(1, lines.size()) * lineHeight + 60f;
          // Shrinks the whole title and date block uniformly if it would run past 70 units above
          // the bottom edge.
          float fit = Math.min(1f, (designHeight - titleY - 70f) / block);
          canvas.save(); canvas.scale(fit, fit, designWidth / 2f, titleY);
          for (String text : lines) {
            // Squeezes only horizontally any line still wider than the margin allows, such as one
            // long word.
            float textFit = Math.min(1f, (designWidth - 80f) / Math.max(1f, drawing.measureText(text)));
            canvas.save(); canvas.scale(textFit, 1f, designWidth / 2f, titleY); canvas.drawText(text, designWidth / 2f, titleY, drawing); canvas.restore(); titleY += lineHeight;
          }
          drawing.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); drawing.setTextSize(25f); drawing.setColor(Color.rgb(168, 181, 201));
          canvas.drawText(date, designWidth / 2f, titleY + 32f, drawing);
          canvas.restore();
        }
      }
      // Names use the job token, so deleteFiles can find the card images again.
      File file = new File(value.output.getParentFile(), value.token + (opening ? "-intro.png" : "-outro.png"));
      try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
      return new EditedMediaItem.Builder(new MediaItem.Builder().setUri(Uri.fromFile(file)).setImageDurationMs(durationMs).build()).setFrameRate(30).setEffects(new Effects(Collections.emptyList(), Collections.singletonList(presentation))).build();
    } finally { bitmap.recycle(); }
  }

  /**
   * Removes every file the job may have created; a borrowed camera source is left in place.
   */
  private void deleteFiles(Job value) {
    if (!value.borrowed) value.source.delete();
    value.output.delete();
    new File(value.source.getParentFile(), value.token + "-intro.png").delete();
    new File(value.source.getParentFile(), value.token + "-outro.png").delete();
  }

  /**
   * Reports export percent. When the transformer reports a value it is cached on the job, so the
   * last known value (100 after completion) is still returned.
   */
  @PluginMethod
  public void progress(PluginCall call) {
    main.post(() -> {
      try {
        Job value = selected(call);
        if (transformer != null) {
          ProgressHolder holder = new ProgressHolder();
          if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) value.percent = holder.progress;
        }
        call.resolve(new JSObject().put("percent", value.percent));
      } catch (Exception error) { call.reject(error.getMessage(), "TRIM"); }
    });
  }

  /**
   * Cancels the job matching the token. An unknown or stale token resolves quietly. The file
   * deletion runs on the worker so it waits until any queued chunk writes finish.
   */
  @PluginMethod
  public void cancel(PluginCall call) {
    main.post(() -> {
      Job value = job;
      if (value == null || !value.token.equals(call.getString("token"))) { call.resolve(); return; }
      if (transformer != null) transformer.cancel();
      transformer = null;
      if (exportCall != null) { exportCall.reject("Trim cancelled.", "CANCELLED"); exportCall = null; }
      // Cleared here, so a trim start posted after this step sees the cancel and settles its call.
      job = null;
      worker.execute(() -> {
        deleteFiles(value);
        // Clears the job only if no newer one has replaced it meanwhile.
        if (job == value) job = null;
        call.resolve();
      });
    });
  }

  /**
   * On plugin teardown, cancels any export, drops the job and its files, then stops the worker.
   */
  @Override protected void handleOnDestroy() {
    main.post(() -> {
      if (transformer != null) transformer.cancel();
      transformer = null;
      Job value = job; job = null;
      if (value != null) deleteFiles(value);
      worker.shutdownNow();
    });
  }
}
