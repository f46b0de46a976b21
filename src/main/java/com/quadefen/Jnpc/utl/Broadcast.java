package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import tool.Tool;

/**
 * Sends event text to each configured recipient as a wall message over ONC RPC on UDP. A
 * portmapper GETPORT call finds the wall service port, then the wall procedure is called with the
 * text. On Windows the NPC object does the delivery instead.
 */
public class Broadcast extends ServiceBase  {
    
    /**
     * Portmapper well-known port, program number, version 2 and its GETPORT procedure.
     */
    int PORTMAP_PORT = 111;
    int PORTMAP_PROG = 100000;
    int PORTMAP_PROG_VER = 2;
    int PROTMAP_PROC_GETPORT = 3;
    /**
     * initialize tries to bind from 1023 down to 600. Ports below 1024 usually need elevated
     * privileges on Unix.
     */
    int PRIVILEGE_PORT_END = 1023;
    int PRIVILEGE_PORT_START = 600;
    
    /**
     * Both timeouts are in seconds and are multiplied by 1000 for milliseconds.
     */
    int DEF_TRANS_TIME_OUT = 60;    // total wall event process time out
    int DEF_RECV_TIME_OUT = 5;      // time out of a domain
    
    int WALL_PROG=100008;
    int WALL_PROG_VER=1;
    int WALL_PROC=2;

    RunThread m_thrd = null;

    DatagramSocket m_sock = null;
    int m_nPort = 0;
  
    boolean m_bUpdate = false;
    
    /**
     * Starts at 0 so the first request seeds it. ReadReply matches replies against the xid bytes
     * at the start of m_bSendBuf.
     */
    int m_uiXid = 0;
    
    /**
     * The call header is 40 bytes and the wall call adds a 4-byte length, so the padded message
     * must fit in the remaining 468 bytes.
     */
    byte []m_bSendBuf;
    int m_sendPoint;
    /**
     * Longer datagrams are truncated to 120 bytes, so XdrGetLong can read at most 30 words.
     */
    byte []m_bRecvBuf;
    int m_recvPoint;
    
    int m_srvSeverity;
    NPC m_br;
    String m_strKey;
    String m_strValue;
    int m_maxReceiver;
    
    public Broadcast(NpcMain parent, Integer modId, String modStr) {
        super(parent, modId, modStr);
        m_bSendBuf = new byte[512];
        m_sendPoint = 0;
        m_recvPoint = 0;
        m_bRecvBuf = new byte[120];
        
        // m_br stays null on other platforms and is used only under the same platform check.
        if (NpcMain.WIN_PLATFORM)
            m_br = new NPC();
    }
    /**
     * Fill the send buffer and then do the UDP RPC wall operation
     * for every recipient whose severity is reached
     *
     * @param evtObj event data
     *
     * @return 0 if the done count equals m_maxReceiver, otherwise -1
     */
    int BroadcastGenerate(EventObj evtObj) {
        int iDone = 0;
        Arrays.fill(m_bSendBuf, (byte) 0);
        for(int i=0;i<m_vRecipient.size();i++){
            String recip = (String)m_vRecipient.get(i);
            // m_vRecipient and m_vSeverity are read at the same index, so they must stay aligned.
            if (recip.length() == 0) continue;
            
            int severity = (Integer)m_vSeverity.get(i);
            // A recipient gets the event only when the event severity is at least its threshold.
            if(evtObj.severity < severity) continue;
            
            if (NpcMain.WIN_PLATFORM) {
                m_br.DoBroadcast(recip,evtObj.evtString);
            } else {
                BuildCallDataHead(PORTMAP_PROG, PORTMAP_PROG_VER, PROTMAP_PROC_GETPORT);
                BuildParamsPortMap(WALL_PROG, WALL_PROG_VER);
                
                int wPort;
                // DecodeReply runs only after a matched reply. The word it returns is the UDP port
                // of the wall service.
                if (DoRpcTransaction(m_bSendBuf, recip, PORTMAP_PORT) < 0 || (wPort = DecodeReply()) < 0)
                    continue;
                // Port 0 is the portmapper's answer for an unregistered program.
                if (wPort == 0) {
                    System.err.println("rwall server not registered: " + recip);
                    continue;
                }
                
                BuildCallDataHead(WALL_PROG, WALL_PROG_VER, WALL_PROC);
                BuildParamsWall(evtObj.evtString.getBytes());
                // Here wPort just carries the decode result, and only its sign matters.
                if (DoRpcTransaction(m_bSendBuf, recip, wPort) < 0 || (wPort = DecodeReply()) < 0)
                    continue;
                iDone ++;
            }
        }
        // The Windows branch never counts deliveries, so there 0 comes only when m_maxReceiver is
        // 0.
        return (iDone == m_maxReceiver ? 0: -1);
    }
  
