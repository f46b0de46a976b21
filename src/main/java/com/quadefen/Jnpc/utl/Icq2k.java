/*
 * Connects to ICQ through a MessagingNetwork implementation whose class name comes from an
 * ICQMessagingTest configuration, and forwards queued events to configured recipients. The
 * constructor loads and initialises the plugin, and initialize reads the ICQ number and password,
 * registers a listener that only logs incoming traffic, loads recipients and severities, and
 * starts a daemon RunThread. That thread logs in with retries, then takes one EventBase at a time
 * from the queue returned by getQueueObj and sends each recipient the events at or above its
 * severity. UpdateNotifyProc logs in again when the number or password changes, and cleanup
 * interrupts the thread, logs out and disables the ICQ flag.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jcq2k.MessagingNetwork;
import org.jcq2k.MessagingNetworkException;
import org.jcq2k.MessagingNetworkListener;
import org.jcq2k.test.ICQMessagingTest;
import org.jcq2k.test.ICQMessagingTest_Console;
import org.jcq2k.util.joe.StringUtil;
import org.log4j.Category;

public class Icq2k extends ServiceBase{
	/**
	 * Category used for error and info logging by this class, its thread and its listener.
	 */
	private static final Category CAT = Category.getInstance(ICQMessagingTest_Console.class.getName());

    /**
     * Retries after the first login attempt: RunThread makes up to RETRY_COUNT + 1 attempts, so 3
     * gives four attempts with 10 s pauses between them.
     */
    int RETRY_COUNT = 3;
    
	ICQMessagingTest cfg;

    String contactList;
	boolean m_bUpdate = false;
	String m_loginId, m_outString;
    String m_passwrod;
    
    private MessagingNetwork m_plugin;
    /**
     * Rebuilt from scratch for each recipient by RunThread before every sendMessage call.
     */
    String m_strContent = "";    // for ICQ content

    RunThread	m_thrd = null;

    protected void
	EvtNotifyProc(Device src, ArrayList alist)
    {
    }

    /**
     * Only ICQ_NUMBER and ICQ_PASSWORD act: store the new value, log out, wait 100 ms and log in
     * again. Any other parameter returns 0 untouched. It returns -1 only if the sleep is
     * interrupted, and then no new login happens.
     */
    protected int
	UpdateNotifyProc(String param, String newValue, String oldValue)
    {
    	if (param.compareTo("ICQ_NUMBER") == 0 || param.compareTo("ICQ_PASSWORD") == 0) {
			if (param.compareTo("ICQ_NUMBER") == 0) {

				m_loginId = newValue;
			} else if (param.compareTo("ICQ_PASSWORD") == 0) {
				m_passwrod = newValue;
			}
			logout();

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				return -1;
			}
			login(m_loginId, m_passwrod);
		}
    	return 0;
    }

    /**
     * If the plugin class named in cfg cannot be loaded, instantiated or initialised, the whole
     * JVM exits with status 1.
     */
    public Icq2k(NpcMain npcmain, Integer id, String srvString) {
    	super(npcmain, id, srvString);
    	m_strContent = "";
    	m_outString = "";
        cfg = new ICQMessagingTest();
        try
         {
            final String className
                = cfg.REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME.trim();
            CAT.info("Instantiating class \""+className+"\"...");
            m_plugin = (MessagingNetwork)Class.forName(className).newInstance();

            m_plugin.init();
        } catch(Throwable x) {
            CAT.error("exception", x);
            System.exit(1);
        }

        contactList = null;
        // Turns the comma-separated ids into one id per line, for example "a,b,c" becomes
        // "a\nb\nc". The separator is added only when another token follows, so there is no
        // trailing newline, and an empty setting gives "".
        final StringBuffer sb = new StringBuffer();
        {
            final StringTokenizer st
                = new StringTokenizer(
                    cfg.REQPARAM_CONTACT_LIST_LOGIN_IDS, ",");
            while( st.hasMoreTokens() ){
                sb.append(st.nextToken());
                if( st.hasMoreTokens() )
                    sb.append("\n");
            }
        }
        contactList= sb.toString();
    }

    /**
     * Interrupts the sender thread without waiting for it, and clears m_thrd so a repeat call
     * skips this step. A logout failure is only printed. The pending queue is cleared afterwards.
     */
    public void
