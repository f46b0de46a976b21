/*
 * Keeps the program's configuration as key/value properties and tracks, in static flags, whether
 * each notification module is enabled. LoadConfig must run first: it promotes a pending
 * ./config.new to ./config, reads that file through FileConverter (or writes the built-in default
 * text when the read fails), loads the properties, and sets every flag from its *_ENABLED key.
 * After that, the Load*Key helpers parse single values and getNpcData collects the numbered agent
 * entries. Modules flip the flags through the static setEnabled, as Broadcast does when its thread
 * starts and stops; IsEnabled reads them back, and IsFailed compares them with the loaded
 * configuration.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class ConfigHandler extends Properties {
    
    /**
     * These codes select a flag in IsEnabled(int) and setEnabled. NPC has no flag, so
     * IsEnabled(NPC) falls to the default branch and returns false.
     */
    public static final int NPC = 0;
    public static final int LOG = 1;
    public static final int SNMP = 2;
    public static final int EMAIL = 3;
    public static final int BROADCAST = 4;
    public static final int FAX = 5;
    public static final int PAGER = 6;
    public static final int ICQ = 7;
    public static final int MSN = 8;
    public static final int SMS = 9;
    public static final int SEVERITY_LEVEL=3;
    public static final int OFFICAL_MODULE_COUNT=10;

    /**
     * The flags are static, so every ConfigHandler instance and every caller of the static
     * setEnabled share one set. They hold the runtime state, which can differ from the configured
     * value.
     */
    static boolean m_log = false;
    static boolean m_trap = false;
    static boolean m_email = false;
    static boolean m_broadcast = false;
    static boolean m_fax = false;
    static boolean m_pager = false;
    static boolean m_icq = false;
    static boolean m_msn = false;
    static boolean m_sms = false;
    
    ByteArrayInputStream m_is = null;
    NpcMain m_NpcMain;
    /**
     * Lines starting with # are comments to Properties.load, so the [SECTION] headers are only
     * visual. Every key lives in one flat namespace, which is why each key carries its module
     * prefix.
     */
    String m_strDefaultCfg=
        "#[NPC]\r\n" +
        "AGENT_CFG_UPDATE_PORT=58634\r\n" +
        "AGENT_ADMIN_PASSWORD=root\r\n"  +
        "AGENT_GUEST_PASSWORD=\r\n\r\n" +
        "#[MSN]\r\n" +
        "MSN_ENABLED=Disable\r\n" +
        "MSN_SEVERITY=1\r\n\r\n" +
        "#[ICQ]\r\n" +
        "ICQ_ENABLED=Disable\r\n" +
        "ICQ_SEVERITY=1\r\n\r\n" +
        "#[LOG]\r\n" + 
        "LOG_ENABLED=Disable\r\n" + 
        "LOG_SMTP=192.168.1.28\r\n" +
        "LOG_SENDER_MAIL_BOX=test@mail.example\r\n" + 
        "LOG_RECEIVER=test@mail.example\r\n" + 
        "LOG_SEND_PERIOD=1\r\n\r\n" +
        "#[SNMP_TRAP]\r\n" + 
        "SNMP_ENABLED=Disable\r\n" + 
        "SNMP_SEVERITY=1\r\n" + 
        "SNMP_COMMUNITY=public\r\n\r\n" +
        "#--- For system integrators only, not for end users ---\r\n" + 
        "SNMP_CHANGE_NON_PRINTABLE_CHARACTER=1\r\n" +
        "SNMP_LOCAL_HOST=127.0.0.1\r\n" + 
        "SNMP_SPECIFIC_TRAP_ID=1\r\n" + 
        "SNMP_ENTERPRISE_OID=1.3.6.1.4.1.1714\r\n" + 
        "SNMP_VARIABLE_OID=1.3.6.1.4.1.1714.1.2.3.1.1\r\n" + 
        "#------------------------------------------------------\r\n\r\n" +
        "#[EMAIL]\r\n" +
        "EMAIL_ENABLED=Disable\r\n" +
        "EMAIL_SEVERITY=1\r\n" +
        "EMAIL_SUBJECT=RAID Event\r\n" +
        "EMAIL_SENDER_MAIL_BOX=test@mail.example\r\n" +
        "EMAIL_SMTP_SERVER=192.168.1.28\r\n" + 
        "EMAIL_RECIPIENT1=test@mail.example,1\r\n\r\n" +
        "#[BROADCAST]\r\n" +
        "BROADCAST_ENABLED=Disable\r\n" +
        "BROADCAST_SEVERITY=1\r\n\r\n" +
        "#[FAX]\r\n" +
        "FAX_ENABLED=Disable\r\n" +
        "FAX_SEVERITY=1\r\n" +
        "FAX_MAXCONUT=2\r\n\r\n" +
        "#[PAGER]\r\n" +
        "PAGER_ENABLED=Disable\r\n" +
        "PAGER_SEVERITY=1\r\n\r\n" +
        "#[SMS]\r\n" +
        "SMS_ENABLED=Disable\r\n" +
        "SMS_SEVERITY=1\r\n" +
        "SMS_COM_PORT=1\r\n" +
        "SMS_PINCODE=6521\r\n" +
        "SMS_SEND_PERIOD=5000\r\n" +
        "SMS_RETRY_TIMES=3\r\n\r\n" +
        "#[USER_DEFINE]\r\n";
        
    public ConfigHandler(NpcMain npc){
        m_NpcMain = npc;
    }
    /**
     * get has module is enabled
     *
     * @param code module type
     * @return has module is enabled
     */
    public boolean IsEnabled(String code){
        // Names are matched exactly and case-sensitively. Any name outside the nine listed,
        // including "NPC", returns false.
        boolean ret=false;
        if(code.compareTo("LOG")==0){
            ret=m_log;
        }else if(code.compareTo("SNMP")==0){
            ret=m_trap;
        }else if(code.compareTo("EMAIL")==0){
            ret=m_email;
        }else if(code.compareTo("BROADCAST")==0){
            ret=m_broadcast;
        }else if(code.compareTo("FAX")==0){
            ret=m_fax;
        }else if(code.compareTo("PAGER")==0){
            ret=m_pager;
        }else if(code.compareTo("ICQ")==0){
            ret=m_icq;
        }else if(code.compareTo("MSN")==0){
            ret=m_msn;
        }else if(code.compareTo("SMS")==0){
            ret=m_sms;
        }
        return ret;
    }
    
    /**
     * get has module is enabled
     *
     * @param code module code Integer
     * @return has module is enabled
     */

    public boolean IsEnabled(int code){
        boolean ret=false;
        switch(code){
            case LOG: ret = m_log; break;
            case SNMP: ret = m_trap; break;
            case EMAIL: ret =m_email; break;
            case BROADCAST: ret= m_broadcast; break;
            case FAX: ret= m_fax; break;
            case PAGER: ret=m_pager; break;
            case ICQ: ret=m_icq; break;
            case MSN: ret = m_msn; break;
            case SMS: ret = m_sms; break;
            default: break;
        }
        return ret;
    }
    
    /**
     * check whether the module's enabled state differs from the configuration
     *
     * @param code module type
     * @return has module failed
     */
    public boolean IsFailed(String code)
    {
        // The result is true when the runtime flag disagrees with the loaded file. For example,
        // with BROADCAST_ENABLED=Enable, Broadcast.initialize sets the flag to false, so this
        // reports true until its thread starts and sets the flag back to true.
        boolean ret=false;
        
        if(code.compareTo("LOG")==0){
            ret=m_log!=LoadBooleanKey("LOG_ENABLED");
        }else if(code.compareTo("SNMP")==0){
            ret=m_trap!=LoadBooleanKey("SNMP_ENABLED");
        }else if(code.compareTo("EMAIL")==0){
            ret=m_email!=LoadBooleanKey("EMAIL_ENABLED");
        }else if(code.compareTo("BROADCAST")==0){
            ret=m_broadcast!=LoadBooleanKey("BROADCAST_ENABLED");
        }else if(code.compareTo("FAX")==0){
            ret=m_fax!=LoadBooleanKey("FAX_ENABLED");
        }else if(code.compareTo("PAGER")==0){
            ret=m_pager!=LoadBooleanKey("PAGER_ENABLED");
        }else if(code.compareTo("ICQ")==0){
            ret=m_icq!=LoadBooleanKey("ICQ_ENABLED");
        }else if(code.compareTo("MSN")==0){
            ret=m_msn!=LoadBooleanKey("MSN_ENABLED");
        }else if(code.compareTo("SMS")==0){
            ret=m_sms!=LoadBooleanKey("SMS_ENABLED");
        }
        return ret;
    }
    
    /**
     * read the value of special key and convert value to boolean value
     *
     * @param key key name
     * @return value of the key
     */
    public boolean LoadBooleanKey(String key){
        // Only "1" and "Enable" count as true. Anything else, such as "enable", "true", "0" or a
        // missing key, gives false.
        String value = getProperty(key,"");
        
        if(value.length()==0) return false;
        
        if(value.compareTo("1")==0){
            return true;
        }else if(value.compareTo("Enable")==0){
            return true;
        }else if(value.compareTo("Disable")==0){
            return false;
        }
        return false;
    }
    
    /**
     * load configuration from configuration file
     *
     * @return check result
     */
    public boolean LoadConfig(){
        FileConverter convert = new FileConverter();
        String value=null;
        try{
            // A pending config.new replaces the current config before anything is read, so a saved
            // update takes effect at the next load.
            File f=new File("./config.new");
            if(f.exists()){
                File f1=new File("./config");
                if(f1.exists()) f1.delete();
                f.renameTo(f1);
            }
            
            // When ReadBinFile fails, the default text is converted and written to ./config, so a
            // later load finds the file.
            if(!convert.ReadBinFile("./config")){
                m_is = new ByteArrayInputStream(m_strDefaultCfg.getBytes());
                convert.ReadInputStream(m_is);
                convert.Write2BinaryFile("./config");
            }else{
                value = convert.getTextString();
                m_is = new ByteArrayInputStream(value.getBytes());
            }
            load(m_is);
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
        
        // The flags are re-read from the file on every load, which overwrites any value set
        // earlier through setEnabled.
        m_fax = LoadBooleanKey("FAX_ENABLED");
        m_email = LoadBooleanKey("EMAIL_ENABLED");
        m_broadcast = LoadBooleanKey("BROADCAST_ENABLED");
        m_log = LoadBooleanKey("LOG_ENABLED");
        m_pager = LoadBooleanKey("PAGER_ENABLED");
        m_trap = LoadBooleanKey("SNMP_ENABLED");
        m_msn = LoadBooleanKey("MSN_ENABLED");
        m_icq = LoadBooleanKey("ICQ_ENABLED");
        m_sms = LoadBooleanKey("SMS_ENABLED");
      
        return true;
    }
    
    /**
     * read the value of special key and convert value to int value
     *
     * @param key key name
     * @return value of the key, 0 when missing, -1 when not a valid integer
     */
    public int LoadIntKey(String key){
        // Both the empty and the invalid case return a number rather than throwing. For example, a
        // missing key gives 0, "58634" gives 58634, and "abc" is logged and gives -1, the same
        // result as a configured "-1".
        String value = getProperty(key,"");
        int ret;
        
        if(value.length()==0) return 0;
        try{
            ret = Integer.parseInt(value);
        }catch(NumberFormatException e){
            NpcMain.writeLog(key + " value is not a valid integer!");
            ret = -1;
        }
        return ret;
    }
    
    /**
     * get NPC server data
     *
     */
    public void getNpcData(ArrayList ip,ArrayList port){
        String keyName;
        int agentPort;
        int i=0;
        
        // Both lists are cleared first and filled together, so ip.get(n) and port.get(n) describe
        // the same agent.
        ip.clear();
        port.clear();
        // The keys are probed as AGENT_ADDR1, AGENT_ADDR2 and so on, and the loop stops at the
        // first index with no address. With ADDR1 and ADDR3 present, only ADDR1 is returned.
        for(;;){
            keyName = "AGENT_ADDR"+(i+1);
            String portName = "AGENT_PORT" + (i+1);
            String value = getProperty(keyName);
            if(value==null) break;
            ip.add(value);
            agentPort = LoadIntKey(portName);
            // A missing port (0) or an invalid port (-1) falls back to NpcMain.AGENT_PORT.
            if(agentPort==0||agentPort==-1) agentPort = NpcMain.AGENT_PORT;
            port.add((new Integer(agentPort)));
            i++;
        }
    }
    
    /**
     * set module is enabled or disable
     *
     * @param code module code
     * @param flag is enabled
     */
    public static void setEnabled(int code,boolean flag){
        // This method is static so a module can change its flag without holding a ConfigHandler.
        // Unknown codes, NPC among them, change nothing.
        switch(code){
            case LOG: m_log = flag; break;
            case SNMP: m_trap = flag; break;
            case EMAIL: m_email = flag; break;
            case BROADCAST: m_broadcast = flag; break;
            case FAX: m_fax = flag; break;
            case PAGER: m_pager = flag; break;
            case ICQ: m_icq = flag; break;
            case MSN: m_msn = flag; break;
            case SMS: m_sms = flag; break;
            default: break;
        }
    }
    
    /**
     * The method locks on this instance, so concurrent saves through the same handler do not
     * interleave.
     */
    synchronized public void write2BinFile(String fileName)
    {
        FileConverter convert = new FileConverter();
        ByteArrayOutputStream  bo = new ByteArrayOutputStream();

        // write the properties to a buffer first,
        // then convert the buffered text to the binary config file
        try {
            // Properties are first stored as text in memory, because FileConverter builds the
            // binary file from a text input stream. The bytes pass through the platform default
            // charset.
            store(bo,null);
            convert.ReadInputStream(new ByteArrayInputStream(bo.toString().getBytes()));
            convert.Write2BinaryFile(fileName);
            bo.close();
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no signal that the save did not happen.
            NpcMain.writeLog("Save config to " + fileName + " failed: " + e);
        }
    }
}
