/*
 * Every multi-byte value is little-endian, low byte first: getLong on bytes 0x34, 0x12 with len 2
 * gives 0x1234. The read methods take offset and length, and setValue writes the same layout back.
 */
package tool;

import java.net.InetAddress;

// Little-endian byte helpers shared by the proxy agent, the services and jalterix
public class Tool {

  public static int getInt(byte[] data, int offset, int len) {
    // Casting keeps the low 32 bits, so 4 bytes with the top bit set give a negative int, while
    // getLong stays positive.
    return (int) getLong(data, offset, len);
  }

  public static long getLong(byte[] data, int offset, int len) {
    long rc = 0;
    // Starts at the highest byte so each shift moves earlier bytes toward the top.
    for (int i = len - 1; i >= 0; i--) {
      rc = (rc << 8) | (data[offset + i] & 0xff);
    }
    return rc;
  }

  public static void setValue(byte[] data, long value, int offset, int len) {
    for (int i = 0; i < len; i++) {
      // Only the low len bytes are written: 0x12345 in 2 bytes gives 0x45, 0x23.
      data[offset + i] = (byte) (value & 0xff);
      value >>= 8;
    }
  }

  public static void setValue(byte[] data, byte[] value, int offset, int len) {
    System.arraycopy(value, 0, data, offset, len);
  }

  public static byte[] getByte(byte[] data, int offset, int len) {
    byte[] rc = new byte[len];
    System.arraycopy(data, offset, rc, 0, len);
    return rc;
  }

  // the bytes of data that follow its first count bytes
  public static byte[] shiftByte(byte[] data, int count) {
    return getByte(data, count, data.length - count);
  }

  public static String getIPString(byte[] data, int offset) {
    return (data[offset] & 0xff) + "." + (data[offset + 1] & 0xff) + "."
        + (data[offset + 2] & 0xff) + "." + (data[offset + 3] & 0xff);
  }

  public static byte[] getIpByte(String ip) {
    try {
      return InetAddress.getByName(ip).getAddress();
    }
    catch (Exception e) {
      // A name that cannot be resolved yields 4 zero bytes instead of an exception.
      return new byte[4];
    }
  }

  public static void printHexBytes(byte[] data) {
    printHexBytes(data, "");
  }

  public static void printHexBytes(byte[] data, String label) {
    StringBuffer buf = new StringBuffer(label);
    for (int i = 0; i < data.length; i++) {
      if (i % 16 == 0)
        buf.append("\n");
      // OR with 0x100 and dropping the first digit keeps two digits per byte.
      buf.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1)).append(' ');
    }
    System.out.println(buf);
  }
}
