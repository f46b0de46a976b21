package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.FileConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import standin.RaidAgent;

/**
 * Test harness: a JNPC started in this JVM, in the working folder target/work (emptied first),
 * with the stand-in agent on 127.0.0.1:58632 holding controller 1001.
 */
public class Jnpc {
  public static RaidAgent agent;
  public static NpcMain main;

  // settings are NAME=VALUE lines written to ./config before the start; none: the default config
  public static NpcMain start(String[] settings) throws Exception {
    // clean throws before deleting anything if the folder is not target/work.
    clean(new File(".").getCanonicalFile());
    if (settings != null) {
      // A fixed header so every custom config has port 58634, root password "root" and the empty
      // guest password the tests log in with.
      String text = "AGENT_CFG_UPDATE_PORT=58634\nAGENT_ADMIN_PASSWORD=root\nAGENT_GUEST_PASSWORD=\n";
      for (int i = 0; i < settings.length; i++)
        text += settings[i] + "\n";
      FileConverter c = new FileConverter();
      c.ReadInputStream(new ByteArrayInputStream(text.getBytes()));
      // FileConverter turns the text lines into the binary ./config that the start reads.
      c.Write2BinaryFile("./config");
    }
    agent = new RaidAgent(58632, new String[] { "1001:FalconRAID:CtlA" });
    agent.start();
    main = new NpcMain();
    // Its result is ignored, so start returns after 20 s even if the port never opens.
    configPortUp();
    return main;
  }

  // waits until a JNPC's configuration port answers
  public static boolean configPortUp() throws InterruptedException {
    return waitFor(() -> {
      try {
        new Socket("127.0.0.1", 58634).close();
        return true;
      }
      catch (Exception e) {
        return false;
      }
    }, 20000);
  }

  // start with AGENT_ADDR1=127.0.0.1 and wait until its controller is monitored
  public static NpcMain startConnected(String[] settings) throws Exception {
    String[] s = new String[settings.length + 1];
    System.arraycopy(settings, 0, s, 0, settings.length);
    s[settings.length] = "AGENT_ADDR1=127.0.0.1";
    start(s);
    // Waits up to 30 s for one controller and its log file under proxy/log.
    if (!waitFor(() -> main.getControllers().size() == 1 && new File("proxy/log/127.0.0.1/1001.log").exists(), 30000))
      throw new IllegalStateException("controller 1001 not connected");
    return main;
  }

  public static ConfigClient root() throws Exception {
    ConfigClient c = new ConfigClient("127.0.0.1", 58634);
    if (c.login("root", "root") != 0)
      throw new IllegalStateException("root login refused");
    return c;
  }

  public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    // The condition is checked before each 100 ms sleep, so one already true returns at once, and
    // the wait can run one poll past ms.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        return false;
      Thread.sleep(100);
    }
    return true;
  }

  public static String read(String file) throws Exception {
    File f = new File(file);
    // A missing file reads as "".
    return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath())) : "";
  }

  static void clean(File dir) {
    // Checks the canonical path of ".", so the run must start in target/work.
    if (!dir.getPath().endsWith("target" + File.separator + "work"))
      throw new IllegalStateException("tests run in target/work, not " + dir);
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
      delete(files[i]);
  }

  static void delete(File f) {
    // listFiles is null for plain files, which ends the recursion; a directory is emptied before
    // it is deleted.
    File[] files = f.listFiles();
    if (files != null)
      for (int i = 0; i < files.length; i++)
        delete(files[i]);
    f.delete();
  }
}
