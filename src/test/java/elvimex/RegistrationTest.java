/*
 * Checks registration, the about text, update checks and beta expiry through the Help menu and the
 * version helper methods. help queues a menu click with invokeLater so a modal dialog cannot block
 * the caller, and TestApp.takeMessage then reads and closes the message that follows. Update
 * checks run on threads named CheckMadonnaVersion, which joinChecks waits for so a test starts and
 * ends with no check running. System properties and static version fields a test changes are put
 * back in finally blocks, because every test shares one application.
 */
package elvimex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import releasepage.ReleasePage;

class RegistrationTest {
  /**
   * Finds the item with this text in the Help menu and queues its click on the event thread,
   * returning at once.
   */
  static void help(String item) throws Exception {
    TestApp.edt(() -> {
      javax.swing.JMenuBar bar = ElviMex.app.getJMenuBar();
      for (int m = 0; m < bar.getMenuCount(); ++m)
        for (Component c : bar.getMenu(m).getMenuComponents())
          if (bar.getMenu(m).getText().equals("Help") && ((JMenuItem)c).getText().equals(item))
            javax.swing.SwingUtilities.invokeLater(((JMenuItem)c)::doClick);
    });
  }

  static <T> void all(Container c, Class<T> k, List<T> out) {
    for (Component x : c.getComponents()) {
      if (k.isInstance(x)) out.add(k.cast(x));
      if (x instanceof Container) all((Container)x, k, out);
    }
  }

