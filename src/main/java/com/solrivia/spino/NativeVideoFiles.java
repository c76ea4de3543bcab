/*
 * Manages a cache folder of camera video files named by UUID token. trim stores bookended outputs
 * through newOutput, and begin looks up a reusable source through find.
 */
package com.solrivia.spino;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

final class NativeVideoFiles {
  static final long LIMIT = 250L * 1024 * 1024;
  private static final long MAX_AGE = 24L * 60 * 60 * 1000;
  private static final int MAX_FILES = 6;

  private NativeVideoFiles() {}

  /**
   * Prunes the folder before handing out a new path. Newest files come first; anything at index 5
   * or later, or older than 24 hours, is deleted, leaving room for the new file within six.
   */
  static File newOutput(Context context, String token) throws IOException {
    File directory = new File(context.getCacheDir(), "spino-camera");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Video cache unavailable.");
    File[] files = directory.listFiles();
    if (files != null) {
      Arrays.sort(files, Comparator.comparingLong((File file) -> file.lastModified()).reversed());
      long cutoff = System.currentTimeMillis() - MAX_AGE;
      for (int index = 0; index < files.length; index += 1) {
        if (index >= MAX_FILES - 1 || files[index].lastModified() < cutoff) files[index].delete();
      }
    }
    return new File(directory, UUID.fromString(token) + ".mp4");
  }

  /**
   * Returns the cached video only if the token parses as a UUID and its length equals the declared
   * size. Otherwise it returns null, so the caller falls back to uploading.
   */
  static File find(Context context, String token, long size) {
    if (token == null || token.length() != 36) return null;
    try {
      File file = new File(context.getCacheDir(), "spino-camera/" + UUID.fromString(token) + ".mp4");
      if (size < 1 || size > LIMIT || !file.isFile() || file.length() != size) return null;
      // Touching the file marks it as recent, so newOutput's age and count pruning keeps it while
      // it is in use.
      file.setLastModified(System.currentTimeMillis());
      return file;
    } catch (IllegalArgumentException error) {
      return null;
    }
  }
}
