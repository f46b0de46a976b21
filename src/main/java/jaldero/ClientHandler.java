/*
 * Serves one client connection on its own thread. run reads from the socket, treats each read as
 * one request, checks its header CRC and dispatches on the command value. Each handler parses
 * fields at fixed offsets, stores a reply in outMsgBytes through the shared CreateOutputMsg and
 * returns a status code. Only 350 sends that reply; any other code becomes a header-only status
 * reply. Apart from commands 85 and 86, every command is refused with 370 until a password slot in
 * hasAuthenticate has been unlocked by command 85.
 */
package jaldero;

import jalterix.Device;
import jalterix.data.EIObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;

import tool.Tool;

public class ClientHandler extends Thread {

  /**
   * A request must arrive in a single read of at most this many bytes, because each read is parsed
   * as one whole message.
   */
  byte[] buf = new byte[4124];

  /**
   * Handle all message
   */
  //.............. Variables ..............//
  BufferedInputStream in;
  BufferedOutputStream out;
  InputMessage inMsg;
  /**
   * Holds the reply built by the last handler; run sends it only when the status is 350, and
   * otherwise overwrites it with a status-only reply.
   */
  byte[] outMsgBytes;
  Socket so;
  JaldeRo server;
  int readbytes;
  //.............. Create message obj ..............
  CreateOutputMsg cmd = new CreateOutputMsg();
  /**
   * Holds one flag per server password slot, set by command 85 when that slot's password matches;
   * command 86 may only change a slot whose own flag is set.
   */
  boolean[] hasAuthenticate;

  public ClientHandler(Socket so, JaldeRo server, ThreadGroup parent) {
    super(parent,so.getInetAddress().getHostAddress());
    this.so = so;
    this.server = server;
    this.hasAuthenticate=new boolean[server.password.length];
    for (int i = 0; i < hasAuthenticate.length; i++) {
      hasAuthenticate[i]=false;
    }
  }

  public void close() {
    try {
      so.close();
    }
    catch (IOException e) {
      System.out.println("client handler close");
    }
  }

  // true once this client has authenticated (command 85) with one of the passwords
  boolean isAuthenticated() {
    for (int i = 0; i < hasAuthenticate.length; i++) {
      if (hasAuthenticate[i])
        return true;
    }
    return false;
  }

  /**
   * Registers the 4-byte IP at offset 40 and the 2-byte port at 44 as a new server job, then
   * answers 350.
   */
  public int handleAddPrimary() {
    int rc = 350;
    String ip = Tool.getIPString(inMsg.msg,40);
    int port = Tool.getInt(inMsg.msg,44,2);
    server.addJob(ip,port);
    outMsgBytes = cmd.createMsg(inMsg,350);
    return rc;
  }

  public int handleAddProxy() {
    int rc = 350;
    String ip = Tool.getIPString(inMsg.msg,40);
    server.addProxy(ip);
    outMsgBytes = cmd.createMsg(inMsg,350);
    return rc;
  }

  public int handleGetAllDevice() {
    int rc = 350;
    // A type byte of 0 lists the live device threads, holding the group's lock while they are
    // enumerated; any other value first rebuilds the server's log list and then lists those
    // entries.
    int type = Tool.getInt(inMsg.msg,40,1);
    if(type==0){
      synchronized(server.deviceThreads){
        outMsgBytes = cmd.createGetAllDevice(inMsg,server.deviceThreads);
      }
    }
    else{
      server.initLogList(null);
      outMsgBytes = cmd.createGetAllDevice(inMsg,server.allLogs);
    }
    return rc;
  }

  public int handleGetAuthenticateKey() {
    int rc = 350;
    //Read password
    int pwIndex=Tool.getInt(inMsg.msg,44,1);
    int len = inMsg.getValue(2048);
    // The password starts at offset 52 and a 4-byte CRC ends the message, so at most msg.length -
    // 56 bytes are available; for example, a 100-byte request allows up to 44. A bad length gives
    // 357 and a wrong password gives 345.
    if (len < 0 || len > inMsg.msg.length - 56) {
      rc = 357;
      return rc;
    }
    byte[] pwd = new byte[len];
    if (len != 0)
      System.arraycopy(inMsg.msg, 52, pwd, 0, len);
    System.out.println("rec pwd, length:" + len);
    if (!server.checkPWD(new String(pwd),pwIndex)) {
      rc = 345;
      return rc;
    }
    hasAuthenticate[pwIndex]=true;
    // encrypt the client's IP address and return it byte-reversed
    byte[] ip = so.getInetAddress().getAddress();
    // The four address bytes are read as one number and encrypted with the server's RSA key;
    // toByteArray gives big-endian bytes, which are then reversed.
    BigInteger value = new BigInteger(String.valueOf(Tool.getLong(ip, 0, 4)));
    value = server.rsa.encrypt(value);
    byte [] ori = value.toByteArray();
    byte [] rev = new byte [ori.length];
    for (int i = 0; i < rev.length; i++) {
      rev[i] = ori[rev.length-i-1];
    }
    outMsgBytes = cmd.createGetAuthenticateKey(inMsg,rev);
    return rc;
  }

