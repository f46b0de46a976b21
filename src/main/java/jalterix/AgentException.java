package jalterix;

// The agent could not be reached or did not answer
public class AgentException extends Exception {
  public AgentException(String msg) {
    super(msg);
  }
}
