/*
 * Tries to reach an agent at ip:port and reports success through the shared pass flag. run makes
 * up to two attempts, plain first and then SSL, flipping useSSL after each failure. A Monitor
 * thread starts alongside it, wakes every five seconds up to twice and closes a still-pending
 * agent. It then sets tryTime to 0, so run starts no further attempt. reset clears this state and
 * starts both threads again.
 */
package jaldero;

import jalterix.Agent;

import java.util.Vector;

import tool.Tool;

public class ConnectJob implements Runnable {
  int tryTime;
  public String ip;
  public int port;
  public boolean useSSL=false,pass=false;
  Agent agent;

  public ConnectJob(String ip,int port,boolean start){
    tryTime=2;
    this.ip=ip;
    this.port=port;
   if(start)  {
     new Thread(this).start();
     new Monitor(this).start();
   }
  }
  public void reset(){
    tryTime=2;
    useSSL=false;
    pass=false;
    new Thread(this).start();
    new Monitor(this).start();
  }
  public void run() {
    // An attempt counts only if login and getAllComm leave IO_DOWN false; either a down link or an
    // exception flips the SSL mode and uses up one try.
    while(!pass&&tryTime>0){
      try {
        agent = new Agent(ip,port, (byte)4,useSSL);
        agent.login();
        agent.getAllComm();
        if(!agent.IO_DOWN){
          pass=true;
          System.out.println("Connect Agent:"+ip+",ssl:"+useSSL);
        }
        else{
          useSSL=!useSSL;
          tryTime--;
        }
      } catch (Exception e) {
        useSSL=!useSSL;
        tryTime--;
      }
    }
  }
  public String toString(){
    if(pass)
      return "Work Agent:"+ip+",ssl:"+useSSL;
    else
      return "Failed Agent:"+ip;
  }
  /**
   * Six bytes: the four IP bytes, then the port as 2 bytes at offset 4.
   */
  public byte[] toSyncByte(){
    byte[] rc=new byte[6];
    System.arraycopy(Tool.getIpByte(ip),0,rc,0,4);
    Tool.setValue(rc,port,4,2);
    return rc;
  }
  /**
   * Always five columns: ip and port, then either the SSL flag, the device count and "Valid", or
   * "N/A" twice and "Not Valid".
   */
  public Vector toTableVector(){
    Vector v=new Vector();
    v.add(ip);
    v.add(new Integer(port));
    if(pass){
      v.add(new Boolean(useSSL));
      v.add(new Integer(agent.devices.size()));
      v.add("Valid");
    }
    else{
      v.add("N/A");
      v.add("N/A");
      v.add("Not Valid");
    }
    return v;
  }

  static class Monitor extends Thread{
    int period,count;
    private final ConnectJob connectJob;
    Monitor(ConnectJob connectJob){
      this.connectJob = connectJob;
      period=5000;
      count=2;
    }
    public void run(){
      System.out.println("monitor start:"+connectJob.ip);
      try {

        while(!connectJob.pass && count>0){

          Thread.sleep(period);
          count--;
          if(!connectJob.pass){
            if(connectJob.agent!=null){
              System.out.println("close agent");
              connectJob.agent.close();
            }
            else System.out.println("agent is null");
          }
        }
      }  catch (InterruptedException e) { }
      System.out.println("Monitor finish on:"+connectJob.ip);
      connectJob.tryTime=0;
      if(connectJob.agent!=null) connectJob.agent.close();
    }
  }
}