  public int handleGetDevicePage() {
    int rc = 350;
    int uid = Tool.getInt(inMsg.msg,40,4);
    int page = Tool.getInt(inMsg.msg,44,1);
    int subpage = Tool.getInt(inMsg.msg,45,1);
    DeviceHandler devH = server.getDeviceThreadByUID(uid);
    if (devH == null) {
      rc = 349;
      return rc;
    }
    int cbyte = devH.getPageSize(page, subpage);
    EIObject pagedata = null;
    try {
      // A value of -1 means the handler has no page of its own, so the raw configuration is
      // fetched into a class named from the numbers; for example, page 3 with subpage 1 loads
      // jalterix.data.PAGE31. Otherwise Device.getPage31 is called by reflection. Any exception,
      // such as a missing class or method, answers 357.
      if (cbyte == -1) {
        cbyte = devH.device.getPageSize(page, subpage);
        byte[] data = new byte[cbyte + 12];
        String pageclass = "jalterix.data.PAGE" + page + subpage;
        devH.device.getControllerConfiguration(page, subpage, data);
        Class cl = getClass().getClassLoader().loadClass(pageclass);
        pagedata = (EIObject) cl.newInstance();
        pagedata.source = Tool.shiftByte(data,12);
        pagedata.setDevice(devH.device);
      }
      else {
        String pagemethod = "getPage" + page + subpage;
        pagedata = (EIObject) Device.class.getMethod(pagemethod, null).invoke(devH.device,
            null);
      }
    }
    catch (Exception e) {
      rc = 357;
      return rc;
    }
    outMsgBytes = cmd.createGetDevicePage(inMsg,devH,pagedata.source);
    return rc;
  }

  public int handleGetEvtLog() {
    int rc = 350;
    int uid = Tool.getInt(inMsg.msg,40,4);
    if (!server.hasLogUID(uid)) {
      rc = 349;
      return rc;
    }
    int sIndex = Tool.getInt(inMsg.msg,44,4);
    // A start index of 0 is treated as 1.
    sIndex = sIndex == 0 ? 1 : sIndex;
    int size = inMsg.getValue(16);
    outMsgBytes = cmd.createGetEventLog(inMsg, server.getLogByte(uid,
        sIndex, size),sIndex, uid);
    return rc;
  }

  public int handleGetEvtLogSize() {
    int rc = 350;
    int uid = Tool.getInt(inMsg.msg,40,4);
    if (!server.hasLogUID(uid)) {
      rc = 349;
      return rc;
    }
    outMsgBytes = cmd.createGetEvtLogSize(inMsg,uid,server.getLogSize(uid));
    return rc;
  }
  public int handleSetPassword() {
    int rc = 350;
    //Read password
    int pwIndex=Tool.getInt(inMsg.msg,44,1);
    int len = inMsg.getValue(2048);
    //decide to pass
    if(pwIndex>=hasAuthenticate.length||!hasAuthenticate[pwIndex]){
      rc = 370;
      return rc;
    }
    //read change password
    if (len < 0 || len > inMsg.msg.length - 56) {
      rc = 357;
      return rc;
    }
    byte[] pwd = new byte[len];
    if (len != 0)
      System.arraycopy(inMsg.msg, 52, pwd, 0, len);
    System.out.println("rec pwd, length:" + len);
    server.password[pwIndex]=new String(pwd);
    outMsgBytes = cmd.createMsg(inMsg,350);
    return rc;
  }
  public void run() {
    int rc = 0;
    try {
      in = new BufferedInputStream(so.getInputStream());
      out = new BufferedOutputStream(so.getOutputStream());

      while ( (readbytes = in.read(buf)) != -1) {
        inMsg = new InputMessage(buf, readbytes);
        // Only a request whose CRC check yields 350 is dispatched; any other code is sent back as
        // the status.
        rc = inMsg.checkHeaderCRC();
        //.......... Debug
        Tool.printHexBytes(inMsg.msg, "ClientHandler rec:");
        if (rc == 350) {
          switch (inMsg.getValue(2)) {
            case 80:
              rc = isAuthenticated() ? handleGetAllDevice() : 370;
              break;
            case 85:
              rc = handleGetAuthenticateKey();
              break;
            case 87:
              rc = isAuthenticated() ? handleGetDevicePage() : 370;
              break;
            case 9:
              rc = isAuthenticated() ? handleGetEvtLog() : 370;
              break;
            case 81:
              rc = isAuthenticated() ? handleGetEvtLogSize() : 370;
              break;
            case 83:
              rc = isAuthenticated() ? handleAddPrimary() : 370;
              break;
            case 84:
              rc = isAuthenticated() ? handleAddProxy() : 370;
              break;
            case 86:
              rc = handleSetPassword();
              break;
            default:
              rc = 348;
          }
        }
        //.... Make Return Message

        if(rc== 350&&outMsgBytes!=null){
        }
        else{
          outMsgBytes = cmd.createMsg(inMsg, rc);
        }
        //.........Debug
        Tool.printHexBytes(outMsgBytes, "ClientHandler send:");
        out.write(outMsgBytes);
        out.flush();
      }
    }
    catch (IOException e) {}
    System.out.println("client stop");
  }

}
