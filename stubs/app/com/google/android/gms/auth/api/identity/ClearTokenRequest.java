/* Stand-in for Google Play services' ClearTokenRequest (see Identity). */
package com.google.android.gms.auth.api.identity;

/**
 * Carries the token AuthorizationClient.clearToken retires.
 */
public final class ClearTokenRequest {
  final String token;

  private ClearTokenRequest(String token) { this.token = token; }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    private String token;

    public Builder setToken(String value) { token = value; return this; }

    public ClearTokenRequest build() { return new ClearTokenRequest(token); }
  }
}
