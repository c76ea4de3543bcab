/*
 * Bridges the web layer to the Google Drive REST API. connect gets a drive.file authorization,
 * looks up the user's Drive identity and stores it in private preferences; request relays checked
 * Drive calls with a fresh access token. Each relayed call is a Request keyed by its id, raced
 * between UI-thread authorization, a pooled HTTP worker, two scheduled deadlines and cancel, and
 * whichever finishes it first answers the call. The pending field serializes interactive connects.
 * Protected hooks let a subclass keep several accounts; by default everything reads one
 * preferences file.
 */
package com.solrivia.spino;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Registered with Capacitor as DriveNotebook, the name the web layer uses to call these methods.
 */
@CapacitorPlugin(name = "DriveNotebook")
public class DriveNotebookPlugin extends Plugin {
	private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
	/**
	 * Upper bound in bytes on a response body read by read; fetch applies the same 60_000_000 cap
	 * to outgoing bodies.
	 */
	private static final int LIMIT = 60_000_000;
	/**
	 * Four threads run network calls and preference commits, so up to four transfers can overlap;
	 * each Request keeps its Future from this pool so fail can interrupt it.
	 */
	private final ExecutorService worker = Executors.newFixedThreadPool(4);
	/**
	 * Single thread that fires the per-request authorization and total deadlines; shut down in
	 * handleOnDestroy.
	 */
	private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Live requests by id; putIfAbsent in request rejects a duplicate id, and finish removes an
	 * entry only while it still maps to the same Request.
	 */
	private final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();
	private ActivityResultLauncher<IntentSenderRequest> authorization;
	/**
	 * The connect call waiting on authorization; while non-null, connect answers BUSY and
	 * disconnect refuses. It is cleared by rejectAuthorization, by the permission check and after
	 * the identity lookup finishes.
	 */
	private volatile PluginCall pending;
	/**
	 * One relayed Drive call. finished is the single gate: whichever of the deadlines, cancel, a
	 * failure or the HTTP result reaches finish first answers the PluginCall, and all later
	 * attempts do nothing.
	 */
	private final class Request {
		final String id;
		final PluginCall call;
		final AtomicBoolean finished = new AtomicBoolean();
		volatile ScheduledFuture<?> authDeadline;
		volatile ScheduledFuture<?> totalDeadline;
		/**
		 * Set by fetch once the connection opens, so fail can disconnect it from another thread
		 * and unblock a read in progress.
		 */
		volatile HttpURLConnection connection;
		volatile Future<?> work;
		Request(String id, PluginCall call) { this.id = id; this.call = call; }
		/**
		 * compareAndSet lets exactly one caller win; the winner cancels both deadlines and
		 * unregisters the id. Later callers get false, which is how an HTTP result arriving after
		 * a timeout is dropped.
		 */
		boolean finish() {
			if (!finished.compareAndSet(false, true)) return false;
			if (authDeadline != null) authDeadline.cancel(false);
			if (totalDeadline != null) totalDeadline.cancel(false);
			requests.remove(id, this);
			return true;
		}
		/**
		 * Rejects first, then interrupts the worker task and disconnects the connection. For
		 * example, if the 20-second deadline fires before authorization returns, the call is
		 * rejected with PROVIDER_ERROR while work is still null, so nothing else is stopped.
		 */
		void fail(String message, String code) {
			if (!finish()) return;
			call.reject(message, code);
			if (work != null) work.cancel(true);
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}
		void resolve(JSObject result) {
			if (finish()) call.resolve(result);
		}
	}
	/**
	 * Default store for the single connected account's id, email and name; forgetAccounts clears
	 * it.
	 */
	protected SharedPreferences preferences() {
		return getContext().getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE);
	}
	/**
	 * Subclass hook for per-account stores; the default ignores accountId and returns the single
	 * store.
	 */
	protected SharedPreferences preferencesFor(String accountId) { return preferences(); }
	protected boolean alwaysChooseAccount() { return false; }
	protected boolean acceptsAccountChange() { return false; }
	/**
	 * Called before the account is written to preferences; a subclass that throws here makes
	 * connect reject with CONNECTION.
	 */
	protected void rememberAccount(JSObject account) throws IOException { }
	protected boolean forgetAccounts() { return preferences().edit().clear().commit(); }
	@Override
	public void load() {
		// Registered in load because activity result launchers must be registered before the
		// activity starts; the callback answers whichever connect call is pending.
		authorization = bridge.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
			PluginCall call = pending;
			if (call == null) return;
			try {
				// With no data intent there is nothing to parse, so only the result code is
				// reported.
				if (result.getData() == null) {
					rejectAuthorization(call, "RESULT", result.getResultCode(), null);
					return;
				}
				// Parsing comes before the result-code check, so a parse failure reaches the catch
				// even when the code is not RESULT_OK.
				AuthorizationResult granted = Identity.getAuthorizationClient(getActivity()).getAuthorizationResultFromIntent(result.getData());
				if (result.getResultCode() != Activity.RESULT_OK) {
					rejectAuthorization(call, "RESULT", result.getResultCode(), null);
				} else finishConnect(call, granted);
			} catch (Exception error) {
				rejectAuthorization(call, "RESULT", result.getResultCode(), error);
			}
		});
	}
	/**
	 * Clears pending before rejecting so a new connect can start; the message is built from the
	 * stage, result code and error.
	 */
	private void rejectAuthorization(PluginCall call, String stage, Integer result, Exception error) {
		pending = null;
		call.reject(DriveAuthorizationDiagnostic.message(stage, result, error, getContext().getPackageName()), "AUTHORIZATION");
	}
	/**
	 * Missing fields read as empty strings, so a disconnected store yields an account with empty
	 * id, email and name rather than null.
	 */
	private JSObject account(SharedPreferences preferences) {
		return new JSObject().put("id", preferences.getString("id", "")).put("email", preferences.getString("email", ""))
			.put("name", preferences.getString("name", ""));
	}
	@PluginMethod
	public void status(PluginCall call) {
		// An empty or absent accountId reads the default store; otherwise the subclass hook picks
		// the store.
		String accountId = call.getString("accountId", "");
		call.resolve(new JSObject().put("account", account(accountId.isEmpty() ? preferences() : preferencesFor(accountId))));
	}
	private AuthorizationRequest authorizationRequest(boolean interactive) {
		return authorizationRequest(interactive, preferences());
	}
	/**
	 * Interactive calls prompt when alwaysChooseAccount is true. Otherwise a stored email pins the
	 * account; with no email, an interactive call prompts and a silent call leaves the account
	 * unset.
	 */
	protected AuthorizationRequest authorizationRequest(boolean interactive, SharedPreferences preferences) {
		AuthorizationRequest.Builder request = AuthorizationRequest.builder().setRequestedScopes(Collections.singletonList(new Scope(SCOPE)));
		String email = preferences.getString("email", "");
		if (interactive && alwaysChooseAccount()) request.setPrompt(2);
		else if (!email.isEmpty()) request.setAccount(new Account(email, "com.google"));
		else if (interactive) request.setPrompt(2);
		return request.build();
	}
	@PluginMethod
	public synchronized void connect(PluginCall call) {
		if (pending != null) {
			call.reject("A Google connection is already pending.", "BUSY");
			return;
		}
		pending = call;
		getActivity().runOnUiThread(() -> Identity.getAuthorizationClient(getActivity()).authorize(authorizationRequest(true)).addOnSuccessListener(result -> {
			try {
				// When consent is needed, the result carries a pending intent launched through the
				// launcher from load, and the answer arrives in that callback instead of here.
				if (result.hasResolution()) authorization.launch(new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build());
				else finishConnect(call, result);
			} catch (Exception error) { rejectAuthorization(call, "LAUNCH", null, error); }
		}).addOnFailureListener(error -> rejectAuthorization(call, "REQUEST", null, error)));
	}
	private void finishConnect(PluginCall call, AuthorizationResult result) {
		// A grant without Drive permission rejects with PERMISSION_REQUIRED before the token is
		// used.
		if (!DriveMediaPlugin.hasDrivePermission(result)) {
			pending = null;
			call.reject(DriveAuthorizationDiagnostic.message("PERMISSION", null, null, getContext().getPackageName()), "PERMISSION_REQUIRED");
			return;
		}
		String token = result.getAccessToken();
		// The lookup runs on the worker pool; pending stays set until the finally, so a disconnect
		// during the lookup is refused.
		worker.execute(() -> {
		try {
			JSObject response = fetch("/drive/v3/about?fields=user(permissionId,displayName,emailAddress)", "GET", token, null, null, null);
			// A non-200 status becomes the generic CONNECTION rejection through the catch below.
			if (response.getInteger("status", 0) != 200) throw new IOException();
			JSONObject user = new JSONObject(response.getString("text")).getJSONObject("user");
			String id = user.getString("permissionId");
			String current = preferences().getString("id", "");
			// Unless a subclass allows changes, a permissionId that differs from the stored one is
			// refused; an empty stored id, as on a first connect or after disconnect, accepts any
			// account.
			if (!acceptsAccountChange() && !current.isEmpty() && !current.equals(id)) {
				call.reject("Reconnect the same Google account. Disconnect before changing accounts.", "ACCOUNT_MISMATCH");
				return;
			}
			rememberAccount(new JSObject().put("id", id).put("email", user.getString("emailAddress")).put("name", user.optString("displayName")));
			// commit rather than apply, so a failed write is reported instead of resolving with
			// stale data.
			if (!preferences().edit().putString("id", id).putString("email", user.getString("emailAddress"))
				.putString("name", user.optString("displayName")).commit()) throw new IOException();
			call.resolve(account(preferences()));
		} catch (Exception error) {
			call.reject("Could not identify your Google Drive account. Try connecting again.", "CONNECTION");
		} finally { pending = null; }
		});
	}
	/**
	 * Accepts only relative paths with no authority, fragment or line break whose path is the v3
	 * files collection, a single v3 or v2 file by id, v3 about, or v3 changes and its
	 * startPageToken; the query string is not checked. For example, /drive/v3/files/abc?alt=media
	 * passes, while //host/drive/v3/files and /drive/v3/files/a/b fail.
	 */
	static boolean validPath(String path) {
		if (path == null || path.contains("\r") || path.contains("\n")) return false;
		try {
			URI uri = new URI(path);
			return !uri.isAbsolute() && uri.getRawAuthority() == null && uri.getFragment() == null
				&& (uri.getPath().matches("/(upload/)?drive/v3/(files(/[a-zA-Z0-9_-]{1,180})?|about)")
				|| uri.getPath().matches("/(upload/)?drive/v2/files/[a-zA-Z0-9_-]{1,180}")
				|| uri.getPath().matches("/drive/v3/changes(/startPageToken)?"))
				&& !uri.getPath().contains("..");
		} catch (Exception error) { return false; }
	}

	/**
	 * Null lets fetch default to JSON; otherwise only multipart/related with a boundary of spino_
	 * plus 32 lowercase hex digits is allowed.
	 */
	static boolean validContentType(String value) {
		return value == null || value.matches("multipart/related; boundary=spino_[a-f0-9]{32}");
	}

	/**
	 * Reads the whole stream into memory and fails once the total would pass LIMIT; a null stream,
	 * which getErrorStream can return, yields an empty body.
	 */
	private byte[] read(InputStream input) throws IOException {
		if (input == null) return new byte[0];
		try (InputStream in = input;
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
			byte[] buffer = new byte[65536]; int n;
			while ((n = in.read(buffer)) != -1) {
				if (out.size() + n > LIMIT) throw new IOException("The notebook exceeds 60 MB.");
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	private JSObject fetch(String path, String method, String token, String text, String etag, String contentType) throws Exception {
		return fetch(path, method, token, text, etag, contentType, null);
	}

	/**
	 * The connection is published to owner before any I/O so fail can disconnect it. finished is
	 * then checked again to cover fail having run before the field was set.
	 */
	private JSObject fetch(String path, String method, String token, String text, String etag, String contentType, Request owner) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com" + path).openConnection();
		try {
			if (owner != null) {
				owner.connection = c;
				if (owner.finished.get()) throw new IOException("Request cancelled.");
			}
			// Redirects are not followed, so the bearer token is sent only to the host in the URL.
			c.setConnectTimeout(10_000); c.setReadTimeout(30_000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
			c.setRequestMethod(method);
			c.setRequestProperty("Authorization", "Bearer " + token); c.setRequestProperty("Accept", "application/json");
			if (etag != null) {
				// The ETag must be one quoted token with no inner quotes or line breaks; sent as
				// If-Match, it makes the write conditional on the file's current revision.
				if (!etag.matches("\"[^\"\\r\\n]+\"")) throw new IOException("Invalid Drive revision.");
				c.setRequestProperty("If-Match", etag);
			}
			if (text != null) {
				byte[] body = text.getBytes(StandardCharsets.UTF_8);
				if (body.length > 60_000_000) throw new IOException("The notebook exceeds 60 MB.");
				c.setRequestProperty("Content-Type", contentType == null ? "application/json; charset=UTF-8" : contentType); c.setDoOutput(true);
				// Fixed-length streaming sends the known byte count as Content-Length without
				// buffering the body again.
				c.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = c.getOutputStream()) { out.write(body); }
			}
			int status = c.getResponseCode();
			// A 401 clears the cached token so the next authorize call gets a new one; the
			// response is still returned to the caller.
			if (status == 401) Identity.getAuthorizationClient(getActivity()).clearToken(ClearTokenRequest.builder().setToken(token).build());
			String body = new String(read(status >= 400 ? c.getErrorStream() : c.getInputStream()), StandardCharsets.UTF_8);
			// HTTP errors resolve rather than reject, so the caller must inspect status alongside
			// text and etag.
			return new JSObject().put("status", status).put("text", body).put("etag", c.getHeaderField("ETag"));
		} finally { c.disconnect(); }
	}
	@PluginMethod
	public void request(PluginCall call) {
		String path = call.getString("path"); String method = call.getString("method", "GET");
		String contentType = call.getString("contentType");
		if (!validContentType(contentType)) {
			call.reject("Invalid notebook request content type.", "INVALID_REQUEST");
			return;
		}
		if (!validPath(path) || !method.matches("GET|POST|PATCH|PUT")) {
			call.reject("Invalid Google Drive request.", "INVALID_REQUEST"); return;
		}
		SharedPreferences selectedPreferences = preferencesFor(call.getString("accountId", ""));
		String accountId = selectedPreferences.getString("id", "");
		// The selected store must hold an id equal to the requested accountId, so a missing
		// accountId or a disconnected store both reject. With the default single store, the caller
		// must pass the connected account's id.
		if (accountId.isEmpty() || !accountId.equals(call.getString("accountId"))) {
			call.reject("Reconnect the same Google Drive account.", "PERMISSION_REQUIRED");
			return;
		}
		String requestId = call.getString("requestId", UUID.randomUUID().toString());
		if (!requestId.matches("[a-zA-Z0-9_-]{1,100}")) {
			call.reject("Invalid Drive request identity.", "INVALID_REQUEST");
			return;
		}
		Request request = new Request(requestId, call);
		if (requests.putIfAbsent(requestId, request) != null) {
			call.reject("This Drive request is already pending.", "BUSY");
			return;
		}
		// 50 seconds covers the whole call and 20 covers authorization; transfer cancels the
		// 20-second deadline once a token is in hand, so only the 50-second limit applies to the
		// HTTP transfer.
		request.totalDeadline = deadlines.schedule(() -> request.fail(
			"The Drive notebook transfer timed out. Pending changes are kept for retry.", "PROVIDER_ERROR"), 50, java.util.concurrent.TimeUnit.SECONDS);
		request.authDeadline = deadlines.schedule(() -> request.fail(
			"Google Drive did not respond in time. Pending changes are kept. Retry synchronization.", "PROVIDER_ERROR"), 20, java.util.concurrent.TimeUnit.SECONDS);
		// Each stage rechecks finished, so a request that already timed out or was cancelled does
		// nothing more.
		getActivity().runOnUiThread(() -> {
			if (request.finished.get()) return;
			// Silent authorization for the selected account; a result that needs a consent screen
			// is treated as lost permission instead of prompting.
			Task<AuthorizationResult> task = Identity.getAuthorizationClient(getActivity()).authorize(authorizationRequest(false, selectedPreferences));
				task.addOnSuccessListener(result -> {
				if (request.finished.get()) return;
				if (result.hasResolution() || !DriveMediaPlugin.hasDrivePermission(result)) { request.fail("Reconnect Google Drive to renew permission. Your notebook is saved locally.", "PERMISSION_REQUIRED");
				return;
			}
			String token = result.getAccessToken();
			if (token == null || token.isEmpty()) { request.fail("Reconnect Google Drive. Your notebook is saved locally.", "PERMISSION_REQUIRED"); return; }
			// Checked again because a disconnect or account switch may have happened while
			// authorization ran.
			if (!accountId.equals(preferencesFor(accountId).getString("id", ""))) { request.fail("Reconnect the same Google Drive account.", "ACCOUNT_MISMATCH"); return; }
			transfer(request, path, method, token, contentType, accountId);
			}).addOnFailureListener(error -> request.fail("Reconnect Google Drive. Your notebook is saved locally.", "PERMISSION_REQUIRED"));
		});
	}

	private void transfer(Request request, String path, String method, String token, String contentType, String expectedAccountId) {
		if (request.authDeadline != null) request.authDeadline.cancel(false);
		if (request.finished.get()) return;
		// The task rechecks finished and the stored account, then resolves with fetch's result.
		// Socket timeouts and unknown hosts get their own messages; any other exception is
		// reported by class name only.
		request.work = worker.submit(() -> {
		try {
			if (request.finished.get()) return;
			if (!expectedAccountId.equals(preferencesFor(expectedAccountId).getString("id", "")))
				throw new IOException();
				request.resolve(fetch(path, method, token, request.call.getString("text"), request.call.getString("etag"), contentType, request));
		} catch (java.net.SocketTimeoutException error) {
			request.fail("The Drive notebook transfer timed out. Pending changes are kept for retry.", "PROVIDER_ERROR");
		} catch (java.net.UnknownHostException error) {
			request.fail("The Drive server could not be reached. Check the connection and retry.", "PROVIDER_ERROR");
		} catch (Exception error) {
			request.fail("The Drive notebook request failed (" + error.getClass().getSimpleName() + "). Your local notebook is kept.", "PROVIDER_ERROR");
		}
		});
		// If fail ran between the check above and the assignment of work, it saw work as null, so
		// the task is cancelled here instead.
		if (request.finished.get()) request.work.cancel(true);
	}

	@PluginMethod
	public void cancel(PluginCall call) {
		Request request = requests.get(call.getString("requestId", ""));
		if (request != null) request.fail("Synchronization paused. Pending changes are kept.", "CANCELLED");
		call.resolve();
	}

	@PluginMethod
	public void disconnect(PluginCall call) {
		// Refused while a connect is pending, so that connect's lookup cannot write an account
		// back after it was forgotten.
		if (pending != null) { call.reject("Wait for the Google connection to finish.", "BUSY"); return; }
		worker.execute(() -> {
		if (forgetAccounts()) call.resolve();
		else call.reject("Could not disconnect Google Drive.");
		});
	}

	@Override
	protected void handleOnDestroy() {
		// Fails every live request first so each call gets an answer, then interrupts both
		// executors; after shutdownNow they accept no new tasks.
		for (Request request : requests.values()) request.fail("Synchronization paused. Pending changes are kept.", "CANCELLED");
		deadlines.shutdownNow();
		worker.shutdownNow();
	}
}
