/*
 * Stand-in for org.jcq2k.MessagingNetworkException of the jcq2k ICQ library:
 * what the messaging network throws when a login, logout or send fails.
 */
package org.jcq2k;

public class MessagingNetworkException extends Exception
{
    public MessagingNetworkException(String message)
    {
        super(message);
    }
}
