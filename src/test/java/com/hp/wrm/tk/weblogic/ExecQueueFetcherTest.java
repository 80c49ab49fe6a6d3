/*
 * Tests the execute-queue fetcher and agent against StubServer instances started inside this JVM,
 * each serving JMX over RMI on a free port with one queue of fixed idle, pending and serviced
 * counts. A shared 8.1 server is started once before all tests. Each test writes an
 * agent.properties whose url points at a port and whose extra settings get the weblogic prefix.
 * The tests cover metric choice, queue naming across server versions, NaN on failed connection or
 * login, and version parsing.
 */
package com.hp.wrm.tk.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import weblogic.StubServer;

class ExecQueueFetcherTest {

  /**
   * Port of the 8.1 server shared by every test in the class, set once before any test runs.
   */
  static int wls81Port;

  @TempDir Path dir;

  /**
   * The OS picks an ephemeral port and the socket is then closed; the port is free at return, but
   * nothing reserves it.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Starts a stand-in server named admin (system/weblogic) with one queue of the given counts. */
  static void startServer(int port, String version, String queue, String counts) throws Exception {
    // These are the keys StubServer.start reads; counts has the form idle,pending,serviced.
    Properties props = new Properties();
    props.setProperty("url", "t3://localhost:" + port);
    props.setProperty("username", "system");
    props.setProperty("password", "weblogic");
    props.setProperty("name", "admin");
    props.setProperty("version", version);
    props.setProperty("queue." + queue, counts);
    // Start creates an RMI registry on this port, so each further server in the JVM needs a new
    // free port.
    StubServer.start(props);
  }

  @BeforeAll
  static void startWls81() throws Exception {
    wls81Port = freePort();
    // Counts of 2 idle, 5 pending and 100 serviced under the 8.1 queue name
    // weblogic.kernel.Default.
    startServer(wls81Port, "WebLogic Server 8.1 SP3", "weblogic.kernel.Default", "2,5,100");
  }

  /**
   * Every setting gets the com.hp.wrm.tk.weblogic. prefix, after a fixed interval of 1 and the url
   * line.
   */
  String agent(int port, String... settings) throws IOException {
    List<String> lines = new ArrayList<>(List.of("com.hp.wrm.tk.interval=1",
        "com.hp.wrm.tk.weblogic.url=t3://localhost:" + port));
    for (String setting : settings) {
      lines.add("com.hp.wrm.tk.weblogic." + setting);
    }
    return Files.write(dir.resolve("agent.properties"), lines).toString();
  }

  @Test
  void agentPrintsWeightedQueueBusyOfTheRenamedDefaultQueue() throws Exception {
    // Asks for queue default on an 8.1 server whose queue is named weblogic.kernel.Default. The
    // expected 7.0 matches 5 pending × 2.0 minus 2 idle × 1.5.
    ExecQueueDataCollector dc = new ExecQueueDataCollector(agent(wls81Port, "queue=default",
        "queue_metric=queue_busy", "queue_depth_multiplier=2.0", "idle_thread_multiplier=1.5"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Two iterations, each printing the same 7.0 because the server's counts never change.
    assertEquals(7.0, dc.run(2, new PrintStream(out)));
    assertEquals("7.0\n7.0\n", out.toString());
  }

  @ParameterizedTest
  @CsvSource({"idle_thread_count, 2.0", "queue_depth, 5.0"})
  void countMetricsReadTheQueue(String metric, double expected) throws Exception {
    // The 8.1 queue reports 2 idle threads and 5 pending requests.
    assertEquals(expected, new ExecQueueFetcher(agent(wls81Port, "queue_metric=" + metric)).fetch());
  }

  @Test
  void wls70ServerKeepsTheOldDefaultQueueName() throws Exception {
    int port = freePort();
    // On this 7.0 server the queue is literally named default, with 4 idle threads.
    startServer(port, "WebLogic Server 7.0 SP2", "default", "4,1,10");
    // Asking for the 8.1 queue name on a 7.0 server is expected to reach the queue named default.
    ExecQueueFetcher fetcher = new ExecQueueFetcher(agent(port, "queue=weblogic.kernel.Default",
        "queue_metric=idle_thread_count"));
    assertEquals(4.0, fetcher.fetch());
  }

  @Test
  void fetchGivesNaNUntilItCanConnectAndLogIn() throws Exception {
    // A wrong password makes login fail, and fetch returns NaN instead of throwing.
    assertTrue(Double.isNaN(new ExecQueueFetcher(agent(wls81Port, "password=wrong")).fetch()));

    int port = freePort();
    ExecQueueFetcher fetcher = new ExecQueueFetcher(agent(port));
    // Nothing listens on this port yet, so fetch gives NaN; the same fetcher then has to connect
    // on a later call.
    assertTrue(Double.isNaN(fetcher.fetch()));
    startServer(port, "WebLogic Server 8.1 SP3", "weblogic.kernel.Default", "2,5,100");
    // With no metric or multipliers in the file, the expected 3.0 matches 5 pending minus 2 idle.
    assertEquals(3.0, fetcher.fetch());
  }

  @Test
  void versionString2NumberReadsTheReleaseAfterThePrefix() {
    ExecQueueFetcher fetcher = new ExecQueueFetcher();
    // The release is read after the "WebLogic Server " prefix. Another prefix, or a release with
    // no minor part, gives NaN.
    assertEquals(8.1, fetcher.versionString2Number("WebLogic Server 8.1 SP3"));
    assertTrue(Double.isNaN(fetcher.versionString2Number("Tomcat Server 8.1 SP3")));
    assertTrue(Double.isNaN(fetcher.versionString2Number("WebLogic Server 8")));
  }
}