  /**
   * Waits up to 20 s for each running update-check thread, then drains the event queue so any
   * message it posted is showing.
   */
  static void joinChecks() throws Exception {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("CheckMadonnaVersion")) t.join(20000);
    TestApp.edt(() -> {});
  }

  @Test
  void invalidRegistrationIsRefusedAndAboutTellsTheStatus() throws Exception {
    ElviMex app = TestApp.start();
    help("Register...");
    boolean[] done = { false };
    // The registration dialog is modal, so this polls every 100 ms, up to 50 times, for a showing
    // dialog with exactly two text fields, fills in name and number, and confirms through its
    // option pane.
    for (int i = 0; i < 50 && !done[0]; ++i) {
      Thread.sleep(100);
      TestApp.edt(() -> {
        for (Window w : Window.getWindows()) {
          List<JTextField> f = new ArrayList<>();
          List<JOptionPane> p = new ArrayList<>();
          if (w instanceof JDialog && w.isShowing()) { all((Container)w, JTextField.class, f); all((Container)w, JOptionPane.class, p); }
          if (f.size() == 2) {
            f.get(0).setText("A. User");
            f.get(1).setText("1234-5678-9012-3456-100");
            p.get(0).setValue(JOptionPane.OK_OPTION);
            done[0] = true;
          }
        }
      });
    }
    // The number is refused with a message, the status stays Unregistered, and no registration
    // file is written into the user folder.
    assertTrue(TestApp.takeMessage().contains("not a registration number"));
    assertEquals("Unregistered.", Registration.status(false));
    assertFalse(app.registration.isValid());
    assertFalse(new File(app.getUserMadonnaDir(), Registration.DEFAULT_FILE_NAME).exists());
    help("About");
    String about = TestApp.takeMessage();
    // The about text names the product and version and ends with the registration status.
    assertTrue(about.contains(Version.longName + " " + app.elviMexVersion) && about.endsWith("Unregistered."), about);
  }

  /** Help > Check for Updates... against a stand-in page offering latest (none: unreachable) */
  static String check(String latest) throws Exception {
    ElviMex app = TestApp.start();
    joinChecks();
    // Sets this build to 10.7.7 and clears the newer flag so each call starts from the same state.
    app.elviMexVersion = "10.7.7";
    app.newerVersionAvailable = false;
    ReleasePage page = latest == null ? null : ReleasePage.start(latest, "2020-01-01");
    String url = System.getProperty("elvimex.releaseUrl");
    // A null latest points the check at an unreachable local port instead of a page, to produce
    // the could-not-contact case.
    System.setProperty("elvimex.releaseUrl", page == null ? "http://127.0.0.1:1/notes.html" : page.url());
    try {
      help("Check for Updates...");
      return TestApp.takeMessage();
    } finally {
      joinChecks();
      System.setProperty("elvimex.releaseUrl", url);
      if (page != null) {
        page.stop();
        // The page records two requests, both with a user agent naming the product and version
        // 10.7.7.
        assertEquals(List.of(true, true), page.agents.stream().map(a -> a.startsWith(Version.longName + " 10.7.7 on ")).toList());
      }
      // No dialog may stay open after a check.
      for (Window w : Window.getWindows())
        assertFalse(w.isShowing() && w instanceof JDialog, "a dialog stays open");
    }
  }

  @Test
  void updateCheckTellsEachOutcome() throws Exception {
    // Same version says up to date; a newer patch offers it and sets the newer flag; a new major
    // names the new product version; an older page version marks this as a development build; no
    // page cannot be contacted.
    assertEquals("You are running the latest version (10.7.7).", check("10.7.7"));
    assertTrue(check("10.7.8").contains("version 10.7.8 is available"));
    assertTrue(ElviMex.app.newerVersionAvailable);
    assertTrue(check("11.0.1").contains(Version.longName + " 11 is now available"));
    assertTrue(check("10.7.6").contains("development version 10.7.7.  The latest version is 10.7.6."));
    assertTrue(check(null).startsWith("Could not contact"));
  }

  @Test
  void versionRules() {
    // isOldVersion is true when its first argument is newer than its second, including a longer
    // number with the same prefix; a suffix after an underscore on the second does not make the
    // first newer.
    assertTrue(CheckMadonnaVersion.isOldVersion("10.7.8", "10.7.7"));
    assertTrue(CheckMadonnaVersion.isOldVersion("10.7.7.1", "10.7.7"));
    assertFalse(CheckMadonnaVersion.isOldVersion("10.7.7", "10.7.7"));
    assertFalse(CheckMadonnaVersion.isOldVersion("10.7.7", "10.7.7_1"));
    // Cases for isPaidUpdate: 11.0.0 over 10.7.7 and 9.0 over 8.5 count, while 10.9.0 over 10.7.7
    // and 12.0 over 11.2 do not.
    assertTrue(CheckMadonnaVersion.isPaidUpdate("11.0.0", "10.7.7"));
    assertTrue(CheckMadonnaVersion.isPaidUpdate("9.0", "8.5"));
    assertFalse(CheckMadonnaVersion.isPaidUpdate("10.9.0", "10.7.7"));
    assertFalse(CheckMadonnaVersion.isPaidUpdate("12.0", "11.2"));
    // isDevelopmentVersion is true when the second argument is newer than the first, as 10.7.7
    // against 10.7.6.
    assertTrue(CheckMadonnaVersion.isDevelopmentVersion("10.7.6", "10.7.7"));
    assertFalse(CheckMadonnaVersion.isDevelopmentVersion("10.7.7", "10.7.7"));
    assertFalse(CheckMadonnaVersion.isDevelopmentVersion("10.8", "10.7.7"));
  }

  @Test
  void betaTellsItsExpiryAndPastItSavingIsRefused() throws Exception {
    ElviMex app = TestApp.start();
    joinChecks();
    Document doc = TestApp.newDocument("x = 1\n");
    String date = app.releaseDate;
    // A version with an underscore suffix is a beta whose age is taken from releaseDate in
    // MMddyyyy form; 10 days warns that it will expire, while 200 days says it has expired and
    // sets the expired flag.
    app.elviMexVersion = "10.7.7_1";
    app.newerVersionAvailable = false;
    try {
      for (int days : new int[] { 10, 200 }) {
        app.releaseDate = LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("MMddyyyy"));
        // The check runs on its own thread because it shows modal messages, which takeMessage
        // closes one at a time: first the expiry notice, then the version report.
        new Thread(() -> assertDoesNotThrow(() -> new CheckMadonnaVersion(false, false))).start();
        String notice = TestApp.takeMessage();
        assertTrue(notice.contains(days < 180 ? "will expire" : "has expired"), notice);
        assertEquals(days > 180, app.expired);
        // a beta always reports: the page offers 10.7.7, older than this beta
        assertTrue(TestApp.takeMessage().contains("development version 10.7.7_1"));
        joinChecks();
      }
      // Once expired, saving a document fails with a message about expiry.
      TestApp.edt(() -> assertFalse(doc.save()));
      assertTrue(TestApp.takeMessage().contains("expired"));
    } finally {
      app.elviMexVersion = "10.7.7";
      app.releaseDate = date;
      app.expired = false;
    }
  }

  @Test
  void appPropertiesAreRead() throws Exception {
    TestApp.start();
    Path dir = Files.createTempDirectory("res");
    // A resource folder whose properties file gives major 10, minor 8 and build 3, which join as
    // 10.8.3.
    Files.writeString(dir.resolve(cn.appPropertiesFilenameStr), "app.major=10\napp.minor=8\nbuild.number=3\n"
        + "app.name.short=Short\napp.name.long=Long Name\nbuild.date=02142026\nbuild.commit=abc1\n");
    // Keeps the static values that loading overwrites, so the finally block can put them back.
    String[] keep = { cn.resourceDirStr, Version.appVersion, Version.shortName, Version.longName, Version.releaseDate, Version.commit };
    cn.resourceDirStr = dir + File.separator;
    try {
      Version.loadAppProperties();
      assertEquals("10.8.3 Short Long Name 02142026 abc1", Version.appVersion + " " + Version.shortName + " "
          + Version.longName + " " + Version.releaseDate + " " + Version.commit);
    } finally {
      cn.resourceDirStr = keep[0];
      Version.appVersion = keep[1];
      Version.shortName = keep[2];
      Version.longName = keep[3];
      Version.releaseDate = keep[4];
      Version.commit = keep[5];
    }
  }
}
