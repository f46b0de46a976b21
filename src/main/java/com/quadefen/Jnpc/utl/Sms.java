/*
 * Forwards queued events as SMS text messages through an NPC modem object. initialize reads the
 * port, PIN, send period, retry count and recipients from the configuration and opens the modem
 * with InitSms. Only if that succeeds does it start a daemon RunThread, which drains the shared
 * event queue and sends each event's text, with retries, to every recipient whose severity
 * threshold the event meets. cleanup stops and joins the worker before calling TermSms.
 * UpdateNotifyProc reruns cleanup and then initialize when the port or PIN changes.
 * ConfigHandler.SMS is set by the worker when it starts and cleared when it stops, in cleanup and
 * at the start of initialize.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Sms extends ServiceBase {
    int m_nPort;
    int m_nSleepMilisec;
    /**
     * Texts longer than this are cut to their first 160 characters before sending.
     */
    int m_nMaxMessageLength = 160;
    String m_strPinCode;
    String m_strTerminator;
    RunThread m_thrd = null;
    NPC m_Sms = null;
    int RETRY_TIMES;
    int m_srvSeverity;
    public Sms(NpcMain parent,Integer id, String srvString) {
        super(parent,id, srvString);
        m_strPinCode = "";
        m_strTerminator = "";
    }
    /**
     * Daemon worker, so it does not keep the JVM alive. It reads the Sms fields on every use, so
     * values changed by UpdateNotifyProc apply to the next send.
     */
    static class RunThread extends Thread {
        private final Sms sms;

        public RunThread(Sms sms) {
            this.sms = sms;
            this.setDaemon(true);
        }

        public void run() {

            String strContent = "";
            EventObj evt;
            String recip;

            System.out.println("SMS module start...");
            
            ConfigHandler.setEnabled(ConfigHandler.SMS, true);

            List queueOBj = sms.getQueueObj();

            try {
                while (!Thread.currentThread().isInterrupted()) {

                    // Everything for the head entry, including retries and pauses, runs while this
                    // thread holds the queue list's monitor.
                    synchronized (queueOBj) {
                        if (queueOBj.size() > 0) {
                            EventBase evtBase = (EventBase) queueOBj.get(0);
                            ArrayList evtDataList = evtBase.evtObjs;
                            for (int i = 0; i < evtDataList.size(); i++) {
                                strContent = "";
                                evt = (EventObj) evtDataList.get(i);
                                int evtSeverity = evt.severity;
                                // m_vRecipient and m_vSeverity are read as parallel lists: entry j
                                // of each gives a recipient and the lowest event severity it
                                // receives.
                                for (int j = 0; j < sms.m_vRecipient.size(); j++) {
                                    recip = (String) sms.m_vRecipient.get(j);
                                    int severity = (Integer) sms.m_vSeverity.get(j);
                                    // Example: with threshold 3, events of severity 3 or more are
                                    // sent and severity 2 is skipped.
                                    if (evtSeverity >= severity){
                                        strContent = "";
                                        strContent = strContent + evt.evtString;
                                        if (strContent.length() > sms.m_nMaxMessageLength) {
                                            strContent = strContent.substring(0, sms.m_nMaxMessageLength);
                                        }
										int retry = 0;
                                        // Makes at most RETRY_TIMES + 1 attempts. With RETRY_TIMES
                                        // 2, there are two logged retries, each followed by a
                                        // pause, and then the third failure finds retry equal to 2
                                        // and breaks.
                                        while (!sms.m_Sms.SendSms(recip, strContent)) {
											if(retry == sms.RETRY_TIMES){
												break;
											}
											++retry;
											NpcMain.writeLog("Send SMS to " + recip + "failed, try " + retry);
                                            Thread.sleep(sms.m_nSleepMilisec);
                                        }
                                        // Pauses after every message, whether it was sent or not,
                                        // so traffic to the modem is paced by SMS_SEND_PERIOD.
                                        Thread.sleep(sms.m_nSleepMilisec);
                                    }
                                }
                            }
                               // The entry is removed only after all its events were handled. An
                               // exception before this point ends the worker and leaves the entry
                               // queued.
                               queueOBj.remove(0);
                        }
                    }
                    Thread.sleep(100); // sleep 100ms
                }
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after interruption or any exception, so the SMS flag is cleared however the
            // loop ends.
            ConfigHandler.setEnabled(ConfigHandler.SMS, false);
            System.out.println("SMS module stop...");
        }
    }

    protected void EvtNotifyProc(Device device, ArrayList events) {
    }

    /**
     * A port or PIN change restarts the modem through cleanup and initialize, which re-reads every
     * setting. Retry count and send period are changed in place without a restart. Non-numeric
     * values are ignored, and the result is always 0.
     */
    protected int UpdateNotifyProc(String key, String value, String oldValue){
        //No need this parameter
        if(key.equals("SMS_COM_PORT")){
            if(NpcMain.isNumberic(value)){
                cleanup();
                initialize();
            }
        }else if(key.equals("SMS_PINCODE")){
            if(NpcMain.isNumberic(value)){
                cleanup();
                initialize();
            }
        }else if(key.equals("SMS_RETRY_TIMES")){
            if(NpcMain.isNumberic(value)){
                this.RETRY_TIMES = Integer.parseInt(value);
            }
        }else if(key.equals("SMS_SEND_PERIOD")){
            if(NpcMain.isNumberic(value)){
                this.m_nSleepMilisec = Integer.parseInt(value);
            }
        }

        return 0;
    }

    /**
     * Clears the flag, then interrupts and joins the worker, so it has stopped calling m_Sms
     * before TermSms runs. clearQueue is called last.
     */
    public void cleanup() {
        ConfigHandler.setEnabled(ConfigHandler.SMS, false);
        if (m_thrd != null) {
            m_thrd.interrupt();
            try { m_thrd.join(); } catch (InterruptedException ie) {}
            m_thrd = null;
        }
        if (m_Sms != null)
            m_Sms.TermSms();
        m_Sms = null;
        clearQueue();
    }
    /**
     * Only a PIN change is checked: ChangePinSms must accept the old and new PIN on an open modem,
     * or else 9001 is returned. Every other key passes with 0.
     */
    public int configCheck(String key, String value, String oldValue) {
        if (key.equals("SMS_PINCODE")) {
            if (m_Sms == null || !m_Sms.ChangePinSms(oldValue, value)) {
                System.err.println("SMS: change pin code failed");
                return 9001;
            }
        }
        return 0;
    }

    /**
     * Reads all settings afresh, then opens the modem. On a false InitSms or any exception, the
     * result is false and a log line is written. m_Sms stays assigned after a false InitSms, and
     * cleanup still calls TermSms on it.
     */
    public boolean initialize() {

        ConfigHandler.setEnabled(ConfigHandler.SMS, false);
        m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("SMS_SEVERITY");
        m_nPort = NpcMain.cfgHandler().LoadIntKey("SMS_COM_PORT");
        m_strPinCode = NpcMain.cfgHandler().getProperty("SMS_PINCODE", "");
        m_nSleepMilisec = NpcMain.cfgHandler().LoadIntKey("SMS_SEND_PERIOD");
		RETRY_TIMES = NpcMain.cfgHandler().LoadIntKey("SMS_RETRY_TIMES");
        getRecipAndSeverity("SMS", "SMS_RECIPIENT");
        boolean result = false;
        try {
            m_Sms = new NPC();
            result = m_Sms.InitSms(m_nPort, m_strPinCode);
            if (result) {
                m_thrd = new RunThread(this);
                m_thrd.start();
            } 
			else{
                NpcMain.writeLog("Sms initial failed");
			}
            
        } catch (IllegalThreadStateException ite) {
            NpcMain.writeLog("Sms initial failed because the SMS thread is not stopped");
        } catch (Exception e) {
            NpcMain.writeLog("Sms initial error, maybe modem is not present or pin code not match");
        }

        return result;
    }
}
