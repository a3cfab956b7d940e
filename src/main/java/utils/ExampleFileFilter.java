/*
 * Accepts directories and any file whose name ends in one of the given extensions, compared
 * without regard to case. The filter's name is the description, optionally followed by the list of
 * extensions.
 */
package utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by file name extensions.
 */
public class ExampleFileFilter extends FileFilter {
	private String[] exts;
	private String description;
	private boolean listInDescription = false;

	public ExampleFileFilter(String[] exts, String description) {
		this.exts = exts;
		this.description = description;
	}

	/** "description (*.a, *.b)" when b is true */
	public void setExtensionListInDescription(boolean b) {
		listInDescription = b;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String n = f.getName().toLowerCase();
		// The dot is added here, so exts hold bare extensions; "TXT" matches "data.txt" because
		// both sides are lowercased.
		for (String e : exts)
			if (n.endsWith("." + e.toLowerCase())) return true;
		return false;
	}

	public String getDescription() {
		if (!listInDescription) return description;
		String s = "";
		// For exts {"txt", "csv"} and "Data" this builds "Data (*.txt, *.csv)".
		for (String e : exts)
			s += (s.isEmpty() ? "" : ", ") + "*." + e;
		return description + " (" + s + ")";
	}
}
