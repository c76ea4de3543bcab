/* Stand-in for Google Play services' AuthorizationResult (see Identity). */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

/**
 * Getters return what AuthorizationClient stored; hasResolution means a PendingIntent is present.
 */
public final class AuthorizationResult {
  private final String accessToken;
  private final List<String> grantedScopes;
  private final PendingIntent pendingIntent;

  AuthorizationResult(String accessToken, List<String> grantedScopes, PendingIntent pendingIntent) {
    this.accessToken = accessToken; this.grantedScopes = grantedScopes; this.pendingIntent = pendingIntent;
  }

  public boolean hasResolution() { return pendingIntent != null; }

  public PendingIntent getPendingIntent() { return pendingIntent; }

  public String getAccessToken() { return accessToken; }

  public List<String> getGrantedScopes() { return grantedScopes; }
}
