package com.solrivia.spino;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Drive connection for archives, reusing the media plugin's transfer
 * implementation with its own transfer cache and state names.
 */
@CapacitorPlugin(name = "DriveArchive")
public class DriveArchivePlugin extends DriveMediaPlugin {
  /**
   * Archive accounts keep their state in the backup-account preferences,
   * falling back to "unconnected" for missing or invalid ids.
   */
  @Override
  protected SharedPreferences accountPreferences(String accountId) {
    // Ids must be 1 to 180 word characters or hyphens. Null or anything else shares "unconnected",
    // so an id cannot change the file name outside this pattern.
    String storage = accountId != null && accountId.matches("[\\w-]{1,180}")
        ? accountId
        : "unconnected";
    // Uses the same per-account file names as DriveBackupAccountPlugin, so archives see the backup
    // account's state.
    return getContext().getSharedPreferences(
        "spino-backup-drive-account." + storage,
        Context.MODE_PRIVATE);
  }

  @Override
  protected String transferCacheName() {
    // Both the cache and the state use one name, kept apart from the media plugin's.
    return "spino-drive-archives";
  }

  @Override
  protected String transferStateName() {
    return "spino-drive-archives";
  }

  @PluginMethod
  public void useBackupAccount(PluginCall call) {
    // Exposes the inherited account selection under the backup-account name.
    super.useNotebookAccount(call);
  }
}
