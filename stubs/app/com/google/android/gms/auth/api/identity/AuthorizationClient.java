/*
 * Stand-in for Google Play services' authorization client (see Identity). An authorize that names
 * an account that already consented to the requested scopes, with no prompt, is granted at once
 * with that account's access token; any other answers with a resolution, a PendingIntent for the
 * consent screen. The consent screen's answer is its own intent plus the chosen account's email in
 * AccountManager.KEY_ACCOUNT_NAME (and, where the user unticked some, the granted "scopes").
 * clearToken retires a token, so the next grant issues a new one. accountOf lets the Drive
 * stand-in tell whose a token is.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AuthorizationClient {
  private static final Map<String, List<String>> consents = new HashMap<>();
  private static final Map<String, String> tokens = new HashMap<>();
  private final Context context;

  AuthorizationClient(Context context) { this.context = context; }

  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    synchronized (tokens) {
      List<String> consented = request.account == null ? null : consents.get(request.account.name);
      if (request.prompt == 0 && consented != null && consented.containsAll(request.scopes))
        return Tasks.forResult(granted(request.account.name, consented));
    }
    Intent consent = new Intent("com.google.android.gms.auth.api.identity.CONSENT")
      .setPackage(context.getPackageName()).putStringArrayListExtra("scopes", new ArrayList<>(request.scopes));
    return Tasks.forResult(new AuthorizationResult(null, request.scopes,
      PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
  }

  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
    String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    if (email == null || email.isEmpty()) throw new ApiException(new Status(CommonStatusCodes.CANCELED));
    List<String> scopes = data.getStringArrayListExtra("scopes");
    synchronized (tokens) {
      consents.put(email, scopes == null ? new ArrayList<>() : scopes);
      return granted(email, consents.get(email));
    }
  }

  public Task<Void> clearToken(ClearTokenRequest request) {
    synchronized (tokens) { tokens.remove(request.token); }
    return Tasks.forResult(null);
  }

  /** The account (email) a live token was issued to, or null for an unknown or retired token. */
  public static String accountOf(String token) {
    synchronized (tokens) { return tokens.get(token); }
  }

  private static AuthorizationResult granted(String email, List<String> scopes) {
    String token = null;
    for (Map.Entry<String, String> entry : tokens.entrySet()) if (entry.getValue().equals(email)) token = entry.getKey();
    if (token == null) tokens.put(token = "ya29." + UUID.randomUUID(), email);
    return new AuthorizationResult(token, scopes, null);
  }
}
