/*
 * Stand-in for Google Play services' Identity API (Google sign-in and authorization), which needs
 * Google Play services on a device and is not to be had here. Only the members the app calls.
 * See AuthorizationClient for how it answers.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
  private Identity() {}

  public static AuthorizationClient getAuthorizationClient(Context context) {
    return new AuthorizationClient(context);
  }
}
