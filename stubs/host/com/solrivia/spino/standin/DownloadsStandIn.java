/*
 * Stand-in for the device's MediaStore Downloads collection (content://media/external/downloads),
 * which Robolectric lacks: insert, open for reading and writing, update (IS_PENDING), delete and
 * query, over a folder, where each entry is the file Download/<RELATIVE_PATH below Download>/<name>.
 */
package com.solrivia.spino.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsStandIn extends ContentProvider {
  public static volatile File folder;
  private static final Map<Long, ContentValues> entries = new ConcurrentHashMap<>();
  private static final AtomicLong ids = new AtomicLong();

  private static File file(ContentValues values) {
    return new File(new File(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Override public boolean onCreate() { return true; }

  @Override public Uri insert(Uri uri, ContentValues values) {
    ContentValues entry = new ContentValues(values);
    File file = file(entry);
    // A name that is already taken gives null here, whereas MediaStore stores the entry under a
    // new name with a number added.
    if (file.exists() || (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())) return null;
    long id = ids.incrementAndGet();
    entries.put(id, entry);
    return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues entry = entries.get(ContentUris.parseId(uri));
    if (entry == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(entry), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    ContentValues entry = entries.get(ContentUris.parseId(uri));
    if (entry == null) return 0;
    entry.putAll(values);
    return 1;
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    ContentValues entry = entries.remove(ContentUris.parseId(uri));
    return entry != null && file(entry).delete() ? 1 : 0;
  }

  /**
   * Projection, selection, arguments and order are ignored here, unlike MediaStore, which filters
   * and sorts by them; every entry, or the one whose id ends the URI, is listed.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};
    MatrixCursor cursor = new MatrixCursor(columns);
    long only = uri.getPathSegments().size() > 2 ? ContentUris.parseId(uri) : -1;
    entries.forEach((id, entry) -> { if (only < 0 || only == id) cursor.addRow(new Object[] {id, entry.get(columns[1]), entry.get(columns[2]), entry.get(columns[3])}); });
    return cursor;
  }

  @Override public String getType(Uri uri) { return null; }
}
