package utils;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/** Opens a web address in the system's web browser. */
public class BrowserLaunch {

	/** opens url through java.awt.Desktop when it can browse, else through the system's command */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			if (os.startsWith("mac"))
				new ProcessBuilder("open", url).start();
			else if (os.startsWith("windows"))
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			else
				new ProcessBuilder("xdg-open", url).start();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Cannot open a web browser for " + url + ":\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
