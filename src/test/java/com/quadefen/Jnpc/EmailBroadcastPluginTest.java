package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// One JNPC with EMAIL and BROADCAST on, an SMTP server with AUTH LOGIN on 127.0.0.1:25, and a
// portmapper (127.0.0.1:111) and rwalld answering Sun RPC on UDP as rpcbind and rwalld do
public class EmailBroadcastPluginTest {
  static SmtpServer smtp;
  static ConfigClient root;
  /**
   * Synchronized because the rwalld thread adds to it while tests read it.
   */
  static List walls = Collections.synchronizedList(new ArrayList());
  static int wallPort;

  @BeforeAll
  static void start() throws Exception {
    smtp = new SmtpServer(25, "am5wYw==\nc2VjcmV0");
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    DatagramSocket rwalld = null;
    // a port whose every byte has its top bit set: XdrGetLong must mask each byte
    for (int k = 0; rwalld == null; k++)
      try {
        // k = 0, 1, 2 give 0x8080, 0x8181, 0x8282, so both bytes of the port stay at 0x80 or
        // above; a port already in use moves on to the next.
        rwalld = new DatagramSocket(0x8080 + k * 0x101, lo);
      }
      catch (java.net.BindException e) {}
    // The portmapper's result is rwalld's port, and rwalld answers with 0.
    rpc(new DatagramSocket(111, lo), 100000, 3, rwalld.getLocalPort());
    rpc(rwalld, 100008, 2, 0);
    Jnpc.startConnected(new String[] { "EMAIL_ENABLED=Enable", "EMAIL_SEVERITY=1", "EMAIL_SUBJECT=RAID Event",
        "EMAIL_SENDER_MAIL_BOX=jnpc@t.example", "EMAIL_SMTP_SERVER=127.0.0.1", "EMAIL_SMTP_ACCOUNT=jnpc",
        "EMAIL_SMTP_PASSWORD=secret", "EMAIL_RECIPIENT1=a@t.example,1", "EMAIL_RECIPIENT2=b@t.example,3",
        "BROADCAST_ENABLED=Enable", "BROADCAST_SEVERITY=1", "BROADCAST_RECIPIENT1=127.0.0.1,1" });
    root = Jnpc.root();
  }

  // answers big-endian calls to program prog, procedure proc with result; the portmapper only
  // for GETPORT of rwall (100008), rwalld keeps the wall text
  static void rpc(DatagramSocket s, int prog, int proc, int result) {
    Thread t = new Thread(() -> {
      try {
        while (true) {
          DatagramPacket p = new DatagramPacket(new byte[600], 600);
          s.receive(p);
          ByteBuffer in = ByteBuffer.wrap(p.getData());
          // Fixed big-endian words of the call are checked: program at 12, procedure at 20, and
          // for the portmapper the program asked about at 40; anything else is dropped unanswered.
          if (in.getInt(12) != prog || in.getInt(20) != proc || (prog == 100000 && in.getInt(40) != 100008))
            continue;
          if (prog == 100008) {
            wallPort = p.getPort();
            // For rwall, the text length is at 40 and the text starts at 44.
            walls.add(new String(p.getData(), 44, in.getInt(40)));
          }
          // The 28-byte reply is the call's xid, then 1, then four zero words, with result as the
          // last word.
          byte[] reply = ByteBuffer.allocate(28).putInt(in.getInt(0)).putInt(1).putInt(0).putInt(0).putInt(0)
              .putInt(0).putInt(result).array();
          s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        }
      }
      catch (Exception e) {}
    });
    // A daemon thread so the endless loop does not keep the JVM alive; any exception ends it
    // quietly.
    t.setDaemon(true);
    t.start();
  }

  static List mails(String body) {
    ArrayList rc = new ArrayList();
    // Holds the lock of smtp.mails while scanning, and matches a body only as a whole line.
    synchronized (smtp.mails) {
      for (int i = 0; i < smtp.mails.size(); i++)
        if (((String) smtp.mails.get(i)).contains("\n" + body + "\n"))
          rc.add(smtp.mails.get(i));
    }
    return rc;
  }

  static String mail(String rcpt, String body) {
    // The literal parts are quoted, and only the date and time are free, matched by [^\n]+; the
    // lines must appear in exactly this order.
    return Pattern.quote("EHLO jnpc\nAUTH LOGIN\nMAIL FROM: <jnpc@t.example>\nRCPT TO: <" + rcpt
        + ">\nSubject: RAID Event, Name:CtlA, UID 1001, IP 127.0.0.1, date/time ") + "[^\n]+"
        + Pattern.quote("\n\n" + body + "\n\n");
  }

  // a severity 3 event goes to the recipients of severity 1 and of 3, each in a mail of its
  // own; the dummy event (severity 1) only to the one of severity 1
  @Test
  void eventAndDummyMailed() throws Exception {
    Jnpc.agent.addEvent(1001, 3, "Disk 3 failed");
    // RECIPIENT1 has severity 1 and RECIPIENT2 has 3, so a severity 3 event reaches both.
    assertTrue(Jnpc.waitFor(() -> mails("Disk 3 failed").size() == 2, 20000), smtp.mails.toString());
    List m = mails("Disk 3 failed");
    // The mails differ first at the RCPT line, so sorting puts a@ before b@.
    Collections.sort(m);
    assertTrue(((String) m.get(0)).matches(mail("a@t.example", "Disk 3 failed")), m.toString());
    assertTrue(((String) m.get(1)).matches(mail("b@t.example", "Disk 3 failed")), m.toString());

    String dummy = "Dummy: Controller Initialization Completed";
    assertEquals(0, ConfigClient.status(root.request(18, new Object[0])));
    assertTrue(Jnpc.waitFor(() -> mails(dummy).size() == 1, 20000), smtp.mails.toString());
    // A further second lets a late second mail show up before the count is checked.
    Thread.sleep(1000);
    m = mails(dummy);
    assertEquals(1, m.size(), m.toString());
    assertTrue(((String) m.get(0)).matches(mail("a@t.example", dummy)), m.toString());
  }

