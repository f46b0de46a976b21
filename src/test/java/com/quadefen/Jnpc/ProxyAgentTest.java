/*
 * Each test talks to the running JNPC's proxy-agent port with raw frames built by call, and checks
 * both the replies and the JaldeRo instance that the main object holds. Requests other than op 85
 * get 370 until op 85 succeeds on that socket, so each test logs in on its own socket first. All
 * tests share the one JNPC started in start, so a password set by op 86 stays in force for any
 * test that runs after it. The last test skips the agent port and writes a ConnectJob's sync bytes
 * to the proxy sync port.
 */
package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import jaldero.ConnectJob;
import jaldero.JaldeRo;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RaidAgent;
import tool.Tool;

// The proxy-agent port 58699 (JaldeRo, ClientHandler) and proxy sync 58630 (ProxySyncThread)
public class ProxyAgentTest {
  static JaldeRo ro;

  @BeforeAll
  static void start() throws Exception {
    Jnpc.startConnected(new String[0]);
    ro = Jnpc.main.m_jaldeRo;
  }

  // one frame: 40-byte header, data from 40, CRC32 in the last 4 bytes; returns the reply
  static byte[] call(Socket so, int op, byte[] data, int crcError) throws Exception {
    // Header plus data plus the 4-byte CRC; the header fields are written at fixed offsets 0, 2,
    // 4, 20 and 24, and the data always starts at 40.
    byte[] f = new byte[44 + data.length];
    Tool.setValue(f, 44794, 0, 2);
    Tool.setValue(f, 40, 2, 2);
    Tool.setValue(f, op, 4, 2);
    Tool.setValue(f, data.length, 20, 4);
    Tool.setValue(f, 4000, 24, 4); // reply size accepted
    System.arraycopy(data, 0, f, 40, data.length);
    // The CRC covers every byte but its own four; a crcError of 1 makes it wrong by one, so the
    // server should refuse the frame.
    Tool.setValue(f, crc(f) + crcError, f.length - 4, 4);
    so.getOutputStream().write(f);
    InputStream in = so.getInputStream();
    // The reply length is not taken from its header: 44 bytes is the shortest frame, and the loop
    // adds one byte at a time until the last four bytes equal the CRC of the rest; a 204-byte
    // event reply grows from 44 this way.
    byte[] r = in.readNBytes(44);
    while (crc(r) != Tool.getLong(r, r.length - 4, 4)) { // up to its CRC
      r = Arrays.copyOf(r, r.length + 1);
      r[r.length - 1] = (byte) in.read();
    }
    return r;
  }

  static long crc(byte[] f) {
    CRC32 c = new CRC32();
    c.update(f, 0, f.length - 4);
    return c.getValue();
  }

  static int status(byte[] r) {
    return Tool.getInt(r, 16, 2);
  }

  // 4-byte little-endian fields
  static byte[] le(long... v) {
    // Four bytes per value, so le(1001, 0x801) gives 8 bytes of data.
    byte[] d = new byte[v.length * 4];
    for (int i = 0; i < v.length; i++)
      Tool.setValue(d, v[i], i * 4, 4);
    return d;
  }

  // password index at 44, its length at 48, the password at 52
  static byte[] pw(int index, String pw) {
    // The three le fields take 12 bytes and the password follows them, so the array is 12 +
    // pw.length() long.
    byte[] d = Arrays.copyOf(le(0, index, pw.length()), 12 + pw.length());
    System.arraycopy(pw.getBytes(), 0, d, 12, pw.length());
    return d;
  }

  @Test
  void devicesPagesAndEventLog() throws Exception {
    Socket so = new Socket("127.0.0.1", 58699);
    assertEquals(370, status(call(so, 80, le(0), 0))); // not authenticated
    assertEquals(350, status(call(so, 85, pw(1, "<MAINTAINER_PASSWORD>"), 0)));
    byte[] r = call(so, 80, le(0), 0); // live devices
    assertEquals(350, status(r));
    int i = 0;
    // Scans the 16-byte device records from 44 for UID 1001; the assertion fails once the index
    // runs past the data length held at 20.
    while (Tool.getInt(r, 44 + i * 16, 4) != 1001) // 16 bytes a device
      assertTrue(++i * 16 < Tool.getInt(r, 20, 4));
    assertEquals("127.0.0.1", Tool.getIPString(r, 48 + i * 16));
    assertEquals(58632, Tool.getInt(r, 52 + i * 16, 2));
    r = call(so, 80, le(1), 0); // logged devices, from proxy/log
    // The logged list may hold the device in its first or its second record.
    assertTrue(Tool.getInt(r, 44, 4) == 1001 || Tool.getInt(r, 60, 4) == 1001);
    r = call(so, 87, le(1001, 0x801), 0); // page 1.8
    // The page text runs from 48 up to the trailing CRC.
    String page = new String(r, 48, r.length - 52, "ISO-8859-1");
    assertTrue(page.contains("FalconRAID") && page.contains("CtlA"), page);
    int size = Tool.getInt(call(so, 81, le(1001), 0), 44, 4);
    Jnpc.agent.addEvent(1001, 2, "Disk 3 failed");
    // Waits until JaldeRo has stored the new event, so op 81 and op 9 then see size + 1 entries.
    assertTrue(Jnpc.waitFor(() -> ro.getLogSize(1001) == size + 1, 5000));
    assertEquals(size + 1, Tool.getInt(call(so, 81, le(1001), 0), 44, 4));
    r = call(so, 9, le(1001, size + 1), 0);
    // 52 bytes of header, fields and CRC, plus one 152-byte event whose text starts 16 bytes into
    // it.
    assertEquals(52 + 152, r.length); // one event
    assertEquals("Disk 3 failed", new String(r, 48 + 16, 13));
    assertEquals(349, status(call(so, 87, le(4242, 0x801), 0)));
  }

