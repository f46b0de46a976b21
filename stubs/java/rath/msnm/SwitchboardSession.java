/*
 * Stand-in for rath.msnm.SwitchboardSession of the rath MSN Messenger library:
 * a chat session with one friend, opened by MSNMessenger.doCall. sendMessage
 * hands the text to the stand-in network (one line in msn.out); after close(),
 * or once the messenger logged out, sendMessage throws an IOException.
 */
package rath.msnm;

import java.io.IOException;

import rath.msnm.entity.MsnFriend;
import rath.msnm.msg.MimeMessage;

public class SwitchboardSession
{
    final MSNMessenger messenger;
    final MsnFriend friend;
    boolean closed;

    SwitchboardSession(MSNMessenger messenger, MsnFriend friend)
    {
        this.messenger = messenger;
        this.friend = friend;
    }

    public void sendMessage(MimeMessage msg) throws IOException
    {
        if (closed)
            throw new IOException("MSN session with " + friend.getLoginName() + " is closed");
        messenger.deliver(this, msg.getMessage());
    }

    public void close()
    {
        closed = true;
        messenger.removeSession(this);
    }
}
