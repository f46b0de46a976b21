/*
 * Runs a notification server on one background thread: it reads the configuration, starts the
 * enabled notification services, connects to the configured agents and passes each device event to
 * the services and to external plugin programs. The constructor starts the thread. run() first
 * sets up redundancy and then polls a volatile status command every 100 ms to start, stop or
 * restart everything. The static service map and config handler are shared by the event path
 * (update, dummyUpdate), the live configuration callbacks (ConfigCheck, ConfigUpdate) and the
 * plugin add and remove methods, which persist each change through saveCfg2BinFile.
 */
package com.quadefen.Jnpc;

import Redundancy.Redundancy_2;
import Redundancy.RedundantException;

import jalterix.Device;
import jalterix.event.Event;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.JnpcLog;
import com.quadefen.Jnpc.utl.ServiceBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import jaldero.ConnectJob;
import jaldero.DeviceHandler;
import jaldero.JaldeRo;

import tool.PrintfFormat;

public class NpcMain extends Thread
{
  static int    AGENT_CONNECT_TIMEOUT   = 5;
  static int    REDUNDANCY_CHECK_PERIOD = 2000;
  /**
   * Packet size passed to Redundancy_2: 512 bytes plus the redundancy header offset plus 4.
   */
  static int    REDANDANCY_PACK_SIZE    = 512 + JnpcRedundancy.HEADER_OFFSET + 4;
  /**
   * Values for m_nNpcStatusCmd, read by the run() loop; any other value is reported as unknown and
   * reset to DO_NOTHING_STATUS.
   */
  static int    DO_NOTHING_STATUS       = -1;
  static int    DO_STOP_STATUS          = 0;
  static int    DO_START_STATUS         = 1;
  static int    DO_RETRY_STATUS         = 2; // for restart
  /**
   * Index i here matches SERVICE_DESC[i] and SERVICE_CLASS[i], and the service is built with id i
   * + 2, so SNMP (index 0) gets 2 and SMS (index 7) gets 9.
   */
  public static String SERVICE_NAME[]   = { "SNMP", "EMAIL", "BROADCAST", "FAX", "PAGER", "ICQ", "MSN", "SMS" };
  static String SERVICE_DESC[]          = { "SNMP trap", "Email", "Broadcast", "Fax", "Pager", "ICQ", "MSN", "SMS" };
  /**
   * Running services keyed by their SERVICE_NAME entry; a service is only put here after its
   * initialize() returned true.
   */
  static HashMap m_serviceMap           = new HashMap();

  // service implementation classes, same order as SERVICE_NAME
  String SERVICE_CLASS[] = { "com.quadefen.Jnpc.utl.SnmpTrap", "com.quadefen.Jnpc.utl.Email",
                             "com.quadefen.Jnpc.utl.Broadcast", "com.quadefen.Jnpc.utl.Fax",
                             "com.quadefen.Jnpc.utl.Pager", "com.quadefen.Jnpc.utl.Icq2k",
                             "com.quadefen.Jnpc.utl.Msn", "com.quadefen.Jnpc.utl.Sms" };

  public static String  JNPC_VERSION                = "1.0.2.2";
  public static int     AGENT_PORT                  = 58632;
  public static boolean WIN_PLATFORM                = false;
  public static String  OS_STRING                   = "";

  static ConfigHandler m_cfgHandler = null;
  static boolean       m_bConsoleLog = true;
  static JnpcLog       m_log         = null;

  public JaldeRo  m_jaldeRo;
  HashMap            m_pluginMap;
  String             m_strEvtFile   = "evtmsg.conf";
  ArrayList          m_agentIp;
  ArrayList          m_agentPort;
  //-- IP addresses of the redundant NPCs
  public ArrayList   m_redundantList;
  String             m_localIp;

  PrintStream        systemLog;

  /**
   * Written by setNpcStatusCmd and polled by run() every 100 ms; volatile so the loop sees writes
   * from other threads.
   */
  volatile int m_nNpcStatusCmd = DO_NOTHING_STATUS;

  public Redundancy_2 m_redundant        = null;
  boolean             m_bRedundantEnable = false;
  boolean             m_bResetNpc        = false;

  ConfigUpdate m_dynCfg = null;

  /**
   * All fields used by run() are set before start(), because the thread may begin running before
   * the constructor returns.
   */
  public NpcMain()
  {
    m_jaldeRo       = new JaldeRo(this);
    m_pluginMap        = new HashMap();
    m_agentIp          = new ArrayList();
    m_agentPort        = new ArrayList();
    m_redundantList    = new ArrayList();

    OS_STRING = System.getProperty("os.name");

    if (OS_STRING.startsWith("Windows"))
      WIN_PLATFORM = true;

    this.start();
  }

