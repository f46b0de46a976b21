package jalterix;

// code 113: the connection to the agent is lost; 114: the agent pushed a device notification
public interface NotifyHandler {
  public void notifyCall(int code, int type, int deviceUID);
}
