/*
 * Sends queued device events to a pager through a native NPC object. initialize loads thresholds
 * and the device name, picks a default serial device from the OS when the name is empty, and
 * clears it on Windows. It saves any such change to the config file, opens the pager and, on
 * success, starts a daemon worker. The worker polls the shared queue and sends one page per
 * recipient threshold that an event meets, then terminates the pager when it stops. cleanup
 * interrupts and joins the worker so that termination happens before m_Pager is released.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Pager extends ServiceBase
{	
	NPC m_Pager;
	int m_srvSeverity;	
	String m_strDevice;
	RunThread m_thrd = null;
	
	public Pager(NpcMain npcMain, Integer nModId, String srvString){
		super(npcMain, nModId, srvString);
	}
	
	protected void EvtNotifyProc( Device pDevice, ArrayList evts )
	{
	}

	public int UpdateNotifyProc( String name, String value, String oldValue )
	{		
		return 0;
	}

	public void cleanup()
	{
		// When no worker was started, the pager is terminated here instead.
		if( m_thrd != null )
		{
			m_thrd.interrupt();
			try{ m_thrd.join(); }catch(InterruptedException e){}	// its run() terminates the pager
			m_thrd = null;
		}
		else
			m_Pager.TermPager();
		m_Pager = null;
		clearQueue();
	}

	public int configCheck(String key, String value, String oldValue)
	{
		return 0;
	}

	public boolean initialize()
	{		
		ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
		
		boolean bFixCfg = false;		
		boolean bInitOk = false;
		m_srvSeverity = m_npcMain.cfgHandler().LoadIntKey("PAGER_SEVERITY");
		m_strDevice = m_npcMain.cfgHandler().getProperty("PAGER_DEVICE", "");
		getRecipAndSeverity("PAGER", "PAGER_RECIPIENT");
		
		String osName = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		
		// On Windows the device name must be empty, so any configured value is cleared and saved.
		if( osName.startsWith("Windows") )
		{
			if( m_strDevice.length() != 0 )
			{
				m_strDevice = "";
				bFixCfg = true;
			}
		}
		else
		{
			// For example, on Linux with an empty PAGER_DEVICE the name becomes "ttyS0" and is
			// written back. On an OS not listed, the name stays empty but is still written.
			if( m_strDevice.length() == 0 )
			{
				if( osName.startsWith("Solaris") || osName.startsWith("SunOS") )
				{
					if( arch.startsWith("x86") ) //(IA32)
						m_strDevice = "cua0";
					else if( arch.startsWith("sparc") ) //(UltraSPARC)
						m_strDevice = "cua/a";
				}
				else if( osName.startsWith("Linux") )
					m_strDevice = "ttyS0";
				else if( osName.startsWith("AIX") )				
					m_strDevice = "tty0";
										
				bFixCfg = true;
			}			
		}
		
		if( bFixCfg )
		{
			m_npcMain.cfgHandler().setProperty("PAGER_DEVICE", m_strDevice);
			// The path is relative to the process's working directory.
			m_npcMain.cfgHandler().write2BinFile("./config");
			System.out.println("OS: "+osName+", arch: "+arch);
			System.out.println("Smart fix Pager device to: "+m_strDevice);
		}

		try
		{
			m_Pager = new NPC();
			// If InitPager returns false, no worker is started and initialize reports false.
			bInitOk = m_Pager.InitPager( m_strDevice );
			
			if( bInitOk )
			{
				m_thrd = new RunThread(this);
				m_thrd.start();
			}
		}catch(Exception e){
			m_npcMain.writeLog("Pager initial error, maybe modem is not present");
		}		
		
		return bInitOk;
	}
	
	static class RunThread extends Thread
	{
		private final Pager owner;

		public RunThread(Pager owner)
		{
			this.owner = owner;
			setDaemon(true);
		}

		public void run()
		{
			String strContent = "";
			System.out.println("Pager module start...");
			ConfigHandler.setEnabled(ConfigHandler.PAGER, true);
			List queueOBj = owner.getQueueObj();
			
			try
			{
				while( !Thread.currentThread().isInterrupted() )
				{
					synchronized (queueOBj)
					{
						if( queueOBj.size() > 0 )
						{
							EventBase evtBase = (EventBase)queueOBj.get(0);
							ArrayList evtDataList = evtBase.evtObjs;
							// Each event is checked against every recipient threshold. An event of
							// severity 4 with thresholds 2, 5 and 3 is paged twice with the same
							// text, because only the threshold is used and not the recipient
							// string.
							for(int i=0; i<evtDataList.size(); i++)
							{
								strContent = "";
								EventObj evtObj = (EventObj)evtDataList.get(i);
								int nEvtSeverity = evtObj.severity;
								
								for( int j=0; j<owner.m_vRecipient.size(); j++)
								{
									int nSeverity = ((Integer)owner.m_vSeverity.get(j)).intValue();
									
									if( nEvtSeverity >= nSeverity )
									{
										strContent = (evtObj.evtString+"\r\n");
										owner.m_Pager.SendPager( strContent );
									}
								}
								
							}

							queueOBj.remove(0);
						}
					}				
								 
					Thread.sleep(100);
				}
			}
			catch (InterruptedException ie) {
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
			// Runs whether the loop ended by interruption or by an exception.
			owner.m_Pager.TermPager();
		}
	}
}
