package jaldero;

import java.util.zip.CRC32;

import tool.Tool;

// A received frame: 40-byte header, data from 40, CRC32 in the last 4 bytes
public class InputMessage {
  public byte[] msg;

  public InputMessage(byte[] buf, int len) {
    msg = Tool.getByte(buf, 0, len);
  }

  // 350 when the frame is well formed, 351 for a bad header, 352 for a bad CRC
  public int checkHeaderCRC() {
    if (msg.length < 44 || Tool.getInt(msg, 0, 2) != 44794 || Tool.getInt(msg, 2, 2) != 40)
      return 351;
    CRC32 crc = new CRC32();
    crc.update(msg, 0, msg.length - 4);
    if (crc.getValue() != Tool.getLong(msg, msg.length - 4, 4))
      return 352;
    return 350;
  }

  // 2: opcode, 16: reply data size the client accepts, 2048: password length
  public int getValue(int field) {
    switch (field) {
      case 2:
        return Tool.getInt(msg, 4, 2);
      case 16:
        return Tool.getInt(msg, 24, 4);
      case 2048:
        return Tool.getInt(msg, 48, 4);
      default:
        return 0;
    }
  }
}
