package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the OpenRPEN server's probe route, run as its own process:
 * java stubs/ProbeServer.java KEYSTORE PASSWORD PORT. It serves HTTPS on the loopback address,
 * answers GET /przone/edit/android-api.php?_rpen_route=probe&nonce=N with the service's identity
 * and N, prints "ready" once it listens, and exits when its standard input closes.
 */
public final class ProbeServer {
  /** A TLS server context holding the PKCS12 keystore's key. */
  public static SSLContext tls(String keystore, String password) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    return tls;
  }

  public static void main(String[] args) throws Exception {
    SSLContext tls = tls(args[0], args[1]);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/przone/edit/android-api.php", exchange -> {
      String route = null, nonce = null;
      String query = exchange.getRequestURI().getRawQuery();
      for (String pair : (query == null ? "" : query).split("&")) {
        String[] kv = pair.split("=", 2);
        String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        if (kv[0].equals("_rpen_route")) route = value;
        if (kv[0].equals("nonce")) nonce = value;
      }
      boolean probe = "GET".equals(exchange.getRequestMethod()) && "probe".equals(route) && nonce != null;
      byte[] body = (probe ? "{\"service\":\"OpenRPEN-network\",\"protocol\":1,\"nonce\":\""
          + nonce.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}" : "{\"error\":\"route\"}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(probe ? 200 : 404, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("ready");
    System.out.flush();
    while (System.in.read() != -1) {
      // Waits for the parent to go.
    }
    System.exit(0);
  }
}