    /**
     * Fill the Call Data Header struct
     *
     * @param uiProg Protocal program id
     * @param uiVer prpotocal version
     * @param uiProc protocal methon id
     */
    void BuildCallDataHead(int uiProg, int uiVer, int uiProc) {
    
        // start a new request at the beginning of the send buffer
        Arrays.fill(m_bSendBuf, (byte) 0);
        m_sendPoint = 0;

        // use this transaction id to match receive message
        if ( m_uiXid == 0 ) {
            // The fixed seed 104 gives the same first xid on every run. If the counter ever wraps
            // to 0, it is reseeded to that same value.
            Random rd = new Random();
            rd.setSeed(104);
            m_uiXid = rd.nextInt();
        }

        // The word sent is the value before the increment. The header is ten big-endian words, 40
        // bytes.
        XdrPutLong(m_uiXid++);
        XdrPutLong(0x00);         //msg_type: CALL
        XdrPutLong(0x02);         //RPC version = 2
        XdrPutLong(uiProg);       //program number
        XdrPutLong(uiVer);        //version number
        XdrPutLong(uiProc);       //procedure number
        XdrPutLong(0x00);         //auth_status = AUTH_NULL      (0)
        XdrPutLong(0x00);         //auth_info_len = 0
        XdrPutLong(0x00);         //auth_verf_status = AUTH_NULL (0)
        XdrPutLong(0x00);         //auth_verf_len = 0
    }
  
    /**
     * Fill the Call Parameters After Port Mapper
     *
     * @param uiProg Protocal program id
     * @param uiVer prpotocal version
     */
    void BuildParamsPortMap(int uiProg, int uiVer) {

        XdrPutLong(uiProg);
        XdrPutLong(uiVer);
        // GETPORT arguments follow the mapping struct: program, version, protocol, port.
        XdrPutLong(0x11); //protocol_id: IPPROTO_UDP      (17)
        XdrPutLong(0x00); //port: don't care
    }

    
    /**
     * Fill the Call Parameters After Port Wall
     *
     * @param bMsg the message to send
     */
    void BuildParamsWall(byte[] bMsg) {
        
        // XDR opaque data is a length word, the bytes, then zero padding to a multiple of 4. A
        // 10-byte message gets 2 pad bytes, 16 bytes in all.
        int uiLen = bMsg.length;  
        int uiResidue = uiLen % 4;
        if (uiResidue != 0) uiResidue = 4 - uiResidue;
        
        XdrPutLong(uiLen);  // wall name buffer size
        XdrPutBytes(bMsg);        //wall name buffer
        
        //pad to a 4-byte boundary
        XdrPutNullBytes(uiResidue);
    }
  
    /**
     * Convert byte array to integer
     *
     * @param bytes byte array
     * @param offset the bytes index, from 0 
     *
     * @return integer value
     */
    int Byte2Int(byte []bytes, int offset) {
        
        // ReadReply uses this to compare the first four bytes of two buffers, so the byte order it
        // reads does not need to match XDR.
        if ( bytes.length < offset + 3)
            return -1;
        
        return ( ( bytes[offset + 3] << 24) & 0xFF000000 ) +
               ( ( bytes[offset + 2] << 16) & 0x00FF0000 ) +
               ( ( bytes[offset + 1] << 8) & 0x0000FF00 ) +
                   bytes[offset];
    }
  
    /**
     * Decode the reply message
     * control process direction
     *
     * @return success or not
     */
    int DecodeReply() {
        
        // Each decode starts from the beginning of the reply.
        m_recvPoint = 0;
  
        // The xid was already checked in ReadReply.
        XdrGetLong();    //XID
        int ui = XdrGetLong();
        if ( ui != 1) {    //msg_type: reply
            System.err.println("Reply direction error: " + ui);
            return -1;
        }
        // reply_stat 0 is MSG_ACCEPTED and 1 is MSG_DENIED.
        switch( XdrGetLong() ) {
          case 0: return DecodeReplyAccepted();
          case 1: return DecodeReplyRejected();
          default: return -1;
        }
    }
  
