package jalterix.event;

import tool.Tool;

// The time and severity of an event record (see Event)
public class EventTime {
  public int year;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
  public int severity;

  public EventTime(byte[] evt) {
    severity = evt[7] & 0xff;
    year = Tool.getInt(evt, 8, 2);
    month = evt[10] & 0xff;
    day = evt[11] & 0xff;
    hour = evt[12] & 0xff;
    minute = evt[13] & 0xff;
    second = evt[14] & 0xff;
  }
}