  @Test
  void eventWalled() throws Exception {
    Jnpc.agent.addEvent(1001, 2, "Fan 2 stopped");
    // Wall text is the controller name, its id and the event text.
    assertTrue(Jnpc.waitFor(() -> walls.contains("Name:CtlA, ID 1001, Fan 2 stopped"), 20000), walls.toString());
    assertTrue(wallPort >= 600 && wallPort <= 1023, "from port " + wallPort); // a privileged port
  }

  // a peer that answers with another transaction id: given up after DEF_TRANS_TIME_OUT seconds
  @Test
  void wallAfterPeerWithWrongXid() throws Exception {
    DatagramSocket s = new DatagramSocket(111, InetAddress.getByName("127.0.0.2"));
    Thread t = new Thread(() -> {
      try {
        while (true) {
          DatagramPacket p = new DatagramPacket(new byte[600], 600);
          s.receive(p);
          Thread.sleep(100);
          // The reply is sent after a delay with xid + 1, so it never matches the call.
          byte[] reply = ByteBuffer.allocate(28).putInt(ByteBuffer.wrap(p.getData()).getInt(0) + 1).putInt(1).array();
          s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        }
      }
      catch (Exception e) {}
    });
    t.setDaemon(true);
    t.start();
    Object b = NpcMain.m_serviceMap.get("BROADCAST");
    // Reflection lowers the BROADCAST service's timeout to 1 so the wrong-xid peer is given up
    // quickly.
    Field f = b.getClass().getDeclaredField("DEF_TRANS_TIME_OUT");
    f.setAccessible(true);
    f.setInt(b, 1);
    assertEquals(0, root.set("BROADCAST_RECIPIENT2", "127.0.0.2,1"));
    Thread.sleep(1000);
    Jnpc.agent.addEvent(1001, 1, "Fan 4 hot");
    Jnpc.agent.addEvent(1001, 1, "Fan 4 cool");
    assertTrue(Jnpc.waitFor(() -> walls.contains("Name:CtlA, ID 1001, Fan 4 cool"), 20000), walls.toString());
    assertEquals(0, root.delete("BROADCAST_RECIPIENT2"));
  }

  // the server closes the connection in AUTH: that mail fails, the next one is sent
  @Test
  void mailAfterServerClosedInAuth() throws Exception {
    ServerSocket bad = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.2"));
    // accept gives up after 20 s if JNPC never connects.
    bad.setSoTimeout(20000);
    assertEquals(0, root.set("EMAIL_SMTP_SERVER", "127.0.0.2"));
    Thread.sleep(1000);
    Jnpc.agent.addEvent(1001, 1, "Fan 5 slow");
    Socket s = bad.accept();
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
    out.print("220 x\r\n");
    out.flush();
    // The EHLO line is read and dropped.
    in.readLine();
    out.print("250 AUTH LOGIN\r\n");
    out.flush();
    assertEquals("AUTH LOGIN", in.readLine());
    // The connection closes while the client is in AUTH LOGIN, which is the failure under test.
    s.close();
    bad.close();
    // Back to the working server, where the next event must be mailed exactly once.
    assertEquals(0, root.set("EMAIL_SMTP_SERVER", "127.0.0.1"));
    Thread.sleep(1000);
    Jnpc.agent.addEvent(1001, 1, "Fan 5 ok");
    assertTrue(Jnpc.waitFor(() -> mails("Fan 5 ok").size() == 1, 20000), smtp.mails.toString());
  }

  // a program in ./plugin with a receiver runs on each event with the event's arguments
  @Test
  void pluginRunsOnEvent() throws Exception {
    File out = new File("plugin.out").getAbsoluteFile();
    File script = new File("plugin/p.sh");
    // Each run appends its arguments as one line to plugin.out.
    java.nio.file.Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> " + out + "\n").getBytes());
    script.setExecutable(true);
    // Description "test", label "logr" and program "p.sh", each 4 bytes long.
    assertEquals(0, ConfigClient.status(root.request(81, new Object[] { new Integer(4), new Integer(4),
        new Integer(4), "testlogrp.sh" })));
    // Adds receivers "ops" and "dev" under label "logr".
    assertEquals(0, ConfigClient.status(root.request(83, new Object[] { new Integer(4), new Integer(3), "logrops" })));
    assertEquals(0, ConfigClient.status(root.request(83, new Object[] { new Integer(4), new Integer(3), "logrdev" })));
    Jnpc.agent.addEvent(1001, 2, "Battery low");
    // one run a receiver
    String line = "uid=1001 model=FalconRAID ip=127.0.0.1 ctrlName=CtlA severity=2 evtStr=\"Battery low\" recv=\"";
    assertTrue(Jnpc.waitFor(() -> {
      try {
        // Expects one line per receiver, each ending with that receiver's name; a failed read
        // counts as not yet.
        return Jnpc.read(out.getPath()).contains(line + "ops\"\n") && Jnpc.read(out.getPath()).contains(line + "dev\"\n");
      }
      catch (Exception e) {
        return false;
      }
    }, 20000), Jnpc.read(out.getPath()));
  }
}
