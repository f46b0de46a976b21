/*
 * Encodes bytes as standard padded Base64, returned as characters.
 */
package tool;

public class Base64 {
  public static char[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
  }
}
