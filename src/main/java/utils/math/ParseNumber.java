package utils.math;

/**
 * Parses numbers that the user types.
 */
public class ParseNumber {
	/** a number such as "2.5", "-1e-3" or "3E4"; surrounding blanks are ignored */
	public static double parseDoubleValue(String s) throws NumberFormatException {
		return Double.parseDouble(s.trim());
	}
}
