package jalterix.data;

import jalterix.Agent;
import jalterix.Device;

import java.util.ArrayList;

// The device's lists of objects, fetched from the agent on each call
public class DataManager {
  public static final int CHANNELS = Agent.OBJ_CHANNEL;
  Device device;

  public DataManager(Device device) {
    this.device = device;
  }

  // CHANNELS: Channel objects; empty when the agent cannot be asked
  public ArrayList getEIObjects(int type) {
    ArrayList rc = new ArrayList();
    if (type != CHANNELS)
      return rc;
    try {
      byte[] data;
      for (int i = 0; (data = device.getObjectData(type, i)) != null; i++) {
        Channel chl = new Channel(data, device);
        chl.index = i;
        rc.add(chl);
      }
    }
    catch (Exception e) {
      rc.clear();
    }
    return rc;
  }
}
