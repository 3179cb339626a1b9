/*
 * Keeps two Android Keystore keys, created on first construction: an EC P-256 signing key that
 * identifies the device and an AES-GCM key that encrypts the login session kept in shared
 * preferences under "mobileSession". load builds the device descriptor and merges in the decrypted
 * session's user and editorToken; save encrypts a session back; proof signs a request with the
 * device key. The constructor must finish before any other call, because every method reads keys
 * by alias.
 */
package net.ixvitix.openrpen;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class DeviceSession {
  private static final String SIGN = "openrpen.device.sign";
  private static final String STORE = "openrpen.device.store";
  private final KeyStore keys;
  private final SharedPreferences prefs;

  DeviceSession(SharedPreferences prefs) throws Exception {
    this.prefs = prefs;
    keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (!keys.containsAlias(SIGN)) {
      KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      g.initialize(new KeyGenParameterSpec.Builder(SIGN, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      g.generateKeyPair();
    }
    if (!keys.containsAlias(STORE)) {
      KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      g.init(new KeyGenParameterSpec.Builder(STORE, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      g.generateKey();
    }
  }

  JSONObject load() throws Exception {
    byte[] publicKey = keys.getCertificate(SIGN).getPublicKey().getEncoded();
    StringBuilder fp = new StringBuilder();
    // Formats each digest byte as two lowercase hex digits, so the 32-byte SHA-256 gives a
    // 64-character fingerprint; "b & 255" turns a signed byte such as -1 into 255, which prints as
    // "ff".
    for (byte b : MessageDigest.getInstance("SHA-256").digest(publicKey)) fp.append(String.format("%02x", b & 255));
    JSONObject device = new JSONObject().put("device", fp.toString()).put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
    JSONObject session = null;
    // Any failure to read or decrypt the stored session wipes it, so a corrupt or undecryptable
    // entry does not fail every later load.
    try { session = session(); } catch (Exception e) { clear(); Log.w("OpenRPEN", "Device credential unavailable", e); }
    // With no session, only the device and publicKey fields are returned.
    return session == null ? device : device.put("user", session.getJSONObject("user")).put("editorToken", session.getString("editorToken"));
  }

  private JSONObject session() throws Exception {
    String raw = prefs.getString("mobileSession", "");
    // Returns null when nothing is stored; otherwise the stored value is JSON with base64 "iv" and
    // "data" fields, and GCM checks its 128-bit tag, so altered data throws.
    if (raw.isEmpty()) return null;
    JSONObject encrypted = new JSONObject(raw);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, keys.getKey(STORE, null),
        new GCMParameterSpec(128, Base64.decode(encrypted.getString("iv"), Base64.NO_WRAP)));
    return new JSONObject(new String(c.doFinal(Base64.decode(encrypted.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
  }

  void save(JSONObject session) throws Exception {
    // A session update without a refreshToken takes over the one already stored, so partial
    // updates keep it.
    if (!session.has("refreshToken")) session.put("refreshToken", session().getString("refreshToken"));
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher picks a new one for each save; getIV reads it back to be
    // stored beside the ciphertext.
    c.init(Cipher.ENCRYPT_MODE, keys.getKey(STORE, null));
    JSONObject encrypted = new JSONObject()
        .put("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
        .put("data", Base64.encodeToString(c.doFinal(session.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
    prefs.edit().putString("mobileSession", encrypted.toString()).commit();
  }

  JSONObject proof(String action, String origin) throws Exception {
    JSONObject p = load();
    // Signed message binds the action and the device fingerprint
    String msg = "OpenRPEN mobile\n" + action + "\n" + p.getString("device") + "\n" + origin;
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign((PrivateKey) keys.getKey(SIGN, null));
    s.update(msg.getBytes(StandardCharsets.UTF_8));
    // The user and editorToken fields that load merged in are removed, leaving device, publicKey
    // and the signature.
    p.remove("user"); p.remove("editorToken");
    p.put("signature", Base64.encodeToString(s.sign(), Base64.NO_WRAP));
    // Every action except "login" also carries the stored refresh token.
    if (!action.equals("login")) p.put("refreshToken", session().getString("refreshToken"));
    return p;
  }

  void clear() { prefs.edit().remove("mobileSession").commit(); }
}
