package QuadeFen;

/******************************************************************************
*****                                                                    *****
*****                             NPC Class                              *****
*****                                                                    *****
******************************************************************************/
public class NPC
{    
///////////////////////////////////////////////////////////////////////////////
///  This function initializes Sms.
///  parms
///      TotalChannel        Total number of the Sms channel.
///      SmsInfo             Sms configuration string. 
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean InitSms(int TotalChannel,String SmsInfo) ;
    public native boolean ChangePinSms(String PinInfo,String SmsInfo) ;
///////////////////////////////////////////////////////////////////////////////
///  This function will send Sms.
///  parms
///      phone               message destination telephony number.
///      message             message text.
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean SendSms(String phone, String message) ;
//------------------------------------------------------------------------------
///////////////////////////////////////////////////////////////////////////////
///  This function terminates Sms.
///  parms 
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean TermSms() ;
//------------------------------------------------------------------------------
    public native boolean InitPager(String strScript);
///////////////////////////////////////////////////////////////////////////////
///  This function will send Pager.
///  parms
///      message             message text.
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean SendPager(String message) ;
///////////////////////////////////////////////////////////////////////////////
///  This function terminates Pager.
///  parms ：
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean TermPager() ;
//------------------------------------------------------------------------------
///////////////////////////////////////////////////////////////////////////////
///  This function will initilize Fax.
///  parms
///      CmdPipeLine         script to start fax manager.
///      TrapPipeLine        script to register Fax notification.
///      sBatchFileName      Log file name.
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean InitFax(String CmdPipeLine, String TrapPipeLine, String sBatchFileName);
///////////////////////////////////////////////////////////////////////////////
///  This function will send Fax.
///  parms ：
///      sFilePathName       full file name (with path path) to send out
///      sReportInfo         Information passing from Job
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean SendFax(String sFilePathName, String sReportInfo) ;
///////////////////////////////////////////////////////////////////////////////
///  This function terminates Fax.
///  parms 
///  return                  True or False.
///////////////////////////////////////////////////////////////////////////////
    public native boolean TermFax() ;
//------------------------------------------------------------------------------
    public native boolean DoBroadcast( String strIP, String strEvtMsg) ;
//-------------------------------------------------------------------------------
    static
    {
        System.loadLibrary("IFTNPC") ;
    };
//------------------------------------------------------------------------------
};
