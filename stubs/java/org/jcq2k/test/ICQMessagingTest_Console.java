/*
 * Stand-in for org.jcq2k.test.ICQMessagingTest_Console of the jcq2k ICQ
 * library. Icq2k only takes its class name to name its logger.
 */
package org.jcq2k.test;

public class ICQMessagingTest_Console
{
}
