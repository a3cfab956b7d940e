package utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/** Renderer which will print default value in a 
    different color from others, and show selected 
    value with a check mark. Works for ComboBox and
    its popup menu. When the selected value is not the
    default one, the JComboBox shows it in italics
    prefixed with '*', and the popup menu shows '\u2713'
    by the selected value.
    Optionally also show non-default values in popup
    menu with a different color.
*/
public class DefaultComboBoxRenderer extends DefaultListCellRenderer {
	private int defaultIndex = 0;
	private Color defaultColor = Color.BLUE;
	private Color otherColor = Color.BLACK;
	private JComboBox jb;
	
	public void setDefaultColor(Color c) {
		defaultColor = c;
	}
	
	public void setOtherColor(Color c) {
		otherColor = c;
	}
	
	public void setDefaultIndex(int i) {
		defaultIndex = i;
	}
	
	public void setComboBox(JComboBox jb) {
		this.jb = jb;
	}
	
	@Override public Component getListCellRendererComponent(
	        JList<?> list,
	        Object value,
	        int index,
	        boolean isSelected,
	        boolean cellHasFocus) {
		String check = "  \u2713 \u2006";
		String space = "      ";
		String star = "* ";
	    JLabel label = (JLabel) super.getListCellRendererComponent(
	    		list, value, index, isSelected, cellHasFocus);
	    if (value==null)
	    	return label;
	    // setComboBox must be called before the first render, because the check mark and star
	    // depend on the box's current selection.
	    int selectedIndex = jb.getSelectedIndex();
	    String text = label.getText();
	    // Strips any check mark or padding at the start of the text, so the closed box never shows
	    // menu-row prefixes.
	    if (index<0) {  // Update the JComboBox itself, not the menu list.
	    	if (text.startsWith(check))
	    		text = text.substring(check.length());
	    	if (text.startsWith(space))
	    		text = text.substring(space.length());
	    	if (selectedIndex!=defaultIndex) {
	    		// Star is added only once, even if the text already starts with it.
	    		if (!text.startsWith(star))
	    			text = star+text;
	    		label.setText(text);
	    		label.setFont(label.getFont().deriveFont(Font.ITALIC));
	    	}
	    } else {  // update the menu list
	    	if (text.startsWith(check) && index!=selectedIndex)
	    		text = text.substring(check.length());
	    	// Unselected rows get blank padding so their text lines up with the checked row.
	    	label.setText(index==selectedIndex ? check+text : space+text);
	    	// Color follows defaultIndex, not the selection.
	    	label.setForeground(index==defaultIndex ? defaultColor:otherColor);
	    }
	    return label;
	  }
}
