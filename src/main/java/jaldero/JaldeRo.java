package jaldero;

import jalterix.Agent;
import jalterix.Device;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

//Proxy agent: serves clients and manages agent jobs, proxies and device threads
public class JaldeRo extends Thread{
	static final int LISTEN_PORT = 58699;
	static final int SYNC_PORT = 58630;
	static final String LOGPATH = "proxy/log";
	/**
	 * Synchronized lists still need a manual lock on the list while iterating, as done throughout.
	 * allLogs has no such wrapper.
	 */
	public List allJobs = Collections.synchronizedList(new ArrayList());
	public List allProxys = Collections.synchronizedList(new ArrayList());
	public ArrayList allLogs = new ArrayList();
	JobTableModel jobModel;
	ProxyTableModel proxyModel;
	public ThreadGroup clientThreads = new ThreadGroup("Clients");
	public ThreadGroup deviceThreads = new ThreadGroup("Devices");
	RefreshThread refreshT;
	ServerSocket server;
	
	final String listFile = "agent.txt";
	final String proxyFile = "proxy.txt";
	NpcMain mainObj;
	String[] password = new String[]{"<ROOT_PASSWORD>","<MAINTAINER_PASSWORD>"};
	ProxySyncThread proxySync;
	static String ip;
	public RSA rsa = new RSA();
	
	public JaldeRo(){
		
	}

	//Init the table models and start the server, sync and refresh threads
	public JaldeRo(NpcMain main){
		try{
			// ip stays null if the local host cannot be resolved.
			ip = InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){}
		mainObj = main;
		
		//Create job model
		initJobModel();
		// The proxy list is loaded before its table model, which copies the rows from it.
		initProxy();
		initProxyModel();
		// Runs the accept loop of run() on this thread.
		start();
		proxySync = new ProxySyncThread(this);
		refreshT = new RefreshThread(this);
		refreshT.start();
	}
	
	//Add device threads for devices which don't have one yet
	public void addDeviceThreads(ArrayList jobs){
		/* Add new device if exist
		 * If creating a device thread fails, the job is marked as failed */
		Iterator i = jobs.iterator();
		while(i.hasNext()){
			ConnectJob job = (ConnectJob)i.next();
			Agent agent = job.agent;
			
			Iterator j = agent.devices.iterator();
			while(j.hasNext()){
				Device device = (Device)j.next();
				// Only devices without a handler (same agent ip and uid) get a new one. This keeps
				// repeated refreshes from duplicating threads.
				if(getDeviceThread(device) == null){
					try{
						synchronized(deviceThreads){
							new DeviceHandler(mainObj, agent.ip, agent.port,
									agent.useSSL, device, deviceThreads, job, this);
						}
					}catch(Exception e){
						// A failed job is picked up again by RefreshThread on its next 30-second
						// pass.
						job.pass = false;
					}
				}
			}
			
		}
	}
	
	//return the reference of created instance
	public synchronized ConnectJob addJob(String ip, int port){
		boolean rc = true;
		ConnectJob rj = null;
		synchronized(allJobs){
			Iterator i = allJobs.iterator();
			while(i.hasNext()){
				ConnectJob job = (ConnectJob)i.next();
				if(job.ip.equals(ip) && job.port == port){
					//Already exist
					rc = false;
					break;
				}
			}	
		}
		
		if(rc){
			//New job
			rj = new ConnectJob(ip, port, false);
			allJobs.add(rj);
		}
		return rj;
	}
	
