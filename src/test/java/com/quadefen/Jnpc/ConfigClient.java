/*
 * Speaks JNPC's binary configuration protocol over one TCP socket, for the tests and as a
 * command-line tool. Every message starts with a 4-byte header whose bytes 2 and 3 hold the
 * command, little-endian. request builds a message from typed fields, sends it, and reads the
 * answer through next. next reads exactly one message by knowing each command's length layout. The
 * static helpers decode fields by offset, and main logs in before it runs any other command.
 */
package com.quadefen.Jnpc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A client of JNPC's configuration port (ConfigUpdate, default 58634): one command per call.
 *
 * java com.quadefen.Jnpc.ConfigClient [HOST[:PORT]] USER PASSWORD COMMAND [ARGS]
 *   login | get NAME | set NAME VALUE | delete NAME | status MOD | enable MOD | disable MOD
 *   | modules | controllers | dummy | listen
 * MOD is a module number: 1 LOG, 2 SNMP, 3 EMAIL, 4 BROADCAST, 5 FAX, 6 PAGER, 7 ICQ, 8 MSN, 9 SMS.
 */
public class ConfigClient {
  Socket m_socket;
  DataInputStream m_in;
  OutputStream m_out;

  public ConfigClient(String host, int port) throws IOException {
    m_socket = new Socket(host, port);
    // A reply that does not arrive within 30 seconds makes a read throw SocketTimeoutException
    // instead of blocking forever; listen lifts this.
    m_socket.setSoTimeout(30000);
    m_in = new DataInputStream(m_socket.getInputStream());
    m_out = m_socket.getOutputStream();
  }

  public void close() throws IOException {
    m_socket.close();
  }

  // sends command cmd with the given fields: Integer (2 bytes), Long (4 bytes) or String
  // (its bytes); an int[] {offset} jumps to that offset first
  public byte[] request(int cmd, Object[] fields) throws IOException {
    // Fixed 1024-byte buffer: an offset or field past it throws ArrayIndexOutOfBoundsException,
    // and bytes skipped by a jump stay zero.
    byte[] data = new byte[1024];
    data[1] = 1;
    put(data, cmd, 2, 2);
    int off = 4;
    for (int i = 0; i < fields.length; i++) {
      Object f = fields[i];
      // An int[] only moves the write offset, so a length field can sit at a fixed place; login's
      // {8} puts the password length at 8 after the user length at 4.
      if (f instanceof int[])
        off = ((int[]) f)[0];
      else if (f instanceof Integer) {
        put(data, ((Integer) f).intValue(), off, 2);
        off += 2;
      }
      else if (f instanceof Long) {
        // Only the low 32 bits of the Long are sent.
        put(data, ((Long) f).intValue(), off, 4);
        off += 4;
      }
      else {
        // Uses the platform default charset; the string carries no length of its own, so callers
        // send it as a separate field.
        byte[] b = ((String) f).getBytes();
        System.arraycopy(b, 0, data, off, b.length);
        off += b.length;
      }
    }
    // At least 8 bytes go out, so a request with no fields is the header padded with zeros to 8.
    m_out.write(data, 0, Math.max(off, 8));
    m_out.flush();
    // For notification commands the first message is returned as is; for any other command,
    // notifications are read and dropped until another message or end of stream (null) arrives.
    byte[] reply;
    // notifications (4, 14, 16) may arrive before the answer
    do
      reply = next();
    while (reply != null && cmd != 4 && cmd != 14 && cmd != 16 && (cmdOf(reply) == 4 || cmdOf(reply) == 14 || cmdOf(reply) == 16));
    return reply;
  }