  public int ConfigCheck(String strName, String strValue, String strOldValue)
  {
    // Service prefix is the text before the first underscore, e.g. "EMAIL_SERVER" gives "EMAIL"; a
    // name with no underscore makes substring(0, -1) throw.
    String strService = strName.substring(0, strName.indexOf("_"));
    ServiceBase service;
    int nRet = 0;

    // LOG_ variables and names with no running service are accepted with 0.
    if (!strService.equals("LOG")) // service variable
    {
      service = (ServiceBase)m_serviceMap.get(strService);

      if (service != null)
        nRet = service.configCheck(strName, strValue, strOldValue);
    }

    return nRet;
  }

  public int ConfigUpdate(String strName, String strValue, String strOldValue)
  {
    // Same prefix rule as ConfigCheck; "AGENT_ADDR2" gives "AGENT".
    String     strService = strName.substring(0, strName.indexOf("_"));
    ServiceBase service;
    int nRet = 0;

    // Password changes go to ConfigUpdate first; processing then continues with the generic
    // service lookup below.
    if (strName.equals("AGENT_ADMIN_PASSWORD"))
      m_dynCfg.setAdminPassword(strValue);
    else if (strName.equals("AGENT_GUEST_PASSWORD"))
      m_dynCfg.setGuestPassword(strValue);

    if (strName.startsWith("AGENT_ADDR"))
      return agentUpdateProc(strName, strValue, strOldValue);
    else if (!strService.equals("LOG")) // service variable
    {
      service = (ServiceBase)m_serviceMap.get(strService);

      // X_ENABLED variables are not forwarded here; setServiceStatus starts and stops services.
      if (!strName.equals(strService + "_ENABLED") && service != null)
        nRet = service.updateNotify(strName, strValue, strOldValue);
    }
    else // may be system log
    {
      if (!strName.equals("LOG_ENABLED"))
        if (strName.equals("LOG_SEND_PERIOD"))
        {
          if (m_cfgHandler.IsEnabled(ConfigHandler.LOG))
            destroyJnpcLog();

          if (m_cfgHandler.LoadBooleanKey("LOG_ENABLED"))
            createJnpcLog();
        }
        else if (m_log != null)
          m_log.variableUpdateProc(strName, strValue);
    }

    return nRet;
  }

  public int addPlugin(String label, String description, String program)
  {
    // 50000 is returned when the label is already registered; nothing is changed or saved in that
    // case.
    if (m_pluginMap.get(label) != null)
      return 50000;

    addPluginInfo2Map(label, description, program);
    // Each plugin is stored as three variables, e.g. label "beep" gives plugin_beep_desc,
    // plugin_beep_label and plugin_beep_program.
    String cfgVariable;
    cfgVariable = "plugin_" + label + "_desc";
    setCfgVariable(cfgVariable, description);
    System.out.println("Create plugin variable: " + cfgVariable + ", value: " + description);
    cfgVariable = "plugin_" + label + "_label";
    setCfgVariable(cfgVariable, label);
    System.out.println("Create plugin variable: " + cfgVariable + ", value: " + label);
    cfgVariable = "plugin_" + label + "_program";
    setCfgVariable(cfgVariable, program);
    System.out.println("Create plugin variable: " + cfgVariable + ", value: " + program);
    saveCfg2BinFile();
    return 0;
  }

  public void addPluginInfo2Map(String label, String description, String program)
  {
    // Sub-map keys "program" and "desc" are reserved; every other key in it is a receiver variable
    // name mapped to its receiver.
    HashMap subMap = new HashMap();
    subMap.put("program", program);
    subMap.put("desc", description);
    m_pluginMap.put(label, subMap);
  }

  public void addPluginRecv(String label, String receiver)
  {
    HashMap subMap = (HashMap)m_pluginMap.get(label);

    // An unknown label is ignored without saving.
    if (subMap != null)
    {
      Random rnd = new Random();
      String cfgVarName;

      // Draws random suffixes until the variable name is unused, e.g. plugin_beep_recv-817
      // (nextInt can be negative), so two receivers of one plugin never share a key.
      do
      {
        int n = rnd.nextInt();
        cfgVarName = "plugin_" +label + "_recv" +n;
      }
      while (cfgHandler().getProperty(cfgVarName) != null);

      setCfgVariable(cfgVarName, receiver);
      System.out.println("Create plugin variable: " + cfgVarName + ", value: " + receiver);
      // The receiver is kept both in the configuration and in the sub-map, so pluginEventNotify
      // sees it without a reload.
      subMap.put(cfgVarName, receiver);
      saveCfg2BinFile();
    }
  }