	//Add new List to fileName
	public void addNewList(String ip, int port, String fileName){
		try{
			RandomAccessFile f = new RandomAccessFile(fileName, "rw");
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			PrintWriter out = new PrintWriter(bs);
			// A port of -1 marks the proxy file, where lines hold only an ip.
			if(port == -1){
				//Proxy file
				out.println("\n" + ip);
			}else{
				out.println("\n" + ip + ":" + port);
			}
			out.flush();
			
			//Write to the end of file
			long pos = f.length();
			f.seek(pos);
			f.write(bs.toByteArray());
			f.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	//Add a new proxy
	public synchronized void addProxy(String ip){
		boolean rc = true;
		synchronized(allProxys){
			Iterator i = allProxys.iterator();
			while(i.hasNext()){
				IPEntry entry = (IPEntry)i.next();
				// A known ip is revived rather than added again, and the file is appended to only
				// for a new ip.
				if(entry.ip.equals(ip)){
					//Already exist but set to alive
					entry.isAlive = true;
					rc = false;
					break;
				}
			}
		}
		if(rc){
			allProxys.add( new IPEntry(ip) );
			
			//Append to the proxy file
			addNewList(ip, -1, proxyFile);
		}	
	}
	
	//Return a list of jobs that can be connected
	public ArrayList checkJobs(List jobs){
		ArrayList oriJobs = new ArrayList(jobs);
		ArrayList workJobs = new ArrayList();
		while(oriJobs.size() > 0){
			Iterator i = oriJobs.iterator();
			while(i.hasNext()){
				ConnectJob job = (ConnectJob)i.next();
				if(job.tryTime == 0){
					i.remove();
					if(job.pass)
						workJobs.add(job);
				}
				//Sleep 1 sec; interrupted (close()): keep the interrupt and connect nothing
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e){
					currentThread().interrupt();
					return new ArrayList();
				}
			}
		}
		return workJobs;
	}

	//Check the password
	public boolean checkPWD(String pwd, int index){
		// An index outside the password array returns false instead of throwing.
		if(index < 0 || index >= password.length) return false;
		return password[index].equals(pwd);
	}

	//Close all device & client & server connection
	public void close(){
		proxySync.close();
		refreshT.interrupt();
		try{
			server.close();
		}catch(IOException e){}
		
		// activeCount() is only an estimate, and enumerate() fills at most the array's length.
		// Empty slots are null and fail the instanceof check.
		Thread[] devs = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(devs);
		for(int i=0;i<devs.length;i++){
			if(devs[i] instanceof DeviceHandler){
				DeviceHandler dev = (DeviceHandler)devs[i];
				dev.close();
			}
		}
		
		Thread[] clients = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(clients);
		for(int i=0;i<clients.length;i++){
			if(clients[i] instanceof ClientHandler){
				ClientHandler client = (ClientHandler)clients[i];
				client.close();
			}
		}
	}
	
	//Create a list of device threads
	public void createDeviceThreads(ArrayList jobs){
		Iterator i = jobs.iterator();
		while(i.hasNext()){
			ConnectJob job = (ConnectJob)i.next();
			Agent agent = job.agent;
			
			Iterator j = agent.devices.iterator();
			while(j.hasNext()){
				Device device = (Device)j.next();
				try{
					// No check for an existing handler, unlike addDeviceThreads.
					new DeviceHandler(mainObj, agent.ip, agent.port,
							agent.useSSL, device, deviceThreads, job, this);
				}catch(Exception e){
					System.out.println("Device handle init error:" + agent.ip + ":" + device.uid);
					//Set job as failed if any exception occur
					job.pass = false;
					e.printStackTrace();
				}
			}
		}
	}
	
	//Return device thread by Device obj
	public DeviceHandler getDeviceThread(Device dev){
		DeviceHandler rc = null;
		
		Thread [] devs = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(devs);
		for(int i=0;i<devs.length;i++){
			if(devs[i] instanceof DeviceHandler){
				DeviceHandler devHandler = (DeviceHandler)devs[i];
				// A device is identified by its agent's ip plus its uid.
				if(dev.getAgent().ip.equals(devHandler.device.getAgent().ip)
						&& dev.uid == devHandler.device.uid){
					rc = devHandler;
					break;
				}
			}
		}
		return rc;
	}
	
	//Return a device thread by UID
	public DeviceHandler getDeviceThreadByUID(int uid){
		DeviceHandler rc = null;
		
		Thread [] devs = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(devs);
		for(int i=0;i<devs.length;i++){
			if(devs[i] instanceof DeviceHandler){
				DeviceHandler devHandler = (DeviceHandler)devs[i];
				// Matches on uid alone across all agents; the first match wins.
				if(devHandler.device.uid == uid){
					rc = devHandler;
					break;
				}
			}
		}
		return rc;
	}
	
	//Return a proxy ip entry by ip
	public IPEntry getIPEntryByIp(String ip){
		IPEntry rc = null;
		synchronized(allProxys){
			Iterator i = allProxys.iterator();
			while(i.hasNext()){
				IPEntry entry = (IPEntry)i.next();
				if(entry.ip.equals(ip)){
					rc = entry;
					break;
				}
			}
		}
		return rc;
	}
	
	//Find a job by reading ip
	public ConnectJob getJobByIp(String ip){
		ConnectJob rc = null;
		synchronized(allJobs){
			Iterator i = allJobs.iterator();
			while(i.hasNext()){
				ConnectJob job = (ConnectJob)i.next();
				if(job.ip.equals(ip)){
					rc = job;
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * Records are numbered from 1. The count is 0 when startIndex is outside 1..maxIndex;
	 * otherwise it is cut at the last record. Example: with room for 10 records, startIndex 5
	 * gives endIndex 14, and with maxIndex 12 the count is 8. On IOException the zero-filled array
	 * of that size is still returned.
	 */
	public byte[] getLogByte(int uid, int startIndex, int reqSize){
		// Caps the request at 4065-13 = 4052 bytes. The first 8 bytes of reqSize are not used for
		// records.
		reqSize = reqSize > (4065-13) ? (4065-13) : reqSize;
		int maxIndex = getLogSize(uid);
		int endIndex = startIndex + (reqSize-8)/DeviceHandler.EVTSIZE - 1;
		int count = 0;
		//Check the index
		if(startIndex < 1 || startIndex > maxIndex){
			count = 0;
		}else if(endIndex < startIndex){
			count = 0;
		}else if(endIndex > maxIndex){
			count = maxIndex - startIndex + 1;
		}else{
			count = endIndex - startIndex + 1;
		}
		byte[] rc = new byte[count * DeviceHandler.EVTSIZE];
		
		byte[] buf = new byte[DeviceHandler.EVTSAVESIZE];
		try{
			//Read the file to byte array
			LogName ln = getLogNameByUID(uid);
			RandomAccessFile logFile = new RandomAccessFile(LOGPATH + File.separator + ln.ip
					+ File.separator + uid + ".log", "r");
			
			for(int i=0;i<count;i++){
				// Each record takes EVTSAVESIZE bytes on disk, but only its first EVTSIZE bytes
				// are returned. The cast to long comes before the multiply, so large indexes
				// cannot overflow int.
				long offset = (long)(startIndex+i-1)*DeviceHandler.EVTSAVESIZE;
				logFile.seek(offset);
				logFile.read(buf,0,buf.length);
				//Condition the byte array
				System.arraycopy(buf, 0, rc, i*DeviceHandler.EVTSIZE, DeviceHandler.EVTSIZE);
			}
			logFile.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return rc;
	}
	
	//Get the log file info by giving uid
	public LogName getLogNameByUID(int uid){
		LogName rc = null;
		Iterator iter = allLogs.iterator();
		while(iter.hasNext()){
			LogName item = (LogName)iter.next();
			if(item.uid == uid){
				rc = item;
				break;
			}
		}
		return rc;
	}
	
	//Get the number of logs by giving uid
	public int getLogSize(int uid){
		int rc = 0;
		//Get IP
		LogName ln = getLogNameByUID(uid);

		long size = new File(LOGPATH + File.separator + ln.ip
				+ File.separator + uid + ".log").length();
		//Log size always 160 bytes
		rc = (int)(size / DeviceHandler.EVTSAVESIZE);
		return rc;
	}

	//If the log with give uid exists
	public boolean hasLogUID(int uid){
		boolean rc = false;
		Iterator i = allLogs.iterator();
		while (i.hasNext()) {
			LogName ln = (LogName)i.next();
			if(ln.uid == uid){
				rc = true;
				break;
			}
		}
		return rc;
	}

	//Initialize the proxy agent with input file
	public void initAgent(){
		try{
			//test if file exist
			if(!new File(listFile).exists())
				new File(listFile).createNewFile();
			String s, line;
			BufferedReader in = new BufferedReader(new FileReader(listFile));
			while( (s = in.readLine()) != null){
				line = s.trim();
				if(line.startsWith("//") || line.length() == 0) continue;	//Ignore
				// Each line must be ip:port; the port must parse as an int.
				StringTokenizer token = new StringTokenizer(line, ":");
				String ip = token.nextToken().trim();
				int port = Integer.parseInt(token.nextToken().trim());
				allJobs.add(new ConnectJob(ip, port, true));
			}
			in.close();
			
			//Create device threads
			ArrayList workjobs = checkJobs(allJobs);
			System.out.println(workjobs);
			createDeviceThreads(workjobs);
		}catch(IOException e){
			e.printStackTrace();
		}	
	}
	
	//Init the job table model
	public void initJobModel(){
		jobModel = new JobTableModel(this);
		String[] col = new String[]{"IP Address", "Port", "Use SSL", "Number of Device(s)", "Status"};
		jobModel.setDataVector(allJobs, col);
	}
	
	//Build the log list, or delete log dirs of ips not in the given list
	public void initLogList(ArrayList ips){
		allLogs.clear();	//Reset allLogs
		
		File dir = new File(LOGPATH);
		
		if(!dir.exists()) return;

		//Iterator all files and construct a list
		File[] list = dir.listFiles();
		// With null, allLogs is rebuilt from LOGPATH/<ip>/<uid>.log, and the name before the first
		// '.' must be an int. With a list, directories whose name is not listed are deleted and
		// allLogs stays empty.
		if(ips == null){
			for(int i=0;i<list.length;i++){
				if(list[i].isDirectory()){
					String ip = list[i].getName();
					File[] log = list[i].listFiles();
					for(int j=0;j<log.length;j++){
						String name = log[j].getName();
						LogName ln = new LogName(ip, Integer.parseInt(name.substring(0,name.indexOf('.'))));
						allLogs.add(ln);
					}
				}
			}
		}else{
			//Check ip exist, if not, then delete the dir
			for(int i=0;i<list.length;i++){
				if(list[i].isDirectory()){
					if(!ips.contains(list[i].getName())){
						//delete that dir cause ip not exist
						File[] log = list[i].listFiles();
						for(int j=0;j<log.length;j++)
							log[j].delete();
						// File.delete() removes a directory only if it is empty.
						list[i].delete();
					}
				}
			}
		}
	}
	
	//initialize proxy list
	public void initProxy(){
		try{
			//test if file exist
			if(!new File(proxyFile).exists())
				new File(proxyFile).createNewFile();
			String s, line;
			BufferedReader in = new BufferedReader(new FileReader(proxyFile));
			while( (s = in.readLine()) != null){
				line = s.trim();
				if(line.startsWith("//") || line.length() == 0) continue;	//Ignore
				// Only the first whitespace-delimited token of a line is taken as the ip.
				StringTokenizer token = new StringTokenizer(line);
				String ip = token.nextToken().trim();
				allProxys.add(new IPEntry(ip));
			}
			in.close();
			System.out.println(allProxys);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	//Initialize proxy model
	public void initProxyModel(){
		proxyModel = new ProxyTableModel(this);
		String[] col = new String[]{"IP Address", "Status"};
		proxyModel.setDataVector(allProxys, col);
	}

	//Refresh all jobs in the task
	public void refresh(List jobs){
		Iterator i = jobs.iterator();
		while (i.hasNext()) {
			ConnectJob job = (ConnectJob)i.next();
			// Resetting first restarts each job's try cycle, which checkJobs then waits on.
			job.reset();
		}
		ArrayList t = checkJobs(jobs);
		addDeviceThreads(t);
		jobModel.fireTableDataChanged();
	}

	//Refresh a specific job in the task
	public void refresh(ConnectJob job){
		job.reset();
		ArrayList t = new ArrayList();
		t.add(job);
		t = checkJobs(t);
		addDeviceThreads(t);
		//Refresh the job table
		jobModel.fireTableDataChanged();
	}

	//Refresh all jobs
	public void refreshAll(){
		synchronized(allJobs){
			for(int i=0;i<allJobs.size();i++){
				ConnectJob job = (ConnectJob)allJobs.get(i);
				job.reset();
			}
		}
		ArrayList t = checkJobs(allJobs);
		addDeviceThreads(t);
		//Refresh the job table
		jobModel.fireTableDataChanged();
	}
	
	//Remove a device thread
	public void removeDeviceThread(ConnectJob job){
		Agent agent = job.agent;
		// agent is null when the job never connected.
		if(agent == null) return;	//Failed before build
		Iterator j = agent.devices.iterator();
		while(j.hasNext()){
			Device device = (Device)j.next();
			DeviceHandler devHandler = getDeviceThread(device);
			if(devHandler != null)
				devHandler.interrupt();
		}
	}
	
	//Remove a proxy
	public void removeIPEntry(IPEntry entry){
		allProxys.remove(entry);
		
		//Rewrite all file
		removeList(entry.ip, -1, proxyFile);
	}

	//Remove a job and its device threads
	public void removeJob(ConnectJob removeJob){
		allJobs.remove(removeJob);
		//Remove use thread from thread pool too
		removeDeviceThread(removeJob);
	}
	
	//Remove one ip from fileName
	public void removeList(String ip, int port, String fileName){
		try{
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String s, line;
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			PrintWriter cache = new PrintWriter(bs);
			while( (s = in.readLine()) != null){
				line = s.trim();
				// Comment and blank lines are kept, though trimmed. Every line matching the ip
				// (and port, for agents) is dropped.
				if(line.startsWith("//") || line.length() == 0){
					cache.println(line);	//Keep comments and blank lines
					continue;
				}
				StringTokenizer token = new StringTokenizer(line, ":");
				String rip = token.nextToken().trim();
				if(port == -1){
					//Proxy file
					if(ip.equals(rip)) continue;
				}else{
					//Agent file
					int rport = Integer.parseInt(token.nextToken().trim());
					if(ip.equals(rip) && port == rport) continue;
				}
				cache.println(line);
			}
			in.close();
			//Rewrite the file
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
			// Closing the writer flushes it into bs; this must happen before toByteArray() or the
			// tail could be lost. The file is truncated only after reading has finished.
			cache.close();
			out.write(bs.toByteArray());
			out.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	//Ready to start client monitor
	public void run(){
		try{
			server = new ServerSocket(LISTEN_PORT);
			// The interrupt flag is checked only between accepts. The one-second sleep means at
			// most one new client is taken per second.
			while(!currentThread().isInterrupted()){
				Socket soc = server.accept();
				// Each connection gets its own handler thread in clientThreads, which close()
				// walks to shut them down.
				ClientHandler clientHandle = new ClientHandler(soc, this, clientThreads);
				clientHandle.start();
				Thread.sleep(1000);
			}
		}catch(IOException e){
			System.out.println("Proxy Agent IO Error and Stop");
		}catch(InterruptedException e){
			System.out.println("Proxy Agent Interrupted");
		}	
	}

	
	static class RefreshThread extends Thread{
		int time;
		private final JaldeRo owner;

		RefreshThread(JaldeRo owner){
			this.owner = owner;
			// Failed jobs are retried every 30 seconds.
			time = 30*1000;
		}
		
		public void run(){
			try{
				while(!currentThread().isInterrupted()){
					Thread.sleep(time);
					//Refresh all job with fail entry
					ArrayList failedJobs = new ArrayList();
					// Failed jobs are collected under the list lock, but refresh runs after the
					// lock is released. That way its one-second sleeps never hold allJobs.
					synchronized(owner.allJobs){
						Iterator i = owner.allJobs.iterator();
						while(i.hasNext()){
							ConnectJob job = (ConnectJob)i.next();
							if(!job.pass) failedJobs.add(job);
						}
					}
					System.out.println("Refresh primary agent:" + failedJobs);
					owner.refresh(failedJobs);
				}
			}catch(InterruptedException e){}	
			System.out.println("Refresh primary agent thread stop");
		}
	}
	
	//Table model for proxy list
	static class ProxyTableModel extends DefaultTableModel{
		private final JaldeRo owner;

		ProxyTableModel(JaldeRo owner){
			this.owner = owner;
		}
		
		public void fireTableDataChanged(){
			Vector data = new Vector();
			synchronized(owner.allProxys){
				Iterator i = owner.allProxys.iterator();
				while(i.hasNext()){
					IPEntry entry = (IPEntry)i.next();
					data.add(entry.toTableVector());
				}
			}
			// Rows are rebuilt from the live list on every refresh, taken under its lock.
			this.dataVector = data;
			super.fireTableDataChanged();
		}
		
		public boolean isCellEditable(int row, int col){return false;}
		
		//call from outside
		public void setDataVector(List allProxy, Object[] col){
			Vector v = new Vector();
			for(int i=0;i<col.length;i++)
				v.add(col[i]);
			Vector data = new Vector();
			synchronized(owner.allProxys){
				Iterator i = owner.allProxys.iterator();
				while(i.hasNext()){
					IPEntry entry = (IPEntry)i.next();
					data.add(entry.toTableVector());
				}
			}
			// Resolves to DefaultTableModel's Vector overload, not to this method.
			setDataVector(data, v);
		}
	}

	//Table model for managing jobs
	static class JobTableModel extends DefaultTableModel{
		private final JaldeRo owner;

		JobTableModel(JaldeRo owner){
			this.owner = owner;
		}
		
		public void fireTableDataChanged(){
			Vector data = new Vector();
			synchronized(owner.allJobs){
				Iterator i = owner.allJobs.iterator();
				while(i.hasNext()){
					ConnectJob job = (ConnectJob)i.next();
					data.add(job.toTableVector());
				}
			}
			this.dataVector = data;
			super.fireTableDataChanged();
		}
		
		public boolean isCellEditable(int row, int col){return false;}
		
		//call from outside
		public void setDataVector(List allJobs, Object[] col){
			Vector v = new Vector();
			for(int i=0;i<col.length;i++)
				v.add(col[i]);
			Vector data = new Vector();
			synchronized(allJobs){
				Iterator i = allJobs.iterator();
				while(i.hasNext()){
					ConnectJob job = (ConnectJob)i.next();
					data.add(job.toTableVector());
				}
			}
			setDataVector(data, v);
		}
	}
	
}
