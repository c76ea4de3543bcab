package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithAllPluginsAndAnswersThroughTheBridge() throws Exception {
    App app = new App();
    for (String name : new String[] {"Notebook", "CloudBackup", "DriveNotebook", "DriveBackupAccount", "DriveMedia", "DriveArchive", "MediaShare", "MediaTrim"})
      assertNotNull(name, app.activity.getBridge().getPlugin(name));
    JSONObject status = app.call("Notebook", "networkStatus", null);
    assertEquals("{\"online\":true,\"wifi\":true,\"metered\":false}", status.toString());
  }

  @Test
  public void driveMediaUsesOnlyTheStoredNotebookAccount() throws Exception {
    App app = new App();
    app.context.getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE).edit()
      .putString("id", "123").putString("email", "ana@example.com").putString("name", "ana").commit();
    JSONObject refused = app.call("DriveMedia", "useNotebookAccount", new JSONObject().put("accountId", "456"));
    assertEquals("PERMISSION_REQUIRED", refused.getString("code"));
    assertEquals("Reconnect the same Google Drive account.", refused.getString("message"));
    JSONObject used = app.call("DriveMedia", "useNotebookAccount", new JSONObject().put("accountId", "123"));
    assertEquals("{\"id\":\"123\",\"email\":\"ana@example.com\",\"name\":\"ana\"}", used.toString());
    assertTrue(app.context.getSharedPreferences("spino-drive-media", Context.MODE_PRIVATE).contains("account"));
  }
}
