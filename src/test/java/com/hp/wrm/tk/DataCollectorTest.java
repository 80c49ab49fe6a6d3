/*
 * Tests the collector agent in two ways. One launches its main class in a separate JVM against a
 * properties file written into a temporary directory, then checks the exit status, stdout and
 * stderr. The other calls run directly with an in-memory fetcher and captured output. The
 * child-process tests cover the counting agent and configuration errors, and the in-process tests
 * cover skipped samples and how the interval is chosen.
 */
package com.hp.wrm.tk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DataCollectorTest {

  /**
   * JUnit gives each test its own fresh temporary directory, so one test's agent.properties never
   * reaches another.
   */
  @TempDir Path dir;

  /**
   * Calling this twice in one test overwrites the same agent.properties and returns the same path.
   */
  String props(String... lines) throws IOException {
    return Files.write(dir.resolve("agent.properties"), List.of(lines)).toString();
  }

  /** Runs an agent's main() in a child JVM, as a user starts it; returns exit status, stdout and stderr. */
  static String[] runMain(String mainClass, String propsFile) throws Exception {
    // The child's classpath is the directory or jar that DataCollector was loaded from, found
    // through its code source.
    String classes = Path.of(DataCollector.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // Uses the java launcher of the running JVM, so the child runs on the same Java installation.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classes, mainClass, propsFile).start();
    // Both streams are read to end of stream before waitFor, so the status returned belongs to a
    // finished process.
    String out = new String(p.getInputStream().readAllBytes());
    String err = new String(p.getErrorStream().readAllBytes());
    // Index 0 holds the exit status as text, index 1 stdout and index 2 stderr.
    return new String[] {String.valueOf(p.waitFor()), out, err};
  }

  @Test
  void incrementAgentPrintsOneCountPerInterval() throws Exception {
    String[] result = runMain("com.hp.wrm.tk.DataCollector",
        props("com.hp.wrm.tk.iterations=3", "com.hp.wrm.tk.interval=1"));
    // Passing stderr as the assertion message shows why the agent exited with a non-zero status.
    assertEquals("0", result[0], result[2]);
    // Three iterations give one printed count per interval: 1.0, 2.0, 3.0.
    assertEquals("1.0\n2.0\n3.0\n", result[1]);
  }

  @Test
  void runSkipsNaNAndFailedFetchesAndKeepsLooping() throws Exception {
    Fetcher flaky = new Fetcher() {
      int calls;
      public double fetch() {
        calls++;
        // The second call yields NaN and the fourth throws; run has to skip both without printing
        // and keep looping.
        if (calls == 2) return Double.NaN;
        if (calls == 4) throw new IllegalStateException("source down");
        return calls;
      }
    };
    DataCollector dc = new DataCollector(flaky, props("com.hp.wrm.tk.interval=1"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Four iterations give 1, NaN, 3 and an exception. Only 1.0 and 3.0 are printed, and run is
    // expected to return 3.0, the last printed value.
    assertEquals(3.0, dc.run(4, new PrintStream(out)));
    assertEquals("1.0\n3.0\n", out.toString());
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
    "com.hp.wrm.tk.DataCollector | com.hp.wrm.tk.interval=0 | ERROR: Invalid com.hp.wrm.tk.interval value: '0'. Interval must be 1 or greater.",
    "com.hp.wrm.tk.DataCollector | com.hp.wrm.tk.iterations=-2 | ERROR: Invalid com.hp.wrm.tk.iterations value: '-2'. Iterations must be -1 or greater.",
    "com.hp.wrm.tk.DataCollector | com.hp.wrm.tk.debug=abc | ERROR: Invalid com.hp.wrm.tk.debug value: 'abc'.",
    "com.hp.wrm.tk.DataCollector | | ERROR cannot load datacol properties from file",
    "com.hp.wrm.tk.weblogic.ExecQueueDataCollector | com.hp.wrm.tk.weblogic.queue_metric=busy | ERROR: illegal queue_metric property: 'busy'.",
  })
  void configurationErrorsEndTheAgentWithStatus1(String mainClass, String setting, String message) throws Exception {
    // An empty middle column arrives as null, so no file is written and the agent is pointed at a
    // path that does not exist.
    String file = setting == null ? dir.resolve("missing.properties").toString() : props(setting);
    String[] result = runMain(mainClass, file);
    assertEquals("1", result[0]);
    // Only a substring of stderr is checked, so extra output around the message does not fail the
    // test.
    assertTrue(result[2].contains(message), result[2]);
  }

  @Test
  void wlmIntervalSystemPropertyAppliesUnlessTheFileSetsAnInterval() throws Exception {
    // The property is set in this JVM, so these collectors are built in-process rather than in a
    // child JVM.
    System.setProperty("com.hp.wrm.tk.WLM_INTERVAL", "7");
    try {
      // The file sets no interval, so the system property's 7 is used; a file interval of 5 takes
      // precedence over it.
      assertEquals(7, new DataCollector(props("com.hp.wrm.tk.iterations=1")).get_interval());
      assertEquals(5, new DataCollector(props("com.hp.wrm.tk.interval=5")).get_interval());
    } finally {
      // Cleared in finally so later tests in this JVM never see the value, even if an assertion
      // fails.
      System.clearProperty("com.hp.wrm.tk.WLM_INTERVAL");
    }
  }
}
