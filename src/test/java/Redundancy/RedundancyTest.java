package Redundancy;

import static org.junit.jupiter.api.Assertions.*;

import com.quadefen.Jnpc.Jnpc;
import com.quadefen.Jnpc.JnpcRedundancy;
import com.quadefen.Jnpc.NpcMain;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// A redundant pair in one JVM: the primary on 127.0.0.1 is a JNPC started with redundant.ini,
// the secondary on 127.0.0.2 a Redundancy_2 with JnpcRedundancy as NpcMain.detectRedundancy
// makes it. Each sees its address as InetAddress.getLocalHost() through the hosts file below,
// rewritten between the two (the JDK keeps the local host 5 s).
public class RedundancyTest {
  static File hosts = new File("hosts").getAbsoluteFile();
  static {
    // Set in a static initializer, so it is in place before InetAddress first resolves a name.
    System.setProperty("jdk.net.hosts.file", hosts.getPath());
  }

  // the secondary's NpcMain: started by the pair only, it records what it is told
  static class Secondary extends NpcMain {
    volatile int status = -1;

    /**
     * Nothing is really started; only the status command is kept for the assertions.
     */
    public void run() {}

    public void killAllControllers() {}

    public void setNpcStatusCmd(int cmd) {
      status = cmd;
    }
  }

  @Test
  void secondaryGetsConfigAndTakesOver() throws Exception {
    // The local host name; the hosts file maps it to whichever address the current side should
    // have.
    String name = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath())).trim();
    // Removed so the comparison below only sees files written by this run.
    new File("config").delete();
    new File("config.new").delete();
    Files.write(new File("redundant.ini").toPath(), ("ENABLE=1\nREDUNDANCY1=127.0.0.1\nREDUNDANCY2=127.0.0.2\n"
        + "REDUNDANCY_PORT=58635\nREDUNDANCY_CFG_SYNC_SEC=300\n").getBytes());
    Files.write(hosts.toPath(), ("127.0.0.1 " + name + " localhost\n").getBytes());

    // the first listed is primary and starts its services (configuration port)
    NpcMain main = new NpcMain();
    assertTrue(Jnpc.waitFor(() -> main.m_redundant != null, 10000));
    Redundancy_2 primary = main.m_redundant;
    primary.interrupt(); // no scan for a secondary: on one host it would reach its own port
    assertTrue(primary.isPrimary());
    assertTrue(Jnpc.configPortUp());

    // the second connects as secondary, gets the primary's ./config as config.new, starts nothing
    Files.write(hosts.toPath(), ("127.0.0.2 " + name + " localhost\n").getBytes());
    // Waits out the JDK's cache of the local host before the secondary starts.
    assertTrue(Jnpc.waitFor(() -> {
      try {
        return InetAddress.getLocalHost().getHostAddress().equals("127.0.0.2");
      }
      catch (Exception e) {
        return false;
      }
    }, 8000));
    ArrayList list = new ArrayList(Arrays.asList(new String[] { "127.0.0.1", "127.0.0.2" }));
    Secondary npc = new Secondary();
    Redundancy_2 secondary = new Redundancy_2(58635, 1, 512 + 4 + 4, list, new JnpcRedundancy(npc, 300));
    assertFalse(secondary.isPrimary());
    assertEquals(1, primary.getClients().size());
    assertArrayEquals(Files.readAllBytes(new File("config").toPath()), Files.readAllBytes(new File("config.new").toPath()));
    // Still -1: a secondary is told nothing while a primary serves.
    assertEquals(-1, npc.status);

    // the primary stops, here before its first keep-alive: the secondary takes over and starts its services
    primary.m_serverObj.doNormalCloseSocket();
    assertTrue(Jnpc.waitFor(() -> npc.status == 1, 25000));
    assertNotNull(secondary.getClients());

    // a keep-alive ack and a config request in one write, the request's port in a second: the secondary,
    // now serving, sends its config and closes the data connection; the client gone leaves its list
    ServerSocket data = new ServerSocket(0);
    data.setSoTimeout(5000);
    int port = data.getLocalPort();
    Socket client = new Socket("127.0.0.2", 58635);
    client.getOutputStream().write(new byte[] { -6, -1, -2, 0, -6, -18, 1, 0 });
    // The pause puts the port in a separate write.
    Thread.sleep(200);
    // The port goes as 4 little-endian bytes: 40000 (0x9C40) becomes 0x40, 0x9C, 0, 0.
    client.getOutputStream().write(new byte[] { (byte) port, (byte) (port >> 8), 0, 0 });
    Socket config = data.accept();
    config.setSoTimeout(5000);
    assertEquals(new File("config").length() + 4, config.getInputStream().readAllBytes().length);
    // The client is still connected, so it is still listed.
    assertEquals(1, secondary.getClients().size());
    client.close();
    assertTrue(Jnpc.waitFor(() -> secondary.getClients().size() == 0, 5000));

    // a release request, as a returning primary sends it: the secondary stops its services and, with
    // no primary listening, binds the redundancy port again at once and comes back online (a race with
    // the closing of its old listener, so three times)
    for (int i = 0; i < 3; i++) {
      // Reset each round, so the wait only sees a new report.
      npc.status = -1;
      new Socket("127.0.0.2", 58635).getOutputStream().write(new byte[] { -6, -1, -1, 0 });
      assertTrue(Jnpc.waitFor(() -> npc.status == 1, 10000));
    }
  }

  // a primary that answers the config request with a data connection closed before the data: the
  // secondary's wait for the config ends, and its data port is closed
  @Test
  void configWaitEndsWhenDataConnectionCloses() throws Exception {
    ServerSocket primary = new ServerSocket(0);
    Socket sock = new Socket("127.0.0.1", primary.getLocalPort());
    Socket peer = primary.accept();
    // serverConnected blocks until the config wait ends, so it runs on its own thread, with no
    // NpcMain.
    Thread connected = new Thread(() -> new JnpcRedundancy(null, 300).serverConnected(sock));
    connected.setDaemon(true);
    connected.start();
    // The data port is in bytes 4..7 of the first 8 bytes sent.
    int port = JnpcRedundancy.byte2Int(peer.getInputStream().readNBytes(8), 4, 4);
    new Socket("127.0.0.1", port).close();
    connected.join(5000);
    assertFalse(connected.isAlive());
    // A refused connection shows the data port's listener is closed.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
  }
}
