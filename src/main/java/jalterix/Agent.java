package jalterix;

import jaldero.InputMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.CRC32;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tool.Tool;

// One connection to a RAID controller's management agent (standin.RaidAgent stands in for one).
// The frame is jaldero's: a 40-byte header (magic 44794 at 0, header length 40 at 2, opcode at 4,
// direction at 8, status at 16, data length at 20), the data from 40, the CRC32 in the last 4 bytes.
// All numbers little-endian. One request at a time; pushes may come in between.
public class Agent {
  // opcodes: request data / reply data
  public static final int OP_LOGIN = 1;             // type(1) / -
  public static final int OP_GET_DEVICES = 2;       // - / n * (uid(4) deviceID(4))
  public static final int OP_GET_OBJECT = 3;        // uid(4) objType(2) index(2) / the object's bytes
  public static final int OP_SET_CHANNEL_PARAM = 4; // uid(4) channel(2) offset(2) len(4) value(4) / -
  public static final int OP_SET_SCSI_IDS = 5;      // uid(4) channel(2) nPrimary(1) nSecondary(1) ids(1 each) / -
  public static final int OP_GET_HOST_ID = 6;       // uid(4) logicalChannel(2) type(2) / n * (id(4) WWNN(8) WWPN(8))
  public static final int OP_REGISTER = 7;          // uid(4) / event count(4); the agent then pushes new events
  public static final int OP_GET_EVENT = 8;         // uid(4) index(4) / event(152)
  public static final int OP_PING = 9;              // uid(4) / -
  public static final int OP_PUSH_EVENTS = 10;      // pushed: uid(4) n(4) n * (index(4) event(152))
  public static final int OP_PUSH_NOTIFY = 11;      // pushed: uid(4) type(4)
  // object types of OP_GET_OBJECT (EIObject.type); a page's index is page << 8 | subpage,
  // a channel's its position in the agent's list
  public static final int OBJ_PAGE = 1;
  public static final int OBJ_CHANNEL = 10;
  public static final int OBJ_PERIPHERAL = 11;
  // direction at 8
  public static final int DIR_REQUEST = 0;
  public static final int DIR_REPLY = 1;
  public static final int DIR_PUSH = 2;
  // status at 16
  public static final int ST_OK = 350;
  public static final int ST_NONE = 349;       // no such device, object or event
  public static final int ST_UNKNOWN_OP = 348;
  public static final int ST_NO_LOGIN = 345;
  public static final int ST_BAD_CRC = 352;
  public static final int ST_BAD_PARAM = 357;
  public static final int MAGIC = 44794;
  static final int TIMEOUT = 10000;

  public String ip;
  public int port;
  public boolean useSSL;
  public volatile boolean IO_DOWN = false;
  public long curEvtIndex;
  public ArrayList devices = new ArrayList();
  byte type;
  Device owner;     // the connected device this connection's pushes go to
  Socket so;
  DataInputStream in;
  OutputStream out;
  volatile boolean closed = false;
  InputMessage reply;
  Object reqLock = new Object();
  LinkedList pushes = new LinkedList();
  Thread dispatcher;

  /**
   * If the connect fails, IO_DOWN is set and no reader starts, so every request throws
   * AgentException.
   */
  public Agent(String ip, int port, byte type, boolean useSSL) {
    this.ip = ip;
    this.port = port;
    this.type = type;
    this.useSSL = useSSL;
    try {
      Socket s = new Socket();
      s.connect(new InetSocketAddress(ip, port), TIMEOUT);
      if (useSSL) {
        // autoClose true: closing the SSL socket also closes the plain one beneath it.
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, ip, port, true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");   // the certificate must name the agent's address
        ssl.setSSLParameters(params);
        s = ssl;
      }
      so = s;
      in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
      out = new BufferedOutputStream(so.getOutputStream());
    }
    catch (IOException e) {
      IO_DOWN = true;
      return;
    }
    Thread t = new Thread("agent " + ip + ":" + port) {
      public void run() {
        readLoop();
      }
    };
    // Daemon, so an open connection does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  public void login() throws AgentException, EIException {
    request(OP_LOGIN, new byte[] {type});
  }

  public void getAllComm() throws AgentException, EIException {
    byte[] data = request(OP_GET_DEVICES, null);
    devices.clear();
    // A null reply (ST_NONE) leaves the list empty, and a tail shorter than 8 bytes is ignored: 20
    // bytes give 2 devices.
    for (int i = 0; data != null && i + 8 <= data.length; i += 8)
      devices.add(new Device(this, Tool.getInt(data, i, 4), Tool.getInt(data, i + 4, 4)));
  }

  public void close() {
    // Set before drop, so the reader does not report this loss to the owner.
    closed = true;
    drop();
  }

