package registration;

/**
 * Helpers for registration numbers that expire.
 */
public class RegNum {
	/** how many years ahead an expiry date is tried */
	public static int max_years = 3;

	/** the suffix appended to the product name for a number that expires at month/year */
	public static String formatExpiry(int month, int year) {
		return String.format(" %02d/%04d", month, year);
	}
}
