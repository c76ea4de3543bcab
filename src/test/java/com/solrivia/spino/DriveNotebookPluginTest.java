/*
 * Tests the Drive account plugins DriveNotebook and DriveBackupAccount: connect runs a consent
 * flow and answers with the account's id, email and name, and request relays Drive API calls for a
 * connected account and returns status, text and ETag. DriveNotebook keeps one account in the
 * spino-drive-account preferences, while DriveBackupAccount keeps a set of authorized accounts
 * addressed by id. The connect helper is also used by DriveMediaPluginTest. Requests are checked
 * for path, method, content type and request id before anything is sent, and each failure is
 * reported as a code.
 */
package com.solrivia.spino;

import static com.solrivia.spino.App.json;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.solrivia.spino.standin.DriveStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveNotebookPluginTest {
  /**
   * Multipart boundary for saveReadUpdate's upload body; the same value is given in the request's
   * content type.
   */
  static final String BOUNDARY = "spino_0123456789abcdef0123456789abcdef";
  private final App app;

  public DriveNotebookPluginTest() throws Exception { app = new App(); }

  /**
   * Posts connect, answers the consent screen as email with the given granted scopes (null for the
   * default) and returns the plugin's answer.
   */
  static JSONObject connect(App app, String plugin, String email, ArrayList<String> scopes) throws Exception {
    String id = app.post(plugin, "connect", null);
    app.consent(email, scopes);
    return app.answer(id);
  }

  private JSONObject request(String plugin, String accountId, String path, String method, String text, String etag, String type) throws Exception {
    return app.call(plugin, "request", json("accountId", accountId, "path", path, "method", method, "text", text, "etag", etag, "contentType", type));
  }

  /** Saves a notebook, reads it back, updates it with its ETag and is refused with a stale one. */
  private void saveReadUpdate(String plugin, String accountId) throws Exception {
    // One metadata part naming the file, then one part with the notebook JSON, closed by the
    // boundary followed by "--".
    String body = "--" + BOUNDARY + "\r\nContent-Type: application/json\r\n\r\n{\"name\":\"notebook.json\"}\r\n--" + BOUNDARY
      + "\r\nContent-Type: application/json\r\n\r\n{\"v\":1}\r\n--" + BOUNDARY + "--";
    JSONObject saved = request(plugin, accountId, "/upload/drive/v3/files?uploadType=multipart", "POST", body, null, "multipart/related; boundary=" + BOUNDARY);
    String file = new JSONObject(saved.getString("text")).getString("id");
    JSONObject read = request(plugin, accountId, "/drive/v3/files/" + file + "?alt=media", "GET", null, null, null);
    assertEquals("{\"v\":1}", read.getString("text"));
    String update = "/upload/drive/v2/files/" + file + "?uploadType=media";
    // The update with the ETag from the read gets 200; reusing that ETag after it changed gets
    // 412, Precondition Failed, so a stale copy cannot overwrite a newer one.
    assertEquals(200, request(plugin, accountId, update, "PATCH", "{\"v\":2}", read.getString("etag"), null).getInt("status"));
    assertEquals(412, request(plugin, accountId, update, "PATCH", "{\"v\":3}", read.getString("etag"), null).getInt("status"));
  }

  @Test
  public void connectsRequestsAndDisconnects() throws Exception {
    String id = app.post("DriveNotebook", "connect", null);
    // While a connect waits for consent, another connect or a disconnect is refused as BUSY.
    assertEquals("BUSY", app.call("DriveNotebook", "connect", null).getString("code"));
    assertEquals("BUSY", app.call("DriveNotebook", "disconnect", null).getString("code"));
    app.consent("ana@example.com", null);
    // The account id is the Drive permission id for that email.
    String ana = DriveStandIn.permissionId("ana@example.com");
    assertEquals("{\"id\":\"" + ana + "\",\"email\":\"ana@example.com\",\"name\":\"ana\"}", app.answer(id).toString());
    assertEquals(ana, app.call("DriveNotebook", "status", null).getJSONObject("account").getString("id"));
    saveReadUpdate("DriveNotebook", ana);
    // A token Google no longer takes is retired, so the next request gets a new one.
    app.server.drive.expireNextToken = true;
    assertEquals(401, request("DriveNotebook", ana, "/drive/v3/about", "GET", null, null, null).getInt("status"));
    // accountOf returning null shows the token that got 401 was released rather than kept for the
    // next request.
    assertNull(AuthorizationClient.accountOf(app.server.drive.lastToken));
    assertEquals(200, request("DriveNotebook", ana, "/drive/v3/about", "GET", null, null, null).getInt("status"));
    app.call("DriveNotebook", "disconnect", null);
    // After disconnect status still has an account object, with an empty id.
    assertEquals("", app.call("DriveNotebook", "status", null).getJSONObject("account").getString("id"));
  }

  @Test
  public void connectRejectsDismissalsMissingScopesAndAnotherAccount() throws Exception {
    // Dismissing consent without an email fails, and the message carries the auth result tag for
    // diagnosis.
    assertTrue(connect(app, "DriveNotebook", null, null).getString("message").contains("[SPINO_DRIVE_AUTH_RESULT google=unknown activity=0"));
    // An empty email fails as AUTHORIZATION, with the ApiException details in the message.
    JSONObject noAccount = connect(app, "DriveNotebook", "", null);
    assertEquals("AUTHORIZATION", noAccount.getString("code"));
    assertTrue(noAccount.getString("message").contains("google=16 activity=-1 exception=ApiException"));
    // Granting only the email scope leaves Drive access missing, which maps to
    // PERMISSION_REQUIRED.
    assertEquals("PERMISSION_REQUIRED", connect(app, "DriveNotebook", "eve@example.com", new ArrayList<>(List.of("email"))).getString("code"));
    // With mia saved as the notebook account, consenting as leo is refused as ACCOUNT_MISMATCH.
    app.context.getSharedPreferences("spino-drive-account", Context.MODE_PRIVATE).edit()
      .putString("id", DriveStandIn.permissionId("mia@example.com")).putString("email", "mia@example.com").commit();
    assertEquals("ACCOUNT_MISMATCH", connect(app, "DriveNotebook", "leo@example.com", null).getString("code"));
  }

  @Test
  public void requestRules() throws Exception {
    String ana = connect(app, "DriveNotebook", "ana@example.com", null).getString("id");
    // Refused before sending: an absolute URL, a path with "..", a CRLF that would add a header,
    // DELETE, and POST with a text/plain body; the path is the assertion message so a failure
    // names the case.
    for (String[] bad : new String[][] {{"https://www.googleapis.com/drive/v3/about", "GET", null}, {"/drive/v3/../about", "GET", null},
        {"/drive/v3/about\r\nX: y", "GET", null}, {"/drive/v3/about", "DELETE", null}, {"/drive/v3/files", "POST", "text/plain"}})
      assertEquals(bad[0], "INVALID_REQUEST", request("DriveNotebook", ana, bad[0], bad[1], "{}", null, bad[2]).getString("code"));
    // A requestId with a space is refused as well.
    assertEquals("INVALID_REQUEST", app.call("DriveNotebook", "request", json("accountId", ana, "path", "/drive/v3/about", "requestId", "a b")).getString("code"));
    assertEquals("PERMISSION_REQUIRED", request("DriveNotebook", "other", "/drive/v3/about", "GET", null, null, null).getString("code"));
    JSONObject options = json("accountId", ana, "path", "/drive/v3/about", "requestId", "r1");
    // Both requests share requestId r1: the second is refused as BUSY while the first is pending,
    // and cancelling r1 ends the first as CANCELLED.
    String first = app.post("DriveNotebook", "request", options);
    String second = app.post("DriveNotebook", "request", options);
    app.post("DriveNotebook", "cancel", json("requestId", "r1"));
    assertEquals("BUSY", app.answer(second).getString("code"));
    assertEquals("CANCELLED", app.answer(first).getString("code"));
    // Cancelling an unknown request id resolves with an empty object.
    assertTrue(app.call("DriveNotebook", "cancel", json("requestId", "unknown")).length() == 0);
  }

  @Test
  public void backupAccountsAreChosenEachTimeAndKeptApart() throws Exception {
    String bea = connect(app, "DriveBackupAccount", "bea@example.com", null).getString("id");
    String cal = connect(app, "DriveBackupAccount", "cal@example.com", null).getString("id");
    assertEquals("bea@example.com", app.call("DriveBackupAccount", "status", json("accountId", bea)).getJSONObject("account").getString("email"));
    // Each connected backup account is added to the authorized set, so two connects leave two
    // entries.
    assertEquals(2, app.context.getSharedPreferences("spino-backup-drive-account", Context.MODE_PRIVATE).getStringSet("authorized", null).size());
    saveReadUpdate("DriveBackupAccount", bea);
    saveReadUpdate("DriveBackupAccount", cal);
    // disconnect with no accountId clears every backup account, as both status calls show.
    app.call("DriveBackupAccount", "disconnect", null);
    assertEquals("", app.call("DriveBackupAccount", "status", json("accountId", cal)).getJSONObject("account").getString("id"));
    assertEquals("", app.call("DriveBackupAccount", "status", null).getJSONObject("account").getString("id"));
  }
}
