package com.quadefen.Jnpc.utl;

import static org.junit.jupiter.api.Assertions.*;

import com.quadefen.Jnpc.ConfigClient;
import com.quadefen.Jnpc.Jnpc;
import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.SmtpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

// JNPC log enabled at start: writeLog lines go to jnpclog.txt, which is mailed to LOG_RECEIVER
public class JnpcLogTest {
  @Test
  void logLinesAreWrittenAndMailed() throws Exception {
    // Port 25, as LOG_SMTP names only a host; the server listens before JNPC starts.
    SmtpServer smtp = new SmtpServer(25, null);
    Jnpc.start(new String[] { "LOG_ENABLED=Enable", "LOG_SMTP=127.0.0.1", "LOG_SENDER_MAIL_BOX=jnpc@test.example",
        "LOG_RECEIVER=admin@test.example", "LOG_SEND_PERIOD=1" });
    // The log thread may start after start() returns, so wait up to 10 s for it.
    assertTrue(Jnpc.waitFor(() -> log() != null, 10000));
    NpcMain.writeLog("first log line");
    NpcMain.writeLog("second log line");
    String file = Jnpc.read("jnpclog.txt");
    assertTrue(file.matches("(?s).*-first log line\r\n.*-second log line\r\n"), file);

    // the period is an hour: send now as run() does when it ends
    JnpcLog log = log();
    assertTrue(log.startMailSocket());
    log.sendJnpcLogMail();
    log.closeMailSocket();
    String mail = (String) smtp.mails.get(0);
    assertTrue(mail.contains("RCPT TO: <admin@test.example>") && mail.contains("Subject: Jnpc log"), mail);
    // The server keeps lines ending in "\n", so CR is dropped from the file before comparing.
    assertTrue(mail.contains(file.replace("\r", "")), mail);

    // a period of 0 hours is refused: the log stops
    ConfigClient c = Jnpc.root();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    assertEquals(0, c.set("LOG_SEND_PERIOD", "0"));
    // The refusal shows only on standard error, hence the captured stream.
    assertTrue(Jnpc.waitFor(() -> err.toString().contains("LOG_SEND_PERIOD is illegal, must > 0"), 5000));
    assertEquals(0, c.moduleStatus(1));
    NpcMain.writeLog("after the refusal");
    assertFalse(Jnpc.read("jnpclog.txt").contains("after the refusal"));
  }

  // NpcMain's running JnpcLog
  static JnpcLog log() {
    // Null before the log thread runs or after it has ended.
    Thread[] t = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
    for (int i = 0; i < t.length; i++)
      if (t[i] instanceof JnpcLog && t[i].isAlive())
        return (JnpcLog) t[i];
    return null;
  }
}
