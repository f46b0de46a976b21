/*
 * Runs one thread per device connection and keeps an on-disk event log for that device, made of
 * 160-byte records that each carry a CRC32 seal. The constructor builds the Device, loads its
 * configuration pages and starts the thread. run registers the device and, through initEvtLog,
 * appends the events raised since the last saved record. It then pings the device until it is
 * stopped or its job leaves the server's job list. update appends events that arrive later and
 * passes them on to the main object, while notifyCall marks the job failed. The shared crc field
 * is reset before each use.
 */
package jaldero;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.NotifyHandler;
import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.CRC32;

import tool.Tool;

public class DeviceHandler extends Thread implements Observer , NotifyHandler
{
   /**
    * Each row holds a page code, a sub-page and that page's size; the table is passed to the
    * device and searched by getPageSize.
    */
   public static final int CFGPAGES[][]={{0x01,0x08,108},
		                                 {0x05,0x01,24} };
   //common data
   public String modelName;
   public String controllerName;




	/**
	 * Scans the rows in order and returns the size of the first match, for example (0x05, 0x01)
	 * gives 24; a pair that is not in the table gives -1.
	 */
	public int getPageSize(int pageCode, int subPage)
	{
	 int i,rc=-1;
	 for (i=0; i<CFGPAGES.length; i++)
	  {
	     if (CFGPAGES[i][0]==pageCode && CFGPAGES[i][1]==subPage)
	     {
	      rc = CFGPAGES[i][2];
	      break;
	     }
	  }
	 return rc;
  }

  //device handle
  public Device device ;
  ThreadGroup parent;
  /**
   * Interval between pings, in milliseconds (10 seconds).
   */
  int pingTime=10*1000;
  int uid;
  // event info
  String logFileName;
  //event setting
  static long CHECKCODE=168557230L;
  /**
   * Saved record layout: bytes 0 to 151 hold the event's source bytes, 152 to 155 the event index,
   * and 156 to 159 the CRC32 of bytes 0 to 155, which makes 160 in all.
   */
  static final int EVTSIZE=152;
  static final int EVTSAVESIZE=160;
  static final int CHECKOFFSET=156;

  CRC32 crc = new CRC32();

  /**
   * Writes the index before computing the checksum, so the CRC also covers the index.
   */
  private byte[] getSaveEventByte(Event evt){
      byte[] rc = new byte[EVTSAVESIZE];
      System.arraycopy(evt.getSourceByte() , 0,
                       rc , 0 , evt.getSourceByte().length);
      Tool.setValue(rc , evt.index , EVTSIZE , 4);
      crc.reset();
      crc.update(rc,0,CHECKOFFSET);
      Tool.setValue(rc , crc.getValue() , CHECKOFFSET , 4);
      return rc;
  }

