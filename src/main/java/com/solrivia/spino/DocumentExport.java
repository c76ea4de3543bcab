/*
 * Copies an input stream into a lazily opened destination and requires exactly expectedBytes to
 * pass; both streams close on return or failure.
 */
package com.solrivia.spino;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Streams to a destination and fails if the length differs from the expected one. */
final class DocumentExport {
  interface Destination {
    OutputStream open() throws IOException;
  }

  /**
   * Extra bytes fail before the chunk is written, too few fail after the loop, and an interrupt
   * between chunks aborts. With 100 expected, a 120-byte source throws on the chunk that would
   * pass 100.
   */
  static long write(InputStream input, Destination destination, long expectedBytes)
      throws IOException {
    try (InputStream source = input; OutputStream target = destination.open()) {
      if (source == null || target == null || expectedBytes < 1) {
        throw new IOException("The file destination is unavailable.");
      }
      final byte[] buffer = new byte[65_536];
      long copied = 0;
      int read;
      while ((read = source.read(buffer)) != -1) {
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("File saving interrupted.");
        }
        if (copied + read > expectedBytes) {
          throw new IOException("The prepared file changed. Prepare it again.");
        }
        target.write(buffer, 0, read);
        copied += read;
      }
      if (copied != expectedBytes) {
        throw new IOException("The prepared file is incomplete. Prepare it again.");
      }
      target.flush();
      return copied;
    }
  }
}
