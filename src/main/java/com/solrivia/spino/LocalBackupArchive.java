/*
 * Copies a staged zip backup of a notebook into a per-notebook SPino backups folder, verifies the
 * copy by comparing SHA-256 digests, and keeps at most seven archives per notebook. save writes
 * the copy and records it as pending in private preferences. commit must follow: it adds the
 * archive to the notebook's list and deletes the oldest entries beyond seven. On API 29 and later
 * the copy goes into the shared Downloads collection through MediaStore; older versions use the
 * app's external documents directory.
 */
package com.solrivia.spino;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;

final class LocalBackupArchive {
	private final Context context;
	/**
	 * Holds pending.<uri> entries, which map a saved but uncommitted archive to its notebook, and
	 * archives.<id> JSON arrays of committed URIs, oldest first.
	 */
	private final SharedPreferences settings;

	LocalBackupArchive(Context context) {
		this.context = context;
		settings = context.getSharedPreferences("spino-local-backup-archives", Context.MODE_PRIVATE);
	}

	/**
	 * Only word characters and hyphens, up to 180, so the id cannot add path segments to the
	 * folder name.
	 */
	private static void validate(String id) throws IOException {
		if (id == null || !id.matches("[\\w-]{1,180}")) throw new IOException("Invalid notebook identity.");
	}

	/**
	 * Closes the stream it is given, and checks the interrupt flag on each 64 KB chunk so a
	 * cancelled backup stops hashing.
	 */
	private static byte[] hash(InputStream source) throws Exception {
		try (InputStream input = source) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = new byte[64 * 1024];
			for (int n = input.read(bytes); n != -1; n = input.read(bytes)) {
				if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
				digest.update(bytes, 0, n);
			}
			return digest.digest();
		}
	}

	/**
	 * Rejects unless the staged file is a .zip whose length equals size.
	 */
	Uri save(File staged, long size, String notebookId) throws Exception {
		validate(notebookId);
		if (!staged.getName().endsWith(".zip") || staged.length() != size)
			throw new IOException("Invalid backup archive.");
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, staged.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SPino backups/" + notebookId + "/");
				// IS_PENDING keeps the new entry hidden until it has been written and its checksum
				// matches; only then is it cleared.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
				if (uri == null) throw new IOException("Backup folder unavailable.");
				Uri target = uri;
				DocumentExport.write(new FileInputStream(staged), () -> resolver.openOutputStream(target, "w"), size);
				if (!Arrays.equals(hash(new FileInputStream(staged)), hash(resolver.openInputStream(uri))))
					throw new IOException("Backup checksum mismatch.");
				ContentValues ready = new ContentValues();
				ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
				if (resolver.update(uri, ready, null, null) != 1) throw new IOException("Could not finish the backup archive.");
			} else {
				File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
				if (directory == null) throw new IOException("Backup folder unavailable.");
				File folder = new File(directory, "SPino backups/" + notebookId);
				if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Backup folder unavailable.");
				File file = new File(folder, staged.getName());
				// createNewFile fails if the name is already taken, so an existing backup is not
				// overwritten on older versions.
				if (!file.createNewFile()) throw new IOException("A backup with this name already exists.");
				uri = Uri.fromFile(file);
				DocumentExport.write(new FileInputStream(staged), () -> new FileOutputStream(file), size);
				if (!Arrays.equals(hash(new FileInputStream(staged)), hash(new FileInputStream(file))))
					throw new IOException("Backup checksum mismatch.");
			}
			// Recorded as pending so that commit accepts only a URI that save produced for this
			// same notebook.
			if (!settings.edit().putString("pending." + uri, notebookId).commit())
				throw new IOException("Could not record the backup archive.");
			return uri;
		} catch (Exception error) {
			// Any failure removes the partial copy before rethrowing; errors from the removal are
			// dropped so the original error is the one thrown.
			if (uri != null) { try { delete(uri); } catch (Exception ignored) { } }
			throw error;
		}
	}

	private void delete(Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			if (file.exists() && !file.delete()) throw new IOException("Could not remove an old backup.");
		} else context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * Adds the URI unless it is already listed, saves the full list, then deletes from the front
	 * so only the newest seven remain. With nine entries, indices 0 and 1 are deleted and 2 to 8
	 * are kept. A failed delete throws before the trimmed list is saved, so the entry stays listed
	 * for a later pass.
	 */
	void commit(String notebookId, Uri uri) throws Exception {
		validate(notebookId);
		String key = "archives." + notebookId;
		JSONArray old = new JSONArray(settings.getString(key, "[]"));
		JSONArray next = new JSONArray();
		boolean known = false;
		for (int i = 0; i < old.length(); i++) {
			String value = old.getString(i);
			if (value.equals(uri.toString())) known = true;
			next.put(value);
		}
		if (!known) {
			if (!notebookId.equals(settings.getString("pending." + uri, "")))
				throw new IOException("Backup archive unavailable.");
			next.put(uri.toString());
		}
		if (!settings.edit().putString(key, next.toString()).remove("pending." + uri).commit())
			throw new IOException("Could not record the backup archive.");
		JSONArray retained = new JSONArray();
		for (int i = 0; i < next.length(); i++)
			if (i < next.length() - 7) delete(Uri.parse(next.getString(i)));
			else retained.put(next.getString(i));
		if (!settings.edit().putString(key, retained.toString()).commit())
			throw new IOException("Could not record backup retention.");
	}
}
