/*
 * Stand-in for the ad network's servers. The ad service itself is not rebuilt: this small HTTP
 * server on 127.0.0.1 answers what the SDK sends to its hosts. No URL in the SDK changes: the
 * JVM's http.proxyHost/http.proxyPort send those requests here. The answers come from the files in
 * stubs/data, which a user can edit.
 *
 * Start: java stubs/AdNetworkStandIn.java [port, default 8089] [data dir, default stubs/data]
 */
package cn.evranex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public final class AdNetworkStandIn {
  /** What arrived at the reporting paths, one line each, for whoever started the server. */
  public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

  private final File dataDir;
  private int nextAd;

  private AdNetworkStandIn(File dataDir) {
    this.dataDir = dataDir;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    File data = new File(args.length > 1 ? args[1] : "stubs/data");
    start(port, data);
    System.out.println("ad network stand-in on 127.0.0.1:" + port + ", data from " + data);
  }

  public static HttpServer start(int port, File dataDir) throws IOException {
    final AdNetworkStandIn standIn = new AdNetworkStandIn(dataDir);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try {
        standIn.handle(exchange);
      } catch (RuntimeException | IOException e) {
        e.printStackTrace();
        send(exchange, 500, new byte[0]);
      }
    });
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (path.startsWith("/wlogo.gif")) {
      send(exchange, 200, new byte[0]);
    } else if (path.equals("/mo/SiteAd.ad")) {
      send(exchange, 200, text(body.contains("ad_type=interstitial") ? read("interstitial.json") : nextAd()));
    } else if (path.startsWith("/files/") && new File(dataDir, path.substring(1)).isFile()) {
      send(exchange, 200, Files.readAllBytes(new File(dataDir, path.substring(1)).toPath()));
    } else if (path.equals("/sdkupdate/getv.php")) {
      send(exchange, 200, text(onlineParams(param(query, "key"))));
    } else if (path.equals("/sdkupdate/upapi.php")) {
      send(exchange, 200, text(read("update.json")));
    } else if (path.equals("/sdkapi.php")) {
      send(exchange, 200, text(read("applist.json")));
    } else if (path.startsWith("/mo/")) {
      String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
          + (body.isEmpty() ? "" : " body: " + body);
      reports.add(line);
      System.out.println("stand-in received " + line);
      send(exchange, 200, new byte[0]);
    } else {
      send(exchange, 404, new byte[0]);
    }
  }

  // the banner ads of ads.txt, one JSON object a line, in turn; none gives an empty answer
  private synchronized String nextAd() throws IOException {
    List<String> ads = new ArrayList<String>();
    for (String line : read("ads.txt").split("\n")) {
      if (!line.trim().isEmpty()) {
        ads.add(line.trim());
      }
    }
    return ads.isEmpty() ? "" : ads.get(nextAd++ % ads.size());
  }

  private String onlineParams(String key) throws IOException {
    Properties params = new Properties();
    params.load(new StringReader(read("params.properties")));
    if (key != null) {
      return "{\"app_value\":" + quote(params.getProperty(key, "")) + "}";
    }
    StringBuilder list = new StringBuilder();
    for (String name : new TreeSet<String>(params.stringPropertyNames())) {
      list.append(list.length() == 0 ? "" : ",").append("{\"app_key\":").append(quote(name))
          .append(",\"app_value\":").append(quote(params.getProperty(name))).append("}");
    }
    return "{\"list\":[" + list + "]}";
  }

  private static String param(String query, String name) {
    if (query == null) {
      return null;
    }
    for (String pair : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
  }

  private static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