  // sends a request and waits for its reply: the reply's data, or null when the agent has no such thing
  public byte[] request(int opcode, byte[] data) throws AgentException, EIException {
    // reqLock lets one request run at a time, so one reply slot is enough. The reader only takes
    // this, so waiting here while holding reqLock does not block it.
    synchronized (reqLock) {
      synchronized (this) {
        if (IO_DOWN)
          throw new AgentException("agent " + ip + ":" + port + " is not connected");
        // A reply left over from before must not be taken as this request's.
        reply = null;
      }
      try {
        out.write(frame(opcode, DIR_REQUEST, 0, data));
        out.flush();
      }
      catch (IOException e) {
        drop();
        throw new AgentException("agent " + ip + ":" + port + ": " + e);
      }
      InputMessage m;
      long end = System.currentTimeMillis() + TIMEOUT;
      synchronized (this) {
        long left;
        // Loops on spurious wakeups and ends at a reply, at the loss of the connection, or after
        // TIMEOUT ms.
        while (reply == null && !IO_DOWN && (left = end - System.currentTimeMillis()) > 0) {
          try {
            wait(left);
          }
          catch (InterruptedException e) {
            // An interrupt ends the wait; m is then null and the connection is dropped.
            break;
          }
        }
        m = reply;
        reply = null;
      }
      // No reply, or a reply for another opcode, puts the stream out of step, so later replies
      // could not be matched and the connection goes.
      if (m == null || Tool.getInt(m.msg, 4, 2) != opcode) {
        drop();
        throw new AgentException("agent " + ip + ":" + port + " did not answer");
      }
      int status = Tool.getInt(m.msg, 16, 2);
      // ST_NONE is an answer, not an error: the caller gets null.
      if (status == ST_NONE)
        return null;
      if (status != ST_OK)
        throw new EIException("agent " + ip + ":" + port + ": opcode " + opcode + " status " + status);
      return data(m);
    }
  }

  // marks the connection down and closes it; the reader then reports the loss unless close() did it
  void drop() {
    synchronized (this) {
      IO_DOWN = true;
      // Wakes a waiting request, so it fails now rather than at its timeout.
      notifyAll();
    }
    try {
      // Closing the socket ends the reader's blocking read with an IOException.
      if (so != null)
        so.close();
    }
    catch (IOException e) {}
  }

  void readLoop() {
    try {
      while (true) {
        InputMessage m = readFrame(in);
        // Any result other than ST_OK ends the loop and drops the connection.
        if (m.checkHeaderCRC() != ST_OK)
          break;
        if (m.msg[8] == DIR_PUSH) {
          dispatch(m);
        }
        else {
          synchronized (this) {
            // A reply nobody waits for is overwritten by the next one or cleared by the next
            // request.
            reply = m;
            notifyAll();
          }
        }
      }
    }
    catch (IOException e) {}
    drop();
    // The null is queued behind earlier pushes, so the owner learns of the loss after all of them.
    if (!closed)
      dispatch(null);
  }

  // pushes reach the owner in order on their own thread, so that it may send requests meanwhile;
  // null: the connection is lost
  void dispatch(InputMessage m) {
    synchronized (pushes) {
      // Queued under the lock, so delivery keeps arrival order with one dispatcher at a time.
      pushes.addLast(m);
      pushes.notify();
      if (dispatcher != null)
        return;
      dispatcher = new Thread("agent push " + ip + ":" + port) {
        public void run() {
          dispatchLoop();
        }
      };
      dispatcher.setDaemon(true);
      dispatcher.start();
    }
  }

  void dispatchLoop() {
    while (true) {
      InputMessage m;
      synchronized (pushes) {
        while (pushes.isEmpty()) {
          // The thread ends only when the queue is empty and the connection down, so the final
          // null is delivered first. drop does not notify pushes, so the 1 s wait rechecks
          // IO_DOWN.
          if (IO_DOWN) {
            // Cleared under the lock, so a later dispatch starts a new thread.
            dispatcher = null;
            return;
          }
          try {
            pushes.wait(1000);
          }
          catch (InterruptedException e) {}
        }
        m = (InputMessage) pushes.removeFirst();
      }
      try {
        // With no owner, pushes are taken off the queue and discarded.
        if (owner != null)
          owner.pushed(m);
      }
      catch (RuntimeException e) {
        // An owner's failure is printed and does not stop later pushes.
        e.printStackTrace();
      }
    }
  }

  public static byte[] frame(int opcode, int direction, int status, byte[] data) {
    int len = data == null ? 0 : data.length;
    // 40 header bytes, the data, then 4 CRC bytes: 8 data bytes make a 52-byte frame.
    byte[] rc = new byte[44 + len];
    Tool.setValue(rc, MAGIC, 0, 2);
    Tool.setValue(rc, 40, 2, 2);
    Tool.setValue(rc, opcode, 4, 2);
    rc[8] = (byte) direction;
    Tool.setValue(rc, status, 16, 2);
    Tool.setValue(rc, len, 20, 4);
    if (len > 0)
      System.arraycopy(data, 0, rc, 40, len);
    CRC32 crc = new CRC32();
    // The CRC covers header and data, not its own 4 bytes.
    crc.update(rc, 0, 40 + len);
    Tool.setValue(rc, crc.getValue(), 40 + len, 4);
    return rc;
  }

  // reads one frame; IOException at the end of the stream or on a header that is not a frame's
  public static InputMessage readFrame(DataInputStream in) throws IOException {
    byte[] head = new byte[40];
    in.readFully(head);
    int len = Tool.getInt(head, 20, 4);
    // A wrong magic or header length means the stream is out of step; the 1 MiB bound keeps a bad
    // length from forcing a huge allocation.
    if (Tool.getInt(head, 0, 2) != MAGIC || Tool.getInt(head, 2, 2) != 40 || len < 0 || len > (1 << 20))
      throw new IOException("not a frame");
    byte[] buf = new byte[44 + len];
    System.arraycopy(head, 0, buf, 0, 40);
    // Reads the data and the trailing CRC; the CRC is not checked here.
    in.readFully(buf, 40, len + 4);
    return new InputMessage(buf, buf.length);
  }

  public static byte[] data(InputMessage m) {
    // Only the data: the length at 20, starting at 40, without the CRC.
    return Tool.getByte(m.msg, 40, Tool.getInt(m.msg, 20, 4));
  }
}
