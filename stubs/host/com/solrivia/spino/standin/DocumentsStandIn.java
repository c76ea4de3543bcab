/*
 * Stand-in for the device's document provider, which answers the system document picker: serves
 * the user's files from one folder as content://com.solrivia.spino.standin.documents/<name>, with
 * their display names and sizes, for reading and writing ("wt" truncates). A file the user revoked
 * throws SecurityException, as a provider does once its grant is gone; a missing one
 * FileNotFoundException.
 */
package com.solrivia.spino.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentsStandIn extends ContentProvider {
  public static final String AUTHORITY = "com.solrivia.spino.standin.documents";
  public static volatile File folder;
  public static final Set<String> revoked = ConcurrentHashMap.newKeySet();

  public static Uri uri(String name) { return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name)); }

  private static File file(Uri uri) {
    if (revoked.contains(uri.getLastPathSegment())) throw new SecurityException("Permission Denial: " + uri + " is no longer granted");
    return new File(folder, uri.getLastPathSegment());
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    File file = file(uri);
    if (!file.isFile()) return null;
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    if (!file.isFile()) throw new FileNotFoundException(uri + " does not exist");
    if (mode.contains("t")) file.delete();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
