// Stand-in for the Firestore REST server and the update host, which can't be had here (README).
// It keeps each document PATCHed to it, whole, under its path, and answers GET with it, or 404.
// stubs/hosts routes both hosts to it on this machine; it speaks TLS with target/stub.p12.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Firestore {
  public static final Map<String, String> DOCS = new ConcurrentHashMap<>();

  public static HttpsServer start(int port) throws Exception {
    char[] pass = "stubpass".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.p12"))) {
      keys.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(keys, pass);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      if ("PATCH".equals(x.getRequestMethod())) {
        DOCS.put(path, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      }
      String doc = DOCS.get(path);
      byte[] body = (doc != null ? doc : "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\"}}")
          .getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "application/json");
      x.sendResponseHeaders(doc != null ? 200 : 404, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
  }
}
