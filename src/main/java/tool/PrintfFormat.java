package tool;

// C-style formatting of one value, e.g. new PrintfFormat("%02d").sprintf(7) gives "07"
public class PrintfFormat {
  String format;

  public PrintfFormat(String format) {
    this.format = format;
  }

  public String sprintf(int value) {
    return String.format(format, new Object[] { new Integer(value) });
  }
}
