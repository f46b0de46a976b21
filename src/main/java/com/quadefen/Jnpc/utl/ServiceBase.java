/*
 * Base for notification services. It holds a synchronized event queue, a global severity
 * threshold, and parallel recipient and threshold lists loaded from numbered config keys.
 * eventsNotify and dummyEventsNotify turn device events into EventBase batches filtered by
 * m_severity and append them to the queue, and subclass workers read that queue through
 * getQueueObj. updateNotify applies configuration changes to the recipient lists or severity and
 * then passes each change to the subclass's UpdateNotifyProc.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;
import jalterix.event.Event;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ServiceBase
{
	/**
	 * Status values passed to serviceStatusChangeNotify.
	 */
	static int OFFLINED = 0;
	static int ONLINED = 1;
	
	NpcMain m_npcMain;	
	/**
	 * The synchronized list locks on itself, so a consumer holding synchronized(queue) also blocks
	 * add and clear.
	 */
	private List m_Queue;
	int m_severity;
	int m_modId;
	/**
	 * m_vRecipient and m_vSeverity are parallel: index i holds a recipient and its minimum event
	 * severity, and both lists must stay the same length.
	 */
	ArrayList m_vRecipient;
	ArrayList m_vSeverity;	
	String m_strCtlName;
	String m_strService;
	
	
	/**
	 * npcMain must be non-null, since its config is read here. For example, srvString "PAGER"
	 * loads the key "PAGER_SEVERITY".
	 */
	public ServiceBase(NpcMain npcMain, int nModId, String srvString)
	{	
		m_npcMain = null;
		m_Queue = Collections.synchronizedList(new ArrayList());
		m_vRecipient = null;
		m_vSeverity = null;
		
		m_strCtlName = "";
		m_strService = "";
		m_npcMain = npcMain;
		m_modId = nModId;
		m_strService = srvString;
		m_severity = m_npcMain.cfgHandler().LoadIntKey(m_strService+"_SEVERITY");
	}
	
	protected abstract void EvtNotifyProc( Device pDevice, ArrayList evts );
	
	protected abstract int UpdateNotifyProc( String name, String value, String oldValue );
	
	public void changeSeverity(int severity)
	{
		m_severity = severity;
	}

	/**
	 * Removes this service from NpcMain by name. Subclass teardown is done in cleanup instead.
	 */
	protected void cleanUp()
	{
		m_npcMain.removeService(m_strService);
	}
	
	public abstract void cleanup();

	protected void clearQueue()
	{
		m_Queue.clear();
	}
	
	public abstract int configCheck( String name, String value, String oldValue );
	
	/**
	 * Uses a fixed severity of 1. The batch is queued even when the filter leaves it empty, and
	 * EvtNotifyProc is not called.
	 */
	public void dummyEventsNotify( Device pDevice )
	{
		EventBase evtBase = new EventBase();
		evtBase.uid = pDevice.uid;
		evtBase.model = pDevice.getModelName();
		evtBase.ip = pDevice.getAgent().ip;
		if( evtBase.model == null )
			evtBase.model = "N/A";

		evtBase.ctlName = pDevice.getControllerName();
		if( evtBase.ctlName == null )
			evtBase.ctlName = "N/A";
		
		try
		{
			int eventSev = 1;
			
			if( eventSev >= m_severity )
			{
				EventObj evtObj = new EventObj();
				evtObj.severity = eventSev;
				evtObj.orgEvtString = "Dummy: Controller Initialization Completed";					
				evtObj.evtString = "Name:"+evtBase.ctlName+", ID "+evtBase.uid+
				", "+evtObj.orgEvtString;
						
				evtBase.evtObjs.add( evtObj );
			}	
		
			m_Queue.add( evtBase );
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void eventsNotify( Device pDevice, ArrayList evts )
	{
		EventBase evtBase = new EventBase();
		evtBase.uid = pDevice.uid;
		evtBase.model = pDevice.getModelName();
		evtBase.ip = pDevice.getAgent().ip;
		if( evtBase.model == null )
			evtBase.model = "N/A";

		evtBase.ctlName = pDevice.getControllerName();
		if( evtBase.ctlName == null )
			evtBase.ctlName = "N/A";
		
		try
		{
			// For example, with m_severity 3 and events of severity 1 and 4, only the second
			// becomes an EventObj.
			for(int i=0; i<evts.size(); i++)
			{
				Event evt = (Event)evts.get(i);
				int eventSev = evt.evtTime.severity;
				
				if( eventSev >= m_severity )
				{
					EventObj evtObj = new EventObj();
					evtObj.severity = eventSev;
					evtObj.orgEvtString = evt.evtString;					
					evtObj.evtString = "Name:"+evtBase.ctlName+", ID "+evtBase.uid+
					", "+evt.evtString;
							
					evtBase.evtObjs.add( evtObj );
				}
			}

			// Only non-empty batches are queued, and the subclass hook runs after the batch has
			// been enqueued.
			if( evtBase.evtObjs.size() > 0 )
			{
				m_Queue.add( evtBase );
				EvtNotifyProc( pDevice, evts );
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	protected List getQueueObj()
	{
		return m_Queue;
	}
	
	/**
	 * Reads pattern1, pattern2 and so on until a key is missing, so a gap in the numbering ends
	 * the scan. A value splits at its last comma: "a@x,3" gives "a@x" with 3, while "a@x" or
	 * "a@x," gives severity 0. A non-numeric severity returns false and leaves the lists partly
	 * filled.
	 */
	protected boolean getRecipAndSeverity(String szSrvName, String pattern)
	{
		m_vRecipient = new ArrayList();
		m_vSeverity = new ArrayList();
		
		for( int i=0; ; i++)
		{
			String keyStr = pattern + String.valueOf(i+1);
			String valueStr = m_npcMain.cfgHandler().getProperty(keyStr);

			if( valueStr == null )		
				break;
			else
			{
				int nPos = valueStr.lastIndexOf(",");

				if( nPos == -1 )
				{
					m_vSeverity.add(new Integer("0"));
					m_vRecipient.add(valueStr);
				}
				else
				{
					String severityStr = valueStr.substring(nPos+1);					
					Integer nSeverity = null;
					
					if( severityStr.length() == 0 )
						m_vSeverity.add(new Integer("0"));
					else
					{
						try {
							nSeverity = new Integer(severityStr);
						}catch(NumberFormatException e){
							m_npcMain.writeLog(szSrvName+": recipient"+i+
									" severity type error");
							return false;
						}
	
						m_vSeverity.add(nSeverity);
					}
					
					m_vRecipient.add(valueStr.substring(0, nPos));
				}
			}
		}

		if( m_vRecipient.size() != 0 )
		{
			return true;
		}
		
		m_npcMain.writeLog(szSrvName+": no recipient value is exist!");				
		return false;
	}
	
	public abstract boolean initialize();
	
	public String toString()
	{
		return "RootAgent "+m_strService+" module";
	}
	
	/**
	 * For SMS_PINCODE, a value starting with "0", shorter than 4 or longer than 8 characters gets
	 * its own nonzero code. Any other value returns 0.
	 */
	static public int totalServiceOfflineCheckProc( String name, String value, String oldValue )
	{
		if( name.equals("SMS_PINCODE") )
		{
			if( value.startsWith("0") )
				return 9002;			
									
			if( value.length() < 4 )
				return 9003;							
							
			if( value.length() > 8 )
				return 9004;
		}
		
		return 0;		
	}
	
	// the recipient of a RECIPIENTn value: all of it without a comma, else what is before the last one
	protected static String recipientOf( String value )
	{
		int nPos = value.lastIndexOf(",");
		return ( nPos == -1 ) ? value : value.substring(0, nPos);
	}

	/**
	 * The name is split at its first underscore, so "MSN_RECIPIENT3" gives index 3. An index past
	 * the list size appends at the end, a non-empty value replaces entry index-1, and an empty
	 * value removes it, shifting later entries down. A bad severity returns -1 when appending but
	 * throws when replacing. UpdateNotifyProc always runs last, so it sees the lists already
	 * updated.
	 */
	public int updateNotify( String name, String value, String oldValue )
	{
		int nPos = name.indexOf("_");
		if( nPos == -1 )
			return -1;
			
		String strVariable = name.substring(nPos+1);
		int nCommaPos = value.lastIndexOf(",");
		
		if( strVariable.regionMatches( 0, "RECIPIENT", 0, 9))
		{
			int nIndex = 0;
			nIndex = Integer.parseInt(strVariable.substring(9));
			// read as getRecipAndSeverity does: without a comma all of the value is
			// the recipient, and an empty severity is 0
			String strRecip = recipientOf( value );
			String severityStr = ( nCommaPos == -1 ) ? "" : value.substring(nCommaPos+1);
			
			if( m_vRecipient.size() < nIndex )
			{
				if( severityStr.length() == 0 )							
					m_vSeverity.add(new Integer("0"));								
				else
				{
					Integer nSeverity = null;
					
					try {
						nSeverity = new Integer(severityStr);
					}catch(NumberFormatException e){
						return -1;
					}
					
					m_vSeverity.add(nSeverity);
				}
				
				m_vRecipient.add(strRecip);
			}
			else if( value.length() != 0 )
			{
				Integer nSeverity = new Integer(severityStr.length() == 0 ? "0" : severityStr);
				m_vRecipient.set(nIndex-1, strRecip);
				m_vSeverity.set(nIndex-1, nSeverity);
			}
			else if( value.length() == 0)
			{
				m_vRecipient.remove(nIndex-1);
				m_vSeverity.remove(nIndex-1);
			}				
		}
		else if( 0 == strVariable.compareTo("SEVERITY") )
		{
			changeSeverity( Integer.parseInt(value) );
		}

		return UpdateNotifyProc( name, value, oldValue );
	}
}
