package standin;

import jaldero.InputMessage;
import jalterix.Agent;
import jalterix.data.Channel;
import jalterix.data.EIObject;
import jalterix.data.PAGE18;
import jalterix.data.PAGE51;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

import tool.Tool;

// Stands in for a RAID controller's management agent (the device JNPC watches on AGENT_PORT):
// answers jalterix.Agent's requests (opcodes in jalterix.Agent) for the controllers named on
// its command line, holding their pages, peripheral status, channels and events in memory.
// Plain TCP on a loopback address (127.0.0.1 unless -host / host says otherwise), no SSL.
//   java -cp target/classes standin.RaidAgent [-port N] [-host ADDR] UID:MODEL:NAME [UID:MODEL:NAME ...]
// Standard input: "event UID SEVERITY TEXT" adds an event and pushes it to the connections
// that registered for UID; "notify UID TYPE" pushes a device notification to every connection.
public class RaidAgent {
  static final int CHANNEL_SIZE = 128;
  ServerSocket server;
  int port;
  public String host = "127.0.0.1";   // the address it listens on; set before start()
  ArrayList controllers = new ArrayList();
  ArrayList conns = new ArrayList();
  volatile boolean closed = false;
  Thread acceptor;

  static class Controller {
    int uid, deviceID, nextSeq = 1;
    byte[] page18 = new byte[108], page51 = new byte[24], peripheral = new byte[16];
    ArrayList channels = new ArrayList();   // of byte[CHANNEL_SIZE]
    ArrayList events = new ArrayList();     // of byte[152]
  }

  // specs: "UID:MODEL:NAME"; port 0 takes a free one (see getPort())
  public RaidAgent(int port, String[] specs) {
    this.port = port;
    for (int i = 0; i < specs.length; i++) {
      String[] s = specs[i].split(":", 3);
      if (s.length != 3)
        throw new IllegalArgumentException("not UID:MODEL:NAME: " + specs[i]);
      controllers.add(newController(Integer.parseInt(s[0]), i + 1, s[1], s[2]));
    }
  }

  static Controller newController(int uid, int deviceID, String model, String name) {
    Controller c = new Controller();
    c.uid = uid;
    c.deviceID = deviceID;
    EIObject p = new PAGE18();
    p.source = c.page18;
    p.setValue("ModelName", model.getBytes());
    p.setValue("ControllerName", name.getBytes());
    // page 5.1 and the peripheral status stay 0: not redundant, slot A, all OK
    // 0: SCSI drive side, IDs 7 / 6
    Channel ch = channel(c, 0, 0, Channel.SCSI, 0);
    ch.setValue("PrimaryControllerDrive-sideChannelSCSIID", 7);
    ch.setValue("SecondaryControllerDrive-sideSCSIID", 6);
    ch.setValue("ChannelSCSIIDBitmap", 0x400080);
    ch.setValue("MaxSupportedSCSIID", 15);
    ch.setValue("MaxSupportedSCSILUNperID", 7);
    ch.setValue("CurrentSync.TransferPeriod", 10);
    ch.setValue("CurrentSync.TransferOffset", 31);
    ch.setValue("CurrentDataTransferWidthIndex", 1);
    // 1: fibre host side, IDs from 16: primary 16, secondary 17
    ch = channel(c, 1, 1, Channel.FIBER, 1);
    ch.setValue("FibreHostChannelIDBase", 0x20);
    ch.setValue("ChannelSCSIIDBitmap", 0x020001);
    ch.setValue("MaxSupportedSCSIID", 125);
    ch.setValue("MaxSupportedSCSILUNperID", 31);
    ch.setValue("SupportedTransferSpeed", 2);
    // 2 and 3: the host and drive sides of a network channel, static IP
    ch = channel(c, 2, 2, Channel.Network, 1);
    ch.setValue("chipmacaddress", new byte[] {0x00, (byte) 0xd0, 0x23, 0, (byte) (uid >> 8), (byte) uid});
    ch.setValue("StaticIPAddressEntryListOffset", 66);
    ch.setValue("StaticIPAddressEntryListLength", 12);
    System.arraycopy(new byte[] {10, 0, 0, (byte) (deviceID + 10), (byte) 255, (byte) 255, (byte) 255, 0,
        10, 0, 0, 1}, 0, ch.source, 66, 12);
    ch = channel(c, 2, 3, Channel.Network, 0);
    ch.setValue("CurrentNegotiatedTransferSpeed", 10);
    return c;
  }

