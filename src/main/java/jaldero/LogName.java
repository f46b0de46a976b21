package jaldero;

// a saved event log: proxy/log/IP/UID.log
public class LogName {
  public String ip;
  public int uid;

  public LogName(String ip, int uid) {
    this.ip = ip;
    this.uid = uid;
  }
}
