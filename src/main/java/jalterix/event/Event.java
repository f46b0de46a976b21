package jalterix.event;

import jalterix.Agent;

import java.util.Calendar;

import tool.Tool;

// A controller event, a 152-byte record (little-endian):
//   0 4 controller event index (grows with each event)   4 2 event type
//   6 1 source (0: primary controller, > 0: secondary)   7 1 severity (1..3)
//   8 2 year, 10 month, 11 day, 12 hour, 13 minute, 14 second (1 byte each), 15 reserved
//  16 136 text, ISO-8859-1, NUL padded
// index is the agent's index of the event for its controller: 0, 1, ...
public class Event {
  public static final int SIZE = 152;
  static final int TEXT = 16;
  public int evtType;
  public EventTime evtTime;
  public String evtString;
  public long index;
  byte[] source;

  public Event(byte[] data, long index) {
    source = Tool.getByte(data, 0, SIZE);
    this.index = index;
    evtType = Tool.getInt(source, 4, 2);
    evtTime = new EventTime(source);
    StringBuffer text = new StringBuffer();
    for (int i = TEXT; i < SIZE && source[i] != 0; i++)
      text.append((char) (source[i] & 0xff));
    evtString = text.toString();
  }

  // saved: a record as getSourceByte() gave it (anything after its 152 bytes is ignored)
  public static Event getEvent(byte[] saved, Agent agent, long index) {
    return new Event(saved, index);
  }

  public byte[] getSourceByte() {
    return source;
  }

  public long getTimeInMillSecs() {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(evtTime.year, evtTime.month - 1, evtTime.day, evtTime.hour, evtTime.minute, evtTime.second);
    return c.getTimeInMillis();
  }

  public long getControllerEvtIndex() {
    return Tool.getLong(source, 0, 4);
  }

  public int Event_getSource() {
    return source[6] & 0xff;
  }

  // into the record as well, cut to what its text field holds
  public void appendEvtString(String s) {
    String text = evtString + s;
    int len = Math.min(text.length(), SIZE - TEXT);
    for (int i = 0; i < SIZE - TEXT; i++)
      source[TEXT + i] = i < len ? (byte) text.charAt(i) : 0;
    evtString = text.substring(0, len);
  }

  public String toString() {
    return "Event(" + index + ", " + evtTime.year + "-" + evtTime.month + "-" + evtTime.day + " "
        + evtTime.hour + ":" + evtTime.minute + ":" + evtTime.second + ", severity " + evtTime.severity
        + ", " + evtString + ")";
  }
}
