package jalterix.data;

import jalterix.Agent;

// Configuration page 5.1 (24 bytes): redundancy configuration and slot
public class PAGE51 extends EIObject {
  public PAGE51() {
    super(null, Agent.OBJ_PAGE, "page51.def", null);
    index = 0x501;
  }
}
