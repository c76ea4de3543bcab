/*
 * Capacitor plugin "Notebook" that links the web app to Android: window flags and bar colours set
 * on the UI thread, network state checks, document export and import through the system picker,
 * opening a PDF score in ScoreActivity, checked downloads of PDFs and MusicXML scores, and
 * reminder scheduling. Blocking work runs on a new thread and ends by resolving or rejecting its
 * PluginCall. Downloads share the transfers map keyed by id, which refuses a second transfer with
 * the same id and lets cancelDownload reach a running one. allowed() decides network eligibility
 * before connecting and again after each chunk is read.
 */
package com.solrivia.spino;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "Notebook",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class NotebookPlugin extends Plugin {
    /**
     * Per-download state shared between the download thread and cancelDownload; both fields are
     * volatile so a cancel set from another thread is seen by the reading thread without locking.
     */
    private static class Transfer {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
    }

    /**
     * Remembers the last value passed to practiceScreenAwake, so handleOnResume can restore the
     * keep-screen-on flag that handleOnPause removes; it is only written on the UI thread.
     */
    private boolean practiceAwakeRequested = false;

    @PluginMethod
    public void practiceScreenAwake(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        // Window flags are changed on the UI thread, so the request is stored and the flag toggled
        // there before the call resolves.
        getActivity().runOnUiThread(() -> {
            practiceAwakeRequested = enabled;
            if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    /**
     * Drops the flag whenever the activity pauses but keeps practiceAwakeRequested, so the screen
     * may sleep in the background and the setting returns on resume.
     */
    @Override protected void handleOnPause() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected void handleOnResume() {
        if (practiceAwakeRequested) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @PluginMethod
    public void applyAppearance(PluginCall call) {
        boolean dark = call.getBoolean("dark", true);
        getActivity().runOnUiThread(() -> {
            // Dark is the default when "dark" is missing; one colour is applied to both the status
            // bar and the navigation bar.
            int color = Color.parseColor(dark ? "#14161a" : "#f3f5fa");
            getActivity().getWindow().setStatusBarColor(color);
            getActivity().getWindow().setNavigationBarColor(color);
            call.resolve();
        });
    }

    @PluginMethod
    public void scoreFullscreen(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        // The cast requires the host activity to be MainActivity; the fullscreen change itself
        // happens there, on the UI thread.
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setScoreFullscreen(enabled);
            call.resolve();
        });
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // With wifiOnly, only an unmetered Wi-Fi network counts as usable.
    private boolean allowed(Network network, boolean wifiOnly) {
        // With no capabilities returned, as when there is no active network, the network never
        // counts as usable. Example: wifiOnly true on metered Wi-Fi fails the NOT_METERED test,
        // while wifiOnly false accepts any network with internet capability.
        NetworkCapabilities caps = connectivity().getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (!wifiOnly || (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));
    }

    /**
     * With no capabilities the result is offline, not Wi-Fi and metered, so an unknown network is
     * reported as the most restrictive case.
     */
    @PluginMethod public void networkStatus(PluginCall call) {
        Network network = connectivity().getActiveNetwork();
        NetworkCapabilities caps = connectivity().getNetworkCapabilities(network);
        call.resolve(new JSObject()
            .put("online", caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            .put("wifi", caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            .put("metered", caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));
    }

    /**
     * Running transfers keyed by the caller's id; an entry exists from the moment a download is
     * accepted until its thread's finally block removes it.
     */
    private final ConcurrentHashMap<String, Transfer> transfers = new ConcurrentHashMap<>();

    @PluginMethod public void cancelDownload(PluginCall call) {
        // An unknown or finished id is a no-op that still resolves. The flag alone is only seen
        // after the next chunk arrives; disconnecting also makes a read blocked in the download
        // thread fail quickly, and that thread's catch block then reports the pause message.
        Transfer transfer = transfers.get(call.getString("id", ""));
        if (transfer != null) {
            transfer.cancelled = true;
            if (transfer.connection != null) transfer.connection.disconnect();
        }
        call.resolve();
    }

    /**
     * Copies the stream into memory, throwing as soon as the total would pass limit, before the
     * chunk that crosses it is written; a null source is reported as unopenable. The source is
     * closed on every path. Example: limit 10 with chunks of 8 and 4 bytes throws on the second,
     * since 8 + 4 > 10.
     */
    private static byte[] readLimited(java.io.InputStream source, int limit) throws IOException {
        if (source == null) throw new IOException("No se puede abrir el archivo.");
        try (java.io.InputStream in = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > limit) throw new IOException("El archivo supera el tamaño permitido.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    @PluginMethod public void exportFile(PluginCall call) {
        // The text is checked now because exportResult reads it again from the saved call after
        // the picker closes.
        if (call.getString("text") == null) { call.reject("Falta el contenido de la copia."); return; }
        // Opens the create-document picker; the suggested name defaults to spino-backup.json and
        // the outcome arrives in exportResult.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "spino-backup.json"));
        startActivityForResult(call, intent, "exportResult");
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        // A null call leaves nothing to answer, so the result is dropped.
        if (call == null) return;
        // Dismissing the picker is not an error: it resolves with cancelled true, which the web
        // side can tell apart from a failed write.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("cancelled", true)); return;
        }
        Uri uri = result.getData().getData();
        new Thread(() -> {
            // The write runs off the UI thread. Mode "wt" truncates the target, so replacing a
            // longer existing document leaves none of its old trailing bytes.
            try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (stream == null) throw new IOException("No se puede escribir en el destino.");
                stream.write(call.getString("text").getBytes(StandardCharsets.UTF_8));
                call.resolve();
            } catch (Exception error) { call.reject("No se ha podido exportar: " + error.getMessage()); }
        }).start();
    }

    @PluginMethod public void importFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(call, intent, "importResult");
    }

    @ActivityCallback
    private void importResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("cancelled", true)); return;
        }
        Uri uri = result.getData().getData();
        new Thread(() -> {
            try {
                // Reads the chosen document with a 60,000,000-byte cap and decodes it as UTF-8; a
                // null stream, oversize or read error rejects with the exception message appended.
                String text = new String(readLimited(getContext().getContentResolver().openInputStream(uri), 60_000_000), StandardCharsets.UTF_8);
                call.resolve(new JSObject().put("text", text));
            } catch (Exception error) { call.reject("No se ha podido abrir la copia: " + error.getMessage()); }
        }).start();
    }

    @PluginMethod public void openPDF(PluginCall call) {
        new Thread(() -> {
            try {
                // Decoding and file writing run on a background thread. Invalid Base64 makes
                // decode throw, which ends in the outer catch and rejects with its message.
                byte[] data = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
                // Only 5 to 20,000,000 bytes starting with the PDF signature pass; the length test
                // comes first so the five-byte header read cannot run past a shorter array.
                if (data.length < 5 || data.length > 20_000_000 ||
                    !new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"))
                    throw new IOException("PDF no válido.");
                // Every call overwrites the same cache file, so only the latest score is kept
                // there; the intent below carries just a language extra.
                java.io.File directory = new java.io.File(getContext().getCacheDir(), "scores");
                directory.mkdirs();
                java.io.File file = new java.io.File(directory, "partitura.pdf");
                try (java.io.FileOutputStream output = new java.io.FileOutputStream(file)) {
                    output.write(data);
                }
                Intent intent = new Intent(getContext(), ScoreActivity.class);
                // Any language other than exactly "es", including a missing one, becomes "en".
                intent.putExtra("language", "es".equals(call.getString("language")) ? "es" : "en");
                // The activity is started on the UI thread; a failure there rejects with its own
                // message instead of reaching the outer catch.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(intent);
                        call.resolve();
                    } catch (Exception error) {
                        call.reject("No se pudo abrir la partitura.");
                    }
                });
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        }).start();
    }

    @PluginMethod public void downloadPDF(PluginCall call) {
        // The id defaults to "preview", so callers that omit it share one slot and a second such
        // download is rejected while the first runs.
        String id = call.getString("id", "preview");
        Transfer transfer = new Transfer();
        // putIfAbsent makes the check and the registration one atomic step, so two concurrent
        // calls with the same id cannot both start.
        if (transfers.putIfAbsent(id, transfer) != null) { call.reject("La descarga ya está en curso."); return; }
        new Thread(() -> {
            Network network = null;
            HttpURLConnection connection = null;
            // wifiOnly defaults to true, so without the option a download needs unmetered Wi-Fi.
            // The active network is captured once and the connection is opened on it, and the
            // per-chunk checks keep watching that same network.
            boolean wifiOnly = call.getBoolean("wifiOnly", true);
            try {
                network = connectivity().getActiveNetwork();
                if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Sin conexión.");
                // Only HTTPS URLs on that single host whose path begins with /ftp/ are fetched; a
                // malformed URL or any other address fails before a connection is opened.
                URL url = new URL(call.getString("url", ""));
                if (!url.getProtocol().equals("https") || !url.getHost().equals("www.mutopiaproject.org") ||
                    !url.getPath().startsWith("/ftp/")) throw new IOException("Fuente de descarga no admitida.");
                connection = (HttpURLConnection) network.openConnection(url);
                transfer.connection = connection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Redirects are not followed, so a 3xx answer fails the 200 check instead of
                // reaching another host.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new IOException("La fuente no está disponible. Reintenta más tarde.");
                // An unknown length of -1 becomes 0, which passes the size check and is sent as
                // total 0 in progress events; the limit is then enforced while reading.
                long expected = Math.max(0, connection.getContentLengthLong());
                if (expected > 20_000_000) throw new IOException("El PDF supera 20 MB.");
                byte[] data;
                try (java.io.InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    long lastUpdate = 0;
                    while ((read = input.read(buffer)) != -1) {
                        // Per chunk, a cancel, loss of the required network or passing 20,000,000
                        // bytes stops the read before that chunk is stored.
                        if (transfer.cancelled) throw new IOException("Descarga pausada.");
                        if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Sin conexión.");
                        if (output.size() + read > 20_000_000) throw new IOException("El PDF supera 20 MB.");
                        output.write(buffer, 0, read);
                        // Progress events go out at most about every 100 ms; lastUpdate starts at
                        // 0, so the first chunk always emits one.
                        if (System.currentTimeMillis() - lastUpdate > 100) {
                            notifyListeners("downloadProgress", new JSObject()
                                .put("id", id).put("loaded", output.size()).put("total", expected));
                            lastUpdate = System.currentTimeMillis();
                        }
                    }
                    data = output.toByteArray();
                }
                // A cancel that arrives after the last chunk is still honoured here instead of
                // resolving a full result.
                if (transfer.cancelled) throw new IOException("Descarga pausada.");
                // The body must start with the PDF signature; an HTML page served with status 200
                // fails here.
                if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"))
                    throw new IOException("La fuente no ha devuelto un PDF.");
                // The whole file comes back Base64-encoded without line breaks.
                call.resolve(new JSObject().put("base64", Base64.encodeToString(data, Base64.NO_WRAP)));
            } catch (Exception error) {
                // If the network stops qualifying as unmetered Wi-Fi, WIFI_REQUIRED replaces
                // whatever I/O error the drop caused. A user cancel keeps its own message, also when
                // the disconnect made a blocked read fail first.
                String message = transfer.cancelled ? "Descarga pausada." :
                    (wifiOnly && !allowed(network, true) ? "WIFI_REQUIRED" : error.getMessage());
                call.reject("No se pudo descargar: " + message);
            } finally {
                // Runs on success and failure alike, so the id is always freed for a new download
                // once this thread ends.
                if (connection != null) connection.disconnect();
                transfers.remove(id, transfer);
            }
        }).start();
    }

    @PluginMethod public void downloadScore(PluginCall call) {
        // Unlike downloadPDF, failures during the transfer resolve with complete false and a
        // resumable partial instead of rejecting.
        String id = call.getString("id", "score");
        Transfer transfer = new Transfer();
        if (transfers.putIfAbsent(id, transfer) != null) {
            call.reject("This score transfer is already running.");
            return;
        }
        new Thread(() -> {
            Network network = null;
            HttpURLConnection connection = null;
            boolean wifiOnly = call.getBoolean("wifiOnly", true);
            String address = call.getString("url", "");
            // partial, when given, is the object this method returned on an earlier failure: url,
            // validator and Base64 bytes.
            JSObject previous = call.getObject("partial", null);
            // output, validator, failureStatus and retryAt live outside the try so the catch block
            // can report bytes received, the last HTTP status and the retry time.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            String validator = null;
            int failureStatus = 0;
            long retryAt = 0;
            try {
                network = connectivity().getActiveNetwork();
                // A malformed address throws here and ends as complete false. Example of an
                // accepted path: /OpenScore/Lieder/, a 40-character lowercase hex segment, then a
                // file ending .mxl; uppercase hex, a query, a fragment or an explicit port is
                // refused.
                URL url = new URL(address);
                // Only pinned-commit score files from the approved repositories, without encoded path tricks.
                if (!url.getProtocol().equals("https") || !url.getHost().equals("raw.githubusercontent.com") ||
                    url.getPort() != -1 || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null ||
                    !url.getPath().matches("/(musetrainer/library|OpenScore/Lieder)/[a-f0-9]{40}/.+\\.(mxl|xml|musicxml)") ||
                    url.getPath().matches(".*(?i)(%2e|%2f|%5c|/\\.\\./).*"))
                    throw new IOException("This score source is not approved for acquisition.");
                if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Offline.");
                byte[] partialData = null;
                String partialValidator = null;
                // A saved partial is reused only for the same address and with a non-empty
                // validator; optString gives "" for missing keys, so a partial without validator
                // is ignored and the download starts at byte zero.
                if (previous != null && address.equals(previous.optString("url")) &&
                    !previous.optString("validator").isEmpty()) {
                    partialData = Base64.decode(previous.optString("base64"), Base64.DEFAULT);
                    partialValidator = previous.optString("validator");
                    // The saved prefix may not exceed the 25,000,000-byte ceiling that also bounds
                    // the whole file.
                    if (partialData.length > 25_000_000) throw new IOException("Invalid partial score size.");
                }
                connection = (HttpURLConnection) network.openConnection(url);
                transfer.connection = connection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                // Identity encoding keeps Range and Content-Range offsets aligned with the stored
                // bytes and keeps the body length equal to Content-Length.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Resume from the saved bytes only if the resource is unchanged.
                if (partialData != null && partialData.length > 0) {
                    // With If-Range the server answers 206 with only the rest while the validator
                    // still matches, or a full 200 if the file changed. Example: 1000 saved bytes
                    // send bytes=1000-.
                    connection.setRequestProperty("Range", "bytes=" + partialData.length + "-");
                    connection.setRequestProperty("If-Range", partialValidator);
                }
                // The status is recorded at once so a later error still reports what the server
                // answered.
                int status = connection.getResponseCode();
                failureStatus = status;
                String retryAfter = connection.getHeaderField("Retry-After");
                // Retry-After is read as delay seconds, e.g. "120" giving now plus 120,000 ms, or
                // as an RFC 1123 date in epoch milliseconds; an unparsable value leaves retryAt at
                // 0, reported as null. It is read before the status check so failing answers carry
                // it too.
                if (retryAfter != null) {
                    try {
                        retryAt = System.currentTimeMillis() + Long.parseLong(retryAfter) * 1000L;
                    } catch (NumberFormatException ignored) {
                        try {
                            retryAt = java.time.ZonedDateTime.parse(
                                retryAfter, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                                .toInstant().toEpochMilli();
                        } catch (Exception ignoredDate) {}
                    }
                }
                if (status != 200 && status != 206)
                    throw new IOException("HTTP " + status + ": score acquisition failed.");
                // The validator kept for a later resume is a strong ETag if present, else
                // Last-Modified, else null, in which case a failure returns no new partial.
                validator = connection.getHeaderField("ETag");
                // Weak ETags can't be used for byte ranges.
                if (validator == null || validator.startsWith("W/")) validator = null;
                if (validator == null) validator = connection.getHeaderField("Last-Modified");
                long total = 0;
                // A 206 is accepted only when Content-Range, e.g. "bytes 1000-4999/5000", starts
                // at the saved length, runs to the last byte, totals at most 25,000,000 and the
                // validator is unchanged. A missing header becomes the text "null" and fails to
                // match.
                if (status == 206) {
                    java.util.regex.Matcher range = java.util.regex.Pattern
                        .compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                    if (partialData == null || !range.matches() ||
                        Long.parseLong(range.group(1)) != partialData.length ||
                        Long.parseLong(range.group(2)) != Long.parseLong(range.group(3)) - 1 ||
                        Long.parseLong(range.group(3)) > 25_000_000 ||
                        !partialValidator.equals(validator)) {
                        // Clearing previous keeps the catch block from returning the stale
                        // partial; output is still empty here, so the result carries no partial
                        // and the next attempt starts from zero.
                        previous = null;
                        throw new IOException("Invalid partial response; restart the download.");
                    }
                    total = Long.parseLong(range.group(3));
                    // The saved prefix is written before the remainder is read, so output always
                    // holds the file from its first byte.
                    output.write(partialData);
                }
                // expected is the full file size: the Content-Range total for a 206, otherwise
                // Content-Length plus bytes already in output (none after a 200), or 0 when
                // unknown. For the range above it is 5000 and the read must add 4000 bytes.
                long expected = total > 0 ? total
                    : (connection.getContentLengthLong() < 0 ? 0 : connection.getContentLengthLong() + output.size());
                String contentType = String.valueOf(connection.getContentType());
                // A missing content type becomes "null"; HTML or JSON bodies are refused as
                // non-score answers.
                if (expected > 25_000_000 || contentType.contains("text/html") || contentType.contains("application/json"))
                    throw new IOException("The source returned an oversized file or a non-score response.");
                try (java.io.InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    long lastUpdate = 0;
                    // Same per-chunk cancel, network and size checks as downloadPDF, with a
                    // 25,000,000-byte ceiling that counts the resumed prefix.
                    while ((read = input.read(buffer)) != -1) {
                        if (transfer.cancelled) throw new IOException("Download paused.");
                        if (!allowed(network, wifiOnly)) throw new IOException(wifiOnly ? "WIFI_REQUIRED" : "Offline.");
                        if (output.size() + read > 25_000_000) throw new IOException("The score exceeds 25 MB.");
                        output.write(buffer, 0, read);
                        if (System.currentTimeMillis() - lastUpdate > 100) {
                            notifyListeners("downloadProgress", new JSObject()
                                .put("id", id).put("loaded", output.size()).put("total", expected));
                            lastUpdate = System.currentTimeMillis();
                        }
                    }
                }
                if (transfer.cancelled) throw new IOException("Download paused.");
                // With a known size, a body that ends short or long is an error; the bytes read
                // stay in output and can come back as partial.
                if (expected > 0 && output.size() != expected) throw new IOException("Incomplete score response.");
                // finalUrl equals url because redirects are never followed.
                call.resolve(new JSObject()
                    .put("complete", true)
                    .put("base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                    .put("url", address)
                    .put("finalUrl", address)
                    .put("httpStatus", status)
                    .put("validator", validator).put("bytes", output.size())
                    .put("downloadedAt", Instant.now().toString()));
            } catch (Exception error) {
                // If the network stops qualifying as unmetered Wi-Fi, WIFI_REQUIRED replaces
                // whatever I/O error the drop caused. A user cancel keeps its own message, also when
                // the disconnect made a blocked read fail first.
                String message = transfer.cancelled ? "Download paused." :
                    (wifiOnly && !allowed(network, true) ? "WIFI_REQUIRED" : error.getMessage());
                // A new partial is built only when bytes were received and a validator exists;
                // otherwise the caller's previous partial, or null after a rejected 206, is passed
                // back unchanged.
                JSObject partial = output.size() > 0 && validator != null ? new JSObject()
                    .put("url", address).put("validator", validator)
                    .put("base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)) : previous;
                // Failures resolve rather than reject, so the caller always gets httpStatus (0 if
                // no response arrived), nextAttemptAt and partial.
                call.resolve(new JSObject()
                    .put("complete", false)
                    .put("error", message)
                    .put("httpStatus", failureStatus)
                    .put("finalUrl", address)
                    .put("nextAttemptAt", retryAt > 0 ? retryAt : null)
                    .put("partial", partial));
            } finally {
                if (connection != null) connection.disconnect();
                // Frees the id on every path so the same score can be retried.
                transfers.remove(id, transfer);
            }
        }).start();
    }

    @PluginMethod public void reminders(PluginCall call) {
        // The runtime notification permission exists from API 33; it is requested only when
        // requestPermission is true and it is not yet granted, and every other case schedules
        // directly.
        if (Build.VERSION.SDK_INT >= 33 && call.getBoolean("requestPermission", false) &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermission");
            return;
        }
        schedule(call);
    }

    /**
     * Runs after the permission prompt whatever the user chose; scheduling still happens, and the
     * enabled flag in the result shows whether notifications can appear.
     */
    @PermissionCallback private void notificationPermission(PluginCall call) {
        schedule(call);
    }

    private void schedule(PluginCall call) {
        try {
            // Missing items default to an empty array, which is passed to ReminderReceiver.replace
            // like any other list.
            JSONArray items = call.getArray("items", new JSArray());
            ReminderReceiver.replace(getContext(), items);
            call.resolve(new JSObject().put("enabled",
                NotificationManagerCompat.from(getContext()).areNotificationsEnabled()));
        } catch (Exception error) {
            call.reject("No se pudieron programar los avisos.", error);
        }
    }
}
