/*
 * Collects log lines in a local file and periodically emails the whole file over a hand-written
 * SMTP session. initalize reads server, sender, receiver and period from the configuration and
 * opens the file, truncating it; write2Log appends lines to it. As a daemon thread, run sleeps one
 * period, opens a socket on port 25, sends the file through the HELO, MAIL, RCPT and DATA exchange
 * in mailSend, then sends QUIT and closes. The socket, reader and writer fields are shared by
 * these steps, so startMailSocket must succeed before mailSend or closeMailSocket run.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class JnpcLog extends Thread{
	/**
	 * Send period in hours, from LOG_SEND_PERIOD, always greater than 0 after a successful
	 * initalize.
	 */
	int m_sendTime;
	String m_strSmtpSvr;
	int m_portSmtp;
	String m_strSender;
	PrintWriter output;
	BufferedReader input;
	PrintWriter fileoutput;
	Socket  m_socket = null;
	String m_filename = null;
	String m_receiver = "";
	public JnpcLog (String fileName){
		m_portSmtp = 25;
		m_filename = fileName;
		setDaemon(true);
	}

	public int getSendTime() {
		return m_sendTime;
	}

	public void setSmtpServer(String SmtpServer) {
		m_strSmtpSvr = SmtpServer;
	}

	public void setSender(String senderMailBox) {
		m_strSender = senderMailBox;
	}

	public void setReceiver(String receiver) {
		m_receiver = receiver;
	}

	/**
	 * Closes the socket, streams and log file, then interrupts the thread. Any exception is
	 * ignored.
	 */
	public void closeJnpcLog() {
		try {
			if (m_socket != null) {
				m_socket.close();
				input.close();
				output.close();
			}
			if (fileoutput != null)
				fileoutput.close();
			interrupt(); // this will exit run()
		} catch (Exception e2) {
			//ignore
		}
	}

	/**
	 * Checks run in order and the first missing value returns false. The file is opened with
	 * append false, so earlier content is discarded, and with autoflush on.
	 */
	public boolean initalize()
	{

		m_strSmtpSvr = NpcMain.cfgHandler().getProperty("LOG_SMTP", "");
		if (m_strSmtpSvr.length() == 0) {
			System.err.println("Jnpclog: SMTP server is not exist!");
			return false;
		}
		m_strSender = NpcMain.cfgHandler().getProperty("LOG_SENDER_MAIL_BOX", "");
		if (m_strSender.length() == 0) {
			System.err.println("Jnpclog: Sender's email is not exist!");
			return false;
		}
		m_receiver = NpcMain.cfgHandler().getProperty("LOG_RECEIVER", "");
		if (m_receiver.length() == 0) {
			System.err.println("Jnpclog: Receiver's email is not exist!");
			return false;
		}
		m_sendTime = NpcMain.cfgHandler().LoadIntKey("LOG_SEND_PERIOD");
		if (m_sendTime <= 0) {
			System.err.println("Jnpclog: LOG_SEND_PERIOD is illegal, must > 0");
			return false;
		}
		if (m_strSmtpSvr.length() == 0) {
			System.err.println("Jnpclog: SMTP server is not exist!");
			return false;
		}
		try {
			fileoutput = new PrintWriter(new FileOutputStream(m_filename, false), true);
		}catch (FileNotFoundException fe) {
			System.err.println("Create JNPC log file failed");
			return false;
		}
		return true;
	}

	/**
	 * Only the three mail settings can change at runtime; the period cannot. Always returns 0.
	 */
	public int variableUpdateProc(String param, String newValue) {
		if (param.compareTo("LOG_SMTP") == 0) {
			setSmtpServer(newValue);
		}else if (param.compareTo("LOG_SENDER_MAIL_BOX") == 0) {
			setSender(newValue);
		}else if (param.compareTo("LOG_RECEIVER") == 0) {
			setReceiver(newValue);
		}
		return 0;
	}

	public void run() {
		try{
			while ( !Thread.currentThread().isInterrupted()) {
				// send period is given in hours
				Thread.sleep((long)m_sendTime * 60 * 60 *1000);
				// A failed connection is logged to the file, and the next period is tried.
				if (startMailSocket() == false) {
					write2Log("JnpcLog: Connect to SMTP " + m_strSmtpSvr + " failed");
					continue;
				}
				sendJnpcLogMail();
				closeMailSocket();
			}
		}
		catch(InterruptedException x) {
			// ignore
		}
	}

	/**
	 * Reads the whole file, joining lines with "\n", and mails it. The file is not truncated
	 * afterwards, so each mail holds everything written since initalize. A null reply is logged as
	 * an exception, and any reply not starting with "250 " is logged as is.
	 */
	public void
	sendJnpcLogMail()
	{
		try {
			ArrayList recvList = new ArrayList();
			recvList.add(m_receiver);
			String recv="";

			BufferedReader file =  new BufferedReader(new FileReader(m_filename));
			String str, content="";

			while ((str = file.readLine()) != null)
				content = content + str +"\n";

			System.out.println("JnpcLog: ["+m_sendTime+" hr]send mail to "+m_receiver+"...");
			if ((recv = this.mailSend(recvList, "Jnpc log", content))== null)
				write2Log("JnpcLog: mail exception");
			else if (recv.startsWith("250 ") == false)
				write2Log("JnpcLog: "+recv);
			file.close();
			return;
		}
		catch(Exception x) {
			write2Log("JnpcLog: " + x);
		}
	}

	boolean
	startMailSocket()
	{
		try {
			m_socket = new Socket(m_strSmtpSvr, m_portSmtp);
			// Reads time out after 10 minutes.
			m_socket.setSoTimeout(10 * 60 * 1000); // the longest reply wait in RFC 5321
			input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			output = new PrintWriter( m_socket.getOutputStream(), true);
		}catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Sends QUIT and reads one reply before closing. If that fails, the socket is still closed and
	 * the field cleared.
	 */
	void
	closeMailSocket()
	{
		try {
			String str = "quit\r\n";
			output.write( str);
			output.flush();
			str = input.readLine();
			if (m_socket != null) {
				m_socket.close();
				input.close();
				output.close();
				m_socket = null;
				input = null;
				output = null;
			}
		} catch (Exception e) {
			// no answer to QUIT: close the socket all the same
			try {
				m_socket.close();
			} catch (Exception e2) {
			}
			m_socket = null;
			return;
		}
	}

	/**
	 * Returns the last server reply line, or null on an I/O error during the greeting or HELO, or
	 * on any later exception. The caller treats "250 " as success.
	 */
	String
	mailSend(ArrayList strMailAddr, String subject, String content)
	{
		try {
			String str = "HELO jnpc" + "\r\n";
			String recv;
			try {
				// skip multi-line greeting
				while ((recv = input.readLine()).startsWith("220-"));
				if (recv.startsWith("220 ") == false) {
					return recv;
				}
				output.write( str);
				output.flush();

				recv = input.readLine();
				if ( recv.startsWith("250 ") == false) {
					return recv;
				}
			} catch (Exception e) {
				return null;
			}
			// With no recipients, the HELO reply is returned without starting a mail transaction.
			if (strMailAddr.size() == 0)
				return recv;

			str = "MAIL FROM: <"+ m_strSender + ">\r\n";
			output.write( str);
			output.flush();
			recv = input.readLine();
			if (recv.startsWith("250 ") == false) {
				return recv;
			}
			int valid = 0;
			for	(int i=0; i<strMailAddr.size(); i++) {		//authorize users

				String recp;
				recp =(String) strMailAddr.get(i);

				str = "RCPT TO: <"+ recp + ">\r\n";
				output.write( str);
				output.flush();
				recv = input.readLine();

				// recp could be not accepted(0xx or 4xx) or error occurs (5xx)
				if (recv.startsWith("452"))
					break;	// ignore others
				else if (recv.startsWith("250") == true)
					valid++;
			}
			// If no recipient was accepted, the last RCPT reply is returned and DATA is never
			// sent.
			if (valid == 0)	//process mail
				return recv;

			str = "DATA\r\n";
			output.write( str);
			output.flush();
			recv = input.readLine();
			if (recv.startsWith("354 ") == false) {
				return recv;
			}
			// A Subject header, then blank lines, then the body, ending with the CRLF.CRLF
			// terminator.
			str = "Subject: " + subject + "\r\n\r\n\r\n";
			str += content +"\r\n.\r\n";
			output.write( str);
			output.flush();
			recv = input.readLine();
			if (recv.startsWith("250 ") == false) {
				return recv;
			}
			else {
				return recv;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does nothing until initalize has opened the file. Each line ends in CRLF and is flushed at
	 * once.
	 */
	public void write2Log(String str) {
		try {
			if (fileoutput != null) {
				fileoutput.write(str + "\r\n");
				fileoutput.flush();
			}
		} catch (Exception e) {
			// ignore
		}
	}
}