  static Channel channel(Controller c, int logical, int physical, int type, int mode) {
    Channel ch = new Channel(new byte[CHANNEL_SIZE], null);
    ch.setValue("logicalchannelnumber", logical);
    ch.setValue("physicalchannelnumber", physical);
    ch.setValue("channeltype", type);
    ch.setValue("ChannelModeFlags", mode);
    ch.setValue("MaximumTagCount", 256);
    ch.setValue("DefaultTagCount", 32);
    ch.setValue("MaximumSync.TransferPeriod", 10);
    ch.setValue("MaximumSync.TransferOffset", 31);
    ch.setValue("MininumSync.TransferPeriod", 100);
    ch.setValue("MininumSync.TransferOffset", 1);
    ch.setValue("DefaultSync.TransferPeriod", 10);
    ch.setValue("DefaultSync.TransferOffset", 31);
    ch.setValue("MaximumDataTransferWidthIndex", 1);
    ch.setValue("DefaultDataTransferWidthIndex", 1);
    c.channels.add(ch.source);
    return ch;
  }

  public void start() throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName(host));
    port = server.getLocalPort();
    Thread t = new Thread("RaidAgent accept") {
      public void run() {
        while (!closed) {
          try {
            Conn c = new Conn(server.accept());
            synchronized (conns) {
              if (closed) {
                c.so.close();
                break;
              }
              conns.add(c);
            }
            c.start();
          }
          catch (IOException e) {}
        }
      }
    };
    t.setDaemon(true);
    t.start();
    acceptor = t;
  }

  public int getPort() {
    return port;
  }

  // stops listening and drops every connection
  public void close() {
    closed = true;
    try {
      if (server != null)
        server.close();
      // the port is free only once the accept thread has left accept()
      if (acceptor != null)
        acceptor.join(2000);
    }
    catch (IOException e) {}
    catch (InterruptedException e) {}
    synchronized (conns) {
      for (Iterator i = conns.iterator(); i.hasNext(); )
        ((Conn) i.next()).close();
      conns.clear();
    }
  }

  // adds an event (severity 1..3) to the controller and pushes it; returns its index
  public int addEvent(int uid, int severity, String text) {
    byte[] e = new byte[152];
    byte[] push;
    int index;
    synchronized (this) {
      Controller c = find(uid);
      if (c == null)
        throw new IllegalArgumentException("no controller " + uid);
      if (severity < 1 || severity > 3)
        throw new IllegalArgumentException("severity is 1..3: " + severity);
      Calendar now = Calendar.getInstance();
      Tool.setValue(e, c.nextSeq++, 0, 4);
      Tool.setValue(e, 1, 4, 2);
      e[7] = (byte) severity;
      Tool.setValue(e, now.get(Calendar.YEAR), 8, 2);
      e[10] = (byte) (now.get(Calendar.MONTH) + 1);
      e[11] = (byte) now.get(Calendar.DAY_OF_MONTH);
      e[12] = (byte) now.get(Calendar.HOUR_OF_DAY);
      e[13] = (byte) now.get(Calendar.MINUTE);
      e[14] = (byte) now.get(Calendar.SECOND);
      for (int i = 0; i < text.length() && i < 136; i++)
        e[16 + i] = (byte) text.charAt(i);
      index = c.events.size();
      c.events.add(e);
      byte[] d = new byte[8 + 4 + 152];
      Tool.setValue(d, uid, 0, 4);
      Tool.setValue(d, 1, 4, 4);
      Tool.setValue(d, index, 8, 4);
      System.arraycopy(e, 0, d, 12, 152);
      push = Agent.frame(Agent.OP_PUSH_EVENTS, Agent.DIR_PUSH, Agent.ST_OK, d);
    }
    sendAll(push, new Integer(uid));
    return index;
  }

  // pushes a device notification (e.g. type 6: redundancy) to every connection
  public void pushNotify(int uid, int type) {
    byte[] d = new byte[8];
    Tool.setValue(d, uid, 0, 4);
    Tool.setValue(d, type, 4, 4);
    sendAll(Agent.frame(Agent.OP_PUSH_NOTIFY, Agent.DIR_PUSH, Agent.ST_OK, d), null);
  }

  // to the connections registered for uid, or all when it is null
  void sendAll(byte[] frame, Integer uid) {
    ArrayList to = new ArrayList();
    synchronized (conns) {
      for (Iterator i = conns.iterator(); i.hasNext(); ) {
        Conn c = (Conn) i.next();
        synchronized (c) {
          if (uid == null ? c.login : c.registered.contains(uid))
            to.add(c);
        }
      }
    }
    for (Iterator i = to.iterator(); i.hasNext(); )
      ((Conn) i.next()).send(frame);
  }

  Controller find(int uid) {
    for (Iterator i = controllers.iterator(); i.hasNext(); ) {
      Controller c = (Controller) i.next();
      if (c.uid == uid)
        return c;
    }
    return null;
  }

  class Conn extends Thread {
    Socket so;
    OutputStream out;
    boolean login = false;
    HashSet registered = new HashSet();

    Conn(Socket so) throws IOException {
      super("RaidAgent " + so.getRemoteSocketAddress());
      setDaemon(true);
      this.so = so;
      out = new BufferedOutputStream(so.getOutputStream());
    }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
        while (true) {
          InputMessage m = Agent.readFrame(in);
          int op = m.getValue(2);
          byte[] reply;
          if (m.checkHeaderCRC() != Agent.ST_OK)
            reply = Agent.frame(op, Agent.DIR_REPLY, Agent.ST_BAD_CRC, null);
          else
            reply = answer(op, Agent.data(m));
          send(reply);
        }
      }
      catch (IOException e) {}
      close();
      synchronized (conns) {
        conns.remove(this);
      }
    }

    synchronized void send(byte[] frame) {
      try {
        out.write(frame);
        out.flush();
      }
      catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        so.close();
      }
      catch (IOException e) {}
    }

    byte[] answer(int op, byte[] d) {
      int status = Agent.ST_OK;
      byte[] rc = null;
      synchronized (RaidAgent.this) {
        Controller c = d.length >= 4 ? find(Tool.getInt(d, 0, 4)) : null;
        if (op == Agent.OP_LOGIN) {
          synchronized (this) {
            login = true;
          }
        }
        else if (!login)
          status = Agent.ST_NO_LOGIN;
        else if (op == Agent.OP_GET_DEVICES) {
          rc = new byte[controllers.size() * 8];
          for (int i = 0; i < controllers.size(); i++) {
            Tool.setValue(rc, ((Controller) controllers.get(i)).uid, i * 8, 4);
            Tool.setValue(rc, ((Controller) controllers.get(i)).deviceID, i * 8 + 4, 4);
          }
        }
        else if (op < Agent.OP_GET_OBJECT || op > Agent.OP_PING)
          status = Agent.ST_UNKNOWN_OP;
        else if (c == null || d.length < 8 && op != Agent.OP_REGISTER && op != Agent.OP_PING)
          status = Agent.ST_NONE;
        else if (op == Agent.OP_REGISTER) {
          rc = new byte[4];
          Tool.setValue(rc, c.events.size(), 0, 4);
          synchronized (this) {
            registered.add(new Integer(c.uid));
          }
        }
        else if (op == Agent.OP_GET_EVENT) {
          int i = Tool.getInt(d, 4, 4);
          if (i < 0 || i >= c.events.size())
            status = Agent.ST_NONE;
          else
            rc = (byte[]) c.events.get(i);
        }
        else if (op == Agent.OP_GET_OBJECT) {
          rc = object(c, Tool.getInt(d, 4, 2), Tool.getInt(d, 6, 2));
          if (rc == null)
            status = Agent.ST_NONE;
        }
        else if (op != Agent.OP_PING) {
          int chl = Tool.getInt(d, 4, 2);
          if (op == Agent.OP_GET_HOST_ID)
            rc = hostIds(c, chl, Tool.getInt(d, 6, 2));
          else if (chl >= c.channels.size())
            status = Agent.ST_NONE;
          else if (op == Agent.OP_SET_CHANNEL_PARAM)
            status = setParameter((byte[]) c.channels.get(chl), d);
          else
            status = setScsiIds((byte[]) c.channels.get(chl), d);
        }
      }
      return Agent.frame(op, Agent.DIR_REPLY, status, rc);
    }
  }

  static byte[] object(Controller c, int type, int index) {
    if (type == Agent.OBJ_PAGE && index == 0x108)
      return c.page18;
    if (type == Agent.OBJ_PAGE && index == 0x501)
      return c.page51;
    if (type == Agent.OBJ_PERIPHERAL && index == 0)
      return c.peripheral;
    if (type == Agent.OBJ_CHANNEL && index < c.channels.size())
      return (byte[]) c.channels.get(index);
    return null;
  }

  // the fibre host channels with that logical number: one row each
  static byte[] hostIds(Controller c, int logical, int type) {
    ArrayList rows = new ArrayList();
    for (int i = 0; i < c.channels.size(); i++) {
      Channel ch = new Channel((byte[]) c.channels.get(i), null);
      if (ch.getLogicalChannelNumber() == logical && ch.getChannelType() == Channel.FIBER
          && ch.getDriveHostMode() == 1) {
        byte[] row = new byte[20];
        Tool.setValue(row, i, 0, 4);
        byte[] wwn = {0x20, 0, 0, (byte) 0xd0, 0x23, (byte) (c.uid >> 16), (byte) (c.uid >> 8), (byte) c.uid};
        System.arraycopy(wwn, 0, row, 4, 8);
        wwn[0] = 0x21;
        wwn[1] = (byte) i;
        System.arraycopy(wwn, 0, row, 12, 8);
        rows.add(row);
      }
    }
    if (rows.isEmpty())
      return null;
    byte[] rc = new byte[rows.size() * 20];
    for (int i = 0; i < rows.size(); i++)
      System.arraycopy((byte[]) rows.get(i), 0, rc, i * 20, 20);
    return rc;
  }

  static int setParameter(byte[] chl, byte[] d) {
    if (d.length < 16)
      return Agent.ST_BAD_PARAM;
    int off = Tool.getInt(d, 6, 2), len = Tool.getInt(d, 8, 4);
    if (len < 1 || len > 4 || off + len > chl.length)
      return Agent.ST_BAD_PARAM;
    Tool.setValue(chl, Tool.getLong(d, 12, 4), off, len);
    return Agent.ST_OK;
  }

  // primary IDs into bits 0..15 of the ID bitmap, secondary into 16..31, counted from the fibre base
  static int setScsiIds(byte[] chl, byte[] d) {
    Channel ch = new Channel(chl, null);
    int base = ch.getFiberHostIDBase(), np = d[6] & 0xff, ns = d[7] & 0xff;
    if (d.length < 8 + np + ns)
      return Agent.ST_BAD_PARAM;
    long map = 0;
    for (int i = 0; i < np + ns; i++) {
      int bit = (d[8 + i] & 0xff) - base;
      if (bit < 0 || bit > 15)
        return Agent.ST_BAD_PARAM;
      map |= 1L << (bit + (i < np ? 0 : 16));
    }
    ch.setValue("ChannelSCSIIDBitmap", (ch.getIDBitmap() & ~0xffffffffL) | map);
    return Agent.ST_OK;
  }

  public static void main(String[] args) throws IOException {
    int port = 58632, first = 0;
    String host = "127.0.0.1";
    for (; args.length > first + 1 && args[first].startsWith("-"); first += 2) {
      if (args[first].equals("-port"))
        port = Integer.parseInt(args[first + 1]);
      else if (args[first].equals("-host"))
        host = args[first + 1];
      else
        break;
    }
    if (args.length <= first) {
      System.err.println("usage: standin.RaidAgent [-port N] [-host ADDR] UID:MODEL:NAME [UID:MODEL:NAME ...]");
      System.exit(2);
    }
    String[] specs = new String[args.length - first];
    System.arraycopy(args, first, specs, 0, specs.length);
    RaidAgent agent = new RaidAgent(port, specs);
    agent.host = host;
    agent.start();
    System.out.println("RaidAgent listening on " + host + ":" + agent.getPort());
    BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = r.readLine()) != null) {
      String[] w = line.trim().split("\\s+", 4);
      try {
        if (w[0].equals("event") && w.length >= 3)
          System.out.println("event " + w[1] + " index "
              + agent.addEvent(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : ""));
        else if (w[0].equals("notify") && w.length == 3)
          agent.pushNotify(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        else if (w[0].length() > 0)
          System.out.println("commands: event UID SEVERITY TEXT | notify UID TYPE");
      }
      catch (RuntimeException e) {
        System.out.println(e.getMessage());
      }
    }
    // standard input closed: go on serving until killed
    try {
      Thread.sleep(Long.MAX_VALUE);
    }
    catch (InterruptedException e) {}
  }
}
