/*
 * Stands in for the Android keystore provider. Unlike the real one, keys live only in this
 * process's memory and private keys are plain JDK keys, while setting or deleting entries and
 * reading certificate chains throw UnsupportedOperationException.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the Android keystore, a part of the phone that Robolectric lacks: a provider named
 * "AndroidKeyStore" whose EC and AES generators take a KeyGenParameterSpec, make the keys with the
 * JDK's own generators and keep them in memory under the spec's alias for as long as the process
 * lives.
 */
public final class AndroidKeyStoreStub extends Provider {
  static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Pairs.class.getName());
    put("KeyGenerator.AES", Secrets.class.getName());
  }

  public static final class Pairs extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec"); }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = g.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  public static final class Secrets extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec"); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

    @Override protected SecretKey engineGenerateKey() {
      try {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        // Only the spec's alias is used here; its key size and purposes are ignored, whereas the
        // Android keystore honours them.
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  /** A key pair answers with its private key and a certificate carrying its public key. */
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public Key engineGetKey(String alias, char[] password) {
      Object key = KEYS.get(alias);
      return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Object key = KEYS.get(alias);
      return key instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) key).getPublic()) : null;
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("stub");
      this.key = key;
    }

    @Override public PublicKey getPublicKey() { return key; }
    /**
     * This certificate has no encoding, unlike the X.509 certificate that the Android keystore
     * returns.
     */
    @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "stub certificate of " + key.getAlgorithm() + " key"; }
  }
}
