/*
 * Starts NpcMain as a separate JVM in a run folder, using this JVM's class path and library path,
 * and waits until its config port answers. It then runs NpcMainStop in the same folder and expects
 * it to exit with 0. JNPC must then exit with 0 within 5 seconds and its .npcrun file must be
 * gone.
 */
package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// JNPC as its users run it: its own process in its own folder, stopped by NpcMainStop there
public class StopTest {
  static Process java(File dir, String main) throws Exception {
    // Errors are merged into the output, which goes to a file named after the main class in that
    // folder.
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), main)
        .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, main + ".out")).start();
  }

  @Test
  void npcMainStopEndsJnpc() throws Exception {
    Jnpc.clean(new File(".").getCanonicalFile());
    File dir = new File("run").getAbsoluteFile();
    dir.mkdir();
    Process jnpc = java(dir, "com.quadefen.Jnpc.NpcMain");
    try {
      assertTrue(Jnpc.configPortUp(), "JNPC did not start");
      assertEquals(0, java(dir, "com.quadefen.Jnpc.NpcMainStop").waitFor());
      assertTrue(jnpc.waitFor(5, TimeUnit.SECONDS), "JNPC still running");
      assertEquals(0, jnpc.exitValue());
      assertFalse(new File(dir, ".npcrun").exists());
    }
    finally {
      // Runs even after a failed assertion so no JNPC process is left behind; it has no effect
      // once the process has exited.
      jnpc.destroyForcibly();
    }
  }
}
