package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// An agent event and the dummy event reach 127.0.0.1:162 as SNMPv1 traps, though the
// first recipient cannot be resolved
public class SnmpTrapTest {
  @Test
  void agentAndDummyEventsArriveAsTraps() throws Exception {
    DatagramSocket udp = new DatagramSocket(162, InetAddress.getByName("127.0.0.1"));
    udp.setSoTimeout(15000);
    Jnpc.startConnected(new String[] { "SNMP_ENABLED=Enable", "SNMP_RECIPIENT1=127.0.0.1:162,1",
        "SNMP_RECIPIENT2=127.0.0.1,1",
        "SNMP_SEVERITY=1", "SNMP_COMMUNITY=jnpctest", "SNMP_CHANGE_NON_PRINTABLE_CHARACTER=1",
        "SNMP_LOCAL_HOST=10.200.0.1", "SNMP_SPECIFIC_TRAP_ID=300",
        "SNMP_ENTERPRISE_OID=1.3.6.1.4.1.1714", "SNMP_VARIABLE_OID=1.3.6.1.4.1.1714.1.2.3.1.1" });
    String head = "0 jnpctest 1.3.6.1.4.1.1714 10.200.0.1 6 300 1.3.6.1.4.1.1714.1.2.3.1.1 Name:CtlA, ID 1001, ";

    Jnpc.agent.addEvent(1001, 2, "Disk 3\u0007failed");
    assertEquals(head + "Disk 3.failed", trap(udp));
    ConfigClient c = Jnpc.root();
    assertEquals(0, ConfigClient.status(c.request(18, new Object[0])));
    assertEquals(head + "Dummy: Controller Initialization Completed", trap(udp));

    // set while running without a comma: severity 0, as at a start
    DatagramSocket udp2 = new DatagramSocket(162, InetAddress.getByName("127.0.0.2"));
    udp2.setSoTimeout(15000);
    assertEquals(0, c.set("SNMP_RECIPIENT1", "127.0.0.2"));
    Thread.sleep(1000);
    Jnpc.agent.addEvent(1001, 1, "Fan 1 slow");
    assertEquals(head + "Fan 1 slow", trap(udp2));
  }

  // the trap's fields, space separated; its time stamp must be the few seconds JNPC has run
  static String trap(DatagramSocket udp) throws Exception {
    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
    udp.receive(p);
    List v = new ArrayList();
    values(Arrays.copyOf(p.getData(), p.getLength()), 0, p.getLength(), v);
    String s = "";
    for (int i = 0; i < v.size(); i++) {
      byte[] b = (byte[]) v.get(i);
      int tag = b[0] & 0xff;
      if (tag == 0x43) {
        assertTrue(number(b) < 60 * 100, "uptime " + number(b));
        continue;
      }
      s += (s.length() > 0 ? " " : "") + (tag == 2 ? String.valueOf(number(b)) : tag == 4 ? new String(b, 1, b.length - 1)
          : tag == 6 ? oid(b) : InetAddress.getByAddress(Arrays.copyOfRange(b, 1, 5)).getHostAddress());
    }
    return s;
  }

  // the primitive BER values in b[from..to) as tag + contents, constructed ones opened
  static void values(byte[] b, int from, int to, List out) {
    while (from < to) {
      int tag = b[from++] & 0xff, len = b[from++] & 0xff;
      if (len > 0x80)
        for (int n = len - 0x80, i = len = 0; i < n; i++)
          len = len << 8 | b[from++] & 0xff;
      if ((tag & 0x20) != 0)
        values(b, from, from + len, out);
      else {
        byte[] v = Arrays.copyOfRange(b, from - 1, from + len);
        v[0] = (byte) tag;
        out.add(v);
      }
      from += len;
    }
  }

  static long number(byte[] b) {
    long n = 0;
    for (int i = 1; i < b.length; i++)
      n = n << 8 | b[i] & 0xff;
    return n;
  }

  static String oid(byte[] b) {
    String s = (b[1] & 0xff) / 40 + "." + (b[1] & 0xff) % 40;
    long n = 0;
    for (int i = 2; i < b.length; i++) {
      n = n << 7 | b[i] & 0x7f;
      if ((b[i] & 0x80) == 0) {
        s += "." + n;
        n = 0;
      }
    }
    return s;
  }
}