  private int agentUpdateProc(String strName, String strValue, String strOldValue)
  {
    try
    {
      // The text after AGENT_ADDR must be a non-negative integer: "AGENT_ADDR3" passes,
      // "AGENT_ADDRx" and "AGENT_ADDR-1" return -1.
      int nAgentNo = Integer.parseInt(strName.substring("AGENT_ADDR".length()));

      if (nAgentNo < 0)
      {
        writeLog("Agent number error, configuration update abort");
        return -1;
      }
    }
    catch (NumberFormatException ne)
    {
      writeLog("Agent number error, configuration update abort");
      return -1;
    }

    ConnectJob job = null;

    if (strOldValue != null)
    {
      // An unchanged address returns early so the running connection is kept.
      if (strValue.compareTo(strOldValue) == 0) // if value are same
        return 0;

      // allJobs is locked while it is searched; only the first job whose ip equals the old address
      // is removed.
      synchronized (m_jaldeRo.allJobs)
      {
        for (Iterator i = m_jaldeRo.allJobs.iterator(); i.hasNext(); )
        {
          job = (ConnectJob)i.next();

          if (job.ip.compareTo(strOldValue) == 0)
          {
            m_jaldeRo.removeJob(job);
            break;
          }
        } /* end of ALLJOB search */
      }

      m_cfgHandler.getNpcData(m_agentIp, m_agentPort);
    }

    // An empty new value only removes the old job. A non-empty one adds a job on AGENT_PORT and
    // refreshes it on its own thread.
    if (strValue.length() != 0)
    {
      m_cfgHandler.getNpcData(m_agentIp, m_agentPort);
      job = m_jaldeRo.addJob(strValue, AGENT_PORT);

      if (job != null)
        new RefreshJobThread(this, job).start();
    }

    return 0;
  }

  public static ConfigHandler cfgHandler()
  {
    return m_cfgHandler;
  }

  void createJnpcLog()
  {
    // The LOG flag stays false until initalize() succeeds, so a failed start leaves m_log null and
    // writeLog falls back to the console.
    ConfigHandler.setEnabled(ConfigHandler.LOG, false);
    m_log = new JnpcLog("jnpclog.txt");

    if (m_log.initalize())
    {
      m_log.start();
      ConfigHandler.setEnabled(ConfigHandler.LOG, true);
      System.out.println("Jnpc Log start, duration is " + m_log.getSendTime() + " hour(s)");
    }
    else
    {
      System.out.println("Jnpc Log start failed");
      m_log = null;
    }
  }

  /**
   * Callers must check that a log exists first; ConfigUpdate relies on the LOG flag, which is only
   * true while m_log is set.
   */
  void destroyJnpcLog()
  {
    System.out.println("Jnpc Log is terminated");
    m_log.closeJnpcLog();
    m_log = null;
    ConfigHandler.setEnabled(ConfigHandler.LOG, false);
  }