    /**
     * Decode the accecpted reply message
     *
     * @return success or not
     */
    int DecodeReplyAccepted() {

        // These are the verifier flavor and then its length. The length must be 0 because the
        // verifier body is not skipped before accept_stat is read.
        int ui = XdrGetLong();
        int uiLow;
        if ((uiLow = XdrGetLong() ) != 0) {
            System.err.println("Reply authentication flavor error: " + ui);
            return -1;
        }
      
        // accept_stat 0 is SUCCESS, and the next word is the result: the port for GETPORT. The
        // wall reply has no result, so that word reads as 0 from the cleared buffer and still
        // counts as success.
        if (( ui = XdrGetLong() ) == 0)  {
            return XdrGetLong();
        } else {
            uiLow = XdrGetLong();
            int uiHigh = XdrGetLong();            
            System.err.println("Reply accepted error: status=" + ui + ", low=" + uiLow + ", high=" + uiHigh);
            return -1;
        }
    }
  
    /**
     * Decode the rejected reply message
     *
     * @return success or not
     */
    int DecodeReplyRejected() {

        // reject_stat 0 is RPC_MISMATCH with version bounds, and 1 is AUTH_ERROR with a reason
        // code.
        int ui = XdrGetLong();
        switch (ui) {
            case 0: {
               int uiLow = XdrGetLong();
               int uiHigh = XdrGetLong();
               System.err.println("Reply rejected: RPC mismatch, low=" + uiLow + ", high=" + uiHigh);
               break;
            }
            case 1: {
                System.err.println("Reply rejected: authentication why=" + XdrGetLong());
                break;
            }
            default:  {
                System.err.println("Reply rejected: unknown status: " + ui);
                break;
            }
        }
        // A denied reply is always a failure.
        return -1;
    }

    /**
     * Do data transaction, with retry
     *
     * @param pack data packet content
     * @param strIp remote address
     * @param wPort remote port number
     *
     * @return success or not
     */
    int DoRpcTransaction(byte[] pack, String strIp, int wPort) {
        
        Date date = new Date();
        long iCurTm = date.getTime();
        // The deadline is in milliseconds: with 60 seconds it is 60000 ms after start.
        long iFinalTm = iCurTm + DEF_TRANS_TIME_OUT * 1000;
        int i = 0;
        int iRet = -1;
        // The same request is resent only when ReadReply returns 1, meaning a short or
        // xid-mismatched reply. A matched reply, a receive timeout or an error ends the loop at
        // once.
        while ( iCurTm < iFinalTm) {

            if (SendRequest(pack, strIp, wPort) < 0)
                return -1;

            Tool.printHexBytes(pack);
            if ((iRet = ReadReply()) <= 0)
                break;
          
            // The clock is read again only after a mismatched reply.
            iCurTm = new Date().getTime();
            i++;
        };
        // Reached only when mismatched replies kept arriving until the deadline.
        if (iCurTm >= iFinalTm) {
            timeoutProc();
            System.err.println("Transaction timeout: retry " + i + 
                                " times in %d seconds" + DEF_TRANS_TIME_OUT);
            return -1;
        }
        // 0 for a matched reply, -1 for a receive timeout or error.
        return iRet;
    }

