/*
 * Checks on macOS whether Apple's Xcode command line tools are present and usable, and tells the
 * user through dialogs what to do when they are not. test first asks xcode-select for the install
 * path, offering installation if that fails, then runs clang --version; a failing compiler leads
 * to one of two messages depending on whether the path lies inside Xcode.app. Every check goes
 * through runOneArgCmd, which stores the command's output and exit status in static fields that
 * callers read right after, so calls must not overlap across threads.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

import elvimex.ElviMex;

public class XcodeTester {
	/**
	 * Exit status recorded when the process cannot be started or the wait is interrupted; being
	 * nonzero, checks against 0 treat it as failure.
	 */
	private static final int FAIL = Integer.MIN_VALUE;
	private static int exitCode;
	private static String output;
	private static String installDir;
	
	public static void test() {
		if (!isInstalled()) {
			promptToInstall();
		}
		if (!clangWorks()) {
			// installDir is still null here if isInstalled failed, which selects the command line
			// tools message.
			if (isXcodeAppDir(installDir)) {
				showXcodeUpdateMessage();
			} else {
				showCmdLineToolProblemMessage();
			}
	    }
	}
	
	public static void showCmdLineToolProblemMessage() {
		JOptionPane.showMessageDialog(
				ElviMex.app,
				"The Xcode command line tools appear to be installed, "
				+ "but they are not working.\n"
				+ "This is expected after macOS upgrades.\n"
				+ "You may need to install a newer version of tools from the App Store.\n"
				+ "If that does not work, install the full Xcode.app from the App Store\n"
				+ "and run it once to accept Apple's license.",
				"",
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showXcodeUpdateMessage() {
		JOptionPane.showMessageDialog(
				ElviMex.app,
				"Xcode.app appears to be installed, but is not working.\n"
				+ "This is expected if you upgraded macOS.\n"
				+ "You may need to install a newer version from the App Store\n"
				+ "and then run the Xcode app once to accept a license from Apple.",
				"",
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static void promptToInstall() {
		int ok = JOptionPane.showConfirmDialog(
				ElviMex.app,
				"Berkeley Madonna requires Apple's Xcode command line tools.\n"
						+ "Select OK to begin the installation from the App Store.",
				"",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		
		// Cancel or closing the dialog skips installation.
		if (ok!=JOptionPane.OK_OPTION) return;
		install();
	}
	
	public static void install() {
		runOneArgCmd("xcode-select", "--install");
	}

	public static boolean isInstalled() {
		runOneArgCmd("xcode-select", "-p");
		if (exitCode== 0) {
			// The path printed by xcode-select -p, trimmed of its trailing newline; it is kept
			// only when the command succeeds.
			installDir = output.trim();
		}
		return exitCode==0;
	}
	
	/** Make sure C compiler works. */
	public static boolean clangWorks() {
		runOneArgCmd("clang", "--version");
		return exitCode==0;
	}
	
	public static boolean isXcodeAppDir(String location) {
		return 	(location!=null) && location.contains("Xcode.app");
	}
	
	/** Run a command line command with only one argument. Save 
	 * output in static variables along with the exit status.
	 */
	public static void runOneArgCmd(String cmd, String opt1) {
		ProcessBuilder processBuilder = new ProcessBuilder();
		processBuilder.command(cmd, opt1);
		Process process = null;
		try {
			process = processBuilder.start();
			BufferedReader reader = 
	                new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Reset before reading, so after a failure it holds only what was read before the
			// error.
			output = "";
			String line;
			// Only standard output is captured; standard error is never read.
			while ((line = reader.readLine()) != null) {
				output = output + line + "\n";
			}
			// Waits for the exit status only after standard output reaches its end.
			exitCode = process.waitFor();	
		} catch (IOException | InterruptedException e) {
			exitCode = FAIL;
		} finally {
			// closes the process's streams (and ends it, after a read error)
			if (process != null) process.destroy();
		}
	}
	
	/**
	 * Runs each check and dialog in turn, printing the stored status and output, for manual
	 * testing.
	 */
	private static void debug() {
		System.out.println("Testing XcodeTester class.");
		isInstalled();
		System.out.println("isInstalled? : "+exitCode+", "+output);
		clangWorks();
		System.out.println("clangWorks? : "+exitCode+", "+output);
		System.out.println("App? : "+isXcodeAppDir(installDir));
		promptToInstall();
		System.out.println("install process : "+exitCode+", "+output);
		showXcodeUpdateMessage();
		showCmdLineToolProblemMessage();
	}

	/** For debug/test only. */
	public static void main(String[] args) {debug();}
}