  /**
   * Returns 0 when the redundancy object was built, 1 when no REDUNDANCY1 entry exists, -2 when
   * disabled or ENABLE is not a number, -4 for an unresolvable address, -5 when redundant.ini
   * cannot be read, -6 when the data port stays busy, -1 when construction throws.
   */
  int detectRedundancy()
  {
    int nDataPort     = 58635;              // redundancy data port
    int nTimeOutTimes = 1;                  // if does not receive data little specific times, it assume other side can not use any more
    int nCfgSyncSec   = 5 * 60;             // configuration sync interval in seconds
    Properties     prop = new Properties();

    try
    {
      String strIp = "";

      FileInputStream in = new FileInputStream("redundant.ini");
      prop.load(in);
      in.close();
      m_redundantList.clear();

      try
      {
        m_bRedundantEnable = (Integer.parseInt(prop.getProperty("ENABLE", "0")) != 0);

        if (!m_bRedundantEnable)
        {
          writeLog("Redudancy system config set disable, redundant system not launch");
          return -2;
        }
      }
      catch (NumberFormatException nfe)
      {
        writeLog("Redudancy system config ENABLE value is invalid, redundant system not launch");
        return -2;
      }

      try
      {
        // RESTART_MODE is optional; a non-numeric value falls back to false instead of aborting.
        m_bResetNpc = (Integer.parseInt(prop.getProperty("RESTART_MODE", "0")) != 0);
      }
      catch (NumberFormatException nfe)
      {
        m_bResetNpc = false;
        writeLog("Redudancy system invalid RESTART_MODE value, using default");
      }

      // Reads REDUNDANCY1, REDUNDANCY2 and so on until the first missing key; with entries 1 and 2
      // set and 3 absent the list holds two addresses. Each address is resolved, so a bad host
      // ends the search with -4.
      for (int i = 0; ; i++)
      {
        strIp = prop.getProperty("REDUNDANCY" +(i + 1));
        InetAddress.getByName(strIp);

        if (strIp == null)
        {
          if (m_redundantList.size() == 0)
            return 1;

          // The three tuning values are parsed in order; if one is not numeric, the values already
          // parsed are kept and the rest stay at their defaults.
          nDataPort = Integer.parseInt(prop.getProperty("REDUNDANCY_PORT", "58635"));
          nTimeOutTimes = Integer.parseInt(prop.getProperty("REDUNDANCY_CONN_TIMEOUT_TIMES", "1"));
          nCfgSyncSec = Integer.parseInt(prop.getProperty("REDUNDANCY_CFG_SYNC_SEC", "300"));
          break;
        }
        else
          m_redundantList.add(strIp);
      }
    }
    catch (NumberFormatException e)
    {
      writeLog("Redundancy: Invalid format of redandancy value, using default");
    }
    catch (UnknownHostException e)
    {
      writeLog("Redudancy IP is invalid, redundant system not launch");
      return -4;
    }
    catch (IOException e)
    {
      writeLog("Redudancy: An error occurred when reading from the redundant.ini, system not start");
      return -5;
    }

    boolean     bBind = true;

    // Up to six tries, five seconds apart, to bind the data port briefly. The first success
    // releases it and continues; six failures (about 30 seconds) mean another instance holds it.
    for (int i = 0; i < 6; i++)
    {
      try
      {
        ServerSocket test = new ServerSocket(nDataPort);
        test.close();                             // If port is used by exist JNPC, can't be running
        bBind = false;
        break;
      }
      catch (IOException io) {}

      try
      {
        System.out.println("Wait for if a exist JNPC is closing...");
        Thread.sleep(5000);
      }
      catch (Exception e) {}
    }

    if (bBind)                                    // If port is used by exist JNPC, can't be running
    {
      System.out.println("There is a exist JNPC is running!  Redundant system not start");
      return -6;
    }

    try
    {
      System.out.println("New Redundancy obj");
      m_redundant = new Redundancy_2(nDataPort, nTimeOutTimes, REDANDANCY_PACK_SIZE, m_redundantList,
                                     new JnpcRedundancy(this, nCfgSyncSec));
    }
    catch (RedundantException e)
    {
      System.err.println(e.toString());
      writeLog(e.toString());
      return -1;
    }
    catch (Exception e)
    {
      writeLog(e.toString());
      return -1;
    }

    writeLog("Redundant System is working.....");
    return 0;
  }

