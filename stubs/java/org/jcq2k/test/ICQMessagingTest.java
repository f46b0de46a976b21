/*
 * Stand-in for org.jcq2k.test.ICQMessagingTest of the jcq2k ICQ library: the
 * test settings Icq2k reads, i.e. which class implements MessagingNetwork
 * (here the stand-in network) and the contact list (comma-separated ids).
 */
package org.jcq2k.test;

public class ICQMessagingTest
{
    public String REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME = "org.jcq2k.LocalMessagingNetwork";
    public String REQPARAM_CONTACT_LIST_LOGIN_IDS = "";
}
