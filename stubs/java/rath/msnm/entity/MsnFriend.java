/*
 * Stand-in for rath.msnm.entity.MsnFriend of the rath MSN Messenger library
 * (no longer to be had): a contact of the MSN network, known by login name.
 */
package rath.msnm.entity;

public class MsnFriend
{
    private final String loginName;

    public MsnFriend(String loginName)
    {
        this.loginName = loginName;
    }

    public String getLoginName()
    {
        return loginName;
    }
}
