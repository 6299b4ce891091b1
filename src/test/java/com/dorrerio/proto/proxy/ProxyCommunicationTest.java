/*
 * Tests ProxyCommunication against a JDK HttpServer on a loopback port. The server records the
 * last request's URI, headers and body and answers with whatever code, headers and body the test
 * has set. setUp points Config at fresh folders and sets controllerURL to this server, so each
 * ProxyCommunication built in a test talks to it. The answer code decides the mode that
 * sendRequestToHPD returns.
 */
package com.dorrerio.proto.proxy;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyCommunicationTest {

  static final String CONTROLLER_URL = "netfunction.proto.proxy.controllerURL";
  static final String PATH = "/dorrerio/proto/vertualize";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  HttpServer server;
  // What the test's server answers, and what it was sent last.
  volatile int code = 200;
  final Map<String, String> answerHeaders = new HashMap<>();
  volatile String answerBody = "";
  volatile String requestUri;
  volatile Headers requestHeaders;
  volatile byte[] requestBody;

  @Before public void setUp() throws IOException {
    ConfigTest.reset(folder.newFolder("work"), folder.newFolder("hpd"));
    // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort().
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      requestUri = exchange.getRequestURI().toString();
      requestHeaders = exchange.getRequestHeaders();
      requestBody = exchange.getRequestBody().readAllBytes();
      answerHeaders.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
      byte[] bytes = answerBody.getBytes();
      // Length -1 tells HttpExchange there is no body, while 0 would mean chunked.
      exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    Config.addConfigParam(CONTROLLER_URL, "http://localhost:" + server.getAddress().getPort());
  }

  @After public void tearDown() {
    server.stop(0);
    ConfigTest.reset(null, null);
  }

  @Test public void connectsToHpdFromTheSettings() throws IOException {
    ProxyCommunication proto = new ProxyCommunication(PATH, "jdbc", "1.0");
    // With controllerURL set and no proxyMode, the expected mode is 1.
    assertEquals(1, proto.getProxyMode());
    proto.sendRequestToHPD("<QUERIES/>");
    assertEquals(PATH + "/jdbc?version=1.0&msg=request", requestUri);

    // Clearing controllerURL and setting proxyMode 0 sends the constructor to hpd.conf instead.
    // The request must reach the first port in "port,1".
    Config.addConfigParam(CONTROLLER_URL, "");
    Config.addConfigParam("netfunction.proto.proxy.proxyMode", "0");
    ConfigTest.write(new File(System.getProperty("HPD_ROOT"), ".hpd_sp/hpd.conf"),
        "HPD_SERVER_ADDRESS localhost\nHPD_PORT " + server.getAddress().getPort() + ",1\n");
    proto = new ProxyCommunication("/other", "jdbc", "2.0");
    assertEquals(0, proto.getProxyMode());
    proto.sendRequestToHPD("<QUERIES/>");
    assertEquals("/other/jdbc?version=2.0&msg=request", requestUri);
  }

  @Test public void sendRequestToHpdTakesTheDecision() {
    ProxyCommunication proto = new ProxyCommunication(PATH, "jdbc", "1.0");
    answerHeaders.put("Set-Cookie", "HPDREQID=7");
    code = 301;
    // A 301 means recording, and the Set-Cookie value is kept in CavReqIDCookie.
    assertEquals(ProxyCommunication.PROXY_VM_RECORDING, proto.sendRequestToHPD("<QUERIES/>"));
    assertEquals("<QUERIES/>", new String(requestBody));
    assertEquals("HPDREQID=7", proto.CavReqIDCookie);

    answerHeaders.clear();
    answerHeaders.put("Backend-Location", "http://localhost:1/backend");
    code = 307;
    // A 307 means forward, and the Backend-Location header becomes getBackenedParameters().
    assertEquals(ProxyCommunication.PROXY_VM_FORWARD, proto.sendRequestToHPD("<QUERIES/>"));
    assertEquals("http://localhost:1/backend", proto.getBackenedParameters());

    code = 200;
    answerBody = "<webRowSet>\n</webRowSet>";
    assertEquals(ProxyCommunication.PROXY_VM_SIMULATE, proto.sendRequestToHPD("<QUERIES/>"));
    String lineSeparator = System.getProperty("line.separator");
    // The body comes back line by line, each line ending in the platform separator, so "\n" turns
    // into line.separator, trailing one included.
    assertEquals("<webRowSet>" + lineSeparator + "</webRowSet>" + lineSeparator, proto.getVirtualResultXML());

    code = 404;
    // Any other code, such as 404, gives 0.
    assertEquals(0, proto.sendRequestToHPD("<QUERIES/>"));
  }

  @Test public void sendResponseToHpdReturnsTheKeptCookie() {
    ProxyCommunication proto = new ProxyCommunication(PATH, "jdbc", "1.0");
    answerHeaders.put("Set-Cookie", "HPDREQID=7");
    code = 301;
    proto.sendRequestToHPD("<QUERIES/>");

    answerHeaders.clear();
    code = 200;
    // A 200 gives 1. The request goes to msg=response with the cookie from the earlier 301 in its
    // Cookie header.
    assertEquals(1, proto.sendResponseToHPD("<webRowSet/>"));
    assertEquals(PATH + "/jdbc?version=1.0&msg=response", requestUri);
    assertEquals("HPDREQID=7", requestHeaders.getFirst("Cookie"));
    assertEquals("<webRowSet/>", new String(requestBody));
  }

  @Test public void sendRequestToRealServiceSendsHeadersAndSerializedBody() throws Exception {
    answerBody = "real answer";
    Map header = new HashMap();
    header.put("X-Proxy", "jdbc");
    String url = "http://localhost:" + server.getAddress().getPort() + "/backend";

    // The no-argument constructor is enough here. The body is the Java-serialized String, so
    // readObject must give "select 1" back.
    byte[] answer = new ProxyCommunication().sendRequestToRealService(url, header, "select 1").readAllBytes();
    assertEquals("real answer", new String(answer));
    assertEquals("/backend", requestUri);
    assertEquals("jdbc", requestHeaders.getFirst("X-Proxy"));
    assertEquals("select 1", new ObjectInputStream(new ByteArrayInputStream(requestBody)).readObject());
  }
}