  /**
   * Before appending anything, corrupt records are first dropped by checkLogFile, so the last
   * record read here has a valid checksum.
   */
  public void initEvtLog() throws AgentException,EIException ,IOException{
   byte[] buffer = new byte[EVTSAVESIZE];
    //if log file does not exist, create its directory
   RandomAccessFile logFile = null;
   if(new File(logFileName).exists()== false){
	   new File(new File(logFileName).getParent()).mkdirs();
   }
   checkLogFile();

    List lostEvt = new ArrayList();

   logFile = new RandomAccessFile(logFileName ,  "rw");


   //move the event pointer next to last event position,
   // in order to get the event that occur while the proxy not exist
   if (logFile.length()!=0){
       // Only whole records count, so with a 1600-byte file evtCount is 10 and the last record
       // starts at pos 160 * 9 = 1440.
       long evtCount = logFile.length() / EVTSAVESIZE;
       long evtIndex =device.getAgent().curEvtIndex;
       long pos = EVTSAVESIZE * (evtCount-1);
       // Steps back from curEvtIndex to the newest device event, then walks backwards.
       evtIndex--;
       logFile.seek(pos);
       logFile.read(buffer);
       long logIndex = Tool.getLong(buffer , EVTSIZE , 4);
       Event lastEvtInlog = Event.getEvent(buffer,device.getAgent(), logIndex);

       Event lastEvt = device.getAnEvent(evtIndex);
       // An event is missing from the log when it is later than the last logged one, or has the
       // same time and a higher controller index.
       while (lastEvt!=null &&
              (lastEvt.getTimeInMillSecs() > lastEvtInlog.getTimeInMillSecs() ||
           (lastEvt.getTimeInMillSecs() == lastEvtInlog.getTimeInMillSecs() &&
            lastEvt.getControllerEvtIndex() > lastEvtInlog.getControllerEvtIndex() )
             )){
           // Inserting at the front keeps the list oldest-first, even though the walk runs newest
           // to oldest.
           lostEvt.add(0 , lastEvt);
           evtIndex--;
           // Stops after index 0 has been taken, so it never asks for a negative index.
           if (evtIndex <0)
             break;

           lastEvt = device.getAnEvent(evtIndex);
       }

   }else{
     // An empty log takes every event the device reports.
     lostEvt.addAll(device.getAllEvents());
   }

   //append all lost events
    logFile.seek(logFile.length());
    Event evt = null;

    boolean needadd = false;
    // The slot suffix is added only when the low three bits of the redundancy config are mixed;
    // for example 3 qualifies, but 7 or 0 does not.
    if (((device.getRedundantCfg() & 7) != 7) &&  ((device.getRedundantCfg() & 7) != 0))
          needadd = true;
    Iterator i = lostEvt.iterator();
    while (i.hasNext()){
     evt = (Event) i.next();

     if ( (needadd) && (evt.evtType != 0x21) ) {
       String appd = "";
       // A positive source marks the secondary controller. With controller slot 0 the primary is A
       // and the secondary is B; any other slot swaps the letters.
       if (evt.Event_getSource() > 0){
           appd = " (Secondary in slot ";
           if (device.getControllerSlot() ==0)
            appd = appd + "B)";
           else
            appd = appd + "A)";
       }else{
           appd = " (Primary in slot ";
           if (device.getControllerSlot() ==0)
            appd = appd + "A)";
           else
            appd = appd + "B)";
       }
       evt.appendEvtString(appd);

    }
       System.out.println("save new event:" + evt);
       logFile.write(getSaveEventByte(evt));
    }

    logFile.close();
   }

   // keep only the saved events whose checksum is valid
   private void checkLogFile(){
       if (new File(logFileName).length()>0)
           try{
               BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFileName));

