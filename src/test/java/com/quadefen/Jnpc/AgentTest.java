package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import jaldero.ConnectJob;
import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.Channel;
import jalterix.data.DataManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestMethodOrder;

import standin.RaidAgent;
import tool.Tool;

// Agent monitoring (JaldeRo, ConnectJob, DeviceHandler over jalterix) against the stand-in agent,
// channel data through Device, and a service / an agent address changed while JNPC runs.
// The tests run in order on one JNPC.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AgentTest {
  /**
   * Each spec gives a uid and two names; test 1 expects request 9 to list them back, each followed
   * by the uid and the agent's address.
   */
  static final String[] SPECS = { "1001:FalconRAID:CtlA", "1002:HawkRAID:CtlB" };
  static final String BOTH = "[127.0.0.1:1001, 127.0.0.1:1002]";
  static ConfigClient root, guest;

  @BeforeAll
  static void start() throws Exception {
    Jnpc.start(null);
    Jnpc.agent.close();
    Jnpc.agent = new RaidAgent(58632, SPECS);
    Jnpc.agent.start();
    root = Jnpc.root();
    guest = new ConfigClient("127.0.0.1", 58634);
    // Login must return 0, and the reply to command 3 must carry command 3; after that, guest gets
    // the messages that await reads.
    assertEquals(0, guest.login("guest", ""));
    assertEquals(3, ConfigClient.cmdOf(guest.request(3, new Object[0])));
  }

  // "ip:uid" of every running DeviceHandler, sorted
  static String handlers() {
    ArrayList rc = new ArrayList();
    for (Object d : Jnpc.main.getControllers())
      rc.add(((Device) d).getAgent().ip + ":" + ((Device) d).uid);
    // Sorting makes the string independent of the order getControllers returns; both controllers
    // give exactly BOTH.
    Collections.sort(rc);
    return rc.toString();
  }

  // the next message to guest (registered with command 3) whose description matches regex
  static byte[] await(String regex) throws Exception {
    byte[] m;
    // Messages that do not match are dropped, so a later await never sees them; the loop has no
    // time limit of its own.
    while (!ConfigClient.describe(m = guest.next()).matches(regex))
      ;
    return m;
  }

  // what the stand-in IFTNPC library wrote
  static String iftnpc() {
    String f = System.getenv("IFTNPC_LOG");
    try {
      return Jnpc.read(f == null || f.length() == 0 ? "iftnpc.log" : f);
    }
    catch (Exception e) {
      // A missing or unreadable file reads as empty, so the contains checks below fail, or keep
      // waitFor polling, instead of throwing.
      return "";
    }
  }

  // the records of proxy/log/IP/UID.log as "index:text", each 160 bytes with the CRC32 of 0..155 in 156..159
  static List log(String ipUid) throws Exception {
    // Record n starts at 160 * n: for n = 1 the CRC covers 160..315 and is compared with 316..319,
    // the index sits at 312..315 and the text at 176..311.
    byte[] b = Files.readAllBytes(new File("proxy/log/" + ipUid + ".log").toPath());
    assertEquals(0, b.length % 160);
    ArrayList rc = new ArrayList();
    for (int off = 0; off < b.length; off += 160) {
      CRC32 crc = new CRC32();
      crc.update(b, off, 156);
      assertEquals(crc.getValue(), Tool.getLong(b, off + 156, 4), "CRC of record " + off / 160);
      // trim also strips the NUL padding of the 136-byte text field.
      rc.add(Tool.getInt(b, off + 152, 4) + ":" + new String(b, off + 16, 136).trim());
    }
    return rc;
  }

  @Test
  @Order(1)
  void connectsOneHandlerPerController() throws Exception {
    // Setting the agent address makes JNPC connect; the regex accepts either uid, since the two
    // connect messages may come in either order.
    assertEquals(0, root.set("AGENT_ADDR1", "127.0.0.1"));
    await(".* uid 100[12] connected");
    await(".* uid 100[12] connected");
    assertEquals(BOTH, handlers());
    assertEquals(List.of("FalconRAID", "CtlA", "1001", "127.0.0.1", "HawkRAID", "CtlB", "1002", "127.0.0.1"),
        ConfigClient.strings(root.request(9, new Object[0])));
    // An empty list still needs the file to exist, since readAllBytes throws otherwise.
    assertEquals(List.of(), log("127.0.0.1/1002"));
  }

  @Test
  @Order(2)
  void pushedEventReachesClientAndLog() throws Exception {
    // addEvent returns the agent's index for the event, which the log record must carry.
    int index = Jnpc.agent.addEvent(1001, 2, "Disk 3 failed");
    await("event 127\\.0\\.0\\.1,1001,.*,Disk 3 failed");
    assertEquals(List.of(index + ":Disk 3 failed"), log("127.0.0.1/1001"));
    assertEquals(List.of(), log("127.0.0.1/1002"));
  }

  @Test
  @Order(3)
  void channelsReadAndSet() throws Exception {
    Device dev = Jnpc.main.m_jaldeRo.getDeviceThreadByUID(1001).device;
    ArrayList chls = dev.dataManager.getEIObjects(DataManager.CHANNELS);
    assertEquals(4, chls.size());
    Channel scsi = (Channel) chls.get(0), fibre = (Channel) chls.get(1), net = (Channel) chls.get(2);
    assertEquals("Drive", scsi.getChannelModeString());
    assertEquals(6, scsi.getDriveId(false));
    assertArrayEquals(new int[] { 16 }, fibre.getHostIdList(true));
    assertEquals("200000D0230003E9", fibre.getWwnn());
    assertEquals("10.0.0.11", net.getIPString(net.getIPEntry(new ArrayList())));
    assertEquals(10, net.getCurrentNetXferSpeed());   // from the drive side of the same logical channel

    scsi.setChannelParameter(34, 2, 64);   // DefaultTagCount
    fibre.setScsiId(new int[] { 18 }, new int[] { 19, 20 });
    // The agent refuses host ID 5, and that refusal surfaces as EIException rather than
    // AgentException.
    assertThrows(EIException.class, () -> fibre.setScsiId(new int[] { 5 }, new int[0]));
    // The channels are fetched again because getEIObjects asks the agent on each call; the Channel
    // objects above still hold the old data.
    chls = dev.dataManager.getEIObjects(DataManager.CHANNELS);
    assertEquals(64, ((Channel) chls.get(0)).getDefaultTagCount());
    assertArrayEquals(new int[] { 18 }, ((Channel) chls.get(1)).getHostIdList(true));
    assertArrayEquals(new int[] { 19, 20 }, ((Channel) chls.get(1)).getHostIdList(false));
  }

  @Test
  @Order(4)
  void serviceEnabledThenDisabledStopsDelivering() throws Exception {
    assertEquals(0, root.set("PAGER_RECIPIENT1", "5551234,1"));
    assertEquals(0, root.setModule(6, true));
    // Settings apply asynchronously, so the test polls for the enabled flag before it raises the
    // event.
    assertTrue(Jnpc.waitFor(() -> NpcMain.cfgHandler().IsEnabled(6), 5000));
    Jnpc.agent.addEvent(1002, 3, "Pager on");
    assertTrue(Jnpc.waitFor(() -> iftnpc().contains("SendPager message=Name:CtlB, ID 1002, Pager on"), 10000));
    assertEquals(0, root.setModule(6, false));
    assertTrue(Jnpc.waitFor(() -> !NpcMain.cfgHandler().IsEnabled(6), 5000));
    Jnpc.agent.addEvent(1002, 3, "Pager off");
    // Waiting for the event at guest shows that JNPC has handled it; the short sleep then gives
    // any pager output time to appear before its absence is checked.
    await(".*,Pager off");
    Thread.sleep(500);
    assertFalse(iftnpc().contains("Pager off"));
  }

  @Test
  @Order(5)
  void recoversEventsMissedWhileDisconnected() throws Exception {
    // Records already logged must stay first, with the recovered events appended after them.
    List before = log("127.0.0.1/1001");
    assertEquals(0, root.delete("AGENT_ADDR1"));
    await(".* uid 1001 disconnected");
    assertTrue(Jnpc.waitFor(() -> handlers().equals("[]"), 15000), handlers());
    // These events are raised while no handler is connected, so they reach the log only if the
    // reconnect fetches them from the agent.
    int a = Jnpc.agent.addEvent(1001, 1, "Missed one");
    int b = Jnpc.agent.addEvent(1001, 3, "Missed two");
    assertEquals(0, root.set("AGENT_ADDR1", "127.0.0.1"));
    await(".* uid 1001 connected");
    ArrayList expected = new ArrayList(before);
    expected.add(a + ":Missed one");
    expected.add(b + ":Missed two");
    assertEquals(expected, log("127.0.0.1/1001"));
  }

  @Test
  @Order(6)
  void reconnectsWhenAgentReturns() throws Exception {
    // Test 5 awaited only uid 1001, so both handlers are waited for here first.
    assertTrue(Jnpc.waitFor(() -> handlers().equals(BOTH), 15000), handlers());
    Jnpc.agent.close();
    assertEquals(2, ConfigClient.status(await(".* uid 1001 disconnected")));   // command 14, status 2
    assertTrue(Jnpc.waitFor(() -> handlers().equals("[]"), 15000), handlers());
    Jnpc.agent = new RaidAgent(58632, SPECS);
    Jnpc.agent.start();
    // This is the longest wait in the class: the handlers have to come back on their own, with no
    // setting changed.
    assertTrue(Jnpc.waitFor(() -> handlers().equals(BOTH), 45000), handlers());
  }

  @Test
  @Order(7)
  void changedAgentAddressSwitchesAgents() throws Exception {
    RaidAgent other = new RaidAgent(58632, new String[] { "2001:EagleRAID:CtlE" });
    // The second agent uses the same port on another loopback address, so it can run beside
    // Jnpc.agent; host is set before start.
    other.host = "127.0.0.2";
    other.start();
    try {
      assertEquals(0, root.set("AGENT_ADDR1", "127.0.0.2"));
      await(".* uid 2001 connected");
      assertTrue(Jnpc.waitFor(() -> handlers().equals("[127.0.0.2:2001]"), 15000), handlers());
      other.addEvent(2001, 2, "From the new agent");
      await("event 127\\.0\\.0\\.2,2001,.*,From the new agent");
      // The new agent's first event has index 0, and it is logged under the new address's own
      // directory.
      assertEquals(List.of("0:From the new agent"), log("127.0.0.2/2001"));
    }
    finally {
      other.close();
    }
  }

  // a key and certificate for the subject alternative name san, made by keytool
  static KeyStore keyFor(String san) throws Exception {
    // The file name comes from san with ':' replaced by '-', for example ip-127.0.0.1.p12; any old
    // store is deleted so keytool does not meet an existing alias.
    File f = new File(san.replace(':', '-') + ".p12");
    f.delete();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
        f.getPath(), "-storepass", "secret", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=agent",
        "-ext", "SAN=" + san).inheritIO().start().waitFor());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new FileInputStream(f), "secret".toCharArray());
    return ks;
  }

  // an agent over SSL (with a trusted certificate) is reached only when its certificate names its address
  @Test
  @Order(8)
  void sslAgentCertificateMustNameItsAddress() throws Exception {
    String[] sans = { "ip:127.0.0.1", "dns:other.example" };
    KeyStore[] keys = { keyFor(sans[0]), keyFor(sans[1]) };
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    for (int i = 0; i < 2; i++)
      trust.setCertificateEntry(sans[i], keys[i].getCertificate("agent"));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    // Agent gets its sockets from SSLSocketFactory.getDefault(), so the default context is swapped
    // for one that trusts these two certificates, and restored in finally for later code.
    SSLContext client = SSLContext.getInstance("TLS"), old = SSLContext.getDefault();
    client.init(null, tmf.getTrustManagers(), null);
    SSLContext.setDefault(client);
    try {
      for (int i = 0; i < 2; i++) {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys[i], "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> { // answers the login, then waits for the close
          try (Socket so = server.accept()) {
            Agent.readFrame(new DataInputStream(so.getInputStream()));
            so.getOutputStream().write(Agent.frame(Agent.OP_LOGIN, Agent.DIR_REPLY, Agent.ST_OK, null));
            so.getInputStream().read();
          }
          catch (Exception e) {}
        }).start();
        Agent agent = new Agent("127.0.0.1", server.getLocalPort(), (byte) 4, true);
        // With the matching name, login succeeds; with the other, the handshake fails and the
        // error comes out as AgentException, not EIException.
        if (i == 0)
          agent.login();
        else
          assertThrows(AgentException.class, agent::login);
        agent.close();
        server.close();
      }
    }
    finally {
      SSLContext.setDefault(old);
    }
  }

  // JaldeRo.close() interrupts the refresh thread: inside checkJobs too, it must end
  @Test
  @Order(9)
  void interruptEndsCheckJobs() throws Exception {
    // The backlog of 5 lets the connection be made while nothing ever reads or answers.
    ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")); // never answers
    ConnectJob job = new ConnectJob("127.0.0.1", silent.getLocalPort(), false);
    job.reset();
    Thread t = new Thread(() -> Jnpc.main.m_jaldeRo.checkJobs(List.of(job)));
    t.start();
    // The interrupt may arrive before or during checkJobs; either way, the thread must be gone
    // within the 3 s join.
    t.interrupt();
    t.join(3000);
    assertFalse(t.isAlive());
    silent.close();
  }
}
