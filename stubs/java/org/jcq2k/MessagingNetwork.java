/*
 * Stand-in for org.jcq2k.MessagingNetwork of the jcq2k ICQ library (no longer
 * to be had): the plugin interface that Icq2k instantiates by class name
 * (ICQMessagingTest.REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME). Only the
 * members Icq2k calls. The implementation is org.jcq2k.LocalMessagingNetwork.
 */
package org.jcq2k;

public interface MessagingNetwork
{
    void init();

    void addMessagingNetworkListener(MessagingNetworkListener l);

    void login(String loginId, String password, String[] contactList, int status)
        throws MessagingNetworkException;

    void logout(String loginId) throws MessagingNetworkException;

    void sendMessage(String srcLoginId, String dstLoginId, String text)
        throws MessagingNetworkException;
}
