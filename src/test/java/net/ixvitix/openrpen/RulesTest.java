/*
 * Checks the rules beneath the jobs. LocalStore, DeviceSession, NetworkRoutes, NetworkCall and
 * Streams are called directly, and the export checks go through Page. The tests run against
 * stubbed storage, a stubbed keystore and a local TLS server. Tests that need the stubbed phone
 * bring it up with Phone.up or a new Page, and they share a preferences file named rules.
 */
package net.ixvitix.openrpen;

import static net.ixvitix.openrpen.JobsTest.base64;
import static net.ixvitix.openrpen.JobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaProviderStub;
import stubs.Phone;
import stubs.ProbeServer;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * This file is kept apart from MainActivity's openrpen file, so its entries do not mix with the
   * app's stored mode, session or origin.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0);

  @Test
  public void resolveKeepsPathsInsideTheRoot() throws Exception {
    LocalStore store = new LocalStore(RuntimeEnvironment.getApplication(), prefs);
    // Leading slashes are dropped and backslashes count as separators, so /a\b resolves to
    // root/a/b.
    assertEquals(new File(store.root(), "a/b"), store.resolve("/a\\b"));
    // a/../.. climbs one level above the root, so the path is refused even though it then names a
    // folder beside the root.
    assertThrows(IllegalArgumentException.class, () -> store.resolve("a/../../editor2/x"));
  }

  @Test
  public void exportRefusesBadRequestsAndDropsIncompleteFiles() throws Exception {
    Page page = new Page();
    // A name that could climb out of the export folder is refused.
    assertEquals("Invalid export filename", page.error("export.begin", json("name", "../a", "mime", "text/plain", "bytes", 1)));
    // A request with no bytes field counts as an empty export and is refused.
    assertEquals("导出内容为空，已取消", page.error("export.begin", json("name", "a", "mime", "text/plain")));
    String token = (String) page.ok("export.begin", json("name", "short.txt", "mime", "text/plain", "bytes", 6));
    // The first chunk must start at offset 0, so offset 1 is rejected.
    assertEquals("Export offset mismatch", page.error("export.chunk", json("token", token, "offset", 1, "data", base64("a"))));
    page.ok("export.chunk", json("token", token, "offset", 0, "data", base64("abc")));
    // With three of six bytes written, the export is incomplete, and the failed finish removes the
    // partial file.
    assertEquals("Incomplete export", page.error("export.finish", json("token", token)));
    assertFalse(new File(MediaProviderStub.ROOT, "Download/OpenRPEN/short.txt").exists());
    page.close();
  }

  @Test
  public void sessionThatCannotBeDecryptedIsWiped() throws Exception {
    Phone.up();
    DeviceSession session = new DeviceSession(prefs);
    // Replaces the stored session with one that the device key cannot decrypt.
    prefs.edit().putString("mobileSession", json("iv", "AAAAAAAAAAAAAAAA", "data", "AAAAAAAAAAAAAAAAAAAAAA==")).commit();
    assertFalse(session.load().has("user"));
    // A failed decryption both returns an empty session and deletes the stored one.
    assertFalse(prefs.contains("mobileSession"));
  }

  @Test
  public void routesKeepToTheirList() throws Exception {
    // An origin stored outside the route list is ignored at load, which falls back to the default.
    prefs.edit().putString("onlineOrigin", "https://elsewhere.example").commit();
    NetworkRoutes routes = new NetworkRoutes(prefs);
    assertEquals("https://cn.openrpen.example", routes.origin());
    // Selecting or probing an origin outside the list throws SecurityException.
    assertThrows(SecurityException.class, () -> routes.select("https://elsewhere.example"));
    assertThrows(SecurityException.class, () -> routes.probe("https://elsewhere.example"));
  }

  @Test
  public void probeReplyWithAnotherNonceFailsItsSample() throws Exception {
    Phone.up();
    // The server certificate comes from a PKCS#12 file in the stubs folder.
    SSLContext tls = ProbeServer.tls(System.getProperty("stubs.dir") + "/server.p12", "openrpen");
    try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
      Thread replies = new Thread(() -> {
        // Every reply carries this fixed nonce, so it cannot match the one a probe sends.
        byte[] body = "{\"service\":\"OpenRPEN-network\",\"protocol\":1,\"nonce\":\"0\"}".getBytes(StandardCharsets.UTF_8);
        // The server takes one connection per sample, three in all.
        for (int i = 0; i < 3; i++) {
          try (SSLSocket socket = (SSLSocket) server.accept(); OutputStream out = socket.getOutputStream()) {
            // A single read takes the request before the reply is written.
            socket.getInputStream().read(new byte[4096]);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
          } catch (IOException e) {
            return;
          }
        }
      });
      replies.start();
      JSONObject result = new NetworkRoutes(prefs).probe("https://openrpen.example");
      assertFalse(result.getBoolean("ok"));
      // A mismatched nonce is reported as a network failure for that sample and fails the whole
      // probe.
      assertEquals("{\"ok\":false,\"reason\":\"network\"}", result.getJSONArray("samples").get(0).toString());
    }
  }

  @Test
  public void networkCallEndsAtTheDeadlineAndPassesOnItsOwnFailure() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9/").openConnection();
    assertThrows(SocketTimeoutException.class, () -> new NetworkCall<>(connection, () -> {
      // The task sleeps far past the 50 ms deadline, so await gives up with a timeout.
      Thread.sleep(10_000);
      return null;
    }).await(50));
    IllegalStateException own = new IllegalStateException("own");
    // A failure thrown by the task comes out of await as the same instance, not wrapped.
    assertEquals(own, assertThrows(IllegalStateException.class, () -> new NetworkCall<>(connection, () -> {
      throw own;
    }).await(1000)));
  }

  @Test
  public void skipGoesPastAStallAndThrowsAtAnEarlyEnd() throws Exception {
    InputStream stalling = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
      @Override
      public synchronized long skip(long n) {
        // A skip that never moves stands in for a stalled stream.
        return 0;
      }
    };
    // Streams.skip still advances two bytes past the stall, so the next read returns the third
    // byte.
    Streams.skip(stalling, 2);
    assertEquals(3, stalling.read());
    // Skipping three bytes of a two-byte stream is an error rather than a short skip.
    assertThrows(IOException.class, () -> Streams.skip(new ByteArrayInputStream(new byte[2]), 3));
  }
}
