/*
 * Starts the app once, checks that the bridge has each of the eight plugins registered, and that a
 * Notebook call comes back as JSON, with the default network reported as online, on Wi-Fi and
 * unmetered.
 */
package com.solrivia.spino;

import static org.junit.Assert.*;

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
}
