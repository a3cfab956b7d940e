package utils;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field for a dataset name typed without its leading '#': blanks, '#' and parentheses,
 * which would break the dataset list's descriptions, are not taken.
 */
public class DatasetNameTextField extends JTextField {
	public DatasetNameTextField() {
		setDocument(new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str != null)
					super.insertString(offs, str.replaceAll("[\\s#()]", ""), a);
			}
		});
	}
}
