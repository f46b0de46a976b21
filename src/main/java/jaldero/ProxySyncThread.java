/*
 * Runs two threads over one sync port. The listener accepts one connection at a time and reads
 * 6-byte records: a 4-byte IPv4 address and a 2-byte little-endian value, each passed to
 * owner.addJob. The Sender thread wakes every period, connects to each proxy in owner.allProxys
 * and writes each job's toSyncByte() record. It marks each proxy alive or not and then refreshes
 * the proxy table. Both threads start only if the port binds.
 */
package jaldero;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import tool.Tool;

// Keeps the agent lists of the proxies in step: sends our jobs to every proxy
// and adds the jobs that the proxies send us
public class ProxySyncThread extends Thread {
  /**
   * Pause between Sender rounds, in milliseconds.
   */
  int period = 15 * 1000;
  JaldeRo owner;
  ServerSocket server;
  Sender sender;

  public ProxySyncThread(JaldeRo owner) {
    this.owner = owner;
    try {
      // On a bind failure the constructor returns here, so no thread starts and sender stays null;
      // close() checks both fields for that case.
      server = new ServerSocket(JaldeRo.SYNC_PORT);
    }
    catch (IOException e) {
      System.out.println("Proxy sync port " + JaldeRo.SYNC_PORT + " bind failed");
      return;
    }
    setDaemon(true);
    start();
    sender = new Sender();
    sender.start();
  }

  /**
   * Interrupting ends the Sender's sleep and its loop; closing the server socket makes accept()
   * throw, which ends run().
   */
  public void close() {
    if (sender != null)
      sender.interrupt();
    try {
      if (server != null)
        server.close();
    }
    catch (IOException e) {}
  }

  public void run() {
    try {
      while (true) {
        Socket so = server.accept();
        try {
          // A 5-second read timeout keeps a silent peer from holding the listener. The timeout is
          // an IOException caught below, and records read before it have already been added.
          so.setSoTimeout(5000);
          InputStream in = new BufferedInputStream(so.getInputStream());
          byte[] rec = new byte[6];
          // readNBytes returns less than 6 only at end of stream, so a trailing partial record is
          // dropped.
          while (in.readNBytes(rec, 0, 6) == 6) {
            owner.addJob(Tool.getIPString(rec, 0), Tool.getInt(rec, 4, 2));
          }
        }
        catch (IOException e) {}
        so.close();
      }
    }
    catch (IOException e) {
      System.out.println("Proxy sync stop");
    }
  }

  class Sender extends Thread {
    Sender() {
      setDaemon(true);
    }

    public void run() {
      try {
        while (!isInterrupted()) {
          // Copies taken each round, so the loops do not see proxies or jobs added while the round
          // runs.
          ArrayList proxys = new ArrayList(owner.allProxys);
          ArrayList jobs = new ArrayList(owner.allJobs);
          for (int i = 0; i < proxys.size(); i++) {
            IPEntry entry = (IPEntry) proxys.get(i);
            try {
              Socket so = new Socket();
              so.connect(new InetSocketAddress(entry.ip, JaldeRo.SYNC_PORT), 5000);
              OutputStream out = so.getOutputStream();
              for (int j = 0; j < jobs.size(); j++)
                out.write(((ConnectJob) jobs.get(j)).toSyncByte());
              out.flush();
              so.close();
              // isAlive reflects only the latest round, which is what IPEntry.toTableVector shows.
              entry.isAlive = true;
            }
            catch (IOException e) {
              entry.isAlive = false;
            }
          }
          owner.proxyModel.fireTableDataChanged();
          Thread.sleep(period);
        }
      }
      catch (InterruptedException e) {}
    }
  }
}
