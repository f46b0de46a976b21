/*
 * Runs a TCP configuration server. run() accepts connections on the port that initialize() binds,
 * wraps each socket in a RequestHandler on its own daemon thread, and records it in the shared
 * m_clients list. Each handler reads packets: bytes 0-1 must match the protocol version and bytes
 * 2-3 give a command code, which selects a reply method. Requests are decoded with byte2Int, and
 * every reply repeats the version and writes little-endian fields with writeInt2Byte. Variable
 * writes and deletes go through checkUpdateData, checkPluginUpdateData and deleteKeyHandler, which
 * validate values, renumber indexed lists and save the configuration through NpcMain. Event,
 * connection and service-status notices from other threads are sent to the handlers while
 * m_clients is locked. initialize() must succeed before the thread starts, because run() accepts
 * on m_socket.
 */
package com.quadefen.Jnpc;

import jalterix.Device;
import jalterix.NotifyHandler;
import jalterix.event.Event;
import jalterix.event.EventTime;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.FileConverter;
import com.quadefen.Jnpc.utl.ServiceBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import tool.PrintfFormat;

/**
 * Daemon listener thread that owns the server socket, the list of live client handlers and the
 * field validation rules used when clients change configuration values.
 */
public class ConfigUpdate extends Thread
{
  /**
   * Written into bytes 0 and 1 of every reply and compared with bytes 0 and 1 of every request; a
   * request that does not match is logged and dropped.
   */
  int VERSION_MAJOR = 0;
  int VERSION_MINOR = 1;
  int IPV4 = 4;
  int IPV6 = 6;
  /**
   * Sets how many dot-separated parts isIpFormat expects: with IPV4 that is four parts and exactly
   * three dots.
   */
  int IP_TYPE = IPV4;
  /**
   * Indexed by the module code in setModStatus to choose the service name passed to
   * setServiceStatus; codes outside 0..9 get an error reply.
   */
  static String[] MOD = { "AGENT", "LOG", "SNMP", "EMAIL", "BROADCAST", "FAX", "PAGER", "ICQ", "MSN", "SMS" };
  int MULTICAST_PORT = 58631;
  InetAddress ladr;
  InetAddress iadr;
  int m_port;
  /**
   * Compared with the password sent at login for the user names root and guest; initialize() loads
   * both, and the setters can replace them later.
   */
  String m_adminPw = "";
  String m_guestPw = "";
  String m_version;
  /**
   * Key and value that checkUpdateData finally stores; for a recipient key the key may be moved to
   * the first free slot, and setCreateVar passes m_strCfgValue on to the update thread.
   */
  String m_strCfgKey;
  String m_strCfgValue;
  /**
   * Null until initialize() binds it, and set back to null by doNormalClose.
   */
  ServerSocket m_socket = null;
  NpcMain m_mainObj = null;
  /**
   * Synchronized list of live handlers; iterating over it still requires its lock, which every
   * loop here takes, and each handler removes itself when its run() ends.
   */
  List m_clients = Collections.synchronizedList(new ArrayList());
  /**
   * Set before the server socket is closed, so run() can tell the resulting accept exception apart
   * from a real failure.
   */
  boolean m_bNorClose = false;
  /**
   * Key prefixes whose values must be dotted IPv4 addresses; they are matched with startsWith, so
   * numbered keys such as AGENT_ADDR2 are covered too.
   */
  String[] IP_FILTER = { "AGENT_ADDR", "SNMP_RECIPIENT", "SNMP_LOCAL_HOST", "EMAIL_SMTP_SERVER", "LOG_SMTP" };

  /**
   * Keys matched exactly whose non-empty values must pass NpcMain.isNumberic.
   */
  String[] INT_FILTER = { "AGENT_PORT", "AGENT_CFG_UPDATE_PORT", "MSN_SEVERITY", "ICQ_NUMBER", "ICQ_RECIPIENT", "LOG_SEND_PERIOD", "SMS_COM_PORT", "SMS_SEND_PERIOD", "SMS_RETRY_TIMES" };
  /**
   * Keys matched exactly whose non-empty values must pass isEmailFormat.
   */
  String[] MAIL_FILTER = { "EMAIL_SENDER_MAIL_BOX", "LOG_SENDER_MAIL_BOX", "LOG_RECEIVER" };

  public ConfigUpdate(NpcMain obj)
  {
    this.m_mainObj = obj;
    this.m_version = NpcMain.JNPC_VERSION;
    // A daemon thread, so the listener alone never keeps the JVM running.
    setDaemon(true);
  }

  // Reads a little-endian integer of len bytes starting at begin.
  int byte2Int(byte[] data, int begin, int len)
  {
    // Example: bytes 0x34 0x12 at begin with len 2 give 0x1234 = 4660. Each later byte is shifted
    // eight bits further, so with len 4 the last byte can set the sign bit and give a negative
    // int.
    int result = 0;
    int offset = 0;
    for (int i = begin; i < begin + len; offset++) {
      result += ((data[i] & 0xFF) << offset * 8);

      i++; }
    return result;
  }

  synchronized int checkPluginUpdateData(String key, String value)
  {
    int nPos = key.indexOf("_");
    if (nPos == -1) {
      return -1;
    }
    String service = key.substring(0, nPos);
    String strVariable = key.substring(nPos + 1);
    nPos = strVariable.indexOf(",");
    if (nPos == -1) {
      return -1;
    }
    String filter = strVariable.substring(nPos + 1);
    strVariable = strVariable.substring(0, nPos);
    String strCheck = value;
    String strFind = key;

    // An empty value is accepted at once, before the key and value are recorded, so the fields
    // keep what the previous call left.
    if (strCheck.length() == 0) {
      return 0;
    }

    if (filter.equals("IP")) {
      if (!isIpFormat(strCheck)) {
        return 4;
      }
    }
    else if (filter.equals("NUMBER")) {
      if (!NpcMain.isNumberic(strCheck)) {
        return 4;
      }
    }
    else if (filter.equals("MAIL")) {
      if (!isEmailFormat(strCheck)) {
        return 4;
      }
    }

    // Recorded only after the filter passes.
    this.m_strCfgKey = key;
    this.m_strCfgValue = value;

    return 0;
  }

