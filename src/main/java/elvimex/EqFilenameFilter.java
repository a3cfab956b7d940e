package elvimex;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filter of the table export dialog: text files.
 */
public class EqFilenameFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    return name.endsWith(".txt");
  }
}
