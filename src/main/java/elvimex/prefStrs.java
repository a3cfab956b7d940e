/*
 * Names the groups and keys of the preferences as public static strings. Prefs joins a group and a
 * key with a dot, e.g. Parameters and Precision give "Parameters.Precision". One key name can
 * serve in several groups.
 */
package elvimex;

/**
 * Parts of the preference keys, joined as Group + "." + Key.
 */
public class prefStrs {
  public static String General = "General";
  public static String Graph = "Graph";
  public static String Table = "Table";
  public static String Parameters = "Parameters";

  public static String EquationsFontSize = "EquationsFontSize";
  public static String PlotImportedDataWithCircles = "PlotImportedDataWithCircles";
  public static String SplitMovableLegend = "SplitMovableLegend";
  public static String UseExponentialNotation = "UseExponentialNotation";
  public static String Precision = "Precision";
  public static String Background = "Background";
  public static String ShowOriginalValues = "ShowOriginalValues";
}
