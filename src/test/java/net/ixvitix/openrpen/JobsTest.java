/*
 * Drives each job end to end through Page, which launches MainActivity on the stubbed phone and
 * calls its bridge as the page's script would. Each test then checks the JSON replies, and where
 * relevant the files in the stub media folder or on external storage. Each test gets a fresh Page
 * and closes it afterwards. Page.restart keeps files, preferences and keys, so state written
 * before it must survive. The static helpers base64 and json build request arguments and are
 * shared with RulesTest.
 */
package net.ixvitix.openrpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaProviderStub;

/** One test a job, through the "OpenRPEN" interface as the page's script calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private Page page;

  @Before
  public void start() throws Exception {
    page = new Page();
  }

  @After
  public void stop() {
    page.close();
  }

  static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Builds an object from alternating keys and values, so json("path", "a", "n", 1) gives
   * {"path":"a","n":1}; an odd count fails with an index error on the last key.
   */
  static String json(Object... pairs) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
    return o.toString();
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Exports name as text, returning finish's path or URI. */
  String export(String name, String text) throws Exception {
    // bytes is the text's char count, which equals its UTF-8 length only for ASCII text, as every
    // caller here passes.
    String token = (String) page.ok("export.begin", json("name", name, "mime", "text/plain", "bytes", text.length()));
    page.ok("export.chunk", json("token", token, "offset", 0, "data", base64(text)));
    return (String) page.ok("export.finish", json("token", token));
  }

  @Test
  public void startLoadsThePageAndWritesTheInstallRecord() throws Exception {
    // With no origin chosen, the page loads from the default origin.
    assertEquals("https://cn.openrpen.example/przone/edit/", page.web().getLastLoadedUrl());
    JSONObject info = (JSONObject) page.ok("storage.info", "{}");
    assertEquals("private", info.getString("mode"));
    assertEquals(73, info.getJSONObject("install").getInt("versionCode"));
  }

  @Test
  public void savesOpensListsAndDeletesFiles() throws Exception {
    page.ok("storage.write", json("path", "notes/a.txt", "data", base64("hello")));
    assertEquals(base64("hello"), page.ok("storage.read", json("path", "notes/a.txt")));
    JSONArray list = (JSONArray) page.ok("storage.list", json("path", "notes"));
    assertEquals("a.txt", list.getJSONObject(0).getString("name"));
    assertEquals(true, page.ok("storage.delete", json("path", "notes/a.txt")));
    // After the delete, the same read must come back as a failure reply.
    page.error("storage.read", json("path", "notes/a.txt"));
  }

  @Test
  public void switchesToPublicOnlyWithTheGrantCopyingFiles() throws Exception {
    // Without the all-files grant, public mode is refused with this message.
    assertEquals("还没有「所有文件访问」权限", page.error("storage.setMode", json("mode", "public")));
    page.ok("storage.setMode", json("mode", "private"));
    page.ok("storage.write", json("path", "a.txt", "data", base64("x")));
    page.grant();
    JSONObject info = (JSONObject) page.ok("storage.setMode", json("mode", "public"));
    assertEquals(2, info.getInt("migrated")); // a.txt and install.json
    assertEquals(base64("x"), page.ok("storage.read", json("path", "a.txt")));
  }

  @Test
  public void migratesPrivateFilesOnStartAfterTheGrant() throws Exception {
    page.ok("storage.write", json("path", "a.txt", "data", base64("x")));
    page.grant();
    // There is no setMode call: the grant alone is enough for the next start to switch to public
    // and carry the file over.
    page.restart();
    assertEquals("public", ((JSONObject) page.ok("storage.info", "{}")).getString("mode"));
    assertEquals(base64("x"), page.ok("storage.read", json("path", "a.txt")));
  }

  @Test
  public void exportsToDownloadsAndPublishesTheEntry() throws Exception {
    // In private mode with no picked folder, the export goes through MediaStore into
    // Download/OpenRPEN, and finish answers with the entry's content URI.
    Uri uri = Uri.parse(export("download.txt", "abc"));
    assertEquals("abc", read(new File(MediaProviderStub.ROOT, "Download/OpenRPEN/download.txt")));
    try (Cursor entry = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
      entry.moveToFirst();
      // IS_PENDING 0 shows that finish published the entry.
      assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
    }
  }

  @Test
  public void exportsAVideoInChunksOutOfOrder() throws Exception {
    // video true sends the file to Movies/OpenRPEN instead of Download; here the second half is
    // written before the first.
    String token = (String) page.ok("export.begin", json("name", "clip.mp4", "mime", "video/mp4", "bytes", 6, "video", true));
    page.ok("export.chunk", json("token", token, "offset", 3, "data", base64("def")));
    page.ok("export.chunk", json("token", token, "offset", 0, "data", base64("abc")));
    page.ok("export.finish", json("token", token));
    assertEquals("abcdef", read(new File(MediaProviderStub.ROOT, "Movies/OpenRPEN/clip.mp4")));
  }

  @Test
  public void exportsUnderThePublicFolder() throws Exception {
    page.grant();
    File file = new File(export("public.txt", "abc"));
    // With the grant, the export is written under orpen/导出 on external storage, and finish answers
    // with a plain file path rather than a URI.
    assertEquals(new File(new File(Environment.getExternalStorageDirectory(), "orpen/导出"), "public.txt"), file);
    assertEquals("abc", read(file));
  }

  @Test
  public void exportsToThePickedFolder() throws Exception {
    page.ok("export.chooseDirectory", "{}");
    page.pick("content://com.android.externalstorage.documents/tree/primary%3APicked");
    // The label comes from the tree's document id primary:Picked, with the colon shown as a spaced
    // slash.
    assertEquals("primary / Picked", page.ok("export.directory", "{}"));
    export("picked.txt", "abc");
    // The stub maps the document id's colon to a folder separator, so the file lands in
    // ROOT/primary/Picked.
    assertEquals("abc", read(new File(MediaProviderStub.ROOT, "primary/Picked/picked.txt")));
  }

  @Test
  public void abortRemovesTheTarget() throws Exception {
    String token = (String) page.ok("export.begin", json("name", "aborted.txt", "mime", "text/plain", "bytes", 6));
    page.ok("export.chunk", json("token", token, "offset", 0, "data", base64("abc")));
    // The target file exists as soon as data arrives, with three of its six bytes here, and abort
    // deletes it.
    assertTrue(new File(MediaProviderStub.ROOT, "Download/OpenRPEN/aborted.txt").isFile());
    page.ok("export.abort", json("token", token));
    assertFalse(new File(MediaProviderStub.ROOT, "Download/OpenRPEN/aborted.txt").exists());
  }

  @Test
  public void identifiesTheDevice() throws Exception {
    JSONObject device = (JSONObject) page.ok("session.load", "{}");
    byte[] key = Base64.getDecoder().decode(device.getString("publicKey"));
    StringBuilder hex = new StringBuilder();
    // device must be the lower-case hex SHA-256 of the encoded public key: 64 characters for the
    // 32-byte digest.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) hex.append(String.format("%02x", b));
    assertEquals(hex.toString(), device.getString("device"));
  }

  @Test
  public void signsALoginProof() throws Exception {
    JSONObject proof = (JSONObject) page.ok("session.proof", json("action", "login", "origin", "https://openrpen.example"));
    Signature check = Signature.getInstance("SHA256withECDSA");
    check.initVerify(KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(proof.getString("publicKey")))));
    // The signed text is four lines: a fixed label, the action, the device id and the origin, with
    // no trailing newline.
    check.update(("OpenRPEN mobile\nlogin\n" + proof.getString("device") + "\nhttps://openrpen.example").getBytes(StandardCharsets.UTF_8));
    assertTrue(check.verify(Base64.getDecoder().decode(proof.getString("signature"))));
    // Without a saved session, the proof carries no refresh token.
    assertFalse(proof.has("refreshToken"));
  }

  @Test
  public void savesAndClearsTheSession() throws Exception {
    page.ok("session.save", json("user", new JSONObject().put("name", "ada"), "editorToken", "e1", "refreshToken", "r1"));
    JSONObject loaded = (JSONObject) page.ok("session.load", "{}");
    assertEquals("ada", loaded.getJSONObject("user").getString("name"));
    assertEquals("e1", loaded.getString("editorToken"));
    JSONObject proof = (JSONObject) page.ok("session.proof", json("action", "save", "origin", "https://openrpen.example"));
    // A saved refresh token goes out with the proof, while load returns only the user and the
    // editor token.
    assertEquals("r1", proof.getString("refreshToken"));
    page.ok("session.clear", "{}");
    assertFalse(((JSONObject) page.ok("session.load", "{}")).has("user"));
  }

  @Test
  public void keepsTheSelectedOriginAcrossARestart() throws Exception {
    // Three selectable origins are listed.
    assertEquals(3, ((JSONObject) page.ok("network.info", "{}")).getJSONArray("origins").length());
    page.ok("network.select", json("origin", "https://v6.openrpen.example:2053"));
    page.restart();
    assertEquals("https://v6.openrpen.example:2053", ((JSONObject) page.ok("network.info", "{}")).getString("origin"));
    // restart reloads the page from the selected origin rather than the default.
    assertEquals("https://v6.openrpen.example:2053/przone/edit/", page.web().getLastLoadedUrl());
  }

  @Test
  public void probesAnOriginAndAnswersThroughTheCallback() throws Exception {
    page.ok("network.probe", json("origin", "https://v6.openrpen.example:2053", "callback", "done"));
    List<String> scripts = page.await(5000);
    assertTrue(scripts.get(0).startsWith("done("));
    // substring(5, length - 1) strips the five characters of done( and the closing parenthesis,
    // leaving the reply JSON.
    JSONObject reply = new JSONObject(scripts.get(0).substring(5, scripts.get(0).length() - 1));
    JSONArray samples = reply.getJSONObject("result").getJSONArray("samples");
    assertTrue(reply.getJSONObject("result").getBoolean("ok"));
    // A successful probe reports three samples.
    assertEquals(3, samples.length());
  }

  @Test
  public void cancelEndsARunningProbe() throws Exception {
    // The origin's port takes connections and never answers.
    try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
      page.ok("network.probe", json("origin", "https://openrpen.example", "callback", "done"));
      // No callback within 300 ms shows that the probe is still waiting on the silent port.
      assertTrue(page.await(300).isEmpty());
      page.ok("network.cancel", "{}");
      // Cancelling makes the pending probe answer exactly once, with a failure reply whose error
      // is Probe cancelled.
      assertEquals(List.of("done({\"ok\":false,\"error\":\"Probe cancelled\"})"), page.await(1000));
    }
  }
}