               byte[] buf = new byte[EVTSAVESIZE];
               ByteArrayOutputStream bs = new ByteArrayOutputStream();
               int c;
               while ((c=in.read(buf))==EVTSAVESIZE){
                 if (isValidEvent(buf))
                   bs.write(buf);
               }
               in.close();
               bs.flush();
               FileOutputStream out = new FileOutputStream(logFileName);
               out.write(bs.toByteArray());
               out.close();
           }catch (IOException e){e.printStackTrace();}
   }


   public void close(){
    try{
    	 device.close();}catch(Exception e){System.out.println("Device Handler close");}
  }
   /**
	 * the thread pings the device until it is stopped
	 * or its job no longer exists
	 */

   ConnectJob job;
   NpcMain mainObj;
   JaldeRo server;
   boolean stop = false;
   /**
    * Holds the lock on server.allJobs while iterating, and matches a job by the agent's ip and
    * port.
    */
   private boolean isJobExist(){
     boolean rc = false;
     synchronized (server.allJobs){
       Iterator i = server.allJobs.iterator();
       while (i.hasNext()){
        ConnectJob job = (ConnectJob) i.next();
        if (job.ip.equals(device.getAgent().ip) && job.port == device.getAgent().port){
          rc = true;
          break;
        }
       }
    }
    return rc;
  }

   /**
    * Recomputes the CRC over the first 156 bytes and compares it with the value stored at
    * CHECKOFFSET.
    */
   private boolean isValidEvent(byte[] buf){
       long savedChk=Tool.getLong(buf , CHECKOFFSET , 4);
       boolean rc=true;
     	//get check sum
   	   crc.reset();
   	   crc.update(buf,0,CHECKOFFSET);
   	   long chk = crc.getValue();

   	   if ( chk != savedChk ){
   		   rc=false;
   	    }
	  return rc;
   }



   /**
    * Code 114 with type 6 for this handler's uid ends the ping loop through stop. Code 113 only
    * marks the job failed, and the loop keeps running.
    */
   public void notifyCall(int code , int type , int deviceUID){
       // 114: device notify, 6: redundant
       if (code == 114){
           if (type == 6 && uid==deviceUID){
             job.pass=false;
             // refresh job table
             server.jobModel.fireTableDataChanged();
             stop = true;
           }
       // 113: communication notify
       }else if (code == 113){
             job.pass=false;
           // refresh job table
             server.jobModel.fireTableDataChanged();
       }
   }

   /**
    * The thread is named ip:uid, and the log path is LOGPATH/ip/uid.log.
    */
   public DeviceHandler(NpcMain main,String ip,int port, boolean ssl,Device noConnectDevice , ThreadGroup parent , ConnectJob job,JaldeRo server ) throws AgentException,EIException, IOException{
	  super(parent , ip +":"+noConnectDevice.uid);
	  mainObj=main;
	  this.parent = parent;
	  this.server = server;
	  uid = noConnectDevice.uid;
	  this.job = job;
	  logFileName = JaldeRo.LOGPATH + File.separator + ip +
		                File.separator + uid + ".log";
	  // if fail, close connect , and the thread will die
      try{
			device = new Device(ip,port, noConnectDevice.uid , noConnectDevice.deviceID, (byte) 4 , ssl);
			device.initControllerPagesData(CFGPAGES);
			device.initPeripheralDevice();
			modelName=device.getPage18().getModelName();
			controllerName=device.getPage18().getControllerName();
			device.setNotifyHandler(this);
      }catch(Exception e){
    	  job.pass = false;
    	  stop = true;
    	  // When Device construction itself failed, the error is rethrown and start is never
    	  // reached. Any later failure closes the device, and the thread still starts, but run
    	  // sees stop and returns at once.
    	  if (device == null) throw e;	// the device was not made: nothing to close
    	  device.close();
      }
      start();
   }

   /**
    * Missed events are written to the log before this handler is added as an event listener, and
    * update appends live events after them.
    */
   public void run(){
	   if (stop){
		   System.out.println("device handle stop on:" + device.getAgent().ip + ":" + device.uid);
		   return;
	   }
	   try{
	      device.register();
          initEvtLog();
          device.addEvtListener(this);
          // 1: connected
          mainObj.getDynCfgObj().connectedNotify(device.getAgent().ip , device.uid , 1);
          // An interrupt during the sleep throws and leaves the loop through the catch block.
          while((!Thread.currentThread().isInterrupted()) && (!stop)){
             Thread.sleep(pingTime);
             device.isAlive();
             if (!isJobExist())
                 break;
            System.out.println("ping:"+ device.getAgent().ip + ":" + device.uid);
            System.out.println("active count:"+parent.activeCount());
          }
	   }catch(Exception e){e.printStackTrace();
                           server.jobModel.fireTableDataChanged();}
      // The cleanup steps below run on every exit from the loop: normal, broken or exceptional.
      // Afterwards the job is marked failed and the main object is told the device is disconnected
      // (2).
      try{device.close();}catch(Exception e){}
      job.pass=false;
      // 2: disconnected
      mainObj.getDynCfgObj().connectedNotify(device.getAgent().ip , device.uid , 2);
      // Clearing mainObj makes later update calls skip forwarding to it.
      mainObj=null;
   }

   /**
    * arg is a list of Event objects. If refreshing page 51 or the peripheral status fails, the
    * error is ignored and needadd stays false, so no slot suffix is added.
    */
   public void update(Observable o, Object arg) {
      boolean needadd = false;
      try{
          device.refreshEIObjectData(device.getPage51());
          device.refreshEIObjectData(device.getPeripheralDeviceStatus());
          if (((device.getRedundantCfg() & 7) != 7) && ((device.getRedundantCfg() & 7) != 0))
                needadd = true;
      }catch(Exception e){}


      List newEvts = (List) arg;
      try{
      RandomAccessFile logFile = new RandomAccessFile(logFileName ,
                                                      "rw");
      // New records always go after the existing ones, in list order.
      logFile.seek(logFile.length());
      Iterator i = newEvts.iterator();
      Event evt = null;
      while (i.hasNext()){
          evt = (Event) i.next();
          if ( (needadd) && (evt.evtType != 0x21) ) {
           String appd = "";
           if (evt.Event_getSource() > 0){
               appd = " (Secondary in slot ";
               if (device.getControllerSlot() ==0)
                appd = appd + "B)";
               else
                appd = appd + "A)";
           }else{
               appd = " (Primary in slot ";
               if (device.getControllerSlot() ==0)
                appd = appd + "A)";
               else
                appd = appd + "B)";
           }
           evt.appendEvtString(appd);

        }

          System.out.println("save new event:" + evt);
          logFile.write(getSaveEventByte(evt));
      }
      logFile.close();
      System.out.println(mainObj);
      // Events are forwarded only after they are saved, and only while run has not finished.
      if (mainObj!=null)
        mainObj.update(device,arg);
      }catch(IOException e){
          e.printStackTrace();
      }

   }

}
