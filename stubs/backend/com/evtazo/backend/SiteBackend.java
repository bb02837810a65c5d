// Stand-in for the voiceapp.example site's back end, for tests: the webpush device endpoints
// and the native screen-share endpoints the app calls, with real checks and in-memory state.
package com.evtazo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteBackend {
  private static final class Device {
    String secret, token;
    // Acknowledged jobs stay readable until they expire: a tapped notice fetches its item again.
    final Map<String, JSONObject> jobs = new HashMap<>();
    final Set<String> acked = new HashSet<>();
    final Map<String, Long> calls = new HashMap<>();
  }

  private static final class Room {
    String token, pending;
    boolean allowed = true, left;
    int beats;
    Boolean shared;
  }

  private final Map<String, Device> devices = new HashMap<>();
  private final Map<String, Room> rooms = new HashMap<>();
  private final HttpsServer server;
  private boolean down;

  private SiteBackend() throws Exception {
    // The trust store file is also the key store: it holds the site's one key entry.
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("voiceapp.example"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
  }

  /** Binds port 443 where voiceapp.example resolves (127.0.0.1 through the test hosts file) and starts serving. */
  public static SiteBackend start() throws Exception {
    SiteBackend backend = new SiteBackend();
    backend.server.start();
    return backend;
  }

  public void stop() {
    server.stop(0);
  }

  // Seeding.
  public synchronized void device(String id, String secret) {
    Device d = new Device();
    d.secret = secret;
    devices.put(id, d);
  }

  public synchronized void notification(String device, String job, JSONObject item) {
    devices.get(device).jobs.put(job, item);
  }

  public synchronized void call(String device, String callId, long expiresMillis) {
    devices.get(device).calls.put(callId, expiresMillis);
  }

  /** A room whose screen share is allowed. */
  public synchronized void room(String room, String token) {
    Room r = new Room();
    r.token = token;
    rooms.put(room, r);
  }

  /** While down, every request is answered 503, as during an outage. */
  public synchronized void down(boolean value) {
    down = value;
  }

  public synchronized void withdrawScreen(String room) {
    rooms.get(room).allowed = false;
  }

  /** The site ends the room's broadcast session, as a leave does: its calls are then refused. */
  public synchronized void endSession(String room) {
    rooms.get(room).left = true;
  }

  /** Handed out by the room's next heartbeat; from then on only it is accepted. */
  public synchronized void rotateRoomToken(String room, String newToken) {
    rooms.get(room).pending = newToken;
  }

  // Reading state.
  public synchronized String token(String device) {
    return devices.get(device).token;
  }

  public synchronized boolean hasJob(String device, String job) {
    Device d = devices.get(device);
    return d.jobs.containsKey(job) && !d.acked.contains(job);
  }

  public synchronized int heartbeats(String room) {
    return rooms.get(room).beats;
  }

  public synchronized Boolean shared(String room) {
    return rooms.get(room).shared;
  }

  public synchronized boolean left(String room) {
    return rooms.get(room).left;
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int status = 200;
    JSONObject out = new JSONObject();
    try {
      String[] p = ex.getRequestURI().getPath().split("/");
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      boolean post = ex.getRequestMethod().equals("POST");
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (down) status = 503;
      else if (p.length >= 6 && p[1].equals("v1") && p[2].equals("webpush")) {
        Device d = devices.get(p[4]);
        String rest = String.join("/", Arrays.copyOfRange(p, 5, p.length));
        if (d == null) status = 404;
        else if (!d.secret.equals(ex.getRequestHeaders().getFirst("X-Evtazo-Device"))) status = 401;
        else if (p[3].equals("android") && post && rest.equals("rotate")) {
          d.token = new JSONObject(body).getString("token");
          out.put("ok", true);
        } else if (p[3].equals("devices") && !post && rest.equals("inbox")) {
          JSONArray items = new JSONArray();
          for (Map.Entry<String, Long> c : d.calls.entrySet()) {
            if (c.getValue() > System.currentTimeMillis())
              items.put(new JSONObject().put("url", "/messages?call=" + c.getKey()));
          }
          out.put("items", items);
        } else if (p[3].equals("devices") && !post && p.length == 7 && p[5].equals("notifications")) {
          JSONObject item = d.jobs.get(p[6]);
          if (item == null) status = 404;
          else if (Instant.parse(item.getString("expires")).toEpochMilli() <= System.currentTimeMillis()) status = 410;
          else out = item;
        } else if (p[3].equals("devices") && post && rest.equals("ack")) {
          JSONArray ids = new JSONObject(body).getJSONArray("ids");
          for (int i = 0; i < ids.length(); i++) {
            if (d.jobs.containsKey(ids.getString(i))) d.acked.add(ids.getString(i));
          }
          out.put("ok", true);
        } else status = 404;
      } else if (p.length == 8 && post && p[1].equals("v1") && p[2].equals("meydan")
          && p[3].equals("rooms") && p[5].equals("media") && p[6].equals("native")) {
        Room r = rooms.get(p[4]);
        if (r == null) status = 404;
        else if (!("Bearer " + r.token).equals(auth)) status = 401;
        else if (r.left) status = 403;
        else if (p[7].equals("heartbeat")) {
          r.beats++;
          out.put("screen_allowed", r.allowed);
          if (r.pending != null) {
            out.put("token", r.pending);
            r.token = r.pending;
            r.pending = null;
          }
        } else if (p[7].equals("share")) {
          boolean enabled = "true".equals(new JSONObject(body).optString("enabled"));
          if (enabled && !r.allowed) status = 403;
          else out.put("enabled", r.shared = enabled);
        } else if (p[7].equals("leave")) {
          r.left = true;
          out.put("left", true);
        } else status = 404;
      } else status = 404;
    } catch (Exception e) {
      // Malformed request bodies.
      status = 400;
    }
    String text = status == 200 ? out.toString() : "{\"error\":" + status + "}";
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }
}
