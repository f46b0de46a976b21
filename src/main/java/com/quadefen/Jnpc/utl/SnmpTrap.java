/*
 * Sends queued events as SNMPv1 trap messages over UDP, building the BER-encoded packet by hand.
 * initialize reads the community, local address, specific trap id and two dotted OIDs from the
 * configuration, records a start time and starts a daemon RunThread. The worker takes the head of
 * the shared event queue. For each non-empty recipient and each event at or above that recipient's
 * severity, it calls TrapGenerate and sends the result to port 162 on the recipient. TrapGenerate
 * composes the packet from the Asn1Make helpers, each returning one tag-length-value element:
 * lengths are summed from the innermost element outward, then the parts are copied in wire order.
 */
package com.quadefen.Jnpc.utl;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SnmpTrap extends ServiceBase {

    /**
     * Value of the version field; SNMPv1 messages carry 0.
     */
    int SNMP_VERSION_1 = 0;
    /**
     * Generic trap 6 marks an enterprise-specific trap, whose kind is given by m_specTrapId.
     */
    int GENERIC_TRAP_TYPE = 6;

    /* ASN BER TYPE TAGS */

    /* universal */
    int ASN_BOOLEAN = 0x01;
    int ASN_INTEGER = 0x02;
    int ASN_BIT_STR = 0x03;
    int ASN_OCTET_STR = 0x04;
    int ASN_OBJECT_ID = 0x06;
    int ASN_PRINTABLE_STR = 0x13;
    int ASN_T61_STR = 0x14;

    /* ASN.1 constructor encoding */
    int ASN_SEQUENCE = 0x30;
    int ASN_SET = 0x31;
    int ASN_SEQUENCE_OF = ASN_SEQUENCE;
    int ASN_SET_OF = ASN_SET;

    /* application */
    int ASN_CONTEXT = 0x80;
    int ASN_CONTEXT_CONTRUCT = 0xA0;

    int ASN_APPLICATION = 0x40;

    /**
     * Context-specific constructed tag 4, 0xA4, which opens a version 1 Trap-PDU.
     */
    int ASN_TRAP_PDU_HEADER = ASN_CONTEXT_CONTRUCT | 0x4;
    /**
     * Application tag 3, 0x43, used for the TimeTicks time stamp.
     */
    int ASN_TIME_TICKS = ASN_APPLICATION | 0x3;
    /**
     * Application tag 0, 0x40, used for the agent IpAddress.
     */
    int ASN_IP_ADDR = ASN_APPLICATION | 0x0;

    /**
     * UDP port that traps are sent to on each recipient.
     */
    int SNMAP_TRAP_PORT = 162;
    int PKT_BUF_SZ = 4096;

    /**
     * Integer arcs parsed from the dotted OID settings; both arrays must be set before
     * TrapGenerate runs.
     */
    int m_EnterpriseOid[] = null;
    int m_VariableOid[] = null;
    /**
     * Milliseconds at initialize; trap time stamps count from this moment.
     */
    long m_initTime;
    /**
     * Agent address bytes written into each trap; must hold at least four bytes, as an IPv4
     * address does.
     */
    byte m_ipValue[];
    String m_strHostIP;
    String m_strCommunity;
    int m_specTrapId;
    RunThread m_thrd = null;
    int m_offset = 0;
    int m_maxReceiver = 0;
    /**
     * When set, the worker replaces bytes outside printable ASCII in each message with dots before
     * encoding.
     */
    boolean m_chgNonPrtChar = false;
    boolean m_bUpdate = false;
    /**
     * Text of the trap being built, reset by the worker for each event.
     */
    String m_strContent = "";
    /**
     * Returns the tag byte followed by the BER length bytes for iLen; for example, tag 0x04 with
     * length 5 gives 04 05. Returns null when Asn1MakeLen rejects the length. m_offset grows by
     * the header size on every call.
     */
    byte[] Asn1MakeHeader(int bType, int iLen) {
        byte pb[] = Asn1MakeLen(iLen);
        if (pb == null) {
            return null;
        }
        byte buf[] = new byte[pb.length + 1];
        buf[0] = (byte) bType;
        for (int i = 1; i < buf.length; ++i) {
            buf[i] = pb[i - 1];
        }
        m_offset += buf.length;
        return buf;
    }

    /**
     * Encodes a signed value in the fewest big-endian bytes that keep its sign. The mask starts on
     * the top nine bits and, being negative, widens by eight bits with each arithmetic shift.
     * While the tested bits are all zero or all one, the top byte is redundant and is dropped.
     * Example: 6 passes every test and takes one byte; 200 has bit 7 set, fails the last test and
     * takes two, 00 C8.
     */
    byte[] Asn1MakeInt32(int iVal, int bType) {
        int iSize;
        int uiMask = 0xff800000;
        int i = 4;

        while (i > 1) {
            if ( (iVal & uiMask) == 0) {
            } else if ( (iVal & uiMask) == uiMask) {
            } else {
                break;
            }
            uiMask >>= 8;
            i--;
        }

        iSize = i;
        byte header[] = Asn1MakeHeader(bType, iSize);
        byte data[] = new byte[header.length + iSize];
        System.arraycopy(header, 0, data, 0, header.length);

        int point = header.length;
        // Writes from the last byte backwards, low byte first, so the result is big-endian.
        for (; i != 0; i--) {
            data[point + i - 1] = (byte) (iVal & 0xff);
            iVal >>= 8;
        }
        return data;
    }

    /**
     * BER definite length: below 128 one byte; below 256 0x81 and then the byte; below 65536 0x82
     * and then two bytes, so 300 gives 82 01 2C. Larger lengths print an error and yield null.
     */
    byte[] Asn1MakeLen(int iLen) {
        byte[] pb = null;
        if (iLen < 128) {
            pb = new byte[1];
            pb[0] = (byte) iLen;
        } else if (iLen < 256) {
            pb = new byte[2];
            pb[0] = (byte) 0x81;
            pb[1] = (byte) iLen;
        } else if (iLen < 65536) {
            pb = new byte[3];
            pb[0] = (byte) 0x82;
            pb[1] = (byte) (iLen >> 8);
            pb[2] = (byte) (iLen & 0xff);
        } else {
            System.err.println("Ans1MakeLen error");
        }
        return pb;
    }

    /**
     * Folds the first two arcs into one byte as first * 40 + second, so 1.3 becomes 43. Later arcs
     * below 0x7f take one byte. Larger ones are split into 7-bit groups, most significant first,
     * with 0x80 set on every group but the last. Example: 311 has groups 2 and 55, giving 82 37.
     * Needs at least two arcs, and the encoding must fit the 1024-byte buffer.
     */
    byte[] Asn1MakeOid(int bType, int[] puiOid, int iLen) {
        byte[] abOidBuf = new byte[1024];
        int iBits;
        int uiMask;
        int uiSubId;
        int uiTestMask;
        int iTestBits;

        int point = 0;
        int bufPoint = 0;

        abOidBuf[bufPoint++] = (byte) (puiOid[0] * 40 + puiOid[1]);
        iLen -= 2;
        point += 2;
        while (iLen-- > 0) {
            uiSubId = puiOid[point++];
            if (uiSubId < 0x7f) {
                abOidBuf[bufPoint++] = (byte) uiSubId;
                continue;
            }
            uiMask = 0x7f;
            uiTestMask = 0x7f;
            iBits = 0;
            iTestBits = 0;
            // Finds the highest 7-bit group holding a set bit; uiMask and iBits end on that group
            // and its shift.
            while (uiTestMask != 0) {
                if ( (uiSubId & uiTestMask) != 0) {
                    uiMask = uiTestMask;
                    iBits = iTestBits;
                }
                uiTestMask <<= 7;
                iTestBits += 7;
            }
            // Emits groups from the highest down; the lowest group is written after the loop
            // without the continuation bit.
            while (uiMask != 0x7f) {
                if (uiMask == 0x01e00000) {
                    uiMask = 0x0fe00000;
                }
                abOidBuf[bufPoint++] = (byte) (0x80 | ( (uiSubId & uiMask) >>
                    iBits));
                uiMask >>= 7;
                iBits -= 7;
            }
            abOidBuf[bufPoint++] = (byte) (uiSubId & uiMask);
        }
        iLen = bufPoint;
        byte header[] = Asn1MakeHeader(bType, iLen);
        byte data[] = new byte[header.length + iLen];
        System.arraycopy(header, 0, data, 0, header.length);

        System.arraycopy(abOidBuf, 0, data, header.length, iLen);
        return data;
    }

    /**
     * The length counts bytes in the platform default charset, not characters, so the header
     * matches the bytes copied after it.
     */
    byte[] Asn1MakeStr(String strValue, int bType) {
        byte[] data;

        int len = strValue.getBytes().length;
        byte header[] = Asn1MakeHeader(bType, len);

        data = new byte[len + header.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(strValue.getBytes(), 0, data, header.length, len);

        return data;
    }

    /**
     * Encodes a value read as unsigned. With the top bit set it takes five bytes. Otherwise the
     * mask tests seven value bits plus the next lower bit, one byte at a time from the highest,
     * and drops empty leading bytes. Example: 100 takes one byte. For 200, the mask 0x7f80 catches
     * bit 7, so it takes two bytes, 00 C8, and does not read as negative.
     */
    byte[] Asn1MakeUint32(int uiVal, int bType) {
        byte[] data;
        int i;
        if ( (uiVal & 0x80000000) != 0) {
            i = 5;
        } else {
            int uiMask = 0x7f800000;
            i = 4;
            while (i > 1) {
                if ( (uiVal & uiMask) != 0) {
                    break;
                }
                uiMask >>= 8;
                i--;
            }
        }
        int iSize = i;
        byte header[] = Asn1MakeHeader(bType, iSize);
        data = new byte[header.length + iSize];

        System.arraycopy(header, 0, data, 0, header.length);
        int point = header.length;
        for (; i != 0; i--) {
            data[point + i - 1] = (byte) (uiVal & 0xff);
            uiVal >>= 8;
        }
        return data;
    }

    public SnmpTrap(NpcMain parent, Integer id, String strName) {
        super(parent, id, strName);
        
        m_strContent = "";
    }

    protected void EvtNotifyProc(Device device, ArrayList events) {
    }

    /**
     * Parses SNMP_ENTERPRISE_OID, such as 1.3.6.1.4.1, into m_EnterpriseOid. An empty value, or
     * any non-numeric arc, logs and returns false; in the second case the array is left partly
     * filled.
     */
    boolean InitEnterpriseOid() {
        String strVariable = NpcMain.cfgHandler().getProperty(
            "SNMP_ENTERPRISE_OID", "");
        if (strVariable.length() == 0) {
            NpcMain.writeLog("SNMP_ENTERPRISE_OID is invalid");
            return false;
        }

        String[] values = StringUtl.split(strVariable, '.');
        m_EnterpriseOid = new int[values.length];

        try {
            for (int i = 0; i < values.length; i++) {
                m_EnterpriseOid[i] = Integer.parseInt(values[i]);
            }
        } catch (NumberFormatException e) {
            NpcMain.writeLog("InitEnterpriseOid() parse error: not a invalid number");
            return false;
        }
        return true;
    }

    /**
     * Same parsing for SNMP_VARIABLE_OID into m_VariableOid, the OID paired with the message text
     * in each trap.
     */
    boolean InitVariableOid() {
        String strVariable = NpcMain.cfgHandler().getProperty(
            "SNMP_VARIABLE_OID", "");
        if (strVariable.length() == 0) {
            NpcMain.writeLog("SNMP_VARIABLE_OID is invalid");
            return false;
        }

        String[] values = StringUtl.split(strVariable, '.');
        m_VariableOid = new int[values.length];

        try {
            for (int i = 0; i < values.length; i++) {
                m_VariableOid[i] = Integer.parseInt(values[i]);
            }
        } catch (NumberFormatException e) {
            NpcMain.writeLog("InitVariableOid() parse error: not a invalid number");
            return false;
        }
        return true;
    }

    /**
     * Builds a full SNMPv1 trap: a message SEQUENCE of version, community and a Trap-PDU. The
     * Trap-PDU holds the enterprise OID, agent IpAddress, generic trap, specific trap, time stamp
     * and a binding list with one binding of m_VariableOid to sMsg as an OCTET STRING. Each header
     * needs the size of its contents, so sizes are summed from the innermost binding outward
     * before any byte is copied.
     */
    byte[] TrapGenerate(String sMsg) {
        byte bOctet[], bVariableOid[], bVarBindSeq[], bVarBindListSeq[];
        byte bTimeTick[], bSpecificTrap[], bGenericTrap[], bIp[], bEnterpriseOid[];
        byte bTrapPduHeader[], bstrOctet[], bVersion[], bMessageSeq[];
        byte[] data;

        int total = 0;
        int strLen = sMsg.getBytes().length;
        int offset = 0;

        /* Variable Binding values */
        bOctet = Asn1MakeHeader(ASN_OCTET_STR, strLen);
        bVariableOid = Asn1MakeOid(ASN_OBJECT_ID, m_VariableOid, m_VariableOid.length);

        // The inner binding's content size is the OID plus the string header plus the text bytes.
        // The text is copied last and is not part of bOctet.
        total = strLen + bOctet.length + bVariableOid.length;
        bVarBindSeq = Asn1MakeHeader(ASN_SEQUENCE, total);
        // Each running total becomes the content length of the next enclosing header, whose own
        // size is then added in.
        total += bVarBindSeq.length;
        bVarBindListSeq = Asn1MakeHeader(ASN_SEQUENCE, total);
        total += bVarBindListSeq.length;
        // Time stamp in hundredths of a second since initialize: 5000 ms elapsed gives 500.
        bTimeTick = Asn1MakeUint32( (int) ((new Date().getTime() -
                                                  m_initTime) / 10), ASN_TIME_TICKS);
        bSpecificTrap = Asn1MakeInt32(m_specTrapId, ASN_INTEGER);
        bGenericTrap = Asn1MakeInt32(GENERIC_TRAP_TYPE, ASN_INTEGER);
        // IpAddress header 40 04, widened to six bytes so the four address bytes can follow it.
        bIp = Arrays.copyOf(Asn1MakeHeader(ASN_IP_ADDR, 4), 6);
        System.arraycopy(m_ipValue, 0, bIp, 2, 4);
        bEnterpriseOid = Asn1MakeOid(ASN_OBJECT_ID, m_EnterpriseOid,
                              m_EnterpriseOid.length);

        total = total + bTimeTick.length + bSpecificTrap.length + bGenericTrap.length + bIp.length +
            bEnterpriseOid.length;
        // The PDU content is the binding list plus the five fields that precede it.
        bTrapPduHeader = Asn1MakeHeader(ASN_TRAP_PDU_HEADER, total);
        bstrOctet = Asn1MakeStr(m_strCommunity, ASN_OCTET_STR);
        bVersion = Asn1MakeInt32(SNMP_VERSION_1, ASN_INTEGER);

        total += bTrapPduHeader.length + bstrOctet.length + bVersion.length;
        bMessageSeq = Asn1MakeHeader(ASN_SEQUENCE, total);
        total += bMessageSeq.length;

        // Parts are copied in wire order, outermost header first; offset tracks the write position
        // and ends at total once the text is copied.
        data = new byte[total];

        System.arraycopy(bMessageSeq, 0, data, 0, bMessageSeq.length);
        offset = bMessageSeq.length;

        System.arraycopy(bVersion, 0, data, offset, bVersion.length);
        offset += bVersion.length;

        System.arraycopy(bstrOctet, 0, data, offset, bstrOctet.length);
        offset += bstrOctet.length;

        System.arraycopy(bTrapPduHeader, 0, data, offset, bTrapPduHeader.length);
        offset += bTrapPduHeader.length;

        System.arraycopy(bEnterpriseOid, 0, data, offset, bEnterpriseOid.length);
        offset += bEnterpriseOid.length;

        System.arraycopy(bIp, 0, data, offset, bIp.length);
        offset += bIp.length;

        System.arraycopy(bGenericTrap, 0, data, offset, bGenericTrap.length);
        offset += bGenericTrap.length;

        System.arraycopy(bSpecificTrap, 0, data, offset, bSpecificTrap.length);
        offset += bSpecificTrap.length;

        System.arraycopy(bTimeTick, 0, data, offset, bTimeTick.length);
        offset += bTimeTick.length;

        System.arraycopy(bVarBindListSeq, 0, data, offset, bVarBindListSeq.length);
        offset += bVarBindListSeq.length;

        System.arraycopy(bVarBindSeq, 0, data, offset, bVarBindSeq.length);
        offset += bVarBindSeq.length;

        System.arraycopy(bVariableOid, 0, data, offset, bVariableOid.length);
        offset += bVariableOid.length;

        System.arraycopy(bOctet, 0, data, offset, bOctet.length);
        offset += bOctet.length;

        System.arraycopy(sMsg.getBytes(), 0, data, offset, strLen);
        return data;
    }

    /**
     * Community and local host take effect on the next trap. If the new host cannot be resolved,
     * m_ipValue keeps the previous address while m_strHostIP holds the new name. Always returns 0.
     */
    protected int UpdateNotifyProc(String key, String value, String oldValue){
        //No need this parameter
        if(key.compareTo("SNMP_COMMUNITY") == 0){
            m_strCommunity = value;
        }else if(key.compareTo("SNMP_LOCAL_HOST") == 0){
            m_strHostIP = value;
            try{
                InetAddress addr = InetAddress.getByName(m_strHostIP);
                m_ipValue = addr.getAddress();
            }catch (UnknownHostException e) {}
        }
        return 0;
    }

    /**
     * Keeps each byte in 0x20..0x7e and turns any other byte into a dot. It works on
     * default-charset bytes, so a multi-byte character becomes several dots; for example, A, tab,
     * B gives A.B.
     */
    String chgNonPrintChar(String strOrg){
        int value = 0;
        String strResult = "";
        byte[] bOrg = strOrg.getBytes();
        for(int i=0;i< bOrg.length;++i){
            value = bOrg[i] & 0xFF;
            if(value >=0x20 && value <= 0x7e){
                strResult = strResult + (char)bOrg[i];
            }else{
                strResult = strResult + ".";
            }
        }
        return strResult;
    }

    /**
     * Interrupts the worker without waiting for it to end, then calls clearQueue and clears the
     * SNMP flag.
     */
    public void cleanup() {
        if (m_thrd != null) {
            m_thrd.interrupt();
            m_thrd = null;
        }

        clearQueue();

        System.out.println("SNMP module stop...");
        ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
    }

    void clearBuffer(byte[] buf){
        for(int i=0;i<buf.length;++i)
            buf[i] = 0;
    }

    /**
     * Every configuration change is accepted.
     */
    public int configCheck(String key, String value, String oldValue) {
        return 0;
    }

    /**
     * Daemon worker that polls the shared queue every 500 ms.
     */
    static class RunThread extends Thread {

        private final SnmpTrap snmpTrap;

        public RunThread(SnmpTrap snmpTrap) {
            this.snmpTrap = snmpTrap;
            this.setDaemon(true);
        }
        public void run() {
            String recip;
            System.out.println("SNMP trap module start...");

            ConfigHandler.setEnabled(ConfigHandler.SNMP, true);

            List queueOBj = snmpTrap.getQueueObj();
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // All traps for the head entry are built and sent while this thread holds the
                    // queue list's monitor.
                    synchronized (queueOBj) {
                        if (queueOBj.size() > 0) {
                            EventBase evtBase = (EventBase) queueOBj.get(0);

                            ArrayList evtDataList = evtBase.evtObjs;

                            // Loops over recipients first, then events, so each recipient gets one
                            // trap per qualifying event. m_vRecipient and m_vSeverity are read as
                            // parallel lists, and blank recipients are skipped.
                            for (int i = 0; i < snmpTrap.m_vRecipient.size(); i++) {
                                recip = (String) snmpTrap.m_vRecipient.get(i);
                                if(recip.length() == 0)
                                    continue;
                                int severity = (Integer) snmpTrap.m_vSeverity.get(i);
                                for (int j = 0; j < evtDataList.size(); j++) {

                                    snmpTrap.m_strContent = "";
                                    EventObj evt = (EventObj) evtDataList.get(j);
                                    int evtSeverity = evt.severity;
                                    // Events below this recipient's threshold leave the content
                                    // empty and are skipped by the check below.
                                    if (evtSeverity >= severity){
                                        snmpTrap.m_strContent = snmpTrap.m_strContent +
                                            evt.evtString;
                                    }
                                    if(snmpTrap.m_strContent.length() == 0)
                                        continue;

                                    if (snmpTrap.m_chgNonPrtChar) {
                                        snmpTrap.m_strContent = snmpTrap.chgNonPrintChar(snmpTrap.m_strContent);
                                    }
                                    byte buf[] = snmpTrap.TrapGenerate(snmpTrap.m_strContent);
                                    DatagramSocket socket = null;
                                    try {
                                        InetAddress address = InetAddress.getByName(
                                            recip);
                                        // A new socket is opened for each trap and closed in
                                        // finally, whether or not the send succeeds.
                                        socket = new DatagramSocket();
                                        DatagramPacket packet = new DatagramPacket(buf,buf.length, address,snmpTrap.SNMAP_TRAP_PORT);
                                        socket.send(packet);
                                    } catch (java.io.IOException e) {
                                        // this recipient failed: go on with the others
                                        e.printStackTrace();
                                    } finally {
                                        if (socket != null)
                                            socket.close();
                                    }
                                }
                            }
                               // The head entry is removed once every recipient was tried. An
                               // exception other than IOException ends the loop before this point
                               // and leaves the entry queued.
                               queueOBj.remove(0);
                        }
                    }
                    Thread.sleep(500); // sleep 500ms
                }
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after interruption or any exception, so the flag is cleared however the loop
            // ends.
            System.out.println("SNMP module stop...");
            ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
        }
    }

    /**
     * Returns false without starting the worker if the local address cannot be resolved or either
     * OID is empty or malformed. m_initTime is taken just before the worker starts, so time stamps
     * count from here.
     */
    public boolean initialize() {

        ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
        m_chgNonPrtChar = NpcMain.cfgHandler().LoadBooleanKey(
            "SNMP_CHANGE_NON_PRINTABLE_CHARACTER");

        getRecipAndSeverity("SNMP", "SNMP_RECIPIENT");

        // Get local host IP
        m_strHostIP = NpcMain.cfgHandler().getProperty("SNMP_LOCAL_HOST",
            "127.0.0.1");
        try {
            // A loopback or empty setting is replaced by this machine's address, which is stored
            // back into the configuration and written to ./config.
            if (m_strHostIP.equals("127.0.0.1") || m_strHostIP.length() == 0) {
                m_strHostIP = InetAddress.getLocalHost().getHostAddress();
                NpcMain.cfgHandler().setProperty("SNMP_LOCAL_HOST", m_strHostIP);
                NpcMain.cfgHandler().write2BinFile("./config");
            }
            // Host names are resolved too; getAddress gives the raw bytes placed in each trap.
            m_ipValue = (InetAddress.getByName(m_strHostIP)).getAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return false;
        }

        // Get special trap ID
        m_specTrapId = NpcMain.cfgHandler().LoadIntKey("SNMP_SPECIFIC_TRAP_ID");

        // Get SNMP community
        m_strCommunity = NpcMain.cfgHandler().getProperty("SNMP_COMMUNITY",
            "public");

        if (!InitEnterpriseOid()) {
            return false;
        }
        if (!InitVariableOid()) {
            return false;
        }
        m_initTime = new Date().getTime();

        m_thrd = new RunThread(this);
        m_thrd.start();
        return true;
    }

}
