/*
 * Wraps one controller reached through an Agent. Each request starts with req(), which puts uid in
 * bytes 0-3, and agent.request returns null when the agent has no such object; getObject turns
 * that null into EIException. Pages loaded by initControllerPagesData are kept in a map keyed by
 * their object index. Event handling has an order: register() sets agent.curEvtIndex, getAllEvents
 * reads up to it, and pushed() forwards later events. Pushed events wait in pending until the
 * first observer is added.
 */
package jalterix;

import jaldero.InputMessage;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.PAGE18;
import jalterix.data.PAGE51;
import jalterix.data.PeripheralDeviceStatus;
import jalterix.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import tool.Tool;

// A RAID controller behind an agent. Pushed events reach the observers as a List of Event.
public class Device extends Observable {
  /**
   * Written into every request and compared with the uid in pushed event messages.
   */
  public int uid;
  public int deviceID;
  public DataManager dataManager;
  Agent agent;
  HashMap pages = new HashMap();
  PeripheralDeviceStatus peripheral;
  NotifyHandler notifyHandler;
  /**
   * Set only by register(); getAllEvents uses it to decide where to stop.
   */
  boolean registered = false;
  ArrayList pending = new ArrayList();   // pushed before the first listener came

  // not connected: as the agent lists it
  Device(Agent agent, int uid, int deviceID) {
    this.agent = agent;
    this.uid = uid;
    this.deviceID = deviceID;
    dataManager = new DataManager(this);
  }

  // with its own connection to the agent
  public Device(String ip, int port, int uid, int deviceID, byte type, boolean ssl) {
    // agent.owner is set so the agent's push thread can call pushed() on this device. Exceptions
    // from login are discarded, so construction never fails on them.
    this(new Agent(ip, port, type, ssl), uid, deviceID);
    agent.owner = this;
    try {
      agent.login();
    }
    catch (Exception e) {}
  }

  public Agent getAgent() {
    return agent;
  }

  /**
   * The returned array holds uid little-endian in bytes 0-3 and zeros after; for example, req(4)
   * gives 8 bytes with 4 bytes left for the caller.
   */
  private byte[] req(int extra) {
    byte[] rc = new byte[4 + extra];
    Tool.setValue(rc, uid, 0, 4);
    return rc;
  }

  // the object's bytes, null when the agent has none
  public byte[] getObjectData(int type, int index) throws AgentException, EIException {
    // Request layout is uid(4), type(2), index(2).
    byte[] r = req(4);
    Tool.setValue(r, type, 4, 2);
    Tool.setValue(r, index, 6, 2);
    return agent.request(Agent.OP_GET_OBJECT, r);
  }

  private byte[] getObject(int type, int index) throws AgentException, EIException {
    byte[] rc = getObjectData(type, index);
    if (rc == null)
      throw new EIException("device " + uid + " has no object " + type + "/" + Integer.toHexString(index));
    return rc;
  }

  public void initControllerPagesData(int[][] list) throws AgentException, EIException {
    for (int i = 0; i < list.length; i++) {
      EIObject page;
      try {
        // The class name joins the two numbers, so {1, 8} loads jalterix.data.PAGE18. Any failure,
        // including a class that is not an EIObject, becomes EIException.
        page = (EIObject) Class.forName("jalterix.data.PAGE" + list[i][0] + list[i][1]).newInstance();
      }
      catch (Exception e) {
        throw new EIException("no page class for page " + list[i][0] + "." + list[i][1]);
      }
      // The object is fetched by the index the page class sets, not by the list entry. A repeated
      // page replaces the earlier one in the map.
      page.source = getObject(Agent.OBJ_PAGE, page.index);
      page.setDevice(this);
      pages.put(new Integer(page.index), page);
    }
  }

  public PAGE18 getPage18() {
    // Returns null until initControllerPagesData has loaded page 1.8.
    return (PAGE18) pages.get(new Integer(0x108));
  }

  public PAGE51 getPage51() {
    return (PAGE51) pages.get(new Integer(0x501));
  }

  public String getModelName() {
    return getPage18() == null ? null : getPage18().getModelName();
  }

  public String getControllerName() {
    return getPage18() == null ? null : getPage18().getControllerName();
  }

  public int getRedundantCfg() {
    return getPage51() == null ? 0 : getPage51().getIntValue("RedundantConfiguration");
  }

