/*
 * Checks the configuration port end to end against one JNPC started in this JVM with its default
 * configuration. All tests share that server, its ./config and the root session opened once in
 * start, so a value set by one test is visible to the others. Results are read back through the
 * same port or from the server's config handler. Changes the server applies later, such as
 * enabling a module or shifting recipients, are polled with Jnpc.waitFor rather than read at once.
 */
package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.FileConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The configuration port (ConfigUpdate) of a JNPC that made its default ./config
public class ConfigPortTest {
  /**
   * Logged in as root for the whole class; a test that ends this session breaks the ones that use
   * it afterwards.
   */
  static ConfigClient root;

  @BeforeAll
  static void start() throws Exception {
    Jnpc.start(null);
    root = Jnpc.root();
  }

  /**
   * Varargs shorthand for request's field arrays: ints box to Integer (2 bytes) and 2L to Long (4
   * bytes).
   */
  static Object[] f(Object... a) {
    return a;
  }

  static int status(int cmd, Object[] fields) throws Exception {
    return ConfigClient.status(root.request(cmd, fields));
  }

  static String cfg(String key) {
    return NpcMain.cfgHandler().getProperty(key);
  }

  static boolean job(String ip) {
    // True while the monitor holds a job for the agent at ip.
    return Jnpc.main.m_jaldeRo.getJobByIp(ip) != null;
  }

  @Test
  void loginAndRefusals() throws Exception {
    ConfigClient c = new ConfigClient("127.0.0.1", 58634);
    c.m_out.write(new byte[] { 0, 1, 7, 0, 0, 0, 0, 0 }); // a get before login: no answer
    // The pause gives the server time to handle that message before login traffic follows; an
    // answer to it would be read in place of the login reply.
    Thread.sleep(300);
    // Expects 100 because root's session from start is still open.
    assertEquals(100, c.login("root", "root")); // root is logged in already
    assertEquals(101, c.login("root", "x"));
    assertEquals(101, c.login("guest", "x"));
    // By these assertions, a known user with a wrong password gets 101 and an unknown user gets
    // 102, while the guest logs in with an empty password.
    assertEquals(102, c.login("bob", "root"));
    assertEquals(0, c.login("guest", ""));
    // 15 comes back as 15; 2 logs out, after which the connection ends and next sees end of
    // stream.
    assertEquals(15, ConfigClient.cmdOf(c.request(15, f())));
    assertEquals(2, ConfigClient.cmdOf(c.request(2, f())));
    assertNull(c.next()); // logged out: the session ends
  }

  @Test
  void moduleEnabledWhileRunning() throws Exception {
    assertEquals(0, root.set("SNMP_RECIPIENT1", "127.0.0.1,1"));
    byte[] m = root.request(6, f(2L));
    assertEquals("SNMP trap", new String(m, 12, ConfigClient.get(m, 8, 2)));
    assertEquals(0, root.moduleStatus(2));
    assertEquals(0, root.setModule(2, true));
    // Enabling takes effect later, so the handler is polled for up to 5 s before the state is
    // read.
    assertTrue(Jnpc.waitFor(() -> NpcMain.cfgHandler().IsEnabled(2), 5000));
    assertEquals(1, root.moduleStatus(2));
    m = root.request(5, f());
    // 12 bytes are an 8-byte header plus one 4-byte module number, so only module 2 is enabled.
    assertEquals(12, m.length);
    assertEquals(2, ConfigClient.get(m, 8, 4));
    assertEquals(0, root.setModule(2, false));
    assertEquals(0, root.moduleStatus(2));
    assertEquals(8, root.request(5, f()).length);
    // Module 12 lies outside the numbers 1 to 9 and is refused.
    assertEquals(65535, root.setModule(12, true));
    // the log's period changed while the log is off: it stays off
    assertEquals(0, root.set("LOG_SMTP", "127.0.0.1"));
    assertEquals(0, root.set("LOG_SEND_PERIOD", "2"));
    // A false result after 2 s means LOG never turned on.
    assertFalse(Jnpc.waitFor(() -> NpcMain.cfgHandler().IsEnabled(1), 2000));
  }

