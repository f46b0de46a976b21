package jaldero;

import java.util.Vector;

// a proxy's address and whether it answered the last sync
public class IPEntry {
  public String ip;
  public boolean isAlive = true;

  public IPEntry(String ip) {
    this.ip = ip;
  }

  public Vector toTableVector() {
    Vector v = new Vector();
    v.add(ip);
    v.add(isAlive ? "Valid" : "Not Valid");
    return v;
  }

  public String toString() {
    return ip;
  }
}
