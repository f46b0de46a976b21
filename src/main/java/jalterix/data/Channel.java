/*
 * Wraps one channel's raw byte record from a device and exposes its fields through named lookups
 * on the inherited getIntValue, getByteValue and getLongValue. Most getters return one field as
 * is; others decode fields into text (mode, link speed, MAC, dotted IPv4) or derive values such as
 * a host ID list from a bitmap. getCurrentNetXferSpeed consults the device's other channels
 * through its data manager, while the host identifier and setter methods delegate to the device.
 */
package jalterix.data;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;

import tool.Tool;

public class Channel extends EIObject {
  public static final int MAX = 0;
  public static final int MIN = 1;
  public static final int DEFAULT = 2;
  public static final int CURRENT = 3;
  /**
   * Channel type codes compared with getChannelType; Network is checked in getCurrentNetXferSpeed
   * and FIBER in the host ID methods.
   */
  public static int SCSI = 0;
  public static int PCI = 1;
  public static int FIBER = 2;
  public static int PATA = 3;
  public static int SATA = 4;
  public static int Network = 0x11;
  /**
   * DRIVE and HOST match bit 0 of the mode flags, the value getDriveHostMode returns.
   */
  public static int DRIVE = 0;
  public static int HOST = 1;
  public static int RCC = 512;

  /**
   * Hands the raw bytes, the channel object kind and the definition name to the superclass, which
   * the named field lookups below rely on.
   */
  public Channel (byte data[], Device device) {
    super (data, Agent.OBJ_CHANNEL, "channel.def", device);
  }

  public int getChannelMode () {
    return getIntValue ("channelmodeflags");
  }

  public String getChannelModeString () {
    int mode = getChannelMode ();
    String strMode = "";

    // Only the four exact flag values below get a name; any other combination, e.g. 0x2001, falls
    // to Unknow.
    switch (mode) {
      case 0x0000:
        strMode = "Drive";
        break;

      case 0x0001:
        strMode = "Host";
        break;

      case 0x0200:
        strMode = "Drive+RCC";
        break;

      case 0x0201:
        strMode = "RCC";
        break;

      default:
        strMode = "Unknow";
        break;
    }

    return strMode;
  }

  public int getChannelType () {
    return getIntValue ("channeltype");
  }

  // Only NIC using and read by Host only
  public int getCurrentNetXferSpeed () {
    int mode = getChannelMode ();

    // Masking with 0x0201 keeps bit 0 and bit 9; only a plain host channel (result 0x0001) of
    // Network type reports a speed, every other channel returns 0.
    if (((mode & 0x0201) == 0x0001) && (getChannelType () == Network)) {
      Channel drive = null;
      // Looks for the drive-side partner: a Network channel with the same logical number whose
      // masked mode is 0x0000; the first match wins and its speed is returned, otherwise this
      // channel's own field.
      ArrayList chls = device.dataManager.getEIObjects (DataManager.CHANNELS);
      for (int i = 0; i < chls.size (); i++) {
        Channel chl = (Channel)chls.get (i);
        if (chl.getLogicalChannelNumber () == getLogicalChannelNumber () &&
            (chl.getChannelMode () & 0x0201) == 0x0000 &&
            chl.getChannelType () == Network) {
          drive = chl;
          break;
        }
      }

      if (drive != null) {
        return drive.getIntValue ("CurrentNegotiatedTransferSpeed");
      }
      else {
        return getIntValue ("CurrentNegotiatedTransferSpeed");
      }

    }
    else {
      return 0;
    }
  }

  public String getCurrentTransferSpeed () {
    String rc = "";

    // Codes not listed here, e.g. 5, leave the result as the empty string.
    switch (getIntValue ("CurrentNegotiatedTransferSpeed")) {
      case 0:
        rc = "Link not detected";
        break;

      case 1:
        rc = "Link detected - currently negotiating";
        break;

      case 2:
        rc = "10Mb, half-duplex";
        break;

      case 3:
        rc = "100Mb, half-duplex";
        break;

      case 4:
        rc = "1Gb, half-duplex";
        break;

      case 8:
        rc = "10Mb, full-duplex";
        break;

      case 9:
        rc = "100Mb, full-duplex";
        break;

      case 10:
        rc = "1Gb, full-duplex";
        break;

      case 0xff:
        rc = "Link detected but negotiation failed";
        break;
    }

    return rc;
  }

  public int getCurrentXferClock () {
    return getIntValue ("CurrentSync.TransferPeriod");
  }

  public int getCurrentXferOffset () {
    return getIntValue ("CurrentSync.TransferOffset");
  }

