/*
 * Runs utils.XcodeTester in its own JVM with stub tools first on PATH and checks its report, once
 * with the stubs working and once with STUB_XCODE_FAIL set.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class XcodeTesterTest {
  /** XcodeTester.main's report, with stubs/bin first on PATH; its dialogs that follow are not waited for */
  static String run(boolean fail) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "utils.XcodeTester");
    pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    if (fail) pb.environment().put("STUB_XCODE_FAIL", "1");
    pb.redirectErrorStream(true);
    Process p = pb.start();
    StringBuilder out = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      // The test runs before each read, so the line holding App? is the last one kept.
      for (String line; !out.toString().contains("App?") && (line = r.readLine()) != null; )
        out.append(line).append('\n');
    }
    // The process is killed rather than left to finish.
    p.destroyForcibly().waitFor();
    return out.toString();
  }

  @Test
  void toolsAreFoundAndTheirFailureIsSeen() throws Exception {
    String ok = run(false);
    assertTrue(ok.contains("isInstalled? : 0, /Library/Developer/CommandLineTools"), ok);
    assertTrue(ok.contains("clangWorks? : 0, clang version"), ok);
    String bad = run(true);
    // With failure on, isInstalled reports 2 and clangWorks reports 1.
    assertTrue(bad.contains("isInstalled? : 2, ") && bad.contains("clangWorks? : 1, "), bad);
  }
}