  // a guest reads, but changes nothing and does not see the root password
  @Test
  void guestOnlyReads() throws Exception {
    ConfigClient g = new ConfigClient("127.0.0.1", 58634);
    assertEquals(0, g.login("guest", ""));
    assertEquals(65535, g.set("SNMP_COMMUNITY", "guest"));
    assertEquals(65535, g.setModule(4, true));
    assertEquals(65535, g.delete("EMAIL_RECIPIENT1"));
    // Plugin creation with lengths 1, 1 and 4 splitting "dlp.sh"; the guest gets 65535 as for set.
    assertEquals(65535, ConfigClient.status(g.request(81, f(1, 1, 4, "dlp.sh"))));
    assertEquals("public", g.get("SNMP_COMMUNITY"));
    assertEquals("test@mail.example,1", g.get("EMAIL_RECIPIENT1"));
    assertEquals(0, g.moduleStatus(4));
    assertEquals("", g.get("AGENT_ADMIN_PASSWORD"));
    byte[] m = g.request(10, f());
    // The dump starts at byte 10 of reply 10; the rest is the binary form FileConverter reads.
    Files.write(new File("config10g").toPath(), Arrays.copyOfRange(m, 10, m.length));
    FileConverter conv = new FileConverter();
    assertTrue(conv.ReadBinFile("config10g") && conv.getTextString().contains("SNMP_COMMUNITY=public"));
    assertFalse(conv.getTextString().contains("AGENT_ADMIN_PASSWORD"));
    assertEquals("root", root.get("AGENT_ADMIN_PASSWORD"));
    // a request that fails to parse ends its own session
    int n = Jnpc.main.getDynCfgObj().m_clients.size();
    // An open session then fails the test within 5 s instead of 30.
    g.m_socket.setSoTimeout(5000);
    // The 2000-byte length has only "x" behind it, so the request cannot be parsed; null means the
    // connection was closed.
    assertNull(g.request(86, f(2000, "x")));
    assertTrue(Jnpc.waitFor(() -> Jnpc.main.getDynCfgObj().m_clients.size() == n - 1, 5000));
  }

  @Test
  void setRefusals() throws Exception {
    String[] bad = { "SNMP_ENABLED=On", "EMAIL_SEVERITY=0", "EMAIL_SEVERITY=4", "EMAIL_SEVERITY=x",
        "AGENT_ADDR1=127.0.0.256", "AGENT_ADDR1=127.0.0", "SNMP_RECIPIENT1=127.0.x.1,1", "LOG_SEND_PERIOD=1h",
        "EMAIL_SENDER_MAIL_BOX=jnpc.example", "LOG_RECEIVER=a@b@c.d", "SMS_PINCODE=0123=9002",
        "SMS_PINCODE=123=9003", "SMS_PINCODE=123456789=9004" };
    for (int i = 0; i < bad.length; i++) {
      String[] s = bad[i].split("=");
      // A "NAME=VALUE" entry expects status 4; a third part sets another expected status, so
      // "SMS_PINCODE=0123=9002" expects 9002.
      assertEquals(s.length > 2 ? Integer.parseInt(s[2]) : 4, root.set(s[0], s[1]), bad[i]);
    }
    // Refused values leave the old ones in place.
    assertEquals("1", root.get("EMAIL_SEVERITY"));
    assertEquals("6521", root.get("SMS_PINCODE"));
    assertEquals(0, root.set("EMAIL_SEVERITY", "3"));
    assertEquals(0, root.set("AGENT_ADDR1", "127.0.0.21"));
    // The address already held by AGENT_ADDR1 is refused with 3 and not stored.
    assertEquals(3, root.set("AGENT_ADDR2", "127.0.0.21"));
    assertEquals("", root.get("AGENT_ADDR2"));
    // RECIPIENTn is stored in the first free slot up to n
    assertEquals(0, root.set("FAX_RECIPIENT1", "5551,1"));
    assertEquals(0, root.set("FAX_RECIPIENT7", "5552"));
    assertEquals(0, root.set("FAX_RECIPIENT3", "5553,3"));
    // FAX_RECIPIENT7 lands in the first free slot, 2, so slot 7 stays empty.
    assertEquals("5552", root.get("FAX_RECIPIENT2"));
    assertEquals("", root.get("FAX_RECIPIENT7"));
    // emptied: deleted, the later ones move up (ConfigDeleteThread)
    assertEquals(0, root.set("FAX_RECIPIENT1", ""));
    // The shift runs later; slot 3 disappearing shows that it has finished.
    assertTrue(Jnpc.waitFor(() -> cfg("FAX_RECIPIENT3") == null, 5000));
    // The moved entry comes back with ",0" appended.
    assertEquals("5552,0", root.get("FAX_RECIPIENT1"));
    assertEquals("5553,3", root.get("FAX_RECIPIENT2"));
  }

