/*
 * Keeps an object's raw bytes and reads or writes named fields through a name-to-{offset, length}
 * map. loadDef parses each definition resource once and caches it in the static defs shared by all
 * objects. Subclasses such as PAGE18 pass their definition name to the 4-argument constructor,
 * while the no-argument constructor leaves fields null, so every lookup on such an object throws.
 * source can be null until Device fills it.
 */
package jalterix.data;

import jalterix.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import tool.Tool;

// An object of a device's data: its bytes in source, read by the field names of its
// definition file (a resource beside this class: "name offset length" a line, # comments).
// type and index name it to the agent (Agent.OBJ_*).
public class EIObject {
  /**
   * Cache keyed by resource name; loadDef is synchronized, which guards it.
   */
  static HashMap defs = new HashMap();
  public byte[] source;
  public Device device;
  public int type;
  public int index;
  HashMap fields;

  public EIObject() {
  }

  public EIObject(byte[] data, int type, String defName, Device device) {
    source = data;
    this.type = type;
    this.device = device;
    fields = loadDef(defName);
  }

  public void setDevice(Device device) {
    this.device = device;
  }

  public int getIntValue(String name) {
    return (int) getLongValue(name);
  }

  public long getLongValue(String name) {
    int[] f = field(name);
    // Numeric fields read at most 8 little-endian bytes; getIntValue then keeps only the low 32
    // bits.
    return Tool.getLong(source, f[0], Math.min(f[1], 8));
  }

  public byte[] getByteValue(String name) {
    int[] f = field(name);
    return Tool.getByte(source, f[0], f[1]);
  }

  public void setValue(String name, long value) {
    int[] f = field(name);
    Tool.setValue(source, value, f[0], Math.min(f[1], 8));
  }

  // value cut or NUL padded to the field's length
  public void setValue(String name, byte[] value) {
    int[] f = field(name);
    for (int i = 0; i < f[1]; i++)
      source[f[0] + i] = i < value.length ? value[i] : 0;
  }

  protected String getStringValue(String name) {
    byte[] b = getByteValue(name);
    StringBuffer rc = new StringBuffer();
    // Stops at the first NUL and maps each byte to the char of the same value before trimming.
    for (int i = 0; i < b.length && b[i] != 0; i++)
      rc.append((char) (b[i] & 0xff));
    return rc.toString().trim();
  }

  int[] field(String name) {
    // Both the map keys and the lookup are lowercased, so field names ignore case.
    int[] f = fields == null ? null : (int[]) fields.get(name.toLowerCase());
    if (f == null)
      throw new IllegalArgumentException(getClass().getName() + " has no field " + name);
    return f;
  }

  static synchronized HashMap loadDef(String defName) {
    HashMap rc = (HashMap) defs.get(defName);
    if (rc != null)
      return rc;
    // The name has no leading slash, so it resolves inside the jalterix/data package.
    InputStream in = EIObject.class.getResourceAsStream(defName);
    if (in == null)
      throw new IllegalStateException("jalterix/data/" + defName + " not found");
    rc = new HashMap();
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
      String line;
      while ((line = r.readLine()) != null) {
        StringTokenizer t = new StringTokenizer(line);
        // Lines with fewer than three tokens or starting with # are skipped, and extra tokens are
        // ignored. A repeated name overwrites the earlier one. A bad number throws
        // NumberFormatException and nothing is cached.
        if (t.countTokens() < 3 || line.trim().startsWith("#"))
          continue;
        String name = t.nextToken().toLowerCase();
        int off = Integer.parseInt(t.nextToken());
        rc.put(name, new int[] {off, Integer.parseInt(t.nextToken())});
      }
      r.close();
    }
    catch (IOException e) {
      throw new IllegalStateException("jalterix/data/" + defName + ": " + e);
    }
    defs.put(defName, rc);
    return rc;
  }
}