  /**
   * Validates one official-module variable, then stores and saves it. Returns 0 on success, -1 for
   * a key without an underscore or a bad recipient index, 4 for a value of the wrong type, 3 for a
   * duplicate agent address, or the nonzero code from ServiceBase.totalServiceOfflineCheckProc or
   * ConfigCheck. It is synchronized because it works through the shared m_strCfgKey and
   * m_strCfgValue fields.
   */
  synchronized int checkUpdateData(String key, String value)
  {
    boolean bTypeChecked = false;

    int nPos = key.indexOf("_");
    if (nPos == -1) {
      return -1;
    }
    String service = key.substring(0, nPos);
    String strVariable = key.substring(nPos + 1);

    // This is the default write target; the recipient step further down may move it to another
    // slot.
    this.m_strCfgKey = key;
    this.m_strCfgValue = value;
    String strCheck = value;
    String strFind = key;

    // An ENABLED key accepts exactly the strings Enable or Disable.
    if (key.compareTo(service + "_ENABLED") == 0) {
      if ((value.compareTo("Enable") != 0) && (value.compareTo("Disable") != 0)) {
        return 4;
      }
    }
    else if (key.compareTo(service + "_SEVERITY") == 0) {
      try {
        int sevValue = Integer.parseInt(value);
        if ((sevValue < 1) || (sevValue > ConfigHandler.SEVERITY_LEVEL))
          return 4;
      }
      catch (NumberFormatException e) {
        return 4;
      }
    }
    else if (strVariable.regionMatches(0, "RECIPIENT", 0, 9)) {
      int idx = value.lastIndexOf(",");
      strFind = service + "_" + strVariable.substring(0, 9);
      strCheck = (idx == -1) ? value : value.substring(0, idx);
    }

    int i;
    // The filters are tried in the order IP, integer, mail, and the first match ends the search;
    // an empty checked value always passes.
    for (i = 0; i < this.IP_FILTER.length; i++) {
      if (!strFind.startsWith(this.IP_FILTER[i])) {
        continue;
      }
      if ((strCheck.length() != 0) && (!isIpFormat(strCheck))) {
        return 4;
      }

      bTypeChecked = true;
      break;
    }
    if (!bTypeChecked)
      for (i = 0; i < this.INT_FILTER.length; i++) {
        if (strFind.compareTo(this.INT_FILTER[i]) != 0)
        {
          continue;
        }

        if ((strCheck.length() != 0) && (!NpcMain.isNumberic(strCheck))) {
          return 4;
        }

        bTypeChecked = true;
        break;
      }
    if (!bTypeChecked) {
      for (i = 0; i < this.MAIL_FILTER.length; i++) {
        if (strFind.compareTo(this.MAIL_FILTER[i]) != 0)
        {
          continue;
        }

        if ((strCheck.length() != 0) && (!isEmailFormat(strCheck)))
        {
          return 4;
        }
        bTypeChecked = true;
      }
    }
    if (strVariable.regionMatches(0, "RECIPIENT", 0, 9))
    {
      // The text after RECIPIENT is the requested index; if it is missing or not numeric, parseInt
      // throws and the method logs and returns -1.
      if (key.length() > 9) {
        try {
          int listIndex = 1;
          listIndex = Integer.parseInt(strVariable.substring(9));

          // Store under the first free recipient slot up to the requested index
          for (i = 1; i <= listIndex; i++) {
            // Example: a request for RECIPIENT5 when RECIPIENT1 and RECIPIENT2 exist is stored as
            // RECIPIENT3. If slots 1 to 5 all exist, the key stays as sent and overwrites slot 5.
            String findKey = service + "_" + "RECIPIENT" + i;
            if (null == NpcMain.cfgHandler().getProperty(findKey)) {
              this.m_strCfgKey = findKey;
              this.m_strCfgValue = value;
              break;
            }
          }
        }
        catch (NumberFormatException e)
        {
          NpcMain.writeLog("Recipient number error");
          return -1;
        }
      }
    }

    // Reject an agent address that is already stored under another key
    if (key.startsWith("AGENT_ADDR")) {
      // The scan stops at the first missing index, so it depends on the list being contiguous,
      // which the renumbering in deleteKeyHandler keeps.
      for (i = 1; ; i++) {
        String keyValue = "AGENT_ADDR" + i;
        String strIp = NpcMain.cfgHandler().getProperty(keyValue);
        if (strIp == null) {
          break;
        }
        // The key's own slot is skipped, so saving the same address again under the same key is
        // allowed.
        if ((strIp.compareTo(value) != 0) || (key.compareTo(keyValue) == 0)) {
          continue;
        }

        return 3;
      }

    }

    int result = 0;
    // The old value is read under the key as sent, not under a recipient slot chosen above.
    String oldValue = NpcMain.cfgHandler().getProperty(key);
    // Both outside checks receive the key as sent and may reject the change with their own nonzero
    // code; in that case nothing is stored.
    if ((result = ServiceBase.totalServiceOfflineCheckProc(key, value, oldValue)) != 0)
    {
      return result;
    }if ((result = this.m_mainObj.ConfigCheck(key, value, oldValue)) != 0)
    {
      return result;
    }
    // Writes under the possibly moved key and then saves the binary configuration file.
    this.m_mainObj.setCfgVariable(this.m_strCfgKey, this.m_strCfgValue);
    System.out.println("Add/Set variable: " + this.m_strCfgKey + ", " + "value: " + this.m_strCfgValue);
    this.m_mainObj.saveCfg2BinFile();

    return 0;
  }

  /**
   * Closes every client socket with its normal-close flag set, so those threads exit quietly, and
   * then closes the listener. All of this runs under the m_clients lock, so handlers that remove
   * themselves from the list wait until it is released.
   */
  public void cleanup()
  {
    synchronized (this.m_clients) {
      Iterator it = this.m_clients.iterator();
      while (it.hasNext()) {
        RequestHandler request = (RequestHandler)it.next();
        request.doNormalCloseSocket();
      }

      doNormalClose();
    }
  }

  /**
   * Only logged-in handlers get the notice; each write happens on the caller's thread, on that
   * handler's stream.
   */
  public void connectedNotify(String ip, int deviceID, int connectStatus)
  {
    synchronized (this.m_clients) {
      Iterator it = this.m_clients.iterator();
      while (it.hasNext()) {
        RequestHandler request = (RequestHandler)it.next();
        if (!request.m_bLogined)
          continue;
        request.sendConnectNotify(ip, deviceID, connectStatus);
      }
    }
  }

