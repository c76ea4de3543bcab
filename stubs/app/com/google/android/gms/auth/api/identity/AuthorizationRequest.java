/* Stand-in for Google Play services' AuthorizationRequest (see Identity). */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder keeps each Scope as its URI string; AuthorizationClient reads scopes, account and prompt
 * from package fields.
 */
public final class AuthorizationRequest {
  final List<String> scopes;
  final Account account;
  final int prompt;

  private AuthorizationRequest(Builder builder) {
    scopes = builder.scopes; account = builder.account; prompt = builder.prompt;
  }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    private final List<String> scopes = new ArrayList<>();
    private Account account;
    private int prompt;

    public Builder setRequestedScopes(List<Scope> requested) {
      for (Scope scope : requested) scopes.add(scope.getScopeUri());
      return this;
    }

    public Builder setAccount(Account value) { account = value; return this; }

    public Builder setPrompt(int value) { prompt = value; return this; }

    public AuthorizationRequest build() { return new AuthorizationRequest(this); }
  }
}