  public int getControllerSlot() {
    return getPage51() == null ? 0 : getPage51().getIntValue("ControllerSlot");
  }

  public void initPeripheralDevice() throws AgentException, EIException {
    peripheral = new PeripheralDeviceStatus(getObject(Agent.OBJ_PERIPHERAL, 0), this);
  }

  public PeripheralDeviceStatus getPeripheralDeviceStatus() {
    return peripheral;
  }

  public void refreshEIObjectData(EIObject obj) throws AgentException, EIException {
    if (obj == null)
      throw new EIException("no object to refresh");
    obj.source = getObject(obj.type, obj.index);
  }

  public int getPageSize(int page, int subpage) throws AgentException, EIException {
    // The object index puts the page in the high byte and the subpage in the low byte: page 5,
    // subpage 1 gives 0x501.
    return getObject(Agent.OBJ_PAGE, page << 8 | subpage).length;
  }

  // data: uid(4) page(1) subpage(1) reserved(2) page length(4), then the page
  public void getControllerConfiguration(int page, int subpage, byte[] data) throws AgentException,
      EIException {
    byte[] p = getObject(Agent.OBJ_PAGE, page << 8 | subpage);
    Tool.setValue(data, uid, 0, 4);
    Tool.setValue(data, page, 4, 1);
    Tool.setValue(data, subpage, 5, 1);
    Tool.setValue(data, p.length, 8, 4);
    // Copies only what fits after the 12-byte header, so data must hold at least 12 bytes. For
    // example, a 100-byte page into a 64-byte array copies 52 bytes. Bytes 6-7 are left unchanged.
    System.arraycopy(p, 0, data, 12, Math.min(p.length, data.length - 12));
  }

  public void register() throws AgentException, EIException {
    byte[] r = agent.request(Agent.OP_REGISTER, req(0));
    if (r == null)
      throw new EIException("agent has no device " + uid);
    // The first 4 bytes of the reply become the next event index; getAllEvents reads events below
    // it.
    agent.curEvtIndex = Tool.getLong(r, 0, 4);
    registered = true;
  }

  // events pushed before the first listener are handed to it
  public void addEvtListener(Observer o) {
    // This takes the same lock as the queueing in pushed(), so no event can be queued after
    // pending is flushed and then sit there unseen.
    synchronized (pending) {
      addObserver(o);
      if (!pending.isEmpty()) {
        // A copy is delivered because pending is cleared next.
        deliver(new ArrayList(pending));
        pending.clear();
      }
    }
  }

  private void deliver(List evts) {
    // The list must not be empty; curEvtIndex moves past its last event.
    agent.curEvtIndex = ((Event) evts.get(evts.size() - 1)).index + 1;
    // Without setChanged, notifyObservers does nothing.
    setChanged();
    notifyObservers(evts);
  }

  // from the agent's push thread; null: the connection is lost
  void pushed(InputMessage m) {
    // A null message means the connection is lost: code 113 with type 0.
    if (m == null) {
      if (notifyHandler != null)
        notifyHandler.notifyCall(113, 0, uid);
      return;
    }
    byte[] d = Agent.data(m);
    int op = Tool.getInt(m.msg, 4, 2);
    if (op == Agent.OP_PUSH_NOTIFY) {
      if (notifyHandler != null)
        notifyHandler.notifyCall(114, Tool.getInt(d, 4, 4), Tool.getInt(d, 0, 4));
    }
    else if (op == Agent.OP_PUSH_EVENTS && Tool.getInt(d, 0, 4) == uid) {
      ArrayList evts = new ArrayList();
      int n = Tool.getInt(d, 4, 4);
      for (int i = 0; i < n; i++) {
        // Each entry is a 4-byte index followed by a 152-byte record, 156 bytes in all, after the
        // 8-byte uid and count; entry 2 starts at 8 + 2 * 156 = 320.
        int off = 8 + i * (4 + Event.SIZE);
        evts.add(Event.getEvent(Tool.getByte(d, off + 4, Event.SIZE), agent, Tool.getLong(d, off, 4)));
      }
      synchronized (pending) {
        // With no observer the events are queued; they are delivered with the first addEvtListener
        // call.
        if (countObservers() == 0)
          pending.addAll(evts);
        else if (!evts.isEmpty())
          deliver(evts);
      }
    }
  }

