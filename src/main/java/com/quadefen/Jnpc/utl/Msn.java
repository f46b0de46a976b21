/*
 * Forwards queued device events to instant-messaging contacts through an MSNMessenger client.
 * initialize reads the account and recipient list from configuration, registers a listener and
 * starts a daemon RunThread. That thread logs in with retries, finds or opens a switchboard
 * session per recipient, then polls the shared event queue and sends each recipient the event
 * lines at or above its threshold. Listener callbacks run on the messenger library's threads and
 * signal the worker through volatile flags and the synchronized recipient-to-session map. Account
 * changes log out and log in again, and recipient changes close, swap or open sessions.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rath.msnm.MSNMessenger;
import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;
import rath.msnm.ftp.FileMessageProcessor;
import rath.msnm.msg.MimeMessage;

public class Msn extends ServiceBase
{
	/**
	 * RETRY_COUNT is the number of login attempts, and RETRY_TIME is the number of seconds to wait
	 * after each failed attempt.
	 */
	static int RETRY_COUNT = 3;
	static int RETRY_TIME = 10;
	/**
	 * Counted in milliseconds. sendMessage adds 100 per 100 ms sleep, so it waits at most 150
	 * sleeps, about 15 s.
	 */
	int WAIT_JOIN_SESSION_TIME = 15000;
	
	MSNMessenger msnm;
	RunThread m_thrd;
	
	String m_handle, m_password;
	
	/**
	 * loginMsn clears this before each login call and spins until loginComplete or loginError sets
	 * it true.
	 */
	volatile boolean m_loginHandled;
	volatile boolean m_loginFailed;
	/**
	 * loginError stores its text here. RunThread reports it when the service goes offline and
	 * falls back to a default text if it is empty.
	 */
	String m_outString;
	String m_strContent;
	Msn m_currentObj;
	
	/**
	 * Maps a recipient login name to its SwitchboardSession. The map is synchronized because the
	 * worker and listener callbacks both write it.
	 */
	Map m_sessionMap;	
	/**
	 * sendMessage sets this false before placing a call. whoJoinSession or
	 * switchboardSessionAbandon set it true to end the wait.
	 */
	volatile boolean m_inSession;
	
	public Msn(NpcMain npcMain, Integer nModId, String srvString){
		super(npcMain, nModId, srvString);
		
		msnm = new MSNMessenger("", "");
		m_thrd = null;
		m_loginHandled = true;
		m_loginFailed= false;
		m_outString = "";
		m_strContent = "";
		m_currentObj = this;
		m_sessionMap = Collections.synchronizedMap(new HashMap());
		m_inSession = false;
	}
	
	protected void EvtNotifyProc( Device pDevice, ArrayList evts )
	{}

	protected int UpdateNotifyProc( String name, String value, String oldValue )
	{
		if( 0 == name.compareTo("MSN_USERNAME") || 0 == name.compareTo("MSN_PASSWORD"))
		{
			try{			
				if( 0 == name.compareTo("MSN_USERNAME") )
					m_handle = value;
				else if( 0 == name.compareTo("MSN_PASSWORD") )
					m_password = value;
				
				// Sessions are dropped before logout so that no session from the old login is
				// reused after the new login.
				m_sessionMap.clear();
				msnm.logout();
				
				try{
					Thread.sleep(2000);
				}catch(Exception e){
					return -1;
				}
				
				// Blocks the caller for the whole retry sequence, up to RETRY_COUNT attempts plus
				// RETRY_TIME seconds after each failure.
				loginMsn(m_handle, m_password);
				return 0;
				
			}catch( Exception e){
				return -1;
			}
		}
		
		// For example, oldValue "a@x,3" and value "b@x,1": "b@x" is not mapped, so the "a@x"
		// session is closed and a call to "b@x" starts. A severity-only change such as "a@x,5"
		// finds "a@x" still mapped and keeps the session.
		if( name.startsWith("MSN_RECIPIENT"))
		{
			String oldRecip = "";
			if( oldValue != null)
			{
				oldRecip = recipientOf(oldValue);
			}

			if( m_sessionMap.containsKey(oldRecip) && oldValue != null)
			{
				SwitchboardSession ss = (SwitchboardSession)m_sessionMap.get(oldRecip);			
				
				try{
					// An empty value means the recipient slot was removed, so its session is
					// closed and unmapped.
					if( value.length() == 0 )					
					{
						ss.close();						
						m_sessionMap.remove(oldRecip);
						return 0;
					}

					String newRecip = recipientOf(value);	
					
					if( m_sessionMap.containsKey(newRecip))
					{
						return 0;						
					}
					else
					{						
						if( newRecip.compareTo(oldRecip) != 0 )
						{
							ss.close();
							m_sessionMap.remove(oldRecip);							
							buildSessions(newRecip);
						}
						
						return 0;
					}
				}catch(Exception e){
					return 0;
				}
			}
			else if( oldValue == null )
			{
				String newRecip = recipientOf(value);

				if( m_sessionMap.containsKey(newRecip))
					return 0;
				else
					buildSessions(newRecip);
			}
		}

		return 0;
	}

	/**
	 * A null key walks every configured recipient. A session found by the library is stored
	 * without replacing an existing entry. Otherwise doCall is placed, and whoJoinSession later
	 * maps the session that results.
	 */
	private void buildSessions( String key )
	{
		try{
			if( key == null )
			{
				for(int i=0; i<m_vRecipient.size(); i++)
				{
					String name = (String)m_vRecipient.get(i);	
					SwitchboardSession ss = msnm.findSwitchboardSession(name);
					
					if( ss != null )
					{
						if( !m_sessionMap.containsKey(name) )
						{	
							m_sessionMap.put(name, ss);
						}
					}
					else
					{
						msnm.doCall(name);
					}
				}

				return;
			}
			else
			{
				SwitchboardSession ss = msnm.findSwitchboardSession(key);
				
				if( ss != null )
				{
					if( !m_sessionMap.containsKey(key) )
					{						
						m_sessionMap.put(key, ss);
					}
				}
				else
					msnm.doCall(key);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * msnm is null afterwards, so cleanup must be the last call on this instance.
	 */
	public void cleanup()
	{
		if( m_thrd != null )
		{
			m_thrd.interrupt();
			m_thrd = null;
		}

		msnm.logout();
		msnm = null;
		clearQueue();		
		System.out.println("MSN module stop...");
		ConfigHandler.setEnabled(ConfigHandler.MSN, false);
	}

	public int configCheck(String key, String value, String oldValue)
	{
		return 0;
	}

	/**
	 * Returns true once the worker starts, without waiting for login. The MSN enabled flag stays
	 * false until the worker has logged in and built sessions.
	 */
	public boolean initialize()
	{
		ConfigHandler.setEnabled(ConfigHandler.MSN, false);
		m_handle = m_npcMain.cfgHandler().getProperty("MSN_USERNAME", "");
		
		if( m_handle.length() == 0 )
		{
			m_npcMain.writeLog("No MSN username, can't use the MSN service.");
			return false;
		}

		m_password = m_npcMain.cfgHandler().getProperty("MSN_PASSWORD", "");
		getRecipAndSeverity("MSN", "MSN_RECIPIENT");
		msnm.addMsnListener( new MsnListener() );
		msnm.setInitialStatus( "NLN" );
		FileMessageProcessor.setAutoReceive( false );
		m_thrd = new RunThread(this);
		m_thrd.start();
		return true;
	}
	
	boolean isLoginSucceeded()
	{
		return msnm.isLoggedIn() ;
	}
	
	/**
	 * Each attempt polls every 100 ms until a listener callback marks the login handled. Success
	 * breaks out of the loop. After a failure, the loop sleeps RETRY_TIME seconds, including after
	 * the last attempt, so three failures spend about 30 s sleeping.
	 */
	boolean loginMsn(String handle, String password)
	{
		m_loginHandled = false;
		m_loginFailed = false;
		
		for( int nCount = 0; nCount < RETRY_COUNT; nCount++ )
		{			
			m_loginHandled = false;
			msnm.login(m_handle, m_password);

            try 
            {
                while( !m_loginHandled )
                    Thread.sleep(100);
                
				if( msnm.isLoggedIn() )
					break;
				
				System.out.println("MSN will try login again after "+RETRY_TIME+"sec..." );
				Thread.sleep(RETRY_TIME*1000);				                               

			} catch( Exception e ) {			   
			}      
		}
		
		return msnm.isLoggedIn();
	}
	
	/**
	 * With no mapped session, a call is placed and the wait lasts until any join or abandon, or
	 * until about 15 s pass. Because the flag is not tied to this recipient, the map is checked
	 * again. If there is still no session, the message is dropped without a log entry.
	 */
	void sendMessage( String recip, String message )
	{
		try
		{
			if( !m_sessionMap.containsKey(recip) )
			{
				m_inSession = false;
				buildSessions( recip );
				int count = 0;
				
				while( !m_inSession && count < WAIT_JOIN_SESSION_TIME )
				{
					Thread.sleep( 100 );
					count += 100;
				}
				
			}
			
			if( m_sessionMap.containsKey(recip) )
			{
				SwitchboardSession ss = (SwitchboardSession)m_sessionMap.get(recip);
				MimeMessage msg = new MimeMessage(message);
				msg.setKind( 2 );
				msg.setEffectCode("");
				ss.sendMessage( msg );
			}				
		}catch(Exception e){			
			m_npcMain.writeLog("MSN: sending the message to "+recip+" failed: "+e.getMessage());
		}		
	}
	
	/**
	 * A daemon thread, so it does not keep the JVM alive.
	 */
	static class RunThread extends Thread
	{
		private final Msn owner;

		public RunThread(Msn owner)
		{
			this.owner = owner;
			setDaemon(true);
		}

		public void run()
		{
			ConfigHandler.setEnabled(ConfigHandler.MSN, false);
			
			// On login failure, cleanUp removes the service from NpcMain before the status change
			// is reported as OFFLINED.
			if( !owner.loginMsn(owner.m_handle, owner.m_password) )
			{
				owner.m_npcMain.writeLog("MSN has login failed "+RETRY_COUNT+
						" times, service will be terminated");

				owner.cleanUp();

				if( owner.m_outString.length() == 0 )	
					owner.m_outString = "MSN has login failed "+RETRY_COUNT+
							" times, service will be terminated";
				
				owner.m_npcMain.getDynCfgObj().serviceStatusChangeNotify(
						owner.m_modId, ServiceBase.OFFLINED, owner.m_outString);
				
				return;
			}

			try{
				Thread.sleep( 6000 );
			}
			catch(Exception e){}
			
			owner.buildSessions(null);
			
			System.out.println("MSN module start...");
			ConfigHandler.setEnabled(ConfigHandler.MSN, true);
			List queueOBj = owner.getQueueObj();
			
			try
			{
				while( !Thread.currentThread().isInterrupted() )
				{
					// Holding the list's own lock blocks producers' add calls during every send,
					// which may include session waits of up to 15 s per recipient.
					synchronized (queueOBj)
					{
						if( queueOBj.size() > 0 )
						{
							EventBase evtBase = (EventBase)queueOBj.get(0);
							ArrayList evtDataList = evtBase.evtObjs;

							// For example, a recipient with threshold 3 and events of severity 1,
							// 3 and 5 gets two lines. A recipient whose events all fall below its
							// threshold is still sent the empty content.
							for(int i=0; i<owner.m_vRecipient.size(); i++)
							{
								owner.m_strContent = "";
								String recip = (String)owner.m_vRecipient.get(i);
								
								if( recip.length() != 0 )
								{
									int nSeverity = ((Integer)owner.m_vSeverity.get(i)).intValue();
									
									for(int j=0; j<evtDataList.size(); j++)
									{
										EventObj evtObj = (EventObj)evtDataList.get(j);
										int nEvtSeverity = evtObj.severity;
										
										if( nEvtSeverity >= nSeverity )
											owner.m_strContent += (evtObj.evtString+"\r\n");
									}
									
									owner.sendMessage( recip, owner.m_strContent );
								}								
							}
							
							// The head batch is removed only after every recipient has been
							// handled.
							queueOBj.remove(0);
						}
					}				
								 
					// Interruption by cleanup ends the loop here through InterruptedException or
					// through the loop check.
					Thread.sleep(100);
				}
			}
			catch (InterruptedException ie) {
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			ConfigHandler.setEnabled(ConfigHandler.MSN, false);
		}
	}

	/**
	 * Non-static, so the callbacks update the enclosing Msn instance's flags and map.
	 */
	class MsnListener extends MsnAdapter
	{
		public void allListUpdated()
		{}

		public void listOnline( MsnFriend online )
		{}

		public void loginComplete( MsnFriend online )
		{
			System.out.println("MSN login completed");
			m_loginHandled = true;
		}
		
		public void loginError(String error)
		{
			// Setting both flags releases the wait in loginMsn. Because the session is not logged
			// in, that attempt counts as failed.
			if ( error.equals( "911" ))
				m_outString = "MSN login err.911 - Authentication failed";
			else if ( error.equals( "921" ))
				m_outString = "MSN login err.921 - Server too busy";
			else				
				m_outString = "MSN login err."+error;   

			System.err.println(m_outString);
			m_loginFailed = true;
			m_loginHandled = true;
		}
		
		public void logoutNotify()
		{
			if( !m_loginFailed )
			{				
			}
		}

		public void switchboardSessionAbandon( SwitchboardSession ss, 
				String reason )
		{
			// Ends the sendMessage wait early. The map is unchanged, so the pending message is
			// dropped.
			m_inSession = true;
		}

		public void switchboardSessionStarted( SwitchboardSession ss )
		{}

		public void whoAddedMe( MsnFriend friend )
		{}

		// key is always recipient, not me
		public void whoJoinSession( SwitchboardSession ss, MsnFriend friend )
		{
			// Only the first session for a login name is kept. A later join leaves the stored
			// session unchanged.
			String key = friend.getLoginName(); 
			
			if( !m_sessionMap.containsKey(key))
			{
				m_sessionMap.put(key, ss);
			}
			
			m_inSession = true;
		}
		
		public void whoPartSession( SwitchboardSession ss, MsnFriend friend )
		{
			// Only a tracked recipient is redialled. The join that follows adds its session back
			// to the map.
			if( m_sessionMap.remove(friend.getLoginName()) == null )
			{
				return;
			}
			
			try{
				msnm.doCall( friend.getLoginName() );
			}catch(Exception e){}
		}
	}
	
}