  @Test
  void deleteShiftsAgentsAndDropsTheirJobs() throws Exception {
    for (int i = 1; i <= 3; i++)
      assertEquals(0, root.set("AGENT_ADDR" + i, "127.0.0.1" + i));
    assertTrue(Jnpc.waitFor(() -> job("127.0.0.11") && job("127.0.0.13"), 5000));
    assertEquals(0, root.delete("AGENT_ADDR1"));
    assertEquals("127.0.0.12", root.get("AGENT_ADDR1"));
    assertEquals("127.0.0.13", root.get("AGENT_ADDR2"));
    assertEquals("", root.get("AGENT_ADDR3"));
    assertTrue(Jnpc.waitFor(() -> !job("127.0.0.11"), 5000));
    // An empty value deletes like delete, shifting the slots again and dropping the job of the
    // removed address.
    assertEquals(0, root.set("AGENT_ADDR1", ""));
    assertTrue(Jnpc.waitFor(() -> !job("127.0.0.12"), 5000));
    assertEquals("127.0.0.13", root.get("AGENT_ADDR1"));
    assertEquals("", root.get("AGENT_ADDR2"));
    assertTrue(job("127.0.0.13"));
  }

  @Test
  void wholeConfigAndRestart() throws Exception {
    assertEquals(0, root.set("EMAIL_SUBJECT", "Disk alarm"));
    byte[] m = root.request(10, f());
    Files.write(new File("config10").toPath(), Arrays.copyOfRange(m, 10, m.length));
    FileConverter conv = new FileConverter();
    assertTrue(conv.ReadBinFile("config10"));
    assertTrue(conv.getTextString().contains("EMAIL_SUBJECT=Disk alarm"));
    // what the next start reads from ./config
    ConfigHandler next = new ConfigHandler(null);
    assertTrue(next.LoadConfig());
    assertEquals("Disk alarm", next.getProperty("EMAIL_SUBJECT"));
  }

  // ./config cannot be written: the failed save is logged
  @Test
  void failedSaveLogged() throws Exception {
    File cfg = new File("config");
    // A directory named config makes the save fail; the final delete works only because that
    // directory stays empty.
    assertTrue(cfg.delete() && cfg.mkdir());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true));
    // set still reports 0; only the output shows the failed save.
    assertEquals(0, root.set("EMAIL_SUBJECT", "Fan alarm"));
    System.setOut(old);
    assertTrue(cfg.delete());
    assertTrue(out.toString().contains("Save config to ./config failed"), out.toString());
  }

  @Test
  void plugins() throws Exception {
    Files.write(new File("plugin/notify.sh").toPath(), "#!/bin/sh\n".getBytes());
    assertTrue(ConfigClient.strings(root.request(80, f())).contains("notify.sh"));
    Object[] create = f(4, 3, 9, "Pageopsnotify.sh"); // description, label, program
    assertEquals(0, status(81, create));
    // Creating the same label a second time gets 50000.
    assertEquals(50000, status(81, create));
    // Label length 3, then receiver length 5, gives "ops" and "alice"; label "dev" does not exist
    // and gets 200.
    assertEquals(0, status(83, f(3, 5, "opsalice")));
    assertEquals(200, status(83, f(3, 3, "devbob")));
    // 85 lists each plugin as label, description and program.
    assertEquals(Arrays.asList("ops", "Page", "notify.sh"), ConfigClient.strings(root.request(85, f())));
    assertEquals(Arrays.asList("alice"), ConfigClient.strings(root.request(86, f(3, "ops"))));
    assertEquals(0, status(84, f(3, 5, "opsalice")));
    assertEquals(200, status(84, f(3, 5, "devalice")));
    assertEquals(new ArrayList(), ConfigClient.strings(root.request(86, f(3, "ops"))));
    assertEquals(0, status(82, f(3, "ops")));
    // The plugin's config keys go away later, so plugin_ops_label is polled.
    assertTrue(Jnpc.waitFor(() -> cfg("plugin_ops_label") == null, 5000));
    assertEquals(new ArrayList(), ConfigClient.strings(root.request(85, f())));
    assertEquals(new ArrayList(), ConfigClient.strings(root.request(86, f(3, "ops"))));
  }
}
