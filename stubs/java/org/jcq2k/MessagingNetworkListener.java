/*
 * Stand-in for org.jcq2k.MessagingNetworkListener of the jcq2k ICQ library:
 * the three callbacks Icq2k.IcqMessagingNetworkListener implements.
 * Status values: 1 online, 2 busy, 3 offline.
 */
package org.jcq2k;

public interface MessagingNetworkListener
{
    void contactsReceived(byte networkId, String from, String to,
        String[] contactsUins, String[] contactsNicks);

    void messageReceived(byte networkId, String from, String to, String text);

    void statusChanged(byte networkId, String srcLoginId, String dstLoginId,
        int status, int reasonCategory, String reasonMessage);
}
