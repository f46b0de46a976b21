/*
 * Stand-in for rath.msnm.event.MsnAdapter of the rath MSN Messenger library:
 * the empty listener whose callbacks Msn.MsnListener overrides. The stand-in
 * MSNMessenger calls them on the thread of the call that causes them.
 */
package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

public class MsnAdapter
{
    public void allListUpdated() {}
    public void listOnline(MsnFriend friend) {}
    public void loginComplete(MsnFriend own) {}
    public void loginError(String error) {}
    public void logoutNotify() {}
    public void switchboardSessionAbandon(SwitchboardSession ss, String reason) {}
    public void switchboardSessionStarted(SwitchboardSession ss) {}
    public void whoAddedMe(MsnFriend friend) {}
    public void whoJoinSession(SwitchboardSession ss, MsnFriend friend) {}
    public void whoPartSession(SwitchboardSession ss, MsnFriend friend) {}
}