  /**
   * Removes a key and saves the configuration to ./config. A key without an underscore is removed
   * directly, and a missing key is only logged. A key whose prefix is neither AGENT nor a
   * SERVICE_NAME entry is ignored and nothing is saved. For numbered RECIPIENT and AGENT_ADDR keys
   * the remaining list is renumbered so the indices stay contiguous.
   */
  synchronized void deleteKeyHandler(String key)
  {
    int nPos = key.indexOf("_");
    String value = "";
    boolean bKnownModule = false;
    if (nPos == -1) {
      if (NpcMain.cfgHandler().remove(key) == null) {
        NpcMain.writeLog("Not find delete variable: " + key);
        return;
      }
      System.out.println("Delete variable: " + key);
      NpcMain.cfgHandler().write2BinFile("./config");
      return;
    }

    String service = key.substring(0, nPos);
    String strVariable = key.substring(nPos + 1);

    // AGENT_ keys always count as known; other prefixes must equal a SERVICE_NAME entry exactly.
    if (!key.startsWith("AGENT_"))
      for (int i = 0; i < NpcMain.SERVICE_NAME.length; i++) {
        if (NpcMain.SERVICE_NAME[i].compareTo(service) != 0) {
          continue;
        }
        bKnownModule = true;
        break;
      }
    else {
      bKnownModule = true;
    }
    if (!bKnownModule) {
      return;
    }

    // The AGENT_ADDR test looks at the whole key, while the RECIPIENT test looks at the text after
    // the first underscore.
    if ((strVariable.regionMatches(0, "RECIPIENT", 0, 9)) || (key.regionMatches(0, "AGENT_ADDR", 0, 10)))
    {
      int listIndex;
      String strFind;
      try
      {
        // listIndex is the number after AGENT_ADDR or RECIPIENT, and strFind is the list's base
        // name without the number; a non-numeric suffix aborts before anything is removed.
        if (key.regionMatches(0, "AGENT_ADDR", 0, 10)) {
          listIndex = Integer.parseInt(key.substring(10));
          strFind = key.substring(0, 10);
        } else {
          listIndex = Integer.parseInt(strVariable.substring(9));
          strFind = service + "_" + strVariable.substring(0, 9);
        }
      }
      catch (NumberFormatException e)
      {
        NpcMain.writeLog("Recipient number error, delete key abort");
        return;
      }
      if (key.regionMatches(0, "AGENT_ADDR", 0, 10)) {
        // Collects the values from index 1 up to the first missing index.
        ArrayList vIp = new ArrayList();
        for (int i = 0; ; i++) {
          String strIp = NpcMain.cfgHandler().getProperty(strFind + (i + 1));
          if (strIp == null) {
            break;
          }
          vIp.add(strIp);
        }
        // An index past the end of the list changes nothing, and the file is not saved.
        if (vIp.size() < listIndex) {
          return;
        }
        // Remove the deleted entry and shift the following ones down by one
        int idx = listIndex - 1;
        // Example: the list A,B,C,D with AGENT_ADDR2 deleted gives idx 1. The keys for 2, 3 and 4
        // are removed, then C is written to 2 and D to 3, leaving 1=A, 2=C, 3=D.
        int point = listIndex;
        for (int i = idx; i < vIp.size(); i++) {
          NpcMain.cfgHandler().remove(strFind + (i + 1));
          if (i == idx)
            continue;
          NpcMain.cfgHandler().setProperty(strFind + point++, (String)vIp.get(i));
        }

        vIp.clear();
        vIp = null;
      } else {
        // Recipients keep their severities in a parallel list so that each entry can be rewritten
        // as "address,severity".
        ArrayList vRecipient = new ArrayList();
        ArrayList vSeverity = new ArrayList();

        for (int i = 0; ; i++) {
          value = NpcMain.cfgHandler().getProperty(strFind + (i + 1));
          if (value == null) {
            break;
          }
          int idx = value.lastIndexOf(",");

          // A value without a comma counts as severity 0.
          if (idx == -1) {
            vSeverity.add(new Integer("0"));
            vRecipient.add(value);
          }
          else {
            String severity = value.substring(idx + 1);

            // A value ending in a comma also counts as severity 0.
            if (severity.length() == 0) {
              vSeverity.add(new Integer("0"));
            }
            else {
              Integer nSeverity;
              try
              {
                nSeverity = new Integer(severity);
              }
              catch (NumberFormatException e)
              {
                // A non-numeric severity aborts before any key is removed; the log shows the
                // zero-based position.
                NpcMain.writeLog(service + ": recipient" + i + " severity type error");
                return;
              }

              vSeverity.add(nSeverity);
            }
            vRecipient.add(value.substring(0, idx));
          }
        }

        if (vRecipient.size() < listIndex) {
          return;
        }
        // Remove the deleted entry and shift the following ones down by one
        int idx = listIndex - 1;
        int point = listIndex;
        for (int i = idx; i < vRecipient.size(); i++) {
          NpcMain.cfgHandler().remove(strFind + (i + 1));

          if (i == idx)
            continue;
          // Example: an entry stored as "pager1" without a comma is written back as "pager1,0"
          // when it shifts down.
          String strNewValue = vRecipient.get(i) + "," + vSeverity.get(i);
          NpcMain.cfgHandler().setProperty(strFind + point++, strNewValue);
        }

        vRecipient.clear();
        vRecipient = null;
        vSeverity.clear();
        vSeverity = null;
      }

      System.out.println("Delete variable: " + key);
    }
    NpcMain.cfgHandler().write2BinFile("./config");
  }

  /**
   * Reads the name length from bytes 8-9 and the name from byte 12 on, deletes the key and replies
   * with an 8-byte acknowledgement carrying command code 8 and status 0. An empty name returns -1,
   * which ends the client session.
   */
  synchronized int deleteVar(RequestHandler handler, byte[] data)
  {
    byte[] send = null;
    int len = byte2Int(data, 4, 4);
    int varNameLen = byte2Int(data, 8, 2);
    String strKey = "";
    if (varNameLen > 0) {
      strKey = new String(data, 12, varNameLen);

      // Read before the delete so that the old value can be passed to ConfigUpdate afterwards.
      String oldValue = NpcMain.cfgHandler().getProperty(strKey);
      deleteKeyHandler(strKey);

      send = new byte[8];
      send[0] = (byte)this.VERSION_MAJOR;
      send[1] = (byte)this.VERSION_MINOR;

      writeInt2Byte(send, 8, 2, 2);
      try {
        handler.output.write(send);
        handler.output.flush();
      }
      catch (Exception e)
      {
        return -1;
      }
      // Runs only after the acknowledgement was written; if the write fails, -1 is returned and no
      // update is reported.
      this.m_mainObj.ConfigUpdate(strKey, "", oldValue);

      return 1;
    }
    return -1;
  }

  public void deviceEventUpdate(String agentIp, int deviceId, ArrayList events)
  {
    notifyClients(agentIp, deviceId, events);
  }

  void doNormalClose()
  {
    // Set before close() so that the exception this causes in accept() is treated as a normal
    // shutdown; errors from close itself are ignored.
    this.m_bNorClose = true;
    try {
      this.m_socket.close();
    }
    catch (IOException e) {
    }
    this.m_socket = null;
  }

  /**
   * Binds the server socket to AGENT_CFG_UPDATE_PORT and returns false if that fails, leaving
   * m_socket null. The admin password falls back to "root" and the guest password to empty when
   * the keys are missing.
   */
  public boolean initialize() {
    try {
      this.m_port = NpcMain.cfgHandler().LoadIntKey("AGENT_CFG_UPDATE_PORT");
      this.m_socket = new ServerSocket(this.m_port);
    }
    catch (IOException e) {
      NpcMain.writeLog("Configuration update socket bind error!");
      return false;
    }

    this.m_adminPw = NpcMain.cfgHandler().getProperty("AGENT_ADMIN_PASSWORD", "root");
    this.m_guestPw = NpcMain.cfgHandler().getProperty("AGENT_GUEST_PASSWORD", "");

    return true;
  }

  boolean isEmailFormat(String text)
  {
    int count = 0;
    // A value without an @ is rejected before the character scan.
    int pos = text.indexOf("@");

    if (pos == -1) {
      return false;
    }

    // Allow letters, digits, '.', '_', '-' and exactly one '@'
    for (int i = 0; i < text.length(); i++) {
      byte b = (byte)text.charAt(i);
      if (((b < 65) || (b > 90)) && ((b < 97) || (b > 122)) && ((b < 48) || (b > 57)) && (b != 46) && (b != 95) && (b != 45))
      {
        if (b != 64)
          return false;
        count++;
      }
    }
    // Exactly one @ is required: "a.b@c" passes, while "a@b@c" fails this count and "a b@c" fails
    // earlier on the space.
    if (count != 1) {
      return false;
    }

    return true;
  }

  boolean isIpFormat(String text)
  {
    int dotCount = 0; int pos = -1;
    String data = new String(text);
    int i;
    for (i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '.') {
        dotCount++;
      }
    }

