/*
 * Holds the text, mnemonics and resource locations of the user interface as public static fields,
 * read directly by other classes. The fields are not final, so a value can be replaced at run time
 * before it is read.
 */
package elvimex;

import java.io.File;

/**
 * Strings, mnemonics and resource names of the user interface.
 */
public class cn {
  /**
   * Taken from the working directory when the class loads. It ends with a separator, so a file
   * name can be appended directly.
   */
  public static String resourceDirStr = System.getProperty("user.dir") + File.separator + "resources" + File.separator;
  public static String appPropertiesFilenameStr = "app.properties";

  /**
   * Both names come from Version.longName.
   */
  public static String berkeleyMadonnaStr = Version.longName;
  public static String appNameStr = Version.longName;

  /**
   * Names of the steps of a simplex fit.
   */
  public static String simplexInitializingStr = "Initializing simplex";
  public static String simplexReflectingStr = "Reflecting";
  public static String simplexExpandingStr = "Expanding";
  public static String simplexContractingStr = "Contracting";
  public static String simplexCollapsingStr = "Collapsing";
  public static String simplexFinishedStr = "Curve fit finished";
  public static String exFailParseError = "parse error";

  public static String errorStr = "Error";
  public static String datasetsStr = "Datasets";
  public static String cannotSaveDatasetStr = "Cannot save dataset";
  public static String saveDatasetStr = "Save Dataset";
  public static String saveTableAsStr = "Save Table As";
  /**
   * Ends with a space so that a file name can follow it.
   */
  public static String cannotOverwriteStr = "Cannot overwrite ";
  public static String overwriteStr = "Overwrite ";
  public static String removeDatasetWarnStr = "Discard the selected datasets?";
  public static String renameDatasetStr = "Rename Dataset";
  public static String importStr = "Import...";
  public static String createStr = "Create...";
  public static String renameStr = "Rename...";
  public static String exportStr = "Export...";
  public static String discardStr = "Discard";
  /**
   * Each mnemonic is the first letter of the matching label above, e.g. 'I' for importStr.
   */
  public static char importMnemonic = 'I';
  public static char createMnemonic = 'C';
  public static char renameMnemonic = 'R';
  public static char exportMnemonic = 'E';
  public static char discardMnemonic = 'D';
  public static char nameMnemonic = 'N';
  public static String cancelStr = "Cancel";
  public static String okStr = "OK";
  public static String nameStr = "Name";
  public static String valueStr = "Value";
  public static String originalStr = "Original";
  public static String emptyStr = "";
  public static String parametersStr = "Parameters";
  public static String runStr = "Run";
  public static String resetStr = "Reset";
  /**
   * ParameterSetsPanel.equationSetName copies this value when that class loads, so a later change
   * here does not reach it.
   */
  public static String equationsStr = "Equations";
  public static String untitledStr = "Untitled";
}
