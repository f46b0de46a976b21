package jalterix;

// The agent answered but refused the request, or has no such object
public class EIException extends Exception {
  public EIException(String msg) {
    super(msg);
  }
}
