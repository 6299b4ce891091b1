// Stand-in for the HPD server, the controller's HTTP server that ProxyCommunication talks to; the
// real one can't be had here. JDK only, listens on loopback:
//   java stubs/HpdStub.java PORT [BACKEND_LOCATION]
// msg=request: 200 with the response recorded for path + body, else 307 to BACKEND_LOCATION when
// given, else 301 with a fresh Set-Cookie id. msg=response: records the body for the cookie's
// request (400 when the cookie is missing or unknown). /backend: a real service that echoes the
// Java-serialized body's toString() and the X- headers.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HpdStub {

  static Map<String, String> responses = new HashMap<>(); // request key -> recorded response
  static Map<String, String> cookies = new HashMap<>();   // Set-Cookie value -> request key
  static int lastId = 0;

  public static void main(String[] args) throws IOException {
    String backendLocation = args.length > 1 ? args[1] : null;
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes());
      String query = exchange.getRequestURI().getRawQuery();
      List<String> params = Arrays.asList(query == null ? new String[0] : query.split("&"));
      String key = exchange.getRequestURI().getPath() + "\n" + body;

      if (params.contains("msg=request")) {
        if (responses.containsKey(key)) {
          answer(exchange, 200, responses.get(key));
        } else if (backendLocation != null) {
          exchange.getResponseHeaders().set("Backend-Location", backendLocation);
          answer(exchange, 307, "");
        } else {
          String cookie = "HPDREQID=" + (++lastId);
          cookies.put(cookie, key);
          exchange.getResponseHeaders().set("Set-Cookie", cookie);
          answer(exchange, 301, "");
        }
      } else if (params.contains("msg=response")) {
        String requestKey = cookies.remove(exchange.getRequestHeaders().getFirst("Cookie"));
        if (requestKey == null) {
          answer(exchange, 400, "missing or unknown cookie\n");
        } else {
          responses.put(requestKey, body);
          answer(exchange, 200, "");
        }
      } else {
        answer(exchange, 400, "no msg=request or msg=response in the query\n");
      }
    });

    server.createContext("/backend", exchange -> {
      StringBuilder reply = new StringBuilder();
      try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
        reply.append(in.readObject()).append('\n');
      } catch (ClassNotFoundException e) {
        answer(exchange, 400, e + "\n");
        return;
      }
      exchange.getRequestHeaders().forEach((name, values) -> {
        if (name.toUpperCase().startsWith("X-"))
          values.forEach(value -> reply.append(name).append(": ").append(value).append('\n'));
      });
      answer(exchange, 200, reply.toString());
    });

    server.start();
    System.out.println("HpdStub listening on " + server.getAddress()
        + (backendLocation == null ? "" : ", forwarding to " + backendLocation));
  }

  static void answer(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes();
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