  // the next message from JNPC, or null at end of stream
  public byte[] next() throws IOException {
    // Only a stream ending before the header yields null; an end inside the body throws
    // EOFException from more.
    byte[] head = new byte[4];
    try {
      m_in.readFully(head);
    }
    catch (java.io.EOFException e) {
      return null;
    }
    // The command selects how many more bytes belong to this message; reading too few or too many
    // would misalign every later message.
    int cmd = get(head, 2, 2);
    switch (cmd) {
      case 1: {
        // Command 1 is 10 bytes with a length at 8, then that many bytes plus a second 2-byte
        // length, then that many bytes; lengths 4 and 4 give 10+4+2+4 = 20.
        byte[] m = more(head, 10);
        m = more(m, m.length + get(m, 8, 2) + 2);
        return more(m, m.length + get(m, m.length - 2, 2));
      }
      case 4: {
        byte[] m = more(head, 16);
        return more(m, 16 + get(m, 12, 2));
      }
      case 6: case 7: {
        byte[] m = more(head, 12);
        return more(m, 12 + get(m, 8, 2));
      }
      case 9: {
        byte[] m = more(head, 10);
        // Each counted entry holds four strings; every step reads a 2-byte length, then the bytes
        // it gives.
        for (int i = get(m, 8, 2) * 4; i > 0; i--) {
          m = more(m, m.length + 2);
          m = more(m, m.length + get(m, m.length - 2, 2));
        }
        return m;
      }
      case 10: {
        byte[] m = more(head, 10);
        return more(m, 10 + get(m, 8, 2));
      }
      case 11:
        return more(head, 14);
      case 14: case 16: {
        byte[] m = more(head, 12);
        return more(m, 12 + get(m, 10, 2));
      }
      case 15:
        return head;
      case 5: {
        // no count: take what has arrived
        try {
          // Command 5 has no count, so after 300 ms whatever is buffered is taken as the rest;
          // data arriving later is read as the start of the next message.
          Thread.sleep(300);
        }
        catch (InterruptedException e) {}
        return more(head, 4 + m_in.available());
      }
      case 80: case 85: case 86: {
        byte[] m = more(head, 10);
        // Same layout as command 9, with one string per counted item, or three for command 85.
        for (int i = get(m, 8, 2) * (cmd == 85 ? 3 : 1); i > 0; i--) {
          m = more(m, m.length + 2);
          m = more(m, m.length + get(m, m.length - 2, 2));
        }
        return m;
      }
      default:
        // Any other command is taken to be 8 bytes long.
        return more(head, 8);
    }
  }

  /**
   * Grows m to len bytes and reads only the missing tail; a len below m.length truncates without
   * reading.
   */
  byte[] more(byte[] m, int len) throws IOException {
    byte[] rc = new byte[len];
    System.arraycopy(m, 0, rc, 0, Math.min(m.length, len));
    if (len > m.length)
      m_in.readFully(rc, m.length, len - m.length);
    return rc;
  }

  public int login(String user, String password) throws IOException {
    return status(request(1, new Object[] { new Integer(user.length()), new int[] { 8 },
        new Integer(password.length()), new int[] { 12 }, user, password }));
  }

  public int set(String name, String value) throws IOException {
    // Four zero bytes at 4, name length at 8, value length at 12, then name and value from 16.
    return status(request(8, new Object[] { new Long(0), new Integer(name.length()), new int[] { 12 },
        new Integer(value.length()), new int[] { 16 }, name, value }));
  }

  public String get(String name) throws IOException {
    byte[] m = request(7, new Object[] { new Long(0), new Integer(name.length()), new int[] { 12 }, name });
    return new String(m, 12, get(m, 8, 2));
  }

  public int delete(String name) throws IOException {
    // The name length is sent both as the 4-byte field at 4 and as the 2-byte field at 8, with the
    // name from 12.
    return status(request(13, new Object[] { new Long(name.length()), new Integer(name.length()),
        new int[] { 12 }, name }));
  }

  public int moduleStatus(int mod) throws IOException {
    // The module's state comes from bytes 12 and 13 of the reply, not from the status field at 4.
    return get(request(11, new Object[] { new Long(mod) }), 12, 2);
  }

  public int setModule(int mod, boolean enable) throws IOException {
    return status(request(12, new Object[] { new Long(mod), new Integer(enable ? 1 : 0) }));
  }

  // the strings of a reply that lists count (at 8) groups of length-prefixed strings from 10
  public static ArrayList strings(byte[] m) {
    // The count at 8 is not read: strings are taken from 10 until fewer than 2 bytes remain, so
    // bytes 03 00 'o' 'p' 's' give ["ops"]. A length running past the end throws
    // IndexOutOfBoundsException.
    ArrayList rc = new ArrayList();
    for (int off = 10; off + 2 <= m.length; ) {
      int len = get(m, off, 2);
      rc.add(new String(m, off + 2, len));
      off += 2 + len;
    }
    return rc;
  }

  public static int status(byte[] m) {
    return get(m, 4, 2);
  }

  public static int cmdOf(byte[] m) {
    return get(m, 2, 2);
  }

