package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Fax, Pager, SMS (stand-in IFTNPC) enabled in the config at start, ICQ and MSN with command 12;
// one event from the agent and the dummy event (18) go through all five
public class NotifyServicesTest {
  static final String EVENT = "Name:CtlA, ID 1001, Disk 3 failed";
  static final String DUMMY = "Name:CtlA, ID 1001, Dummy: Controller Initialization Completed";
  static ConfigClient c;

  @BeforeAll
  static void start() throws Exception {
    // FAX_MAXCONUT=2 is what puts both events into one fax (see fax()).
    Jnpc.startConnected(new String[] { "FAX_ENABLED=Enable", "FAX_SEVERITY=1", "FAX_MAXCONUT=2",
        "FAX_RECIPIENT1=5550100,1", "PAGER_ENABLED=Enable", "PAGER_SEVERITY=1", "PAGER_RECIPIENT1=5550101,1",
        "SMS_ENABLED=Enable", "SMS_SEVERITY=1", "SMS_COM_PORT=1", "SMS_PINCODE=6521", "SMS_SEND_PERIOD=100",
        "SMS_RECIPIENT1=5550102,1", "ICQ_SEVERITY=1", "ICQ_NUMBER=111111", "ICQ_PASSWORD=secret",
        "ICQ_RECIPIENT1=222222,1", "MSN_SEVERITY=1", "MSN_USERNAME=jnpc@example.com", "MSN_PASSWORD=secret",
        "MSN_RECIPIENT1=admin@example.com,1", "PAGER_RECIPIENT2=5550103,1" });
    c = Jnpc.root();
    // a fax recipient added while running
    assertEquals(0, c.set("FAX_RECIPIENT2", "5550104,1"));
    // These two are turned on while running; the wait below needs modules 5 to 9 all online before
    // any event is sent.
    assertEquals(0, c.setModule(7, true));
    assertEquals(0, c.setModule(8, true));
    // MSN starts its module 6 s after its login
    assertTrue(Jnpc.waitFor(() -> {
      try {
        for (int mod = 5; mod <= 9; mod++)
          if (c.moduleStatus(mod) != 1)
            return false;
        return true;
      }
      catch (Exception e) {
        return false;
      }
    }, 15000), "modules 5..9 online");
    // Sent only once every module is online, so each service gets both events.
    Jnpc.agent.addEvent(1001, 2, "Disk 3 failed");
    assertEquals(0, ConfigClient.status(c.request(18, new Object[0])));
  }

  // the lines of file that hold s (sorted: the agent event may come after the dummy), once both
  // events have arrived there
  static String lines(String file, String s) throws Exception {
    // The result is ignored: on timeout the lines found so far are compared, and the assertion
    // shows them.
    Jnpc.waitFor(() -> {
      try {
        String t = Jnpc.read(file);
        return t.contains(EVENT) && t.contains(DUMMY);
      }
      catch (Exception e) {
        return false;
      }
    }, 15000);
    String rc = "";
    String[] l = Jnpc.read(file).split("\n");
    // Sorting makes the result independent of arrival order.
    java.util.Arrays.sort(l);
    for (int i = 0; i < l.length; i++)
      if (l[i].contains(s))
        rc += l[i] + "\n";
    return rc;
  }

  @Test
  void fax() throws Exception {
    // FAX_DEVICE was not set: on Linux it becomes ttyS0, in ./config and for InitFax
    assertEquals("ttyS0", c.get("FAX_DEVICE"));
    assertTrue(lines("iftnpc.log", "InitFax").startsWith("InitFax cmd=ttyS0 "));
    // FAX_MAXCONUT=2: both events in one fax, to each recipient
    for (String no : new String[] { "5550100", "5550104" }) {
      String f = lines("iftnpc.log", "SendFax file=" + no), head = "SendFax file=" + no + " info=";
      // The two events are joined by a literal backslash-n inside one fax line, in either order.
      assertTrue(f.equals(head + EVENT + "\\n" + DUMMY + "\n") || f.equals(head + DUMMY + "\\n" + EVENT + "\n"), f);
    }
  }

  @Test
  void pager() throws Exception {
    // two recipients: each event once per recipient
    assertEquals("SendPager message=" + EVENT + "\nSendPager message=" + EVENT + "\nSendPager message=" + DUMMY
        + "\nSendPager message=" + DUMMY + "\n", lines("iftnpc.log", "SendPager"));
  }

  @Test
  void sms() throws Exception {
    assertEquals("SendSms phone=5550102 message=" + EVENT + "\nSendSms phone=5550102 message=" + DUMMY + "\n",
        lines("iftnpc.log", "SendSms"));
  }

  @Test
  void icq() throws Exception {
    assertEquals("111111 -> 222222: " + EVENT + "\n111111 -> 222222: " + DUMMY + "\n", lines("icq.out", ""));
  }

  @Test
  void msn() throws Exception {
    assertEquals("jnpc@example.com -> admin@example.com: " + EVENT + "\njnpc@example.com -> admin@example.com: "
        + DUMMY + "\n", lines("msn.out", ""));
  }
}