  public int getCurrentXferWidth () {
    return getIntValue ("CurrentDataTransferWidthIndex");
  }

  public int getDefaultTagCount () {
    return getIntValue ("DefaultTagCount");
  }

  public int getDefaultXferClock () {
    return getIntValue ("DefaultSync.TransferPeriod");
  }

  public int getDefaultXferOffset () {
    return getIntValue ("DefaultSync.TransferOffset");
  }

  public int getDefaultXferWidth () {
    return getIntValue ("DefaultDataTransferWidthIndex");
  }

  public int getDriveHostMode () {
    return (getIntValue ("channelmodeflags") & 1);
  }

  public int getDriveId (boolean isPrimary) {
    int id = 0;

    if (isPrimary) {
      id = getIntValue ("PrimaryControllerDrive-sideChannelSCSIID");
    }
    else {
      id = getIntValue ("SecondaryControllerDrive-sideSCSIID");
    }

    return id;
  }

  public int getFiberHostIDBase () {
    int base = 0;

    // Only FIBER channels have a base: the field is shifted right 5 bits and scaled by 16, so a
    // raw 0x40 becomes 2 and then 32; other types give 0.
    if (getChannelType () == FIBER) {
      base = getIntValue ("FibreHostChannelIDBase");
      base >>= 5;
      base *= 16;
    }

    return base;
  }

  public int getFibreConnectionMode () {
    // Returns the masked bit itself, so the result is 0x2000 or 0, not 1.
    return getIntValue ("channelmodeflags") & 0x2000;
  }

  /**
   * Decodes two bitmap bytes into IDs, bytes 0 and 1 for the primary and 2 and 3 for the
   * secondary; bit i of the p-th byte yields i + 8 * p + base, so a primary bitmap of 0x05, 0x01
   * with base 0 gives 0, 2, 8.
   */
  public int[] getHostIdList (boolean isPrimary) {
    ArrayList list = new ArrayList ();
    int base = 0;

    // if fibre, get base
    if ((getChannelType () & 0x003F) == FIBER) {
      base = getFiberHostIDBase ();
    }

    byte bitmap[] = getByteValue ("ChannelSCSIIDBitmap");
    int start = 0;

    if (!isPrimary) {
      start = 2;
    }

    int end = 2;

    for (int p = 0; p < end; p++) {
      byte temp = bitmap[start];

      for (int i = 0; i < 8; i++) {
        if ( (temp & 0x01) == 1) {
          Integer in = new Integer ( (i + p * 8 + base));
          list.add (in);
        }

        // Shifting brings the next bit into position 0; only bit 0 is tested each pass, so the
        // sign fill of a negative byte does not change the eight results.
        temp >>= 1;
      }

      start++;
    }

    int rc[] = new int[list.size ()];

    for (int i = 0; i < list.size () ; i++) {
      rc[i] = ( (Integer) list.get (i)).intValue ();
    }

    return rc;
  }

  public long getIDBitmap () {
    return getLongValue ("ChannelSCSIIDBitmap");
  }

  public long getIDBitmapScan () {
    return getLongValue ("BitmapofSCSIIDswhicharenottobescannedbyFW");
  }

  public int getIPAssignMechs () {
    return getIntValue ("SupportedDynamicIPAssignmentMechanisms");
  }

  // return ip+mask+gateway
  public byte[] getIPEntry (ArrayList mechList) {
    byte rc[] = null;
    int len = 0;
    int off = 0;

    // The dynamic list wins when its length is positive: each mechanism code, read one byte wide
    // from source, is appended to the caller's mechList, and the dynamically assigned address list
    // is returned.
    if ( (len = getIntValue ("DynamicIPAssignmentMechanismListLength")) > 0) {
      off = getIntValue ("DynamicIPAssignmentMechanismListOffset");

      for (int i = 0; i < len; i++) {
        mechList.add (new Integer (Tool.getInt (source, off + i, 1)));
      }

      len = getIntValue ("Dynamically-assignedIPAddressListLength");
      off = getIntValue ("Dynamically-assignedIPAddressListOffset");
      rc = Tool.getByte (source, off, len);
    }
    else if ( (len = getIntValue ("StaticIPAddressEntryListLength")) > 0) {
      off = getIntValue ("StaticIPAddressEntryListOffset");
      len = getIntValue ("StaticIPAddressEntryListLength");
      rc = Tool.getByte (source, off, len);
    }
    else {
      // With neither list present, 12 zero bytes are returned, enough for the IP, mask and gateway
      // offsets, so each string getter yields 0.0.0.0.
      rc = new byte[12];
    }

    return rc;
  }