  @Test
  void authenticateAndSetPassword() throws Exception {
    Socket so = new Socket("127.0.0.1", 58699);
    assertEquals(370, status(call(so, 86, pw(0, "s3cret"), 0)));
    assertEquals(345, status(call(so, 85, pw(0, "root"), 0)));
    byte[] r = call(so, 85, pw(0, "<ROOT_PASSWORD>"), 0);
    assertEquals(350, status(r));
    // the client's address 127.0.0.1, RSA-encrypted, byte-reversed
    byte[] key = ro.rsa.encrypt(BigInteger.valueOf(0x0100007fL)).toByteArray();
    assertEquals(key.length, r[40] & 0xff);
    for (int i = 0; i < key.length; i++)
      assertEquals(key[key.length - 1 - i], r[44 + i]);
    assertEquals(350, status(call(so, 86, pw(0, "s3cret"), 0)));
    // On a new socket the old root password now gets 345 and the new one gets 350, so op 86
    // changes the server's password and not only that session.
    Socket other = new Socket("127.0.0.1", 58699);
    assertEquals(345, status(call(other, 85, pw(0, "<ROOT_PASSWORD>"), 0)));
    assertEquals(350, status(call(other, 85, pw(0, "s3cret"), 0)));
  }

  @Test
  void addAgentAndProxyAndRefusals() throws Exception {
    Socket so = new Socket("127.0.0.1", 58699);
    assertEquals(370, status(call(so, 83, le(0x0500007f, 58633), 0))); // not authenticated
    assertEquals(370, status(call(so, 84, le(0x0600007f), 0)));
    assertNull(ro.getJobByIp("127.0.0.5"));
    assertEquals(350, status(call(so, 85, pw(1, "<MAINTAINER_PASSWORD>"), 0)));
    assertEquals(350, status(call(so, 83, le(0x0500007f, 58633), 0))); // 127.0.0.5:58633
    assertEquals(58633, ro.getJobByIp("127.0.0.5").port);
    assertEquals(350, status(call(so, 84, le(0x0600007f), 0))); // 127.0.0.6
    assertNotNull(ro.getIPEntryByIp("127.0.0.6"));
    assertTrue(Jnpc.read("proxy.txt").contains("127.0.0.6"));
    // read back at the next start, by JaldeRo(NpcMain) as NpcMain creates it
    assertNotNull(new JaldeRo(Jnpc.main).getIPEntryByIp("127.0.0.6"));
    assertNotEquals(350, status(call(so, 84, le(0x0700007f), 1))); // bad CRC
    assertNull(ro.getIPEntryByIp("127.0.0.7"));
    // An unknown op gets 348.
    assertEquals(348, status(call(so, 99, le(0), 0)));
  }

  @Test
  void syncAddsAndConnectsPeerAgents() throws Exception {
    // Port 0 lets the peer agent take a free port, read back with getPort.
    RaidAgent peer = new RaidAgent(0, new String[] { "1002:PeerRAID:CtlB" });
    peer.start();
    Socket so = new Socket("127.0.0.1", 58630);
    so.getOutputStream().write(new ConnectJob("127.0.0.1", peer.getPort(), false).toSyncByte());
    so.close();
    // The job turns up in allJobs before any connection; the device thread for 1002 appears later.
    assertTrue(Jnpc.waitFor(() -> ro.allJobs.stream().anyMatch(j -> ((ConnectJob) j).port == peer.getPort()), 5000));
    // the refresh thread (every 30 s) connects it
    assertTrue(Jnpc.waitFor(() -> ro.getDeviceThreadByUID(1002) != null, 45000));
    peer.close();
  }
}
