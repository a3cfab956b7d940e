package utils;

import java.util.Comparator;

/**
 * Compares table cell strings as numbers, so that "10" sorts after "9"; text that is no number
 * sorts after the numbers, in text order.
 */
public class StringAsDoubleComparator implements Comparator<String> {
	public int compare(String a, String b) {
		Double da = toDouble(a), db = toDouble(b);
		if (da != null && db != null) return da.compareTo(db);
		if (da != null) return -1;
		if (db != null) return 1;
		return a.compareTo(b);
	}

	private static Double toDouble(String s) {
		try {
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