  /**
   * These getters read the entry as IP at byte 0, mask at byte 4 and gateway at byte 8, four bytes
   * each.
   */
  public String getIPGateString (byte ipEntry[]) {
    return toIPFormat (ipEntry, 8);
  }

  public String getIPMaskString (byte ipEntry[]) {
    return toIPFormat (ipEntry, 4);
  }

  public String getIPString (byte ipEntry[]) {
    return toIPFormat (ipEntry, 0);
  }

  public int getLogicalChannelNumber () {
    return getIntValue ("logicalchannelnumber");
  }

  public String getMacHexString () {
    StringBuffer rc = new StringBuffer ();

    byte mac[] = getByteValue ("chipmacaddress");

    // Prints six bytes as two uppercase hex digits each with no separators, e.g. 0x0A, 0xFF gives
    // 0AFF; splitting out the high nibble keeps a leading zero.
    for (int i = 0; i < 6; i++) {
      rc.append (Integer.toHexString ( (mac[i] & 0xF0) >> 4));
      rc.append (Integer.toHexString (mac[i] & 0x0F));
    }

    return rc.toString ().toUpperCase ();
  }

  public int getMaxSupportLun () {
    return getIntValue ("MaxSupportedSCSILUNperID");
  }

  public int getMaxSupportSCSIID () {
    return getIntValue ("MaxSupportedSCSIID");
  }

  public int getMaxTagCount () {
    return getIntValue ("MaximumTagCount");
  }

  public int getMaxXferClock () {
    return getIntValue ("MaximumSync.TransferPeriod");
  }

  public int getMaxXferOffset () {
    return getIntValue ("MaximumSync.TransferOffset");
  }

  public int getMaxXferWidth () {
    return getIntValue ("MaximumDataTransferWidthIndex");
  }

  public int getMinXferClock () {
    return getIntValue ("MininumSync.TransferPeriod");
  }

  public int getMinXferOffset () {
    return getIntValue ("MininumSync.TransferOffset");
  }

  public int getMinXferWidth () {
    return getIntValue ("MinimumDataTransferWidthIndex");
  }

  public int getNetChannelMode () {
    return getIntValue ("netchannelmodeflags") & 1;
  }

  public int getPhysicalChannelNumber () {
    return getIntValue ("physicalchannelnumber");
  }

  public int getSupportTransferSpeed () {
    return getIntValue ("SupportedTransferSpeed");
  }

  public boolean getTerminatorEnable () {
    // Bit 1 (value 2) of the flags field decides the result.
    int flags = getIntValue ("ChannelModeFlags");
    return (flags & 2) > 0;
  }

  public String getWwnn () {
    String wwnn = "";

    // Takes column 1 of the first identifier row from the device; a null result or any exception
    // yields the empty string.
    try {
      String ids[][] = device.getHostIdentifier (getLogicalChannelNumber (), 1);

      if (ids != null) {
        wwnn = ids[0][1];
      }
    }
    catch (Exception ex) {}

    return wwnn;
  }

  public String getWwpn () {
    String wwpn = "";

    // Same lookup as getWwnn, but takes column 2 of the first row.
    try {
      String ids[][] = device.getHostIdentifier (getLogicalChannelNumber (), 1);

      if (ids != null) {
        wwpn = ids[0][2];
      }
    }
    catch (Exception ex) {}

    return wwpn;
  }

  public void setChannelParameter (int index, int len, int value) throws
      AgentException, EIException {

    // Changes go through the device rather than this object's own bytes.
    device.setChannelParameter (this, index, len, value);
  }

  public void setScsiId (int primary[], int secondary[]) throws AgentException,
      EIException {
    device.setChannelScsiIds (this, primary, secondary);
  }

  private String toIPFormat (byte ipEntry[], int offset) {
    if (ipEntry == null || ipEntry.length == 0) {
      return "";
    }
    else {
      StringBuffer buf = new StringBuffer ();

      for (int i = 0; i < 4; i++) {
        buf.append (Integer.toString ( (ipEntry[i + offset] & 0xFF)));

        if (i != 3) {
          buf.append (".");
        }
      }

      return buf.toString ();
    }
  }

  /**
   * Shows the numeric logical and physical numbers, type and mode, e.g.
   * Channel(L:0,P:1,type:17,mode:1).
   */
  public String toString () {
    StringBuffer rc = new StringBuffer ();
    rc.append ("Channel(");
    rc.append ("L:").append (getLogicalChannelNumber ());
    rc.append (",P:").append (getPhysicalChannelNumber ());
    rc.append (",type:").append (getChannelType ());
    rc.append (",mode:").append (getChannelMode ());
    rc.append (")");
    return rc.toString ();
  }
}
