/*
 * Stand-in for rath.msnm.ftp.FileMessageProcessor of the rath MSN Messenger
 * library: only the switch for accepting file transfers by itself, which Msn
 * turns off. The stand-in network sends no files, so it is only kept.
 */
package rath.msnm.ftp;

public class FileMessageProcessor
{
    private static boolean autoReceive = true;

    public static void setAutoReceive(boolean on)
    {
        autoReceive = on;
    }
}