  public static int get(byte[] m, int off, int len) {
    int rc = 0;
    // Little-endian: the last byte is most significant, so bytes 0x0A, 0xE5 give 0xE50A = 58634.
    // With len 4, a top byte of 0x80 or more yields a negative int.
    for (int i = len - 1; i >= 0; i--)
      rc = (rc << 8) | (m[off + i] & 0xff);
    return rc;
  }

  static void put(byte[] m, int value, int off, int len) {
    for (int i = 0; i < len; i++)
      m[off + i] = (byte) (value >> (8 * i));
  }

  // a notification as one line
  public static String describe(byte[] m) {
    switch (cmdOf(m)) {
      case 4:
        return "event " + new String(m, 16, get(m, 12, 2));
      case 14:
        // Controller notice: the name is at 12 with its length at 10, the uid is in bytes 6 to 9,
        // and a state of 1 at 4 means connected.
        return "controller " + new String(m, 12, get(m, 10, 2)) + " uid " + get(m, 6, 4)
            + (get(m, 4, 2) == 1 ? " connected" : " disconnected");
      case 16:
        return "module " + get(m, 4, 4) + (get(m, 8, 2) == 1 ? " online: " : " offline: ")
            + new String(m, 12, get(m, 10, 2));
      default:
        return "command " + cmdOf(m) + " status " + status(m);
    }
  }

  public static void main(String[] argv) throws Exception {
    int a = 0;
    String host = "127.0.0.1";
    int port = 58634;
    // A first argument made only of digits, dots and colons, or one starting with localhost, is
    // the host, which shifts the other arguments by one.
    if (argv[0].matches("[0-9.:]+|localhost.*")) {
      host = argv[0];
      a = 1;
    }
    if (host.indexOf(':') != -1) {
      port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
      host = host.substring(0, host.indexOf(':'));
    }
    ConfigClient c = new ConfigClient(host, port);
    int rc = c.login(argv[a], argv[a + 1]);
    String cmd = argv[a + 2];
    // A refused login exits with 1 before any command runs; the login command itself stops here
    // with 0.
    if (rc != 0 || cmd.equals("login")) {
      System.out.println("login status " + rc);
      System.exit(rc == 0 ? 0 : 1);
    }
    if (cmd.equals("get"))
      System.out.println(argv[a + 3] + "=" + c.get(argv[a + 3]));
    else if (cmd.equals("set"))
      rc = show(c.set(argv[a + 3], argv[a + 4]));
    else if (cmd.equals("delete"))
      rc = show(c.delete(argv[a + 3]));
    else if (cmd.equals("status"))
      System.out.println("module " + argv[a + 3] + " status " + c.moduleStatus(Integer.parseInt(argv[a + 3])));
    else if (cmd.equals("enable") || cmd.equals("disable"))
      rc = show(c.setModule(Integer.parseInt(argv[a + 3]), cmd.equals("enable")));
    else if (cmd.equals("modules")) {
      byte[] m = c.request(5, new Object[0]);
      // After the 8-byte header comes one 4-byte module number per enabled module.
      for (int off = 8; off + 4 <= m.length; off += 4)
        System.out.println("module " + get(m, off, 4) + " enabled");
    }
    else if (cmd.equals("controllers")) {
      ArrayList s = strings(c.request(9, new Object[0]));
      // Strings come in groups of four; an incomplete trailing group is skipped.
      for (int i = 0; i + 3 < s.size(); i += 4)
        System.out.println("model=" + s.get(i) + " name=" + s.get(i + 1) + " uid=" + s.get(i + 2) + " agent=" + s.get(i + 3));
    }
    else if (cmd.equals("dummy"))
      rc = show(status(c.request(18, new Object[0])));
    else if (cmd.equals("listen")) {
      show(status(c.request(3, new Object[0])));
      // No read timeout while listening, so next blocks until a notification arrives or the stream
      // ends.
      c.m_socket.setSoTimeout(0);
      byte[] m;
      while ((m = c.next()) != null)
        System.out.println(describe(m));
    }
    c.close();
    // Commands that leave rc alone, such as get, status, modules, controllers, listen and unknown
    // ones, exit 0 because login succeeded.
    System.exit(rc == 0 ? 0 : 1);
  }

  static int show(int status) {
    System.out.println("status " + status);
    return status;
  }
}
