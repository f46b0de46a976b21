package com.quadefen.Jnpc;

import Redundancy.RedandantListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class JnpcRedundancy extends Thread implements RedandantListener  {
	ClientPackHandler m_clientHandler;
	HashMap m_clientMap;
	byte m_buf[];
	int m_offset;
	int SYNC_SEC;//=60 * 5, 300 seconds

	NpcMain m_npcMain;
	
	/**
	 * Header is the 2-byte marker plus the 2-byte command.
	 */
	static int HEADER_OFFSET;
	static int DATA_SECTION_SIZE;
	static {
		HEADER_OFFSET = 4;
		DATA_SECTION_SIZE = 512;
	}
	
	//Mark flag, to current implement, we also believe it is completed for save new config
	volatile boolean m_bCfgFileActCompleted;
	boolean opened = false;
	public JnpcRedundancy(NpcMain npcMain, int syncTime) {
		// Overwritten by syncTime below.
		SYNC_SEC = 5 * 60;//5 minute to sync
		m_buf = null;
		m_offset = -1;
		m_bCfgFileActCompleted = false;
		m_clientHandler = null;
		m_clientMap = new HashMap();
		m_npcMain = npcMain;
		SYNC_SEC = syncTime;
	}
	
	/**
	 * Little-endian: bytes {0x34, 0x12} with len 2 give 0x1234 = 4660. For len above 4, the shift
	 * distance wraps, because int shifts use only the low 5 bits.
	 */
	public static int byte2Int(byte b[], int begin, int len) {
		int result;
		int offset, i;
		result = 0;
		offset = 0;
		for (i = begin;i < begin + len;i++) {
			result += (b[i] & 0xFF) << (offset * 8);
			offset++;
		}
		return result;
	}
	
	/**
	 * Little-endian, keeping only the low len bytes: 4660 with len 2 writes {0x34, 0x12}.
	 */
	public static void writeInt2Byte(byte b[], int n, int begin, int len) {
		int offset, i;
		offset = 0;
		Arrays.fill(b, begin, begin + len, (byte) 0); //preset zero first
		for (i = begin;i < begin + len;i++) {
			b[i] = (byte) (n >> (offset * 8) & 0xFF);
			offset++;
		}
	}
	
	////begin RedundantListener interface
	public int clientRecv(Socket sock, byte data[], int dataLen) {
		System.out.println("Received redundant package! Length: " + dataLen);
		// Only packages starting with the 0xFA 0xEE marker are queued.
		if (dataLen > 0 && data[0] == (byte) 0xFA && data[1] == (byte) 0xEE) {
			if (m_clientHandler != null) {
				m_clientHandler.addRecvPackage(data);
			}
		}
		return 0;
	}
	
	public int clientTimeout() {
		return 0;
	}
	
	public int newConnectionAccepted(Socket socket) {
		//add user here, and wait for a transaction 
		InetAddress addr;
		addr = socket.getInetAddress();
		m_npcMain.m_jaldeRo.addProxy(addr.getHostAddress());
		m_clientMap.keySet().removeIf(s -> ((Socket) s).isClosed());//a closed connection's sendHandler goes
		m_clientMap.put(socket, new ServerSendHandler(socket));//one socket, one sendHandler
		return 0;
	}
	
	public int serverConnected(Socket socket) {
opened = false;
		// Cleared before the new request so the wait below blocks until this transfer finishes or
		// fails.
		m_bCfgFileActCompleted = false;
		if (m_clientHandler != null) {
			m_clientHandler.interrupt();//the last connection's handler ends
		}
		m_clientHandler = new ClientPackHandler(socket);
		//after start will send request
		try {
			m_clientHandler.sendCfgFileRequest();
		} 
		catch (IOException ex) {
		}

		//wait till finished, to avoid synchronize issue  
		while (m_bCfgFileActCompleted == false) {	
			try {
				Thread.sleep(100);
			}
			catch (Exception ex) {}
		}
		
		// A Thread can be started only once, so a later call throws IllegalThreadStateException.
		// Catching it keeps a single sync thread across reconnects.
		try {
			start();
		}
		catch (IllegalThreadStateException ex) {}
		return 0;
	}
	
	public int serverRecv(Socket sock, byte b[], int dataLen) {
		//Send config file.  
		if (b[0] == (byte) 0xFA && b[1] == (byte) 0xEE) {
			// Command is bytes 2-3 and port is bytes 4-7, both little-endian, matching makeHeader
			// and sendCfgFileRequest.
			int cmd = byte2Int(b, 2, 2);
			//Server request, client send cfg now
			if (cmd == 0x01) {
				ServerSendHandler svrHandler = null;
				svrHandler = (ServerSendHandler) m_clientMap.get(sock);
				int port = byte2Int(b, HEADER_OFFSET, 4);
				//send back confirm package, and transport redundancy data.
				if (svrHandler != null) {
					try {
						svrHandler.sendConfirm(1, 0);//respond of request
						svrHandler.sendCfgFile(sock.getInetAddress().getHostAddress(), port);
					} 
					catch (IOException ex) {}
				}
			}
		}
		return 0;
	}
	
	public int serverOnlined() {
		System.out.println("Server ready online...");
		m_npcMain.setNpcStatusCmd(NpcMain.DO_START_STATUS);
		m_bCfgFileActCompleted = false;
		// Wakes the sync thread from its sleep, so its period starts over.
		interrupt();
		return 0;
	}
	
	public int systemRestart(ArrayList clientSocketList) {
		System.out.println("systemRestart()");
		m_npcMain.killAllControllers();
		m_npcMain.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);
		interrupt();
		if (m_npcMain.getRestartNpcMode()) {
			try {
				String classpath = System.getProperty("java.class.path");
				// Starts a new NpcMain process on the same class path, waits 5 s, then exits this
				// one with status -100.
				Runtime.getRuntime().exec("javaw -classpath " + classpath + " com.quadefen.Jnpc.NpcMain");
				Thread.sleep(5000);
				System.exit(-100);
			}
			catch(Exception ex) {
			}
		}
		return 0;
	}
	
	public int systemRestarted() {
		System.out.println("systemRestarted()");
		interrupt();
		return 0;
	}
	
	public int systemTerminated(Exception ex) {
		return 0;
	}
	////ended RedundantListener interface
	
	//request source data storage to client
	////begin ClientPackHandler
	class ClientPackHandler extends Thread {
		Vector m_listPackage;
		Object mutex;
		
		Socket socket;
		OutputStream out;
		
		ClientPackHandler(Socket sock) {
			m_listPackage = new Vector();
			mutex = new Object();
			socket = sock;
			try {
				out = socket.getOutputStream();
			}
			catch (Exception ex) {}
			setDaemon(true);
			start();
		}
		
		/**
		 * Handles one queued package per 100 ms, always from the head of the queue.
		 */
		public void run() {
			try {
				while (!currentThread().isInterrupted()) {
					//process package here
					if (m_listPackage.size() > 0) {
						byte[] b = (byte[]) m_listPackage.get(0);
						handleClientPackage(b);
						removeRecvPackage(0);
					}
					Thread.sleep(100); //if no package, then wait here for 100 millisecond to reduct CPU working
				}
			} 
			catch (InterruptedException ex) {}
		}
		
		void sendCfgFileRequest() throws IOException {
			RandomDataServer dataSvr = new RandomDataServer();//start receiving config data
			if (dataSvr.port == -1) {
				System.err.println("RandomDataServer bind free port failed");
				m_bCfgFileActCompleted = true;//no config comes: the waits for it end
				return;
			}
			// Request layout is 8 bytes: marker 0xFA 0xEE, command 0x01, then the data server's
			// port, all little-endian.
			byte[] data = new byte[HEADER_OFFSET + 4];
			makeHeader(data, 0x01);
			writeInt2Byte(data, dataSvr.port, HEADER_OFFSET, 4);
			try {
				out.write(data);
				out.flush();
			}
			catch (IOException ex) {
				dataSvr.svr.close();//no request sent, no data comes: its accept ends
				throw ex;
			}
		}
		
		int handleClientPackage(byte[] b) {
			byte2Int(b, 2, 2);
			return 0;
		}
		
		synchronized void removeRecvPackage(int index) {
			m_listPackage.remove(index);
		}
		
		synchronized void addRecvPackage(byte[] data) {
			m_listPackage.add(data);
		}
		
		class RandomDataServer extends Thread {
			ServerSocket svr;
			int port;
			int index;
			int length;
			int offset;
			int writeSize;
			byte[] buf;
			byte[] data;
			
			RandomDataServer() {
				// index 1 marks the first read. length 1 lets the loop run once before the real
				// length is known.
				index = 1;
				length = 1;
				offset = 0;
				writeSize = 0;
				buf = new byte[DATA_SECTION_SIZE];
				data = null;
				try {
					svr = new ServerSocket(0);//get random port
					port = svr.getLocalPort();
					System.out.println("RandomDataServer bind in port " + port);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					port = -1;//means failed
					return;
				}
				start();
			}
			
			public void run() {
				try (ServerSocket server = svr; Socket sock = svr.accept()) {//Wait client for message; both are closed at the end
					while (!sock.isClosed() && offset < length) {
						InputStream in = sock.getInputStream();
						int size = in.read(buf);
						if (size == -1) { //connection closed
							return;
						}
						int dataOffset = 0;
						// The first read carries a 4-byte little-endian length prefix before the
						// payload. For length 1000 and a 512-byte first read, 508 bytes are copied
						// and offset becomes 508. Each later read is clipped to length - offset.
						if (index == 1) {
							length = byte2Int(buf, 0, 4);//4 is the length of "length" byte stream(32bit int)
							dataOffset = 4;//4 is the length of "length" byte stream(32bit int)
							data = new byte[length];
							writeSize = 
								(size - 4) > length? length : size - 4;
						}
						else {
							writeSize = (size + offset > length ? length - offset : size);
						}
						System.arraycopy(buf, dataOffset, data, offset, writeSize);
						offset += writeSize;//accumulate offset
						index++;
					}
					// Each transfer replaces config.new whole.
					FileOutputStream file = new FileOutputStream("./config.new", false);//write directly, no append writer 
					file.write(data);
					file.flush();
					file.close();
					System.out.println("Write to config.new, " + data.length + " bytes");
					m_bCfgFileActCompleted = true;
				} 
				catch (IOException ex) {}
				finally {
					m_bCfgFileActCompleted = true;//also when it failed: the waits for it end
				}
			}
		}
	}

	public void run() {
		while (true) {//started once (serverConnected): a role change's interrupt ends a period, not the sync
			try {
				// SYNC_SEC is in seconds. An interrupt lands in the catch below and the loop
				// sleeps again.
				Thread.sleep(SYNC_SEC * 1000);
				try {
					if (m_clientHandler != null && !m_clientHandler.socket.isClosed()) {
						m_clientHandler.sendCfgFileRequest();
					}
				} 
				catch(IOException ex) {}
			} 
			catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Zeroes the whole array and writes marker and command only if it holds at least 4 bytes.
	 */
	void makeHeader(byte[] b, int cmd) {
		Arrays.fill(b, (byte) 0);
		if (b.length >= HEADER_OFFSET) {
			b[0] = (byte) 0xFA;
			b[1] = (byte) 0xEE;
			writeInt2Byte(b, cmd, 2, 2);
		}
	}
	
	public int prepareSendReleaseRequest() {
		System.out.println("prepareSendReleaseRequest()");
		while (!m_bCfgFileActCompleted) {//wait till config data synchronized (or its transfer failed)
			try {
				Thread.sleep(100);
			}
			catch (Exception ex) {
			}
		}
		return 0;
	}
	
	class ServerSendHandler {
		Socket socket;
		OutputStream out;
		
		ServerSendHandler(Socket sock) {
			socket = sock;
			try {
				out = sock.getOutputStream();
			}
			catch (Exception ex) {}
		}
		
		//confirm package, sent when cmd == 0x01 is received
		void sendConfirm(int cmd, int status) throws IOException {
			// Confirm layout is 6 bytes: marker, command and status, each 2 bytes little-endian.
			byte[] b = new byte[6];
			b[0] = (byte) 0xFA;
			b[1] = (byte) 0xEE;
			writeInt2Byte(b, cmd, 2, 2);
			writeInt2Byte(b, status, 4, 2);
			out.write(b);
			out.flush();
		}
		
		void sendCfgFile(String strIp, int port) {
			//Try to open cfgFile
			try {
				FileInputStream cfgFile = new FileInputStream("./config");
				// available() serves as the file size. The payload is a 4-byte little-endian
				// length followed by the file bytes, so a 1000-byte file gives 1004 bytes starting
				// E8 03 00 00.
				int length = cfgFile.available();
				byte[] b = new byte[4 + length];////4 mean "length" length for transport 
				writeInt2Byte(b, length, 0, 4);
				cfgFile.read(b, 4, length);
				cfgFile.close();
				Socket dataSocket = null;
				try {
					dataSocket = new Socket(strIp, port);
				}
				catch (IOException ex) {
					System.err.println("Connect to client data port " + port + " failed");
					return;
				}
				dataSocket.getOutputStream().write(b);
				dataSocket.getOutputStream().flush();
				dataSocket.close();
			}
			catch (FileNotFoundException ex) {
				System.err.println("File config file not found, send action abort");
				return;
			}
			catch (IOException ex) {
				System.err.println("Send new cfg file to redundancy server failed, socket closed");
				return;
			}
			System.out.println("JNPC cfg file has sent!");
		}
	}
}