    void timeoutProc(){};
    /**
     * udp send rpc request
     *
     * @param buf send data buffer
     * @param strIp remote address
     * @param wPort remote port number
     *
     * @return success 0 to caller or error code -1
     */
    int SendRequest(byte []buf, String strIp, int wPort) {
        
        try {
            InetAddress addr = InetAddress.getByName(strIp);
            DatagramPacket packet =
                new DatagramPacket(buf, buf.length,addr, wPort);
            // m_sock comes from initialize, which must run first.
            m_sock.send(packet);
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    /**
     * Returns 0 for a reply whose first word equals the xid just sent, 1 for a short or mismatched
     * reply, and -1 on timeout or error.
     */
    int ReadReply() {
        
        // Clearing makes any word read past the end of a short reply decode as 0.
        Arrays.fill(m_bRecvBuf, (byte) 0);
        try {
            
            DatagramPacket packet =
                new DatagramPacket(m_bRecvBuf, m_bRecvBuf.length);
            // set timeout for several seconds
            m_sock.setSoTimeout(DEF_RECV_TIME_OUT * 1000);
            m_sock.receive(packet); 
            // The xid sits in the first four bytes of both buffers.
            if ( packet.getLength() < 4 || Byte2Int(m_bSendBuf, 0) != Byte2Int(m_bRecvBuf, 0) )
                return 1;
        } // try
        catch(SocketTimeoutException e) {
            System.out.println("Broadcast: receive timeout");
            return -1;
        }
        catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    /**
     * Put Byte buffer to buffer
     *
     * @param data value
     */
    void XdrPutBytes(byte[] data) {
        System.arraycopy(data,0,m_bSendBuf,m_sendPoint,data.length);
        m_sendPoint += data.length;
    }
    /**
     * Put an integer to the send buffer
     *
     * @param ui value
     */
    void XdrPutLong(int ui) {
        // XDR integers are big-endian.
        m_bSendBuf[m_sendPoint++] = (byte) ( (ui >> 24) & 0x000000FF);
        m_bSendBuf[m_sendPoint++] = (byte) ( (ui >> 16) & 0x000000FF);
        m_bSendBuf[m_sendPoint++] = (byte) ( (ui >> 8) & 0x000000FF);
        m_bSendBuf[m_sendPoint++] = (byte) ( ui & 0x000000FF);
    }
    /**
     * Fill with NULL bytes
     *
     * @param uiLen add 0 byte after send data buffer
     */
    void XdrPutNullBytes(int uiLen) {
        // clear the buffer
        Arrays.fill(m_bSendBuf, m_sendPoint, m_sendPoint+uiLen, (byte)0);
        m_sendPoint += uiLen;
    }
    
    int XdrGetLong() {       
        // Each byte is masked to stop sign extension. Reading past index 119 throws
        // ArrayIndexOutOfBoundsException.
        int ui =  ( ((m_bRecvBuf[m_recvPoint++] << 24) & 0xFF000000) +
                    ((m_bRecvBuf[m_recvPoint++] << 16) & 0x00FF0000));  
        ui += ((m_bRecvBuf[m_recvPoint++] << 8) & 0x0000FF00);
        ui += (m_bRecvBuf[m_recvPoint++] & 0x000000FF);
        return ui;
    }
    protected void EvtNotifyProc(Device device,ArrayList events){};
    protected int UpdateNotifyProc(String key,String value,String oldValue)
    {
        return 0;
    }
    
    public void cleanup() {
        if (m_thrd != null){
            m_thrd.interrupt();
            m_thrd = null;
        }
        // If the worker is blocked in a receive, closing the socket makes that receive fail, so
        // the worker reaches its sleep and sees the interrupt.
        m_sock.close();
        clearQueue();
    }
    /*
     * Do configuration check
     * @param key the section part key name in ini file
     * @param value new value
     * @param oldValue old value
     * @return always 0
     */
    public int configCheck(String key, String value, String oldValue){return 0;}
    public boolean initialize()
    {
        // Stays false until RunThread starts, so the flag reflects whether the worker is running.
        ConfigHandler.setEnabled(ConfigHandler.BROADCAST,false);
        m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("BROADCAST_SEVERITY");
        getRecipAndSeverity("BROADCAST","BROADCAST_RECIPIENT");

        try {
            m_sock = new DatagramSocket(null); // unbound, for the bind below
        } catch(Exception e) {            
        }

        //bind socket to a privilege port number
        for ( m_nPort = PRIVILEGE_PORT_END ; m_nPort >= PRIVILEGE_PORT_START; m_nPort-- ) {
		    try{
        	    // The first port that binds ends the loop. If none binds, m_nPort is left at 599.
        	    m_sock.bind(new InetSocketAddress(m_nPort));
        	    break;
        	} catch(SocketException e){
        	}
        }

        System.out.println("Broadcast bind in port " + m_nPort);
        m_thrd = new RunThread(this);
        m_thrd.start();
        return true;
    }
    
    /**
     * Runs as a daemon thread, so it does not keep the JVM alive. It takes queued events in order,
     * one EventBase per pass.
     */
    static class RunThread extends Thread {
        
        private final Broadcast broadcast;

        public RunThread(Broadcast broadcast) {
            super();
            this.broadcast = broadcast;
            this.setDaemon(true);
        }

        public void run() {

            System.out.println("Broadcast module start...");
            ConfigHandler.setEnabled(ConfigHandler.BROADCAST,true);
            List queueOBj = broadcast.getQueueObj();

            try {
                while(!Thread.currentThread().isInterrupted()) {

                    // The queue lock is held through delivery and the 100 ms sleep, so anything
                    // else synchronizing on this list waits until both finish.
                    synchronized(queueOBj) {
                        if ( queueOBj.size() > 0) {
                            EventBase evtBase = (EventBase)queueOBj.get(0);
                            ArrayList evtDataList = evtBase.evtObjs;
                            for ( int j = 0; j< evtDataList.size(); j++) {
                                broadcast.BroadcastGenerate((EventObj)evtDataList.get(j));
                            }
                            // The head is removed only after all its events were tried, whatever
                            // their result.
                            queueOBj.remove(0);
                        }
                        // Sleeping on every pass caps throughput at about ten EventBase entries
                        // per second.
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on interrupt or on any exception, so the flag is cleared whenever the worker
            // ends.
            ConfigHandler.setEnabled(ConfigHandler.BROADCAST,false);
        }
    }
}