  // null when there is no such event
  public Event getAnEvent(long index) throws AgentException, EIException {
    // A negative index returns null without asking the agent.
    if (index < 0)
      return null;
    byte[] r = req(4);
    Tool.setValue(r, index, 4, 4);
    byte[] d = agent.request(Agent.OP_GET_EVENT, r);
    return d == null ? null : Event.getEvent(d, agent, index);
  }

  // after register(): events 0 .. curEvtIndex-1 (the ones pushed since and not yet delivered are not)
  public List getAllEvents() throws AgentException, EIException {
    ArrayList rc = new ArrayList();
    // Before register() there is no bound, so reading stops only at the first index the agent
    // lacks.
    long n = registered ? agent.curEvtIndex : Long.MAX_VALUE;
    Event e;
    // The first missing event ends the list, even if later ones exist.
    for (long i = 0; i < n && (e = getAnEvent(i)) != null; i++)
      rc.add(e);
    return rc;
  }

  public boolean isAlive() throws AgentException {
    try {
      // This never returns false. A device the agent does not know, or an EIException, is reported
      // as AgentException.
      if (agent.request(Agent.OP_PING, req(0)) == null)
        throw new AgentException("agent has no device " + uid);
    }
    catch (EIException e) {
      throw new AgentException(e.getMessage());
    }
    return true;
  }

  public void setNotifyHandler(NotifyHandler h) {
    notifyHandler = h;
  }

  // rows {id, WWNN, WWPN}; null when the channel has none
  public String[][] getHostIdentifier(int channel, int type) throws AgentException, EIException {
    byte[] r = req(4);
    Tool.setValue(r, channel, 4, 2);
    Tool.setValue(r, type, 6, 2);
    byte[] d = agent.request(Agent.OP_GET_HOST_ID, r);
    // Each row is 20 bytes: a 4-byte id, then 8-byte WWNN and WWPN. Trailing bytes short of a full
    // row are ignored.
    if (d == null || d.length < 20)
      return null;
    String[][] rc = new String[d.length / 20][];
    for (int i = 0; i < rc.length; i++)
      rc[i] = new String[] {String.valueOf(Tool.getInt(d, i * 20, 4)), hex(d, i * 20 + 4), hex(d, i * 20 + 12)};
    return rc;
  }

  private static String hex(byte[] d, int off) {
    StringBuffer rc = new StringBuffer();
    for (int i = 0; i < 8; i++)
      rc.append(Integer.toHexString((d[off + i] & 0xff) | 0x100).substring(1));
    return rc.toString().toUpperCase();
  }

  // sets len bytes at offset index of the channel's data to value
  public void setChannelParameter(Channel chl, int index, int len, int value) throws AgentException,
      EIException {
    // Layout is uid(4), channel index(2), offset(2), length(4), value(4): 16 bytes.
    byte[] r = req(12);
    Tool.setValue(r, chl.index, 4, 2);
    Tool.setValue(r, index, 6, 2);
    Tool.setValue(r, len, 8, 4);
    Tool.setValue(r, value, 12, 4);
    if (agent.request(Agent.OP_SET_CHANNEL_PARAM, r) == null)
      throw new EIException("device " + uid + " has no channel " + chl.index);
    // After the change, the channel's source is reloaded from the agent.
    refreshEIObjectData(chl);
  }

  public void setChannelScsiIds(Channel chl, int[] primary, int[] secondary) throws AgentException,
      EIException {
    // One byte per SCSI id after the two one-byte counts; counts and ids above 255 keep only their
    // low byte.
    byte[] r = req(4 + primary.length + secondary.length);
    Tool.setValue(r, chl.index, 4, 2);
    Tool.setValue(r, primary.length, 6, 1);
    Tool.setValue(r, secondary.length, 7, 1);
    for (int i = 0; i < primary.length; i++)
      Tool.setValue(r, primary[i], 8 + i, 1);
    for (int i = 0; i < secondary.length; i++)
      Tool.setValue(r, secondary[i], 8 + primary.length + i, 1);
    if (agent.request(Agent.OP_SET_SCSI_IDS, r) == null)
      throw new EIException("device " + uid + " has no channel " + chl.index);
    refreshEIObjectData(chl);
  }

  public void close() {
    agent.close();
  }
}
