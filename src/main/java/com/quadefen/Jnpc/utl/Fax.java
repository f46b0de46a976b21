/*
 * Collects queued events for each fax recipient and sends them through NPC once a recipient's
 * batch reaches MAX_COUNT. initialize chooses or corrects the serial device by operating system
 * and saves a corrected value. It then builds one FaxRecvObj per recipient in m_RecvMap,
 * initializes the faxer and starts RunThread. RunThread polls the queue every 100 ms and hands
 * each event list to every matching FaxRecvObj, which filters by the global and per-recipient
 * severity. UpdateNotifyProc edits m_RecvMap under the same queue lock.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Fax extends ServiceBase {
	NPC m_Faxer;
	FileOutputStream m_faxFile = null;
	int MAX_COUNT;
	int m_srvSeverity;
	String m_strDevice = "";
	String m_localStationId = "";
	ArrayList m_vKey = new ArrayList();
	HashMap m_RecvMap = new HashMap();
	RunThread m_thrd = null;
	public Fax(NpcMain main, Integer modId, String modStr) {
		super(main, modId, modStr);
	}

	protected void EvtNotifyProc(Device dev,
			ArrayList Msgs) {
	}

	protected int UpdateNotifyProc(String key, String value,
			String oldValue) {
		// a recipient set while running gets its own event list, or its new severity
		if (key.startsWith("FAX_RECIPIENT") && value.length() != 0) {
			String strRecv = recipientOf(value);
			int severity = (Integer)m_vSeverity.get(m_vRecipient.indexOf(strRecv));
			// Locks the same object as RunThread, so map changes never interleave with event
			// distribution.
			synchronized (getQueueObj()) {
				FaxRecvObj recvObj = (FaxRecvObj)m_RecvMap.get(strRecv);
				if (recvObj == null)
					m_RecvMap.put(strRecv, new FaxRecvObj(strRecv, severity));
				else
					recvObj.m_severity = severity;
			}
		}
		return 0;
	}

	public void cleanup() {
		if (m_thrd != null) {
			m_thrd.interrupt();
			// Without a thread, meaning InitFax failed, the fax is terminated here instead.
			try { m_thrd.join(); } catch (InterruptedException e) {} // its run() terminates the fax
			m_thrd = null;
		} else
			m_Faxer.TermFax();
		m_Faxer = null;
		this.clearQueue();

		System.out.println("FAX module stop...");
		ConfigHandler.setEnabled(ConfigHandler.FAX, false);		
	}

	public int configCheck(String key, String value,
			String oldValue) {
		return 0;
	}

	public boolean initialize() {
		ConfigHandler.setEnabled(ConfigHandler.FAX, false);

		try {
			m_faxFile = new FileOutputStream(
					"faxfile");
		} catch (Exception e) {
			return false;
		}

		boolean bFixCfg = false;
		boolean bRead = false;
		// Global threshold that every recipient's events must also meet in addEvents.
		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("FAX_SEVERITY");
		// bRead records whether the key exists at all, which is distinct from an empty value.
		if (NpcMain.cfgHandler().getProperty("FAX_DEVICE") != null) {
			bRead = true;
		}
		m_strDevice = NpcMain.cfgHandler().getProperty("FAX_DEVICE", "");
		MAX_COUNT = NpcMain.cfgHandler().LoadIntKey("FAX_MAXCONUT");
		getRecipAndSeverity("", "FAX_RECIPIENT");
		
		for (int i = 0; i < m_vRecipient.size(); i ++) {
			String strRecv = (String)m_vRecipient.get(i);
			int severity = (Integer)m_vSeverity.get(i);
			FaxRecvObj obj = new FaxRecvObj(strRecv, severity);
			m_RecvMap.put(strRecv, obj);
		}

		String os = System.getProperty("os.name");
		String subos = System.getProperty("os.arch");
		// After this block the device on Windows is always empty. A nonempty value or a missing
		// key also marks the configuration for rewriting.
		if (os.startsWith("Windows")) {
			if (bRead == true && m_strDevice.length() != 0) {
				bFixCfg = true;
				m_strDevice = "";
			} else if (bRead == false) {
				bFixCfg = true;
				m_strDevice = "";
			}
		}
		if (!os.startsWith("Windows")) {
			// An empty device elsewhere gets a default port by OS and architecture; an OS not
			// matched stays empty but is still saved.
			if (m_strDevice.length() == 0) {
				if (os.startsWith("Solaris") || os.startsWith("SunOS")) {
					m_localStationId = NpcMain.cfgHandler().getProperty(
							"FAX_LOCAL_STATION_ID");
					if (subos.startsWith("x86")) {
						m_strDevice = "cua0";
					} else if (subos.startsWith("sparc")) {
						m_strDevice = "cua/a";
					}
				} else if (os.startsWith("Linux")) {
					m_strDevice = "ttyS0";
				} else if (os.startsWith("AIX")) {
					m_strDevice = "tty0";
				}
				bFixCfg = true;
			}
		}

		// Saves the chosen device so the next start reads it back.
		if (bFixCfg) {
			NpcMain.cfgHandler().setProperty("FAX_DEVICE",
					m_strDevice);
			NpcMain.cfgHandler().write2BinFile("./config");
			NpcMain.writeLog(
					"Smart fix Fax device to " + os + ": " + m_strDevice);
		}

		m_Faxer = new NPC();	
		boolean bInitOk = m_Faxer.InitFax(m_strDevice, "", m_localStationId);		
		// The worker is started only on success, and that result is what initialize returns.
		if(bInitOk) {
			m_thrd = new RunThread(this);
			m_thrd.start();
		}
		return bInitOk;
	}

	class FaxRecvObj {
		ArrayList m_evtList = new ArrayList();
		String m_recvData;
		int m_severity;

		FaxRecvObj(String data, int svrty) {
			m_recvData = data;
			m_severity = svrty;
		}

		/**
		 * Keeps an event only if its severity is at least both thresholds. Example: global 2,
		 * recipient 3, so severity 2 is dropped and 4 is kept. At MAX_COUNT the batch is faxed and
		 * cleared on success. On failure it stays, so each later event in any call retries the
		 * send.
		 */
		synchronized void addEvents(ArrayList evtDatas) {
			for (int i = 0; i < evtDatas.size(); i++) {
				EventObj evt = (EventObj)evtDatas.get(i);
				int evtSeverity = evt.severity;
				if( evtSeverity >= m_srvSeverity
					&& evtSeverity >= m_severity )
					m_evtList.add(evt.evtString);
				if (m_evtList.size() >= MAX_COUNT) {
					System.out.println("Ready to send FAX "
							+ m_recvData + getEventsString());
					if (m_Faxer.SendFax(m_recvData, getEventsString())) {
						m_evtList.clear();
						continue;
					}
					NpcMain.writeLog( "Send FAX to " + m_recvData
						+ " failed!");
				}
			}
		}

		synchronized int getEventsCount(ArrayList vEvents) {
			return m_evtList.size();
		}
	
		/**
		 * One event string per line, in arrival order.
		 */
		synchronized String getEventsString() {
			String str = "";			
			for( int i = 0; i < m_evtList.size(); i++ ) {						
				str += ((String)m_evtList.get(i) + "\n");
			}
			return str;
		}
	}
	
	static class RunThread extends Thread {
		private final Fax owner;

		public RunThread(Fax fax) {
			owner = fax;
			this.setDaemon(true);
		}

		public void run() {
			System.out.println("Fax module start...");
			ConfigHandler.setEnabled(ConfigHandler.FAX, true);		
			
			List queueOBj = owner.getQueueObj();	
			EventBase evtBase;
			ArrayList evtDatas;
			try {
				while (!Thread.currentThread().isInterrupted()) {
					synchronized (queueOBj) {
						if (queueOBj.size() > 0) {
							evtBase = (EventBase)queueOBj.get(0);
							evtDatas = evtBase.evtObjs;
							// Only recipients in both m_vRecipient and m_RecvMap get events; each
							// receives the full list and applies its own filter.
							for (int i = 0; i < owner.m_vRecipient.size(); i ++) {
								String recip = (String)owner.m_vRecipient.get(i);
								if (owner.m_RecvMap.containsKey(recip)) {
									FaxRecvObj recvObj = (FaxRecvObj)owner.m_RecvMap.get(recip);
									recvObj.addEvents(evtDatas);
								}
							}
							// Events below a batch's size wait in the FaxRecvObj lists, not in the
							// queue.
							queueOBj.remove(0);
						}
					}
					sleep(100);
				}
			} catch (java.lang.InterruptedException ie) {
			} catch (Exception e) {
				e.printStackTrace();
			}

			ConfigHandler.setEnabled(ConfigHandler.FAX, false);		
			// Exceptions from terminating the faxer or closing the file are ignored.
			try {			
				owner.m_Faxer.TermFax();
				owner.m_faxFile.close();
			} catch (Exception e) {}
		}	
	}
}
