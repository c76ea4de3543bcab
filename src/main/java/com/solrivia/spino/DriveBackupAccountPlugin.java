/*
 * Keeps a backup Drive account apart from the notebook account by redirecting the inherited
 * plugin's storage to a shared backup file plus one file per account id. The user is always asked
 * to choose an account, changes are accepted, each remembered id joins the authorized set, and
 * every authorized account's file is cleared before the inherited forgetting runs.
 */
package com.solrivia.spino;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Drive account for backups. It inherits the notebook Drive plugin but keeps
 * its own preferences, so the backup account can be chosen independently.
 */
@CapacitorPlugin(name = "DriveBackupAccount")
public class DriveBackupAccountPlugin extends DriveNotebookPlugin {
  @Override
  protected SharedPreferences preferences() {
    return getContext().getSharedPreferences(
        "spino-backup-drive-account",
        Context.MODE_PRIVATE);
  }

  @Override
  protected SharedPreferences preferencesFor(String accountId) {
    // Ids of 1 to 180 word characters or hyphens get their own file; null or any other id, such as
    // a/b, uses the shared file, so it never reaches a file name.
    if (accountId == null || !accountId.matches("[\\w-]{1,180}")) {
      return preferences();
    }
    return getContext().getSharedPreferences(
        "spino-backup-drive-account." + accountId,
        Context.MODE_PRIVATE);
  }

  @Override
  protected boolean alwaysChooseAccount() {
    return true;
  }

  @Override
  protected boolean acceptsAccountChange() {
    return true;
  }

  @Override
  protected void rememberAccount(JSObject account) throws IOException {
    // Account fields are committed before the id joins authorized, and a failed commit in either
    // step throws.
    SharedPreferences accountState = preferencesFor(account.getString("id"));
    if (!accountState.edit()
        .putString("id", account.getString("id"))
        .putString("email", account.getString("email"))
        .putString("name", account.getString("name"))
        .commit()) {
      throw new IOException("Could not remember the backup account.");
    }
    // Copies the set first because the one returned by getStringSet must not be modified; adding a
    // duplicate id leaves it unchanged.
    Set<String> authorized = new HashSet<>(preferences().getStringSet(
        "authorized",
        Collections.emptySet()));
    authorized.add(account.getString("id"));
    if (!preferences().edit().putStringSet("authorized", authorized).commit()) {
      throw new IOException("Could not remember the backup account.");
    }
  }

  @Override
  protected boolean forgetAccounts() {
    // Stops at the first account file that fails to clear and returns false, skipping the
    // inherited forgetting.
    for (String accountId : preferences().getStringSet(
        "authorized",
        Collections.emptySet())) {
      if (!preferencesFor(accountId).edit().clear().commit()) {
        return false;
      }
    }
    return super.forgetAccounts();
  }
}
