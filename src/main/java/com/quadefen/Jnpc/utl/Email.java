/*
 * Turns queued events into SMTP mail sent over a raw socket. RunThread polls the module queue
 * every 100 ms. For each severity level it builds a body, picks the recipients configured for that
 * level, opens a connection with startMailSocket, runs the dialogue in EmailSend and then closes
 * with closeMailSocket. The fields m_socket, input and output are shared by these methods and by
 * readIn and sendOut, so a connection must be opened before any send. initialize reads the
 * configuration and starts the thread, and cleanup interrupts it.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tool.Base64;

public class Email extends ServiceBase {
	String m_strSender;
	String m_subject;
	String m_strSmtpSvr;
	int m_portSmtp;
	String m_strAccount;
	String m_strPassword;
	/**
	 * Rebuilt by RunThread for each severity pass and passed to EmailSend as the mail body.
	 */
	public String m_strContent = "";

	String m_strDeviceId = "";
	boolean m_bUpdate = false;
	/**
	 * Set by startMailSocket or UpdateNotifyProc, read by readIn and sendOut, and released and
	 * nulled by closeMailSocket.
	 */
	Socket m_socket = null;
	BufferedReader input;
	PrintWriter output;
	RunThread m_thrd = null;

	public Email(NpcMain main, Integer modId, String modStr) {
		super(main, modId, modStr);
		// Default SMTP port; no configuration key for the port is read here.
		m_portSmtp = 25;
	}

	/**
	 * Runs greeting, EHLO, optional AUTH, MAIL FROM, RCPT and DATA on the already open connection.
	 * Returns the last server reply line, or null on an exception; any step that fails returns the
	 * reply that broke it. RunThread treats only a reply starting with "250 " as success.
	 */
	String EmailSend(ArrayList strMailAddr, String subject, String content) {
		String message = "";
		int iRecipe = 0;
		boolean iflogin = false;
		String[] strAuth = null;
		String recv;

		try {
			recv = readIn();
			// 220 xxxx smtp message ready
			while (recv.startsWith("220-")) {
				recv = readIn();
			}
			if (!recv.startsWith("220 ")) {
				return recv;
			}
			sendOut("EHLO jnpc");
			do {
				recv = readIn();
				if (recv.startsWith("250-AUTH ")
						|| recv.startsWith("250 AUTH ")) {
					// The text after the 9-character prefix lists the mechanisms; "250-AUTH LOGIN
					// PLAIN" gives {"LOGIN","PLAIN"}.
					strAuth = recv.substring(9).split(" ");
				}
			} while (recv.startsWith("250-"));
			if (!recv.startsWith("250 ")) {
				return recv;
			}
		} catch (Exception e) {
			return null;
		}

		boolean isdone = true;
		String strPasswdEnd = "\0";
		// readIn gives null when the connection is closed or broken
		if (strAuth != null && strAuth.length > 0) {
			String strBuf = null;
			// Mechanisms are tried in the order the server listed them, and the first that gets a
			// 235 ends the loop. Names other than LOGIN and PLAIN are passed over, and a failed
			// attempt falls through to the next name.
			for (int i = 0; i < strAuth.length; i++) {
				isdone = false;
				if (strAuth[i].equals("LOGIN")) {
					sendOut("AUTH LOGIN");
					// String.valueOf turns a null reply into the text "null", so the check fails
					// instead of throwing.
					if (String.valueOf(readIn()).startsWith("334")) {
						sendOut(String.valueOf(Base64.encode(m_strAccount.getBytes())));
						if (String.valueOf(readIn()).startsWith("334")) {
							sendSecret(String.valueOf(Base64.encode(m_strPassword.getBytes())));
							if (String.valueOf(readIn()).startsWith("235")) {
								isdone = true;
								break;
							}
						}
					}
				} else if (strAuth[i].equals("PLAIN")) {
					sendOut("AUTH PLAIN");
					if (String.valueOf(readIn()).startsWith("334")) {
						// PLAIN sends one line: an empty authorization identity, NUL, account,
						// NUL, password, all base64-encoded.
						strBuf = strPasswdEnd + m_strAccount + strPasswdEnd
								+ m_strPassword;
						sendSecret(String.valueOf(Base64.encode(strBuf.getBytes())));
						if (String.valueOf(readIn()).startsWith("235")) {
							isdone = true;
							break;
						}
					}
				}
			}
		}

		// iRecipe is still 0 here, so this exits only for an empty recipient list.
		if (iRecipe >= strMailAddr.size()) {
			return recv;
		}
		try {
			sendOut("MAIL FROM: <" + m_strSender + ">");
			recv = readIn();
			if (!recv.startsWith("250 ")) {
				return recv;
			}

			int addrCnt = 0;
			// Each address gets its own RCPT. A 452 reply stops further recipients, and other
			// rejections are skipped without being counted. If none were accepted, the last reply
			// is returned.
			for (int i = iRecipe; i < strMailAddr.size(); i++, iRecipe++) {
				String recipient = "";
				sendOut("RCPT TO: <" + (String) strMailAddr.get(i)
						+ ">");
				recv = readIn();
				if (recv.startsWith("452")) {
					break;
				} else if (recv.startsWith("250")) {
					addrCnt++;
				}
			}
			if (addrCnt == 0) {
				return recv;
			}
			sendOut("DATA");
			recv = readIn();
			if (!recv.startsWith("354 ")) {
				return recv;
			}
			
			// The blank line separates the header from the body. sendOut adds a CRLF after the
			// final ".", so it stands alone on a line and ends the DATA section.
			message = "Subject: " + subject + "\r\n\r\n";
			message += (content + "\r\n.");
			sendOut(message);
			recv = readIn();
			if (!recv.startsWith("250 ")) {
				return recv;
			}
			return recv;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void EvtNotifyProc(Device dev,
			ArrayList Msgs) {
	}

	/**
	 * Returns -1 when the value is unchanged or reconnecting fails. Account and password changes
	 * are stored and return at once. Only a server change goes on to reopen the connection.
	 */
	protected int UpdateNotifyProc(String key, String value,
			String oldValue) {
		if (key.compareTo("EMAIL_SUBJECT") == 0) {
			 m_subject = value;
		} else if (key.compareTo("EMAIL_SENDER_MAIL_BOX") == 0) {
			m_strSender = value;
		} else if (key.compareTo("EMAIL_SMTP_SERVER") == 0 || key.compareTo("EMAIL_SMTP_ACCOUNT") == 0 || key.compareTo("EMAIL_SMTP_PASSWORD") == 0) {
			if (key.compareTo("EMAIL_SMTP_SERVER") == 0) {
				if(value.compareTo(m_strSmtpSvr) == 0)
					return -1;
				m_strSmtpSvr = value;
			} else if (key.compareTo("EMAIL_SMTP_ACCOUNT") == 0) {
				if(value.compareTo(m_strAccount) == 0)
					return -1;
				m_strAccount = value;
				return 0;
			} else if (key.compareTo("EMAIL_SMTP_PASSWORD") == 0) {
				if(value.compareTo(m_strPassword) == 0)
					return -1;
				m_strPassword = value;
				return 0;
			}
			
			// Unlike startMailSocket, this connection has no read timeout (0 means wait forever).
			try {
				m_socket.close();
				m_socket = new Socket(m_strSmtpSvr, m_portSmtp);	
				m_socket.setSoTimeout(0);
				input = new BufferedReader(new InputStreamReader(m_socket
						.getInputStream()));
				output = new PrintWriter(m_socket.getOutputStream(), true);
			} catch (Exception ioexe) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * The worker stops at its next interrupt check or sleep; pending events are then dropped from
	 * the queue.
	 */
	public void cleanup() {
		if (m_thrd != null) {
			m_thrd.interrupt();
			m_thrd = null;
		}
		this.clearQueue();		
	}

	/**
	 * Sends QUIT and reads one reply before closing. Nulling the fields leaves startMailSocket to
	 * create fresh streams for the next session. RunThread calls this after every EmailSend.
	 */
	void closeMailSocket() {
		try {
			String strQuit = "quit\r\n";
			output.write(strQuit);
			output.flush();
			strQuit = input.readLine();
			if (m_socket == null) {
				return;
			}

			m_socket.close();
			input.close();
			output.close();
			m_socket = null;
			input = null;
			output = null;
		} catch (Exception ioexe) {
			// no answer to QUIT: close the socket all the same
			try {
				m_socket.close();
			} catch (Exception e) {
			}
			m_socket = null;
		}
	}

	public int configCheck(String key, String value,
			String oldValue) {
		return 0;
	}

	/**
	 * The EMAIL flag stays off until the worker thread turns it on. Server and sender are
	 * required; an empty subject is allowed. On any false return no thread is started.
	 */
	public boolean initialize() {
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, false);
		
		m_strSmtpSvr = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_SERVER", "");
		m_strAccount = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_ACCOUNT", "");
		m_strPassword = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_PASSWORD", "");
		if (m_strSmtpSvr.length() == 0) {
			NpcMain.writeLog("SMTP server is not exist!");
			return false;
		}
		m_strSender = NpcMain.cfgHandler().getProperty(
				"EMAIL_SENDER_MAIL_BOX", "");
		if (m_strSender.length() == 0) {
			NpcMain.writeLog("Sender mail box is not exist!");
			return false;
		}
		m_subject = NpcMain.cfgHandler().getProperty(
				"EMAIL_SUBJECT", "");
		
		getRecipAndSeverity("Email", "EMAIL_RECIPIENT");

		try {
			// Test connection, closed right away, so a missing server fails initialization rather
			// than each mail.
			Socket tstSock = new Socket(m_strSmtpSvr, m_portSmtp);
			tstSock.close();
		}catch (IOException ioexcept) {
			ioexcept.printStackTrace();
			return false;
		}

		m_thrd = new RunThread(this);
		m_thrd.start();

		return true;
	}

	/**
	 * Same reply checks as EmailSend but without authentication; returns the last reply, or null
	 * on an exception.
	 */
	String mailSend(ArrayList strMailAddr, String subject, String content) {
		String message = "";
		int iRecipe = 0;
		String recv;
		try {
			recv = readIn();
			while (recv.startsWith("220-")) {
				recv = readIn();
			}
			if (!recv.startsWith("220 ")) {
				return recv;
			}
			sendOut("");
			recv = readIn();
			if (!recv.startsWith("250 ")) {
				return recv;
			}
		} catch (Exception e) {
			return null;
		}

		boolean isdone = true;
		byte[] bbytes = "".getBytes();
		System.out.println("base64 " + String.valueOf(Base64.encode(bbytes)));

		if (recv.startsWith("250 AUTH")) {
		}

		if (iRecipe >= strMailAddr.size()) {
			return recv;
		}
		try {
			// from
			sendOut("MAIL FROM: <" + m_strSender + ">");
			recv = readIn();
			if (!recv.startsWith("250 ")) {
				return recv;
			}
			// RCPT
			int addrCnt = 0;
			for (int i = iRecipe; i < strMailAddr.size(); i++, iRecipe++) {
				String recipient = "";

				sendOut("" + (String) strMailAddr.get(i)
						+ ">");
				recv = readIn();
				if (recv.startsWith("452")) {
					break;
				} else if (recv.startsWith("250")) {
					addrCnt++;
				}
			}
			if (addrCnt == 0) {
				return recv;
			}
			//DATA
			sendOut("DATA");
			recv = readIn();
			if (!recv.startsWith("354 ")) {
				return recv;
			}
			//data
			message = "Subject: " + subject + "";
			message += (content + "\r\n.");
			sendOut(message);
			recv = readIn();
			if (!recv.startsWith("250 ")) {
				return recv;
			}
			return recv;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An IOException, including a read timeout, is swallowed and gives null, as does end of
	 * stream; every line read is echoed to stderr.
	 */
	private String readIn() {
		String recv = null;
		try{
			recv = input.readLine();
		}catch(java.io.IOException ioe){ }
		System.err.println("" + recv);
		return recv;
	}
	
	/**
	 * SMTP lines end with CRLF; the flush makes the server see the command before readIn blocks
	 * for its reply.
	 */
	private void sendOut(String value) {
		System.err.println("" + value);
		output.write(value + "\r\n");
		output.flush();
	}

	// like sendOut, but credentials are not echoed to the console
	private void sendSecret(String value) {
		System.err.println("****");
		output.write(value + "\r\n");
		output.flush();
	}
	

	boolean startMailSocket() {
		try {
			m_socket = new Socket(m_strSmtpSvr, m_portSmtp);
			// 10 * 60 * 1000 = 600000 ms; a reply slower than this makes readIn return null.
			m_socket.setSoTimeout(10 * 60 * 1000); // the longest reply wait in RFC 5321
			input = new BufferedReader(new InputStreamReader(m_socket
					.getInputStream()));
			output = new PrintWriter(m_socket.getOutputStream(), true);
			return true;
		} catch (IOException ioexcept) {
			return false;
		}
	}

	/**
	 * Daemon thread, so it does not keep the JVM alive.
	 */
	static class RunThread extends Thread {
		private final Email owner;

		public RunThread(Email email) {
			owner = email;
			this.setDaemon(true);
		}

		public void run() {
			String recv;
			System.out.println("Email module start...");
			ConfigHandler.setEnabled(ConfigHandler.EMAIL, true);

			List queueOBj = owner.getQueueObj();
			EventBase evtBase;
			ArrayList evtDataList;
			EventObj evt;
			try {
				ArrayList recvList = new ArrayList();
				while (!Thread.currentThread().isInterrupted()) {
					// The queue lock is held for the whole mailing of one event, network waits
					// included.
					synchronized (queueOBj) {
						if (queueOBj.size() > 0) {
							evtBase = (EventBase) queueOBj.get(0);
							evtDataList = evtBase.evtObjs;
							// Example with SEVERITY_LEVEL 3 and events of severity 1 and 3. Pass 1
							// includes both events; passes 2 and 3 include only the severity-3
							// event. A recipient configured for 2 is mailed only on pass 2, so it
							// gets just that event.
							for (int svrty = 1; svrty <= ConfigHandler.SEVERITY_LEVEL; svrty ++) {
								recvList.clear();
								owner.m_strContent = "";
								for (int j = 0; j < evtDataList.size(); j++) {
									evt = (EventObj)evtDataList.get(j);
									int evtSeverity = evt.severity;
									if (evtSeverity >= svrty) {
										owner.m_strContent += (evt.orgEvtString + "\n");
									}
								}
								if (owner.m_strContent.length() == 0) {
									continue;
								}

								// m_vRecipient and m_vSeverity are read as parallel lists indexed
								// by i.
								for (int i = 0; i < owner.m_vRecipient.size(); i++) {
									String recip = (String)owner.m_vRecipient.get(i);
									if (recip.length() == 0) {
										continue;
									}
									int severity = (Integer)owner.m_vSeverity.get(i);
									if (severity == svrty) {
										
										recvList.add(recip);
									}
								}
								
								// A failed connect skips only this severity level; the remaining
								// levels are still tried.
								if (!owner.startMailSocket()) {
									// fail
									NpcMain.writeLog( "Email: connect to SMTP server failed, in severity " + svrty);
									continue;
								}

								recv = owner
										.EmailSend(
												recvList,
												owner.m_subject + ", Name:"
														+ evtBase.ctlName
														+ ", UID "
														+ evtBase.uid
														+ ", IP " + evtBase.ip 
														+ ", date/time " + NpcMain.generateDateTimeString(),
												owner.m_strContent);
								// Null means an exception during the dialogue; other non-250
								// replies are logged as they came.
								if (recv == null) {
									NpcMain.writeLog( "Error to send email, in severity " + svrty);									
								} else if (!recv.startsWith("250 ")) {
									NpcMain.writeLog(recv);
								}
								owner.closeMailSocket();
							}
							// The event is removed after all levels, whether or not mail went out;
							// there is no retry.
							queueOBj.remove(0);
						}
					}
					sleep(100);
				}
			} catch (java.lang.InterruptedException ie) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after an interrupt during sleep or after any other exception.
			ConfigHandler.setEnabled(ConfigHandler.EMAIL, false);
		}
	}
}
