package jalterix.data;

import jalterix.Agent;
import jalterix.Device;

// The status of the enclosure's peripheral devices (fans, power supplies, temperature, UPS)
public class PeripheralDeviceStatus extends EIObject {
  public PeripheralDeviceStatus(byte[] data, Device device) {
    super(data, Agent.OBJ_PERIPHERAL, "peripheral.def", device);
  }
}