  public synchronized boolean dummyUpdate()
  {
    // Only devices of live handler threads are seen, so nothing is sent when no agent is
    // connected.
    ArrayList deviceList = getControllers();

    if (deviceList.size() == 0)
    {
      writeLog("Generate Dummy Event failed, no monitor device is exist.");
      return false;
    }

    // for dummy, we only get first device information
    Device device = (Device)deviceList.get(0);

    // Same service order as update(); both methods are synchronized on this, so a dummy run and a
    // real event dispatch never interleave.
    if (cfgHandler().IsEnabled(ConfigHandler.EMAIL))
      ((ServiceBase)m_serviceMap.get("EMAIL")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.SNMP))
      ((ServiceBase)m_serviceMap.get("SNMP")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.MSN))
      ((ServiceBase)m_serviceMap.get("MSN")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.ICQ))
      ((ServiceBase)m_serviceMap.get("ICQ")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.BROADCAST))
      ((ServiceBase)m_serviceMap.get("BROADCAST")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.FAX))
      ((ServiceBase)m_serviceMap.get("FAX")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.PAGER))
      ((ServiceBase)m_serviceMap.get("PAGER")).dummyEventsNotify(device);

    if (cfgHandler().IsEnabled(ConfigHandler.SMS))
      ((ServiceBase)m_serviceMap.get("SMS")).dummyEventsNotify(device);

    return true;
  }

  /**
   * Builds a log prefix as YYYY/MM/DD HH:MM:SS.mmm followed by "-"; a time of 9:05:03 and 7 ms
   * gives 09:05:03.007.
   */
  public static String generateDateTimeString()
  {
    Calendar     calendar  = new GregorianCalendar();

    String month   = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.MONTH) + 1);
    String date    = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.DAY_OF_MONTH));
    String hour    = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.HOUR_OF_DAY));
    String min     = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.MINUTE));
    String sec     = new PrintfFormat("%02d").sprintf(calendar.get(Calendar.SECOND));
    String milisec = new PrintfFormat("%03d").sprintf(calendar.get(Calendar.MILLISECOND));

    String strDate = calendar.get(Calendar.YEAR) + "/" + month + "/" + date;
    strDate += " " + hour + ":" + min + ":" + sec + "." + milisec + "-";

    return strDate;
  }

  public ArrayList getControllers()
  {
    ArrayList array = new ArrayList();
    // activeCount() only sizes the array; enumerate returns how many threads were actually copied,
    // and only that many are read. Every thread in the group is cast to DeviceHandler.
    Thread    thrdArray[] = new Thread[m_jaldeRo.deviceThreads.activeCount()];
    int       count = m_jaldeRo.deviceThreads.enumerate(thrdArray);

    for (int i = 0; i < count; i++)
      array.add(((DeviceHandler)thrdArray[i]).device);

    return array;
  }

  public ConfigUpdate getDynCfgObj()
  {
    return m_dynCfg;
  }

  /**
   * Appends to the caller's three lists in step, so index i of each list describes the same
   * plugin.
   */
  public void getPluginInformation(ArrayList labelList, ArrayList descList, ArrayList programList)
  {
    for (Iterator it = m_pluginMap.keySet().iterator(); it.hasNext(); )
    {
      String label = (String)it.next();
      HashMap m    = (HashMap)m_pluginMap.get(label);
      labelList.add(label);
      descList.add(m.get("desc"));
      programList.add(m.get("program"));
    }
  }

  /**
   * Returns null for an unknown label, else the values of every sub-map key except "program" and
   * "desc".
   */
  public ArrayList getPluginReceivers(String plugin_object)
  {
    HashMap    m  = (HashMap)m_pluginMap.get(plugin_object);

    if (m == null)
      return null;

    ArrayList  ar = new ArrayList();
    Iterator   i  = m.keySet().iterator();

    String     s;
  cycle:
    while (i.hasNext())
    {
      s = (String)i.next();

      String tmp = (String)m.get(s);

      if (s.equals("program") || s.equals("desc"))
        continue cycle;

      ar.add(tmp);
    }

    return ar;
  }

  public boolean getRestartNpcMode()
  {
    return m_bResetNpc;
  }

  /**
   * Order matters: ConfigUpdate must initialize first, and a false result stops setup before any
   * service or agent is started.
   */
  private boolean initialize()
  {
    m_dynCfg = new ConfigUpdate(this);

    if (!m_dynCfg.initialize())
      return false;

    m_dynCfg.start();

    File plugin_folder = new File("." + File.separator + "plugin");

    if (!plugin_folder.exists())
      plugin_folder.mkdir();

    queryPluginAndReceivers();

    if (cfgHandler().IsEnabled(ConfigHandler.LOG))
      createJnpcLog();

    // Each enabled service is built through its (NpcMain, Integer, String) constructor. A load or
    // initialize failure is logged and that service is left out of m_serviceMap while the loop
    // goes on.
    for (int i = 0; i < SERVICE_NAME.length; i++)
    {
      if (cfgHandler().IsEnabled(SERVICE_NAME[i]))
      {
        try
        {
          Class           serviceClass = Class.forName(SERVICE_CLASS[i]);
          Class           parameterClass[]  = { NpcMain.class, Integer.class, String.class };
          Constructor     constructor = serviceClass.getConstructor(parameterClass);
          ServiceBase     mainClass   = (ServiceBase) constructor.newInstance(new Object[] { this, new Integer(i + 2), SERVICE_NAME[i] });

          if (!mainClass.initialize())
            writeLog("Service " + SERVICE_NAME[i] + " initial failed, service is terminated");
          else
            m_serviceMap.put(SERVICE_NAME[i], mainClass);
        }
        catch (ClassNotFoundException e)
        {
          writeLog("Loading service " + SERVICE_NAME[i] + " class " + SERVICE_CLASS[i] + " failed, server shutdown");
        }
        catch (NoSuchMethodException exc)
        {
          writeLog("Service class loading: A matching method is not found.");
        }
        catch (SecurityException exc)
        {
          writeLog("Service class loading: Access to the information is denied.");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // The agent lists are refilled from the configuration, and each address becomes a connection
    // job with its own configured port.
    m_cfgHandler.getNpcData(m_agentIp, m_agentPort);

    for (int i = 0; i < m_agentIp.size(); i++)
      m_jaldeRo.addJob((String)m_agentIp.get(i), ((Integer)m_agentPort.get(i)).intValue());

    m_jaldeRo.initLogList(m_agentIp);
    new RefreshAllThread(this).start();

    return true;
  }

  public boolean isAllAgentDied()
  {
    if (m_jaldeRo.deviceThreads.activeCount() == 0)
      return true;

    return false;
  }

  /**
   * True when every byte is an ASCII digit 48 to 57 ('0' to '9'); an empty string also returns
   * true.
   */
  public static boolean isNumberic(String src)
  {
    byte b[] = src.getBytes();

    for (int i = 0; i < b.length; i++)
    {
      if ((b[i] < 48) ||
          (b[i] > 57))
        return false;
    }

    return true;
  }

  public void killAllControllers()
  {
    m_jaldeRo.close();
  }

  public static void main(String[] argv)
  {
    new NpcMain();
  }

  /**
   * For each plugin whose program exists under ./plugin, starts one PluginRunThread per event and
   * receiver, so 3 events and 2 receivers start 6 threads. A plugin with no receivers runs
   * nothing.
   */
  void pluginEventNotify(Device device, ArrayList events)
  {
    String exeDir = "." + File.separatorChar + "plugin" + File.separatorChar;
    File wkDir = new File(exeDir);

    for (Iterator ip = m_pluginMap.keySet().iterator(); ip.hasNext(); )
    {
      String program;
      File inst;
      String label = (String)ip.next();
      HashMap data = (HashMap)m_pluginMap.get(label);
      program = (String)data.get("program");
      inst = new File(exeDir + program);

      if (!inst.exists())
        continue;

      String ctrlName = device.getControllerName();
      String modelName = device.getModelName();

      // Missing model or controller names are passed as "N/A" so every argument pair is present.
      if (modelName == null)
        modelName = "N/A";

      if (ctrlName == null)
        ctrlName = "N/A";

      String command = inst.getAbsolutePath()
											 + " uid=" +device.uid
											 + " model=" +modelName
											 + " ip=" +device.getAgent().ip
											 + " ctrlName=" +ctrlName;

      for (int i = 0; i < events.size(); i++)
      {
        Event evt = (Event)events.get(i);
        String evtCommand = command + " severity=" +evt.evtTime.severity
                   + " evtStr=\"" +evt.evtString +"\"";

        String s;

        for (Iterator iquery = data.keySet().iterator(); iquery.hasNext(); )
        {
          s = (String)iquery.next();
          String tmp = (String)data.get(s);

          if (s.equals("program") || s.equals("desc"))
            continue;

          // Each thread gets the plugin folder as its first argument and the full command line as
          // its second.
          ArrayList args = new ArrayList();
          args.add(wkDir);
          args.add(evtCommand + " recv=\"" +tmp +"\"");

          new PluginRunThread(this, args).start();
        }
      }
    }
  }

  void queryPluginAndReceivers()
  {
    Enumeration cfg = cfgHandler().keys();

    while (cfg.hasMoreElements())
    {
      String cfgVarName = (String)cfg.nextElement();

      // First pass: each plugin_*_label variable supplies the label value, which is used to look
      // up its _desc and _program variables; an empty label or program skips that plugin.
      if (cfgVarName.startsWith("plugin_") && cfgVarName.endsWith("_label"))
      {
        String label   = cfgHandler().getProperty(cfgVarName);
        String desc    = cfgHandler().getProperty("plugin_" + label + "_desc");
        String program = cfgHandler().getProperty("plugin_" + label + "_program");

        if ((label.length() == 0) || (program.length() == 0))
          continue;

        addPluginInfo2Map(label, desc, program);
        System.out.println("Plugin label " + label + ",description " + desc + ", " + "using application " +program
                           + " is loaded...");
      }
    }

    String cfgVarName;

    // Second pass: every non-empty variable starting with plugin_<label>_recv is added to that
    // plugin's sub-map.
    for (Iterator i = m_pluginMap.keySet().iterator(); i.hasNext(); )
    {
      String label = (String)i.next();
      HashMap subMap = (HashMap)m_pluginMap.get(label);

      for (Enumeration iquery = cfgHandler().keys(); iquery.hasMoreElements(); )
      {
        cfgVarName = (String)iquery.nextElement();

        if (cfgVarName.startsWith("plugin_" +label +"_recv"))
        {
          String receiver = cfgHandler().getProperty(cfgVarName);

          if (receiver.length() == 0)
            continue;

          subMap.put(cfgVarName, cfgHandler().getProperty(cfgVarName));
        }
      }
    }
  }

  public Redundancy_2  redundancyObj()
  {
    return m_redundant;
  }

  public void removeCfgVariable(String cfgVarName)
  {
    cfgHandler().remove(cfgVarName);
  }

  /**
   * Removes the map entry, the three plugin variables and every receiver variable of the label,
   * then saves once at the end.
   */
  public void removePlugin(String label)
  {
    m_pluginMap.remove(label);
    String cfgVariable = "plugin_" + label + "_desc";
    removeCfgVariable(cfgVariable);
    System.out.println("Delete plugin variable: " + cfgVariable);
    cfgVariable = "plugin_" + label + "_label";
    removeCfgVariable(cfgVariable);
    System.out.println("Delete plugin variable: " + cfgVariable);
    cfgVariable = "plugin_" + label + "_program";
    cfgHandler().getProperty(cfgVariable);
    removeCfgVariable(cfgVariable);
    System.out.println("Delete plugin variable: " + cfgVariable);

    for (Enumeration i = cfgHandler().keys(); i.hasMoreElements(); )
    {
      String key = (String)i.nextElement();

      if (key.startsWith("plugin_" +label +"_recv"))
      {
        System.out.println("Delete plugin variable: " + key + ", value: " + cfgHandler().get(key));
        cfgHandler().remove(key);
      }
    }

    saveCfg2BinFile();
  }

  public void removePluginRecv(String label, String receiver)
  {
    HashMap subMap = (HashMap)m_pluginMap.get(label);

    String cfgVarName;

    // Only the first sub-map entry with an equal value is removed; the break ends the iteration
    // right after the removal.
    if (subMap != null)
    {
      for (Iterator i = subMap.keySet().iterator(); i.hasNext(); )
      {
        cfgVarName = (String)i.next();
        String value = (String)subMap.get(cfgVarName);

        if (value.equals(receiver))
        {
          subMap.remove(cfgVarName);
          break;
        }
      }
    }

    // Likewise only the first matching configuration variable is removed, and the file is saved
    // only if one was found.
    for (Enumeration i = cfgHandler().keys(); i.hasMoreElements(); )
    {
      String key = (String)i.nextElement();

      if ((key.startsWith("plugin_" +label +"_recv")) && (cfgHandler().getProperty(key).equals(receiver)))
      {
        cfgHandler().remove(key);
        System.out.println("Delete plugin variable: " + key + ", value: " + receiver);
        saveCfg2BinFile();
        break;
      }
    }
  }

  public static Object removeService(String serviceName)
  {
    return m_serviceMap.remove(serviceName);
  }

  public void run()
  {
    // Any non-zero result starts the server at once. On 0 the loop below waits until another
    // caller sets DO_START_STATUS.
    int result = detectRedundancy();

    if (result != 0)
      setNpcStatusCmd(DO_START_STATUS);

    while (m_nNpcStatusCmd != DO_START_STATUS)
    {
      try
      {
        Thread.sleep(100);
      }
      catch (Exception e) {}
    }

    startNPC();

    while (true)
    {
      try
      {
        while (true)
        {
          if (m_nNpcStatusCmd == DO_START_STATUS)
          {
            // m_cfgHandler doubles as the running flag: startNPC sets it and stopNPC clears it, so
            // a repeated START or STOP command does nothing more.
            if (cfgHandler() == null)
              startNPC();
          }
          else if (m_nNpcStatusCmd == DO_STOP_STATUS)
          {
            if (m_cfgHandler != null)
              stopNPC();
            else
              stopAllService();
          }
          else if (m_nNpcStatusCmd == DO_NOTHING_STATUS)
            ;
          else if (m_nNpcStatusCmd == DO_RETRY_STATUS)
          {
            // A restart stops everything, waits until all device threads have ended, runs
            // redundancy detection again and then requests a start.
            if (m_cfgHandler != null)
              stopNPC();
            else
              stopAllService();

            // wait until no agent is running
            while (m_jaldeRo.deviceThreads.activeCount() > 0)
              Thread.sleep(300);

            result = detectRedundancy();
            setNpcStatusCmd(DO_START_STATUS);
          }
          else
          {
            System.err.println("NPC main thread: Unknown NPC status " + m_nNpcStatusCmd + " received!");
            setNpcStatusCmd(DO_NOTHING_STATUS);
          }

          // Deleting .npcrun succeeds only if the file exists, so creating that file makes the
          // process exit.
          if (new File(".npcrun").delete())
            stopJavaService();

          Thread.sleep(100);
        }
      }
      catch (Exception e) {}
    }
  }

  public void saveCfg2BinFile()
  {
    m_cfgHandler.write2BinFile("./config");
  }

  public void setCfgVariable(String cfgVarName, String value)
  {
    cfgHandler().setProperty(cfgVarName, value);
  }

  public synchronized void setNpcStatusCmd(int nCmd)
  {
    m_nNpcStatusCmd = nCmd;
  }

  /**
   * Returns true at once when the configuration flag already matches. Otherwise only the running
   * service is started or stopped here, not the flag. If the map already agrees with the request,
   * false is returned.
   */
  public boolean setServiceStatus(String serviceName, boolean bEnable)
  {
    if (cfgHandler().IsEnabled(serviceName) == bEnable)
      return true;

    boolean result = false;
    ServiceBase obj = (ServiceBase)m_serviceMap.get(serviceName);

    // Enabling builds the service the same way as initialize(), with id index + 2.
    if (bEnable && (obj == null))
    {
      // get install service index
      for (int i = 0; i < SERVICE_NAME.length; i++)
      {
        if (SERVICE_NAME[i].compareTo(serviceName) == 0)
        {
          try
          {
            Class serviceClass = Class.forName(SERVICE_CLASS[i]);
            Class parameterClass[]  = { NpcMain.class, Integer.class, String.class };
            Constructor constructor = serviceClass.getConstructor(parameterClass);
            obj = (ServiceBase) constructor.newInstance(new Object[] { this, new Integer(i + 2), SERVICE_NAME[i] });

            if (!obj.initialize())
            {
              writeLog("Service " + SERVICE_NAME[i] + " initial failed, service is terminated");
              return false;
            }

            m_serviceMap.put(serviceName, obj);
            result = true;
            break;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            return false;
          }
        }
      }
    }
    else if (!bEnable && (obj != null))
    {
      System.out.println(obj.toString() + " is terminated");
      obj.cleanup();
      removeService(serviceName);
      result = true;
    }

    return result;
  }

  private void startNPC()
  {
    System.out.println("Jnpc Server version " + JNPC_VERSION);

    try
    {
      // Without a local address it returns before the config handler is created; a START command
      // then makes run() call this again on every pass.
      m_localIp = InetAddress.getLocalHost().getHostAddress();
    }
    catch (UnknownHostException u)
    {
      writeLog("No IP address for the host could be found!\nProgram terminate.");
      return;
    }

    m_cfgHandler = new ConfigHandler(this);

    // A failed config load is only logged; initialize() still runs with whatever the handler
    // holds.
    if (!m_cfgHandler.LoadConfig())
      writeLog("Load RootAgent config failed!");
    else
      System.out.println("Load RootAgent config successul!");

    try
    {
      if (!initialize())
      {
        writeLog("RootAgent initialize failed, program terminate");
        // initialize() returning false ends the whole process with exit code -1.
        System.exit(-1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void startSystemTray()
  {
  }

  private void stopAllService()
  {
    if (m_serviceMap.values().size() == 0)
      return;

    // Cleanup runs over a copy of the values, and the map is cleared only afterwards.
    ArrayList  serviceArray = new ArrayList(m_serviceMap.values());
    ServiceBase service;

    for (int i = 0; i < serviceArray.size(); i++)
    {
      service = (ServiceBase)serviceArray.get(i);
      service.cleanup();
    }

    m_serviceMap.clear();
  }

  public void stopJavaService()
  {
    System.exit(0);
  }

  /**
   * Services are stopped first, then the config watcher and agent connections. Setting
   * m_cfgHandler to null last marks the server as stopped for run().
   */
  private void stopNPC()
  {
    stopAllService();

    if (m_dynCfg != null)
    {
      m_dynCfg.cleanup();
      m_dynCfg = null;
    }

    m_jaldeRo.close();
    m_cfgHandler = null;
  }

  //  Event handling methods

  public synchronized void update(Device device, Object eventList)
  {
    // Copies the caller's list so later changes to it do not affect the services; empty lists are
    // ignored.
    ArrayList eventArray = new ArrayList((List)eventList);

    if (eventArray == null)
      return;

    if (eventArray.size() > 0)
    {
      if (cfgHandler().IsEnabled(ConfigHandler.EMAIL))
        ((ServiceBase)m_serviceMap.get("EMAIL")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.SNMP))
        ((ServiceBase)m_serviceMap.get("SNMP")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.MSN))
        ((ServiceBase)m_serviceMap.get("MSN")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.ICQ))
        ((ServiceBase)m_serviceMap.get("ICQ")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.BROADCAST))
        ((ServiceBase)m_serviceMap.get("BROADCAST")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.FAX))
        ((ServiceBase)m_serviceMap.get("FAX")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.PAGER))
        ((ServiceBase)m_serviceMap.get("PAGER")).eventsNotify(device, eventArray);

      if (cfgHandler().IsEnabled(ConfigHandler.SMS))
        ((ServiceBase)m_serviceMap.get("SMS")).eventsNotify(device, eventArray);

      //-- whether controllers config data is update
      m_dynCfg.deviceEventUpdate(device.getAgent().ip, device.uid, eventArray);
      //-- plugin process
      pluginEventNotify(device, eventArray);
    }
  }

  /**
   * The stack trace is printed into a buffer that is discarded; only the exception message reaches
   * the log.
   */
  public static void writeLog(Exception e)
  {
    PrintStream spy = new PrintStream(new ByteArrayOutputStream());
    e.printStackTrace(spy);

    NpcMain.writeLog(e.getMessage());
    spy.close();
  }

  public static void writeLog(String str)
  {
    // Returns at once when there is neither a log file nor console output. Otherwise the timestamp
    // prefix is added and the line goes to the file, the console or both.
    if ((m_log == null) && !m_bConsoleLog)
      return;

    String strLog = NpcMain.generateDateTimeString();
    strLog = strLog + str;

    if (m_log != null)
      m_log.write2Log(strLog);

    if (m_bConsoleLog)
      System.out.println(strLog);
  }
}
