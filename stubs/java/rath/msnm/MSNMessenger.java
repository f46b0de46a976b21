/*
 * Stand-in for rath.msnm.MSNMessenger of the rath MSN Messenger library and for
 * the MSN network behind it (both gone). login answers loginComplete, or
 * loginError("911") (authentication failed) for an empty password; doCall opens
 * a SwitchboardSession and answers switchboardSessionStarted and whoJoinSession;
 * each message sent in a session is delivered as one line "from -> to: text"
 * appended to msn.out in the working folder (trailing CR/LF of the text dropped,
 * inner CR/LF written as the two characters \r / \n). logout closes the sessions
 * and answers logoutNotify. Listeners are called on the caller's thread, before
 * the call returns.
 */
package rath.msnm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;

public class MSNMessenger
{
    public static final String OUT_FILE = "msn.out";
    static final Object FILE_LOCK = new Object();

    private final List listeners = new ArrayList();
    private final List sessions = new ArrayList();
    private String initialStatus = "NLN";
    private MsnFriend owner;    // null while logged out

    /** The login name and password are given again to login(). */
    public MSNMessenger(String loginName, String password)
    {
    }

    public synchronized void addMsnListener(MsnAdapter l)
    {
        listeners.add(l);
    }

    public void setInitialStatus(String code)
    {
        initialStatus = code;
    }

    public void login(String loginName, String password)
    {
        MsnFriend own = null;
        if (password != null && password.length() > 0) {
            synchronized (this) {
                owner = own = new MsnFriend(loginName);
            }
        }
        MsnAdapter[] ls = listeners();
        for (int i = 0; i < ls.length; i++) {
            if (own != null)
                ls[i].loginComplete(own);
            else
                ls[i].loginError("911");
        }
    }

    public void logout()
    {
        synchronized (this) {
            if (owner == null)
                return;
            owner = null;
            for (int i = 0; i < sessions.size(); i++)
                ((SwitchboardSession)sessions.get(i)).closed = true;
            sessions.clear();
        }
        MsnAdapter[] ls = listeners();
        for (int i = 0; i < ls.length; i++)
            ls[i].logoutNotify();
    }

    public synchronized boolean isLoggedIn()
    {
        return owner != null;
    }

    /** The open session with the friend of this login name, or null. */
    public synchronized SwitchboardSession findSwitchboardSession(String loginName)
    {
        for (int i = 0; i < sessions.size(); i++) {
            SwitchboardSession ss = (SwitchboardSession)sessions.get(i);
            if (ss.friend.getLoginName().equals(loginName))
                return ss;
        }
        return null;
    }

    public void doCall(String loginName) throws IOException
    {
        SwitchboardSession ss;
        synchronized (this) {
            if (owner == null)
                throw new IOException("MSN is not logged in");
            ss = new SwitchboardSession(this, new MsnFriend(loginName));
            sessions.add(ss);
        }
        MsnAdapter[] ls = listeners();
        for (int i = 0; i < ls.length; i++) {
            ls[i].switchboardSessionStarted(ss);
            ls[i].whoJoinSession(ss, ss.friend);
        }
    }

    synchronized void removeSession(SwitchboardSession ss)
    {
        sessions.remove(ss);
    }

    void deliver(SwitchboardSession ss, String text) throws IOException
    {
        String from;
        synchronized (this) {
            if (owner == null || ss.closed)
                throw new IOException("MSN session with " + ss.friend.getLoginName() + " is closed");
            from = owner.getLoginName();
        }
        int n = text == null ? 0 : text.length();
        while (n > 0 && (text.charAt(n - 1) == '\r' || text.charAt(n - 1) == '\n'))
            n--;
        String body = text == null ? "null" : text.substring(0, n).replace("\r", "\\r").replace("\n", "\\n");
        synchronized (FILE_LOCK) {
            Writer w = new OutputStreamWriter(new FileOutputStream(OUT_FILE, true), "UTF-8");
            try {
                w.write(from + " -> " + ss.friend.getLoginName() + ": " + body + "\n");
            } finally {
                w.close();
            }
        }
    }

    private synchronized MsnAdapter[] listeners()
    {
        return (MsnAdapter[])listeners.toArray(new MsnAdapter[listeners.size()]);
    }
}
