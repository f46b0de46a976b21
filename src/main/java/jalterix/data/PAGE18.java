/*
 * Reads the model and controller names of configuration page 1.8; Device finds it by index 0x108.
 */
package jalterix.data;

import jalterix.Agent;

// Configuration page 1.8 (108 bytes): the controller's identity
public class PAGE18 extends EIObject {
  public PAGE18() {
    super(null, Agent.OBJ_PAGE, "page18.def", null);
    index = 0x108;
  }

  public String getModelName() {
    return getStringValue("ModelName");
  }

  public String getControllerName() {
    return getStringValue("ControllerName");
  }
}
