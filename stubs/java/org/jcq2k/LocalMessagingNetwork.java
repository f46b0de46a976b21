/*
 * Stand-in for the ICQ network behind jcq2k (its ICQ2000 plugin and the ICQ
 * servers, both gone): the MessagingNetwork class that ICQMessagingTest names
 * and Icq2k instantiates. A login with an empty password is refused with a
 * MessagingNetworkException; any other login puts the id online. Each message
 * sent by an online id is delivered as one line "from -> to: text" appended to
 * icq.out in the working folder (trailing CR/LF of the text dropped, inner CR/LF
 * written as the two characters \r / \n). Listeners are called on the caller's
 * thread: statusChanged(1 = online) after a login, (3 = offline) after a logout.
 */
package org.jcq2k;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalMessagingNetwork implements MessagingNetwork
{
    public static final String OUT_FILE = "icq.out";
    static final byte NETWORK_ID = 1;
    static final Object FILE_LOCK = new Object();

    private final List listeners = new ArrayList();
    private final Set online = new HashSet();

    public void init()
    {
    }

    public synchronized void addMessagingNetworkListener(MessagingNetworkListener l)
    {
        listeners.add(l);
    }

    public void login(String loginId, String password, String[] contactList, int status)
        throws MessagingNetworkException
    {
        if (password == null || password.length() == 0)
            throw new MessagingNetworkException("ICQ login of " + loginId + " refused: empty password");
        synchronized (this) {
            online.add(loginId);
        }
        fireStatus(loginId, status);
    }

    public void logout(String loginId)
    {
        boolean was;
        synchronized (this) {
            was = online.remove(loginId);
        }
        if (was)
            fireStatus(loginId, 3);
    }

    public void sendMessage(String from, String to, String text)
        throws MessagingNetworkException
    {
        synchronized (this) {
            if (!online.contains(from))
                throw new MessagingNetworkException("ICQ " + from + " is not logged in");
        }
        try {
            append(OUT_FILE, from + " -> " + to + ": " + oneLine(text));
        } catch (IOException e) {
            throw new MessagingNetworkException("ICQ message to " + to + " not delivered: " + e);
        }
    }

    private void fireStatus(String loginId, int status)
    {
        Object[] ls;
        synchronized (this) {
            ls = listeners.toArray();
        }
        for (int i = 0; i < ls.length; i++)
            ((MessagingNetworkListener)ls[i]).statusChanged(NETWORK_ID, loginId, loginId, status, 0, null);
    }

    static String oneLine(String s)
    {
        if (s == null)
            return "null";
        int n = s.length();
        while (n > 0 && (s.charAt(n - 1) == '\r' || s.charAt(n - 1) == '\n'))
            n--;
        return s.substring(0, n).replace("\r", "\\r").replace("\n", "\\n");
    }

    static void append(String file, String line) throws IOException
    {
        synchronized (FILE_LOCK) {
            Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                w.write(line + "\n");
            } finally {
                w.close();
            }
        }
    }
}