    if (dotCount != this.IP_TYPE - 1) {
      return false;
    }
    for (i = 1; i <= this.IP_TYPE; i++) {
      pos = data.indexOf(".");
      // The last part runs to the end of the remaining text instead of to a dot.
      if (i == this.IP_TYPE) {
        pos = data.length();
      }
      else if (pos == -1) {
        return false;
      }
      try
      {
        int ipValue = Integer.parseInt(data.substring(0, pos));
        if ((ipValue < 0) || (ipValue > 255))
          return false;
        // Drops the part just checked and its dot. After the last part, pos+1 is past the end and
        // substring throws.
        data = data.substring(pos + 1);
      }
      catch (NumberFormatException e) {
        return false;
      }
      catch (IndexOutOfBoundsException e)
      {
      }
    }

    return true;
  }

  /**
   * Sends to every handler, logged in or not; handlers that have not registered for events drop
   * them inside sendEventNotify.
   */
  void notifyClients(String agentIp, int deviceId, ArrayList evts)
  {
    synchronized (this.m_clients) {
      Iterator it = this.m_clients.iterator();
      while (it.hasNext()) {
        RequestHandler request = (RequestHandler)it.next();
        request.sendEventNotify(agentIp, deviceId, evts);
      }
    }
  }

  /**
   * Accepts until the thread is interrupted or an exception occurs. Each handler is added to
   * m_clients before its thread starts, so notifications can reach it at once. Closing the socket
   * through cleanup() makes accept throw, and m_bNorClose turns that into a quiet return instead
   * of a logged error.
   */
  public void run()
  {
    try
    {
      while (!Thread.currentThread().isInterrupted()) {
        Socket socket = this.m_socket.accept();
        System.out.println("New connection accepted " + socket.getInetAddress() + ":" + socket.getPort());

        // A failure to set up one client, such as getting its streams, is only printed, and the
        // loop goes on accepting.
        try {
          RequestHandler request = new RequestHandler(socket);
          this.m_clients.add(request);
          Thread thread = new Thread(request);
          thread.setDaemon(true);
          thread.start();
        }
        catch (Exception e) {
          System.out.println(e);
        }

        // Pauses 100 ms between accepts; an interrupt during the sleep throws and ends the loop
        // through the outer catch.
        Thread.sleep(100L);
      }
    }
    catch (Exception e) {
      if (this.m_bNorClose) {
        System.out.println("ConfigUpdate: Received cleanup() request, close IO");
        return;
      }
      e.printStackTrace();
      NpcMain.writeLog(e.toString());
    }
  }

  /**
   * Only logged-in root sessions receive service status changes.
   */
  public void serviceStatusChangeNotify(int mod, int status, String descStr)
  {
    synchronized (this.m_clients) {
      Iterator it = this.m_clients.iterator();
      while (it.hasNext()) {
        RequestHandler request = (RequestHandler)it.next();
        if ((!request.m_bLogined) || (request.m_userType != request.ROOT))
          continue;
        request.sendServiceStatusChangeNotify(mod, status, descStr);
      }
    }
  }

  /**
   * Affects later logins only; sessions already logged in keep their user type.
   */
  public void setAdminPassword(String newPw)
  {
    this.m_adminPw = newPw;
  }

  /**
   * Request layout: module code in bytes 4-7, name length in 8-9, value length in 12-13, then the
   * name from byte 16 followed by the value. Official module codes go through checkUpdateData and
   * all others through checkPluginUpdateData. A failed check replies with its code in bytes 4-5
   * and returns 1, so the session continues. On success an empty status is sent, and official
   * modules then start an update or delete thread.
   */
  synchronized int setCreateVar(RequestHandler handler, byte[] data)
  {
    byte[] send = null;

    int modCode = byte2Int(data, 4, 4);
    int varNameLen = byte2Int(data, 8, 2);
    int varValueLen = byte2Int(data, 12, 2);
    String strKey = "";
    if (varNameLen > 0) {
      strKey = new String(data, 16, varNameLen);
    }
    String strValue = "";
    if (varValueLen > 0) {
      strValue = new String(data, 16 + varNameLen, varValueLen);
    }

    // Read before checkUpdateData stores the new value, so it is the value from before this
    // request.
    String oldValue = NpcMain.cfgHandler().getProperty(strKey);
    int result;
    if (modCode < ConfigHandler.OFFICAL_MODULE_COUNT) {
      if ((result = checkUpdateData(strKey, strValue)) != 0) {
        send = new byte[8];
        send[0] = (byte)this.VERSION_MAJOR;
        send[1] = (byte)this.VERSION_MINOR;

        writeInt2Byte(send, 8, 2, 2);
        writeInt2Byte(send, result, 4, 2);
        try {
          handler.output.write(send);
          handler.output.flush();

          return 1;
        } catch (Exception e) {
          return -1;
        }
      }
    }
    else if ((result = checkPluginUpdateData(strKey, strValue)) != 0) {
      send = new byte[8];
      send[0] = (byte)this.VERSION_MAJOR;
      send[1] = (byte)this.VERSION_MINOR;

      writeInt2Byte(send, 8, 2, 2);
      writeInt2Byte(send, result, 4, 2);
      try {
        handler.output.write(send);
        handler.output.flush();

        return 1;
      } catch (Exception e) {
        return -1;
      }
    }

    send = new byte[8];
    send[0] = (byte)this.VERSION_MAJOR;
    send[1] = (byte)this.VERSION_MINOR;

    writeInt2Byte(send, 8, 2, 2);
    try {
      handler.output.write(send);
      handler.output.flush();
    } catch (Exception e) {
      return -1;
    }

    // Plug-in variables get only the acknowledgement and start no thread.
    if (modCode < ConfigHandler.OFFICAL_MODULE_COUNT) {
      ArrayList args = new ArrayList();
      args.add(strKey);
      // The key is passed as the client sent it, while the value comes from the field that
      // checkUpdateData set; an empty value starts the delete thread instead.
      args.add(this.m_strCfgValue);
      args.add(oldValue);
      if (varValueLen != 0)
        new ConfigUpdateThread(this, args).start();
      else {
        new ConfigDeleteThread(this, args).start();
      }
    }
    return 1;
  }

  public void setGuestPassword(String newPw)
  {
    this.m_guestPw = newPw;
  }

  // Writes value as a little-endian integer of len bytes starting at begin.
  void writeInt2Byte(byte[] data, int value, int begin, int len)
  {
    int offset = 0;
    for (int i = begin; i < begin + len; offset++) {
      data[i] = (byte)(value >> 8 * offset & 0xFF);

      i++;
    }
  }

  /**
   * Serves one client connection on its own thread. It keeps that session's login state, user type
   * and event registration, and uses the outer ConfigUpdate for passwords, shared validation and
   * the client list.
   */
  class RequestHandler implements Runnable
  {
    /**
     * User type codes; m_userType stays -1 until a login succeeds.
     */
    int GUEST = 0;

    int ROOT = 1;

    int MAX_LOGIN_COUNT = 3;

    NotifyHandler m_notifyThrd = null;
    int m_loginCount = 0;
    int m_userType = -1;
    /**
     * Size of the receive buffer and of the controller-list reply buffer.
     */
    int MAX_RCV = 1024;
    InputStream input;
    OutputStream output;
    Socket socket;
    String m_strIP;
    /**
     * Required for every command except login; set by loginNpc and cleared by logout.
     */
    boolean m_bLogined = false;
    /**
     * Turned on by event registration or by a full configuration fetch; until then sendEventNotify
     * drops events.
     */
    boolean m_bnotify = false;
    /**
     * Set by doNormalCloseSocket so that run() skips terminate() and reports a normal close.
     */
    boolean m_bNorClose = false;

    RequestHandler(Socket socket) throws Exception {
      this.socket = socket;
      this.input = socket.getInputStream();
      this.output = socket.getOutputStream();
    }

    /**
     * Request: description length in bytes 4-5, label length in 6-7, program length in 8-9, then
     * the three strings from byte 10 in that order. The 8-byte reply has command 81 and the
     * nonzero status from addPlugin in bytes 4-5, or 0 on success.
     */
    int createPlugin(byte[] data)
    {
      int descLen = 0;
      int labelLen = 0;
      int programLen = 0;
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 81, 2, 2);

      descLen = ConfigUpdate.this.byte2Int(data, 4, 2);
      labelLen = ConfigUpdate.this.byte2Int(data, 6, 2);
      programLen = ConfigUpdate.this.byte2Int(data, 8, 2);

      String description = new String(data, 10, descLen);
      String label = new String(data, 10 + descLen, labelLen);
      String program = new String(data, 10 + descLen + labelLen, programLen);

      int status = ConfigUpdate.this.m_mainObj.addPlugin(label, description, program);
      if (status != 0) {
        ConfigUpdate.this.writeInt2Byte(send, status, 4, 2);
      }
      try {
        this.output.write(send, 0, 8);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Request: label length in bytes 4-5, receiver length in 6-7, then both strings from byte 8.
     * The receiver is added only if a plugin_<label>_label key exists; otherwise the reply status
     * is 200 and nothing changes.
     */
    int createPluginRecv(byte[] data) {
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 83, 2, 2);

      int status = 0;
      int labelLen = ConfigUpdate.this.byte2Int(data, 4, 2);
      int recvLen = ConfigUpdate.this.byte2Int(data, 6, 2);
      String label = new String(data, 8, labelLen);
      String recvData = new String(data, 8 + labelLen, recvLen);

      String key = "plugin_" + label + "_label";
      if (NpcMain.cfgHandler().getProperty(key) != null)
        ConfigUpdate.this.m_mainObj.addPluginRecv(label, recvData);
      else {
        status = 200;
      }
      try
      {
        ConfigUpdate.this.writeInt2Byte(send, status, 4, 2);
        this.output.write(send, 0, 8);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * The acknowledgement is sent first, and the plug-in is removed only if that write succeeded.
     */
    int deletePlugin(byte[] data) {
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 82, 2, 2);

      int labelLen = ConfigUpdate.this.byte2Int(data, 4, 2);
      String label = new String(data, 6, labelLen);
      try {
        this.output.write(send, 0, 8);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      ConfigUpdate.this.m_mainObj.removePlugin(label);
      return 1;
    }

    /**
     * Uses the same layout as createPluginRecv, but checks for the plugin_<label>_desc key; if it
     * is missing, the status is 200 and nothing is removed.
     */
    int deletePluginRecv(byte[] data) {
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 84, 2, 2);

      int status = 0;
      int labelLen = ConfigUpdate.this.byte2Int(data, 4, 2);
      int recvLen = ConfigUpdate.this.byte2Int(data, 6, 2);
      String label = new String(data, 8, labelLen);
      String recvData = new String(data, 8 + labelLen, recvLen);

      String key = "plugin_" + label + "_desc";
      if (NpcMain.cfgHandler().getProperty(key) != null)
        ConfigUpdate.this.m_mainObj.removePluginRecv(label, recvData);
      else {
        status = 200;
      }
      try
      {
        ConfigUpdate.this.writeInt2Byte(send, status, 4, 2);
        this.output.write(send, 0, 8);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Closing the socket makes the blocked read in processRequest fail, which ends this handler's
     * thread.
     */
    void doNormalCloseSocket()
    {
      this.m_bNorClose = true;
      try {
        this.socket.close();
      }
      catch (IOException e)
      {
      }
    }

    /**
     * Turns on event forwarding for this session and acknowledges with command 3.
     */
    int eventRegistry() {
      byte[] send = null;
      this.m_bnotify = true;
      send = new byte[8];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 3, 2, 2);
      try {
        this.output.write(send);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }

      return 1;
    }

    /**
     * Replies with status 10 in bytes 4-5 when dummyUpdate reports failure, and 0 otherwise.
     */
    int generateDummyEvt() {
      byte[] send = null;

      send = new byte[1024];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 18, 2, 2);
      boolean result = ConfigUpdate.this.m_mainObj.dummyUpdate();
      if (!result) {
        ConfigUpdate.this.writeInt2Byte(send, 10, 4, 2);
      }
      try {
        this.output.write(send, 0, 8);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Reply: command 9, device count in bytes 8-9, then from byte 10 four length-prefixed strings
     * per device: model, controller name, uid in decimal, agent IP. A null model or name is sent
     * as "N/A". All entries must fit in MAX_RCV bytes; beyond that System.arraycopy throws and the
     * exception ends the session.
     */
    int getControllerData(byte[] data) {
      byte[] send = null;
      ArrayList deviceList = ConfigUpdate.this.m_mainObj.getControllers();
      int size = deviceList.size();
      send = new byte[this.MAX_RCV];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;

      ConfigUpdate.this.writeInt2Byte(send, 9, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, size, 8, 2);
      int offset = 10;
      for (int i = 0; i < size; i++) {
        Device device = (Device)deviceList.get(i);
        String model = device.getModelName();
        String name = device.getControllerName();
        if (model == null) {
          model = "N/A";
        }
        if (name == null) {
          name = "N/A";
        }
        String id = Integer.toString(device.uid);
        String agentIp = device.getAgent().ip;

        ConfigUpdate.this.writeInt2Byte(send, model.length(), offset, 2);
        offset += 2;
        System.arraycopy(model.getBytes(), 0, send, offset, model.length());
        offset += model.length();

        ConfigUpdate.this.writeInt2Byte(send, name.length(), offset, 2);
        offset += 2;
        System.arraycopy(name.getBytes(), 0, send, offset, name.length());
        offset += name.length();

        ConfigUpdate.this.writeInt2Byte(send, id.length(), offset, 2);
        offset += 2;
        System.arraycopy(id.getBytes(), 0, send, offset, id.length());
        offset += id.length();

        ConfigUpdate.this.writeInt2Byte(send, agentIp.length(), offset, 2);
        offset += 2;
        System.arraycopy(agentIp.getBytes(), 0, send, offset, agentIp.length());
        offset += agentIp.length();
      }
      try
      {
        this.output.write(send, 0, offset);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Copies the module code from bytes 4-7 of the request into bytes 8-11 of the reply. The
     * status in bytes 12-13 is 2 for a code of 0 or less, otherwise 1 if the module is enabled and
     * 0 if not; the reply is 14 bytes.
     */
    int getModStatus(byte[] data) {
      byte[] send = null;
      send = new byte[1024];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 11, 2, 2);
      System.arraycopy(data, 4, send, 8, 4);

      int modCode = ConfigUpdate.this.byte2Int(data, 4, 4);
      int status = 2;
      if (modCode > 0) {
        if (!NpcMain.cfgHandler().IsEnabled(modCode))
          status = 0;
        else
          status = 1;
      }
      ConfigUpdate.this.writeInt2Byte(send, status, 12, 2);
      try
      {
        this.output.write(send, 0, 14);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Looks up the name found at byte 12 (its length is in bytes 8-9); a missing key gives an
     * empty value, and non-root sessions get an empty admin password. Reply: command 7, value
     * length in bytes 8-9, value from byte 12.
     */
    int getModVar(byte[] data) {
      byte[] send = null;
      int modCode = ConfigUpdate.this.byte2Int(data, 4, 4);

      int varNameLen = ConfigUpdate.this.byte2Int(data, 8, 2);
      String strKey = ""; String strValue = "";
      if (varNameLen > 0) {
        strKey = new String(data, 12, varNameLen);
      }

      strValue = NpcMain.cfgHandler().getProperty(strKey, "");
      if ((this.m_userType != this.ROOT) && strKey.equals("AGENT_ADMIN_PASSWORD"))
        strValue = "";

      send = new byte[12 + strValue.length()];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 7, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, strValue.length(), 8, 2);
      System.arraycopy(strValue.getBytes(), 0, send, 12, strValue.length());
      try
      {
        this.output.write(send);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }

      return 1;
    }

    /**
     * Sends the whole configuration. A copy is taken so the admin password can be removed for
     * non-root sessions without touching the live settings. The copy is written out with
     * Properties.store, converted by FileConverter, and sent with its length in bytes 8-9 and the
     * data from byte 10. It also turns on event forwarding.
     */
    int getNpcConfig()
    {
      byte[] send = null;
      this.m_bnotify = true;
      FileConverter convert = new FileConverter();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      try {
        Properties cfg = (Properties)NpcMain.cfgHandler().clone();
        if (this.m_userType != this.ROOT)
          cfg.remove("AGENT_ADMIN_PASSWORD");
        cfg.store(bo, null);

        convert.ReadInputStream(new ByteArrayInputStream(bo.toString().getBytes()));

        bo.close();
      }
      catch (Exception e) {
        return -1;
      }
      // The length field is two bytes, so only its low 16 bits reach the client.
      int length = convert.getBinString().getBytes().length;
      send = new byte[10 + length];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 10, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, length, 8, 2);

      System.arraycopy(convert.getBinString().getBytes(), 0, send, 10, length);
      try
      {
        this.output.write(send);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Reply: command 85, plug-in count in bytes 8-9, then label, description and program per
     * plug-in, each with a two-byte length, starting at byte 10. The three lists are filled in
     * step, so index i describes one plug-in, and bp ends as the total size.
     */
    int getPluginData(byte[] data) {
      int bp = 10;
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 85, 2, 2);

      ArrayList labels = new ArrayList();
      ArrayList descs = new ArrayList();
      ArrayList programs = new ArrayList();
      ConfigUpdate.this.m_mainObj.getPluginInformation(labels, descs, programs);
      ConfigUpdate.this.writeInt2Byte(send, labels.size(), 8, 2);
      for (int i = 0; i < labels.size(); i++) {
        String label = (String)labels.get(i);
        String desc = (String)descs.get(i);
        String program = (String)programs.get(i);

        ConfigUpdate.this.writeInt2Byte(send, label.length(), bp, 2);
        bp += 2;
        System.arraycopy(label.getBytes(), 0, send, bp, label.length());
        bp += label.length();
        ConfigUpdate.this.writeInt2Byte(send, desc.length(), bp, 2);
        bp += 2;
        System.arraycopy(desc.getBytes(), 0, send, bp, desc.length());
        bp += desc.length();
        ConfigUpdate.this.writeInt2Byte(send, program.length(), bp, 2);
        bp += 2;
        System.arraycopy(program.getBytes(), 0, send, bp, program.length());
        bp += program.length();
      }
      try
      {
        this.output.write(send, 0, bp);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Lists the regular files in ./plugin, each name with a two-byte length from byte 10, and
     * writes the count to bytes 8-9. If the directory does not exist, it is created and a 10-byte
     * reply with count 0 is sent.
     */
    int getPluginFilenames() {
      int bp = 10;
      int count = 0;
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 80, 2, 2);

      File pluginDir = new File("." + File.separator + "plugin");
      if (pluginDir.exists()) {
        File[] files = pluginDir.listFiles();
        int offset = 10;
        for (int i = 0; i < files.length; i++) {
          if (files[i].isFile()) {
            count++;

            int len = files[i].getName().length();
            ConfigUpdate.this.writeInt2Byte(send, len, offset, 2);
            offset += 2;
            System.arraycopy(files[i].getName().getBytes(), 0, send, offset, len);

            offset += len;
            bp += 2 + len;
          }
        }

        ConfigUpdate.this.writeInt2Byte(send, count, 8, 2);
      } else {
        pluginDir.mkdir();
      }
      try
      {
        this.output.write(send, 0, bp);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Request: label length in bytes 4-5 and the label from byte 6. A null receiver list is sent
     * as an empty one; each entry is length-prefixed after the count in bytes 8-9.
     */
    int getPluginReceivers(byte[] data) {
      int bp = 10;
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 86, 2, 2);

      int labelLen = ConfigUpdate.this.byte2Int(data, 4, 2);
      String label = new String(data, 6, labelLen);

      ArrayList recvs = ConfigUpdate.this.m_mainObj.getPluginReceivers(label);
      if (recvs == null)
        recvs = new ArrayList();
      ConfigUpdate.this.writeInt2Byte(send, recvs.size(), 8, 2);
      for (int i = 0; i < recvs.size(); i++) {
        String recvData = (String)recvs.get(i);

        ConfigUpdate.this.writeInt2Byte(send, recvData.length(), bp, 2);
        bp += 2;
        System.arraycopy(recvData.getBytes(), 0, send, bp, recvData.length());
        bp += recvData.length();
      }
      try
      {
        this.output.write(send, 0, bp);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * Appends a 4-byte code for each enabled official module after the 8-byte header; there is no
     * count field, so the client counts entries from the length. Example: with modules 0 and 3
     * enabled, the reply is 16 bytes.
     */
    int getSupportMod() {
      int bp = 8;
      byte[] send = new byte[1024];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 5, 2, 2);
      for (int i = 0; i < ConfigHandler.OFFICAL_MODULE_COUNT; i++) {
        if (NpcMain.cfgHandler().IsEnabled(i)) {
          ConfigUpdate.this.writeInt2Byte(send, i, bp, 4);
          bp += 4;
        }
      }
      try
      {
        this.output.write(send, 0, bp);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }
      return 1;
    }

    /**
     * An unknown code gives an empty name, so the reply is 12 bytes with length 0.
     */
    int getSupportModName(byte[] data) {
      int code = ConfigUpdate.this.byte2Int(data, 4, 4);
      String ModName = "";
      switch (code) {
      case ConfigHandler.NPC:
        ModName = "NPC Setting";
        break;
      case ConfigHandler.LOG:
        ModName = "Jnpc Log";
        break;
      case ConfigHandler.SNMP:
        ModName = "SNMP trap";
        break;
      case ConfigHandler.EMAIL:
        ModName = "Email";
        break;
      case ConfigHandler.BROADCAST:
        ModName = "Broadcast";
        break;
      case ConfigHandler.FAX:
        ModName = "Fax";
        break;
      case ConfigHandler.PAGER:
        ModName = "Pager";
        break;
      case ConfigHandler.ICQ:
        ModName = "ICQ";
        break;
      case ConfigHandler.MSN:
        ModName = "MSN";
        break;
      case ConfigHandler.SMS:
        ModName = "SMS";
        break;
      }

      byte[] send = new byte[12 + ModName.length()];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;

      ConfigUpdate.this.writeInt2Byte(send, 6, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, ModName.length(), 8, 2);
      System.arraycopy(ModName.getBytes(), 0, send, 12, ModName.length());
      try
      {
        this.output.write(send);
        this.output.flush();
      }
      catch (IOException e) {
        return -1;
      }
      return 1;
    }

    /**
     * Request: name length in bytes 4-5, password length in 8-9, then the name from byte 12
     * followed by the password. Every reply carries the server version and the OS name, each with
     * a two-byte length. The status in bytes 4-5 is 0 on success, 100 if a root session already
     * exists, 101 for a wrong root or guest password, and 102 for any other name. It returns 1 in
     * all of these cases, so a failed login keeps the connection open.
     */
    int loginNpc(byte[] data) {
      byte[] send = null;

      int usrNameLen = ConfigUpdate.this.byte2Int(data, 4, 2);
      int passwordLen = ConfigUpdate.this.byte2Int(data, 8, 2);
      String name = "";
      if (usrNameLen > 0) {
        name = new String(data, 12, usrNameLen);
      }
      String password = "";
      if (passwordLen > 0) {
        password = new String(data, 12 + usrNameLen, passwordLen);
      }

      int verLen = NpcMain.JNPC_VERSION.length();
      String os = System.getProperty("os.name");
      int osLen = os.length();
      send = new byte[10 + verLen + 2 + osLen];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 1, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, verLen, 8, 2);
      if (verLen > 0) {
        System.arraycopy(NpcMain.JNPC_VERSION.getBytes(), 0, send, 10, verLen);
      }

      ConfigUpdate.this.writeInt2Byte(send, osLen, 10 + verLen, 2);
      if (osLen > 0) {
        System.arraycopy(os.getBytes(), 0, send, 10 + verLen + 2, osLen);
      }
      try
      {
        if ((name.compareTo("root") == 0) && (password.compareTo(ConfigUpdate.this.m_adminPw) == 0))
        {
          // Only one administrator session is allowed at a time
          boolean adminExisted = false;
          synchronized (ConfigUpdate.this.m_clients)
          {
            Iterator it = ConfigUpdate.this.m_clients.iterator();

            // This handler is in m_clients as well, so a session already logged in as root that
            // logs in again also gets status 100.
            while (it.hasNext()) {
              RequestHandler request = (RequestHandler)it.next();
              if (request.m_userType != this.ROOT)
                continue;
              ConfigUpdate.this.writeInt2Byte(send, 100, 4, 2);
              adminExisted = true;
              break;
            }
          }
          // On status 100 this session's state is left unchanged.
          if (!adminExisted) {
            this.m_userType = this.ROOT;
            this.m_bLogined = true;
          }

          this.output.write(send);
          this.output.flush();
        }
        else if ((name.compareTo("guest") == 0) && (password.compareTo(ConfigUpdate.this.m_guestPw) == 0))
        {
          // There is no limit on the number of guest sessions.
          this.m_userType = this.GUEST;
          this.m_bLogined = true;
          this.output.write(send);
          this.output.flush();
        }
        else if (((name.compareTo("guest") == 0) && (!password.equals(ConfigUpdate.this.m_guestPw)))
          || ((name.compareTo("root") == 0) && (!password.equals(ConfigUpdate.this.m_adminPw))))
        {
          ConfigUpdate.this.writeInt2Byte(send, 101, 4, 2);
          this.output.write(send);
          this.output.flush();
        }
        else
        {
          ConfigUpdate.this.writeInt2Byte(send, 102, 4, 2);
          this.output.write(send);
          this.output.flush();
        }
        return 1;
      }
      catch (Exception e) {
        e.printStackTrace(); return -1;
      }
    }

    /**
     * Clears the login flag and acknowledges with command 2; processRequest then sets -1, which
     * ends the loop and closes the connection.
     */
    void logout() {
      byte[] send = null;
      send = new byte[8];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 2, 2, 2);
      this.m_bLogined = false;
      try
      {
        this.output.write(send);
        this.output.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Each read() result is treated as one whole request. The buffer is zeroed first, so fields
     * past the received bytes read as 0. Login is allowed at any time; every other command needs a
     * logged-in session, and the write commands need root.
     */
    private void processRequest() throws IOException {
      int result = 0;
      byte[] data = new byte[this.MAX_RCV];
      this.m_strIP = this.socket.getInetAddress().getHostAddress();
      while (true)
      {
        int nSize;
        try {
          Arrays.fill(data, (byte)0);
          nSize = this.input.read(data);
        }
        catch (IOException e) {
          return;
        }
        // End of stream or an empty read ends the loop, and run() then closes the connection.
        if (nSize <= 0)
        {
          return;
        }
        // The packet is dropped without a reply; the log shows this server's version, not the one
        // received.
        if ((data[0] != ConfigUpdate.this.VERSION_MAJOR) || (data[1] != ConfigUpdate.this.VERSION_MINOR))
        {
          NpcMain.writeLog("Invalid package received from IP " + this.m_strIP + ", " + "wrong version: " + "major " + ConfigUpdate.this.VERSION_MAJOR + " minor " + ConfigUpdate.this.VERSION_MINOR);
          continue;
        }
        int cmd = ConfigUpdate.this.byte2Int(data, 2, 2);
        // Every command except login requires an authenticated session
        if ((cmd != 1) && (!this.m_bLogined))
        {
          // Commands from a session that has not logged in are ignored without a reply.
          continue;
        }
        // A guest may only read (not the root password): set, module status, delete and plug-in changes need root
        if ((this.m_userType != this.ROOT) && ((cmd == 8) || (cmd == 12) || (cmd == 13) || ((cmd >= 81) && (cmd <= 84))))
        {
          byte[] send = new byte[8];
          send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
          send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
          // The refusal repeats the command code and puts 65535 in the status field.
          ConfigUpdate.this.writeInt2Byte(send, cmd, 2, 2);
          ConfigUpdate.this.writeInt2Byte(send, 65535, 4, 2);
          this.output.write(send);
          this.output.flush();
          continue;
        }

        switch (cmd) {
        case 1:
          result = loginNpc(data);
          break;
        case 2:
          logout();
          result = -1;
          break;
        case 3:
          result = eventRegistry();
          break;
        case 5:
          result = getSupportMod();
          break;
        case 6:
          result = getSupportModName(data);
          break;
        case 7:
          result = getModVar(data);
          break;
        case 8:
          result = ConfigUpdate.this.setCreateVar(this, data);
          break;
        case 9:
          result = getControllerData(data);
          break;
        case 10:
          result = getNpcConfig();
          break;
        case 11:
          result = getModStatus(data);
          break;
        case 12:
          result = setModStatus(data);
          break;
        case 13:
          result = ConfigUpdate.this.deleteVar(this, data);
          break;
        // Command 14 is accepted without sending any reply.
        case 14:
          result = 0;
          break;
        case 15:
          // Returns 0 instead of 1, which works the same here because only -1 is checked.
          result = sendAlive();
          break;
        case 18:
          result = generateDummyEvt();
          break;
        case 80:
          result = getPluginFilenames();
          break;
        case 81:
          result = createPlugin(data);
          break;
        case 82:
          result = deletePlugin(data);
          break;
        case 83:
          result = createPluginRecv(data);
          break;
        case 84:
          result = deletePluginRecv(data);
          break;
        case 85:
          result = getPluginData(data);
          break;
        case 86:
          result = getPluginReceivers(data);
          break;
        // An unknown code sends nothing and keeps the previous result, which cannot be -1 here, so
        // the loop goes on.
        default:
          break;
        }
        // Any handler returning -1, whether from a failed write, logout or an empty delete name,
        // ends the session.
        if (result == -1)
          break;
      }
    }

    public void run()
    {
      try {
        // After processRequest, the socket is closed here unless cleanup() already closed it. The
        // handler always removes itself from m_clients so that notifications stop reaching it.
        processRequest();
      } catch (Exception e) {
        if (this.m_bNorClose) {
          System.out.println("ConfigUpdate.RequestHandler: Normal close socket");
        }
        System.out.println(e);
      }
      if (!this.m_bNorClose)
        terminate();
      ConfigUpdate.this.m_clients.remove(this);
    }

    int sendAlive()
    {
      byte[] send = null;
      // The keep-alive reply is only 4 bytes: the version and command 15.
      send = new byte[4];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;
      ConfigUpdate.this.writeInt2Byte(send, 15, 2, 2);
      try
      {
        this.output.write(send);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }

      return 0;
    }

    /**
     * Layout: command 14, connect status in bytes 4-5, device ID in bytes 6-9, IP length in 10-11
     * and the IP from byte 12. Write errors are printed and not passed on.
     */
    void sendConnectNotify(String ip, int deviceID, int connectStatus) {
      int len = ip.length();
      byte[] send = new byte[12 + len];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;

      ConfigUpdate.this.writeInt2Byte(send, 14, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, connectStatus, 4, 2);
      ConfigUpdate.this.writeInt2Byte(send, deviceID, 6, 4);
      ConfigUpdate.this.writeInt2Byte(send, len, 10, 2);
      System.arraycopy(ip.getBytes(), 0, send, 12, len);
      try
      {
        this.output.write(send);
        this.output.flush();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * Sends one packet per event: command 4, text length in bytes 12-13, text from byte 16. The
     * text is "agentIp,deviceId,year-MM-DD-hh:mm:ss,event"; month, day and time fields are padded
     * to two digits, so month 7 becomes "07". It returns early if the session has not registered
     * for events, and at the first write error.
     */
    void sendEventNotify(String agentIp, int deviceId, ArrayList evts)
    {
      int i = 0;
      while (i < evts.size()) {
        Event evt = (Event)evts.get(i);
        if (!this.m_bnotify) {
          return;
        }
        EventTime time = evt.evtTime;
        String strTime = time.year + "-" + new PrintfFormat("%02d").sprintf(time.month) + "-" + new PrintfFormat("%02d").sprintf(time.day) + "-" + new PrintfFormat("%02d").sprintf(time.hour) + ":" + new PrintfFormat("%02d").sprintf(time.minute) + ":" + new PrintfFormat("%02d").sprintf(time.second);

        String strEvt = agentIp + "," + Integer.toString(deviceId);
        strEvt = strEvt + "," + strTime + "," + evt.evtString;
        int len = strEvt.length();
        byte[] send = new byte[16 + len];
        Arrays.fill(send, (byte)0);
        send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
        send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;

        ConfigUpdate.this.writeInt2Byte(send, 4, 2, 2);
        ConfigUpdate.this.writeInt2Byte(send, len, 12, 2);
        System.arraycopy(strEvt.getBytes(), 0, send, 16, len);
        try
        {
          this.output.write(send);
          this.output.flush();
        }
        catch (IOException e) {
          e.printStackTrace();
          return;
        }
        i++;
      }
    }

    /**
     * Layout: command 16, module in bytes 4-7, status in 8-9, description length in 10-11,
     * description from byte 12; write errors are ignored.
     */
    void sendServiceStatusChangeNotify(int mod, int status, String descStr) {
      int len = descStr.length();
      byte[] send = new byte[12 + len];
      Arrays.fill(send, (byte)0);

      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;

      ConfigUpdate.this.writeInt2Byte(send, 16, 2, 2);
      ConfigUpdate.this.writeInt2Byte(send, mod, 4, 4);
      ConfigUpdate.this.writeInt2Byte(send, status, 8, 2);
      ConfigUpdate.this.writeInt2Byte(send, len, 10, 2);
      if (len > 0) {
        System.arraycopy(descStr.getBytes(), 0, send, 12, len);
      }
      try
      {
        this.output.write(send);
        this.output.flush();
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Request: module code in bytes 4-7, status in 8-9. Status 0 disables and status 1 enables
     * MOD[code]. Any other status, an out-of-range code or a failed setServiceStatus puts 65535 in
     * the status of the 8-byte reply with command 12.
     */
    int setModStatus(byte[] data)
    {
      byte[] send = null;
      send = new byte[1024];
      Arrays.fill(send, (byte)0);
      send[0] = (byte)ConfigUpdate.this.VERSION_MAJOR;
      send[1] = (byte)ConfigUpdate.this.VERSION_MINOR;

      ConfigUpdate.this.writeInt2Byte(send, 12, 2, 2);
      int modCode = ConfigUpdate.this.byte2Int(data, 4, 4);
      int status = ConfigUpdate.this.byte2Int(data, 8, 2);
      boolean result = false;
      // An out-of-range code forces status -1, so neither branch indexes MOD.
      if ((modCode < 0) || (modCode >= ConfigUpdate.MOD.length))
        status = -1;
      if (status == 0)
        result = ConfigUpdate.this.m_mainObj.setServiceStatus(ConfigUpdate.MOD[modCode], false);
      else if (status == 1) {
        result = ConfigUpdate.this.m_mainObj.setServiceStatus(ConfigUpdate.MOD[modCode], true);
      }
      if (!result) {
        ConfigUpdate.this.writeInt2Byte(send, 65535, 4, 2);
      }
      try
      {
        this.output.write(send, 0, 8);
        this.output.flush();
      }
      catch (Exception e) {
        return -1;
      }

      return 1;
    }

    /**
     * Logs the client address and closes the output stream, the input stream and the socket,
     * ignoring any IOException.
     */
    void terminate() {
      try {
        String ip = this.socket.getInetAddress().getHostAddress();
        int port = this.socket.getPort();
        System.out.println("Client thread " + ip + ":" + port + " " + "terminated");
        this.output.close();
        this.input.close();
        this.socket.close();
      }
      catch (IOException e)
      {
      }
    }
  }
}