cleanup()
    {
    	if (m_thrd != null) {
			// TBD: may wait till the run() method exits
			m_thrd.interrupt();
			m_thrd = null;
		}

		try{
			m_plugin.logout(m_loginId);
		}catch (MessagingNetworkException e) {
			System.err.println("ICQ logout fail!");
		}
		m_plugin = null;
		clearQueue();

		System.out.println("ICQ module stop...");
		ConfigHandler.setEnabled(ConfigHandler.ICQ, false);
    }

    public int
configCheck(String key, String value, String oldValue)
    {
    	return 0;
    }


    public boolean
    initialize()
    {
    	// The flag stays off until RunThread has logged in.
    	ConfigHandler.setEnabled(ConfigHandler.ICQ, false);
		m_loginId = NpcMain.cfgHandler().getProperty("ICQ_NUMBER", "");
		// Without a number, the service reports OFFLINED with the message and returns false before
		// any thread starts.
		if (m_loginId.length() == 0) {
			m_outString = "ICQ number can't find, ICQ service will be terminated!";
			NpcMain.writeLog(m_outString);
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ServiceBase.OFFLINED, m_outString);
			return false;
		}
		m_passwrod = NpcMain.cfgHandler().getProperty("ICQ_PASSWORD", "");

		// Registered before the thread starts, so traffic from the first login onward is logged.
		m_plugin.addMessagingNetworkListener(new IcqMessagingNetworkListener());

		getRecipAndSeverity("ICQ", "ICQ_RECIPIENT");

		m_thrd = new RunThread(this);
		m_thrd.start();
		return true;
	}

    /**
     * Passes the m_loginId and m_passwrod fields, not the arguments, to the plugin. On failure the
     * exception message is kept in m_outString, which RunThread reports when it gives up.
     */
    boolean
    login(String loginid, String passwrd) {
		try {
			m_plugin.login(m_loginId, m_passwrod, null, 1);
		}catch (MessagingNetworkException e) {
			NpcMain.writeLog("ICQ "+m_loginId+" login fail!");
			NpcMain.writeLog(e);
			m_outString = e.getMessage();
			return false;
		}
		return true;
    }

    /**
     * Catches every Throwable, so UpdateNotifyProc still goes on to log in again.
     */
    void
    logout() {
    	try{
			m_plugin.logout(m_loginId);
		}catch (java.lang.Throwable e) {
			CAT.error("exception", e);
		}
    }

	/**
	 * Daemon thread, so it does not keep the JVM alive.
	 */
	static class RunThread extends Thread {

		private final Icq2k owner;

		public RunThread(Icq2k owner) {
            this.owner = owner;
            setDaemon(true);
		}

		public void run() {
			boolean logined = false;
			// i runs from 0 to RETRY_COUNT inclusive, and the sleep is skipped after the last
			// attempt. With RETRY_COUNT 0 exactly one attempt is made.
			for (int i = 0; i <= owner.RETRY_COUNT; i++) {
				if (owner.login(owner.m_loginId, owner.m_passwrod)) {
					logined = true;
					break;
				}

				if (i != owner.RETRY_COUNT) {
				    System.out.println("Login failed, ICQ will try again after 10sec...");
				    try {
				        Thread.sleep(1000 * 10);
				    } catch (Exception e) {
				        // An interrupt during the pause abandons the retries and takes the failure
				        // path below.
				        break;
				    }
				}

				if (owner.RETRY_COUNT == 0) break;
			}

			if (!logined) {
				NpcMain.writeLog("ICQ has failed after retrying " + owner.RETRY_COUNT + " times, service will be terminated");
				owner.cleanUp();
				owner.m_npcMain.getDynCfgObj().serviceStatusChangeNotify(owner.m_modId, ServiceBase.OFFLINED, owner.m_outString);
				return;
			}

			System.out.println("ICQ2K module start...");
			ConfigHandler.setEnabled(ConfigHandler.ICQ, true);
			owner.m_npcMain.getDynCfgObj().serviceStatusChangeNotify(owner.m_modId, ServiceBase.ONLINED, "ICQ service onlined");
			// List shared with producers; every access below holds its lock.
			List queueOBj = owner.getQueueObj();

			try {

	            while ( !Thread.currentThread().isInterrupted()) {

	                // The lock is held through sending, including the 3 s pause per recipient, so
	                // other code synchronising on the list waits during that time.
	                synchronized (queueOBj) {
	                    if (queueOBj.size() > 0) {
	                        EventBase evtBase =  (EventBase)queueOBj.get(0);
	                        ArrayList evtDataList = evtBase.evtObjs;

	                        // m_vRecipient and m_vSeverity are parallel lists matched by index.
	                        // Empty recipient strings are skipped.
	                        for (int i = 0; i < owner.m_vRecipient.size(); i++) {
	                            int j, severity;
	                            owner.m_strContent = "";
	                            String recip = (String)owner.m_vRecipient.get(i);
	                            if (recip.length() == 0)
	                                continue;
	                            severity = ((Integer)owner.m_vSeverity.get(i)).intValue();

	                            // For example, with recipient severity 2 and events of severity 1,
	                            // 2 and 3, the message holds the last two strings, each ending in
	                            // CRLF. If no event qualifies, an empty message is still sent.
	                            for (j = 0; j < evtDataList.size(); j++) {
	                                EventObj evt = (EventObj)evtDataList.get(j);
	                                int evtSeverity = evt.severity;
	                                if (evtSeverity < severity)
	                                    continue;
	                                owner.m_strContent = owner.m_strContent + evt.evtString + "\r\n";
	                            }
	                            owner.m_plugin.sendMessage( owner.m_loginId , recip, owner.m_strContent);

	                            Thread.sleep(1000*3);
	                        }

	                        // Removed only after every recipient is handled. An exception from
	                        // sendMessage leaves the event queued and ends the thread through the
	                        // outer catch.
	                        queueOBj.remove(0);
	                    }
	                }
	                // Polls the queue every 100 ms.
	                Thread.sleep(100);
	            }

	        }
	        catch(InterruptedException x) {
	            // ignore
	        }
	        catch(java.lang.Throwable r) {
	            CAT.error("exception", r);
	            r.printStackTrace();
	        }
	        // Reached after an interrupt from cleanup or after any other exception, so the ICQ
	        // flag is switched off either way.
	        ConfigHandler.setEnabled(ConfigHandler.ICQ,false);

		}
	}

    /**
     * Handles callbacks from the plugin by logging them; no state of Icq2k is changed.
     */
    class IcqMessagingNetworkListener
        implements MessagingNetworkListener{
        public void
    contactsReceived(
        final byte networkId,
        final String from,
        final String to,
        final String[] contactsUins,
        final String[] contactsNicks ){
        final StringBuffer sb
            = new StringBuffer(
                "incoming contacts from "+from
                +" to "+to+", number of contacts="+contactsNicks.length+":\r\n");
        for( int i = 0; i < contactsNicks.length; ++ i ){
            sb.append(
                "  nick="+StringUtil.toPrintableString(contactsNicks[i])+"\r\n"
                +"  uin ="+StringUtil.toPrintableString(contactsUins[i])+"\r\n");
        }
        CAT.info(sb.toString());
    }

        public void
    messageReceived(
        final byte networkId,
        final String from,
        final String to,
        final String text ){
        CAT.info(
            "incoming message from "+from+" to "+to
                +" (len: "+text.length()+"):\r\n"+"\""+text+"\"");
    }

        public void
    statusChanged(
        final byte networkId,
        final String srcLoginId,
        final String dstLoginId,
        final int status,
        final int reasonCategory,
        final String reasonMessage ){
        // Codes 1, 2 and 3 map to names; any other code is printed with its number.
        String status_s
            = "invalid: "+status+" (BUGGG!)";
        switch( status ){
            case 1:
                status_s = "online";
                break;
            case 2:
                status_s = "busy";
                break;
            case 3:
                status_s = "offline";
                break;
        }
        System.out.println("ICQ status: "+status_s);
    }
    }
}
