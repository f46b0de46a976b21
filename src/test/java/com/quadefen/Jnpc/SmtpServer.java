/*
 * One daemon thread accepts connections one after another and serves each until QUIT or end of
 * input. Every reply is 250 OK unless a command calls for another. Each command line except DATA
 * is appended to the current transcript. At DATA the body lines up to a lone dot are added, the
 * transcript is stored in mails, and a new one begins.
 */
package com.quadefen.Jnpc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A receiving SMTP server on 127.0.0.1 for the tests: keeps each accepted mail as its
 * transcript (the commands it received and the data). With auth set, it offers AUTH LOGIN PLAIN
 * and accepts only that account's base64 credentials.
 */
public class SmtpServer extends Thread {
  /**
   * Synchronized because the server thread adds to it while the test thread reads it.
   */
  public List mails = Collections.synchronizedList(new ArrayList());
  ServerSocket m_server;
  String m_auth;

  // auth: null, or the base64 lines that AUTH LOGIN must send ("user\npassword")
  public SmtpServer(int port, String auth) throws Exception {
    // Bound to loopback only, with a backlog of 5.
    m_server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    m_auth = auth;
    setDaemon(true);
    start();
  }

  public void close() throws Exception {
    m_server.close();
  }

  public void run() {
    try {
      // Ends when close() makes accept throw; a failure in one session only closes that socket.
      while (true) {
        Socket s = m_server.accept();
        try {
          serve(s);
        }
        catch (Exception e) {}
        s.close();
      }
    }
    catch (Exception e) {}
  }

  void serve(Socket s) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
    out.print("220 test ESMTP\r\n");
    out.flush();
    StringBuffer mail = new StringBuffer();
    // With no auth set, MAIL FROM is accepted at once.
    boolean authed = m_auth == null;
    String line;
    while ((line = in.readLine()) != null) {
      String cmd = line.toUpperCase();
      String reply = "250 OK";
      if (cmd.startsWith("EHLO"))
        reply = m_auth == null ? "250 test" : "250-test\r\n250 AUTH LOGIN PLAIN";
      else if (cmd.startsWith("AUTH LOGIN")) {
        out.print("334 VXNlcm5hbWU6\r\n");
        out.flush();
        String user = in.readLine();
        out.print("334 UGFzc3dvcmQ6\r\n");
        out.flush();
        // The two lines the client sends are compared as they arrive, still base64, with m_auth; a
        // mismatch leaves authed false, so the next MAIL FROM gets 530.
        authed = (user + "\n" + in.readLine()).equals(m_auth);
        reply = authed ? "235 ok" : "535 failed";
      }
      else if (cmd.startsWith("MAIL FROM:") && !authed)
        reply = "530 authentication required";
      else if (cmd.startsWith("DATA")) {
        out.print("354 go on\r\n");
        out.flush();
        // The body ends at a line that is exactly "."; dot-stuffed lines are kept as sent.
        while ((line = in.readLine()) != null && !line.equals("."))
          mail.append(line).append("\n");
        mails.add(mail.toString());
        mail = new StringBuffer();
      }
      else if (cmd.startsWith("QUIT")) {
        out.print("221 bye\r\n");
        out.flush();
        // Returns before the append, so QUIT never appears in a transcript.
        return;
      }
      // After DATA, line holds the closing dot, which is left out, and the 250 OK is sent only
      // after the body.
      if (!cmd.startsWith("DATA"))
        mail.append(line).append("\n");
      out.print(reply + "\r\n");
      out.flush();
    }
  }
}
