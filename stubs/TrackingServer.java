/*
 * Stand-in for the tracking server, which can't be had here: not the real service. It serves
 * HTTPS on loopback with a self-signed localhost certificate, made with the JDK's keytool on first
 * start, and records each request as one line:
 *   GET  /trackAppEvent/1.0/?...  an event; the page holds siteLoadedSuccessfully and value="1"
 *        when the event carries TMEvent 14 or 15, SDKVersion, installID and the server's
 *        authToken, else value="0"
 *   POST /trackSDKError/1.0/?...  an SDK error report
 *   anything else                 404
 * Start: java stubs/TrackingServer.java PORT AUTH_TOKEN KEYSTORE (store password "changeit")
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer implements Runnable {

  public static final String PASSWORD = "changeit";

  public final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());
  /** How long the page is held back after the headers, as on a slow network. */
  public volatile long bodyDelayMillis;
  private final ServerSocket socket;
  private final String authToken;

  public TrackingServer(final int aPort, final String aAuthToken, final File aKeystore) throws Exception {
    authToken = aAuthToken;
    if (!aKeystore.exists()) {
      final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
          "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", aKeystore.getPath(),
          "-storepass", PASSWORD).inheritIO().start();
      if (keytool.waitFor() != 0) {
        throw new IllegalStateException("keytool failed");
      }
    }
    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(aKeystore)) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD.toCharArray());
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    socket = context.getServerSocketFactory().createServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public void close() throws Exception {
    socket.close();
  }

  @Override
  public void run() {
    while (!socket.isClosed()) {
      try (Socket client = socket.accept()) {
        client.setSoTimeout(5000);
        final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        final String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
          // headers are not needed
        }
        final String[] parts = (requestLine == null) ? new String[0] : requestLine.split(" ");
        final String answer = (parts.length < 2) ? null : answer(parts[0], parts[1]);
        final String response = (answer == null)
            ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            : "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                + answer.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + answer;
        final byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        final int head = response.indexOf("\r\n\r\n") + 4;
        final OutputStream out = client.getOutputStream();
        out.write(bytes, 0, head);
        out.flush();
        Thread.sleep(bodyDelayMillis);
        out.write(bytes, head, bytes.length - head);
        out.flush();
      }
      catch (Exception e) {
        if (!socket.isClosed()) {
          System.err.println("TrackingServer: " + e);
        }
      }
    }
  }

  /**
   * Records a request and returns the page to answer with, or null for 404.
   */
  protected String answer(final String aMethod, final String aTarget) throws Exception {
    final int query = aTarget.indexOf('?');
    final String path = (query < 0) ? aTarget : aTarget.substring(0, query);
    final Map<String, String> params = new HashMap<String, String>();
    for (String pair : (query < 0) ? new String[0] : aTarget.substring(query + 1).split("&")) {
      final int split = pair.indexOf('=');
      if (split > 0) {
        params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
      }
    }
    if (aMethod.equals("GET") && path.equals("/trackAppEvent/1.0/")) {
      final String event = params.get("TMEvent");
      final boolean valid = ("14".equals(event) || "15".equals(event)) && !isEmpty(params.get("SDKVersion"))
          && !isEmpty(params.get("installID")) && authToken.equals(params.get("authToken"));
      final String value = valid ? "1" : "0";
      record("event value=" + value + " " + aTarget);
      return "<html><body><div id=\"siteLoadedSuccessfully\"><input type=\"hidden\" value=\"" + value + "\"/></div></body></html>";
    }
    if (aMethod.equals("POST") && path.equals("/trackSDKError/1.0/")) {
      record("error " + aTarget);
      return "<html><body>ok</body></html>";
    }
    record("404 " + aMethod + " " + aTarget);
    return null;
  }

  private void record(final String aLine) {
    recorded.add(aLine);
    System.out.println(aLine);
  }

  private static boolean isEmpty(final String aValue) {
    return aValue == null || aValue.isEmpty();
  }

  public static void main(final String[] args) throws Exception {
    final TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
    System.out.println("TrackingServer listening on https://localhost:" + server.getPort() + "/");
    server.run();
  }

}
