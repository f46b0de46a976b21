/*
 * Stand-in for rath.msnm.msg.MimeMessage of the rath MSN Messenger library: a
 * message to send in a switchboard session (text, kind, font effect code).
 */
package rath.msnm.msg;

public class MimeMessage
{
    private final String message;
    private int kind;
    private String effectCode = "";

    public MimeMessage(String message)
    {
        this.message = message;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public void setEffectCode(String code)
    {
        effectCode = code;
    }

    /** The text, read by the stand-in SwitchboardSession when it delivers. */
    public String getMessage()
    {
        return message;
    }
}
