package elvimex;

import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import utils.BrowserLaunch;
import utils.ProgressInfo;
import utils.Talker;

//
// class CheckMadonnaVersion
//
// Runs as a separate thread and checks the release page for the
// latest version available for this operating system. The version
// found there is compared with the running version, and the user is
// told about a newer, paid or development version as appropriate.
// The "already up to date" message is only shown when alwaysReport is set.
public class CheckMadonnaVersion extends JPanel
implements Runnable, PropertyChangeListener {

    ElviMex app = ElviMex.app;

    boolean alwaysReport,showProgressBar;
    ProgressMonitor pm;
    String latestStr = "";
    String releasedate, downloadurl, installerfilename;
    Task task;
    private final long releaseCandidateDays = 21; // consider the new version a release candidate for 21 days after release

    public CheckMadonnaVersion(boolean alwaysReport, boolean showProgressBar)
    throws MalformedURLException,IOException {
        this.alwaysReport=alwaysReport;
        this.showProgressBar=showProgressBar;
        if (app.isBeta()) {
            checkBetaExpired();
            this.alwaysReport=true;
            this.showProgressBar=true;
        }
        Thread checkMadonnaThread =
            new Thread(this, "CheckMadonnaVersion");
        checkMadonnaThread.setPriority(Thread.MIN_PRIORITY);
        checkMadonnaThread.start();
    }

    /**
     * main method to allow isolated testing of CheckMadonnaVersion
     * @param args (command line arguments)
     */
    public static void main(String[] args) {}

    private int majorVersion(String version) {
        return Integer.parseInt(version.substring(0,version.indexOf('.')));
    }
    
    public boolean isPaidUpdate(String latest) {
        return isPaidUpdate(latest,app.elviMexVersion);
    }
    
    public boolean isOldVersion(String latest) {
        return isOldVersion(latest,app.elviMexVersion);
    }

    public static boolean isPaidUpdate (String latest, String current) {
        StringTokenizer curr = new StringTokenizer(current,"._");
        StringTokenizer late = new StringTokenizer(latest,"._");
        if (curr.hasMoreTokens() && late.hasMoreTokens()) {
            int ci = Integer.parseInt(curr.nextToken());
            int li = Integer.parseInt(late.nextToken());
            if (ci < 11 && li >=11) return true;
            if (ci < 9 && li >= 9) return true;
        }
        return false;
    }
    
    public static boolean isOldVersion (String latest, String current) {
        StringTokenizer curr = new StringTokenizer(current,"._");
        StringTokenizer late = new StringTokenizer(latest,"._");
        while (curr.hasMoreTokens() && late.hasMoreTokens()) {
            int ci = Integer.parseInt(curr.nextToken());
            int li = Integer.parseInt(late.nextToken());
            if (ci < li) return true;
            if (ci > li) return false;
        }
        if (late.hasMoreTokens()) return true;
        return false;
    }

    public boolean isCurrentVersion(String latest) {
            return latest.equals(app.elviMexVersion);
    }
    
    public static boolean isDevelopmentVersion (String latest, String current) {
        return (!latest.equals(current) && !isOldVersion(latest, current));
    }
    
    public boolean isDevelopmentVersion (String latest) {
        return isDevelopmentVersion(latest, app.elviMexVersion);
    }
    
    // we consider the new release a "release candidate" if
    // it is still within releaseCandidateDays days after its release date
    public boolean isReleaseCandidate() {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
            ZonedDateTime zonedNewRelease = ZonedDateTime.parse(releasedate.trim() + " 00:00:00 America/Los_Angeles",formatter);
            ZonedDateTime zonedNow = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
            return (zonedNewRelease.plusDays(releaseCandidateDays).isAfter(zonedNow));
        } catch (Exception e) {
            return false;
        }
    } 

	private void checkBetaExpired() {
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
		String str = "This is beta version "+app.elviMexVersion+" of Berkeley Madonna.\n";
		Calendar nowCal = Calendar.getInstance();
		int nowYear = nowCal.get(Calendar.YEAR);
		int nowMonth = nowCal.get(Calendar.MONTH) + 1;
		int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
		Date nowDate = nowCal.getTime();
		
		int versionMonth = Integer.parseInt(app.releaseDate.substring(0,2)) - 1;
		int versionDay = Integer.parseInt(app.releaseDate.substring(2,4));
		int versionYear =  Integer.parseInt(app.releaseDate.substring(4));
		Calendar releaseCal = Calendar.getInstance();
		releaseCal.clear();  // need to clear, so default time doesn't interfere later
		releaseCal.set(Calendar.YEAR, versionYear);
		releaseCal.set(Calendar.MONTH, versionMonth);
		releaseCal.set(Calendar.DAY_OF_MONTH, versionDay);
		Date releaseDate = releaseCal.getTime();
        str += "This version was released on " + dateFormatter.format(releaseDate) + "\n";
		
		Calendar expireCal = Calendar.getInstance();
		expireCal.set(Calendar.YEAR, versionYear);
		expireCal.set(Calendar.MONTH, versionMonth);
		expireCal.set(Calendar.DAY_OF_MONTH, versionDay);
		expireCal.add(Calendar.DATE,180);
		Date expireDate = expireCal.getTime();
		if (nowCal.after(expireCal)) {
            str += "<HTML><FONT COLOR=\"#FF0000\">";
            str += "This version has expired. File saving will be prohibited.</FONT></HTML>\n";
			app.expired = true;
		} else {
			str += "This version will expire on " + dateFormatter.format(expireDate) + "\n";
		}
        String title = "Berkeley Madonna beta version "+app.elviMexVersion;
        JOptionPane.showMessageDialog(this, str, title, javax.swing.JOptionPane.INFORMATION_MESSAGE);
	}

    // the main thread run for checking current Madonna version
    // against the version on the release page
    @Override
    public void run() {
        ProgressInfo pi=null;
        try{
            if (showProgressBar) {
                pi = new ProgressInfo();
                pi.showDialog(ElviMex.app, "Checking for newer version...",
                    "Stop", "Are you sure?", 0, 0, true, false);
                pi.setText("Checking www.vendor-site.example...");
            }

            //send JMad user-agent, if they have entered registration info, send name / number / InstallID to server

            String host = System.getProperty("os.name") + " " + System.getProperty("os.version") +
                " (" + System.getProperty("os.arch") + ")";
            // agent = "Berkeley Madonna 14.0.1 on OS X (x86)"
            String agent = "Berkeley Madonna " + ElviMex.app.elviMexVersion + " on " + host;
            String jmadReleaseUrl = System.getProperty("elvimex.releaseUrl", "https://www.vendor-site.example/release/notes.html");
            String officialSiteURL = "https://www.vendor-site.example";
            String officialSiteShortName = "www.vendor-site.example";
            if (this.app.registration.isValid()) { // just detect Registered users
                String encodeRegistration=Base64.getEncoder().encodeToString((this.app.registration.getUserName() + ":" +
                    this.app.registration.getNumber() + ":" + this.app.registration.getInstallationID()).getBytes());
                jmadReleaseUrl += "?q=" + encodeRegistration;
            }
            Talker talker = new Talker(jmadReleaseUrl);
            talker.setUserAgent(agent);
            String jmadReleaseStr = talker.getFile();
            StringTokenizer st = new StringTokenizer(jmadReleaseStr, "\n");
            String myOs = "";     
            if (ElviMex.isRunningOnMac()) myOs = "Mac";
            else if (ElviMex.isRunningOnLinux()) myOs = "Linux";
            else if (ElviMex.isRunningOnWindows()) myOs = "Windows";
            else { // this shouldn't happen, but just in case...
                String os_name = System.getProperty("os.name");
                JOptionPane.showMessageDialog(null, "Unknown operating system: " + os_name, cn.errorStr, JOptionPane.ERROR_MESSAGE);
            }
            URL bmsite = new URI(jmadReleaseUrl).toURL();
            URLConnection connection = bmsite.openConnection();
            // tell server that this is Berkeley Madonna aka ElviMex, like "Berkeley Madonna 14.0.1 on OS X (x86)"
            connection.addRequestProperty("User-Agent", agent);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                String inputLine;
                while (((inputLine = in.readLine()) != null) &&
                    !inputLine.contains("Download " + myOs)) {};
                if (inputLine != null) {
                    // get the new release date (none when its closing comment is missing)
                    String tmp = inputLine.substring(inputLine.indexOf("releasedate=") + 12);
                    releasedate = tmp.substring(0, Math.max(0, tmp.indexOf("-->"))).trim();
                    // get the new release download URL
                    tmp = inputLine.substring(inputLine.indexOf("<a href=") + 8);
                    downloadurl = tmp.substring(0, Math.max(0, tmp.indexOf(">"))).replaceAll("^\"|\"$", ""); // remove any quotes
                    // get the name of the new installer file to be downloaded
                    installerfilename = downloadurl.substring(downloadurl.lastIndexOf("/") + 1);
                }
            } finally {
                in.close();
            }
            
            //read the release notes, find the download link for this OS, and use it to get the standard download number format
            boolean foundLatestStr = false;
            boolean done = false;
            while (!done) {
                String line = null;
                if (st.hasMoreTokens()) {
                    line = st.nextToken();
                }
                if (line == null) {
                    done = true;
                } else {
                    if (line.contains("Download " + myOs)) {
                        //the url will be in format like
                        //"https://www.vendor-site.example/installers/BerkeleyMadonna-14.4.1_mac.zip">Download MacOS version</a>"
                        //so aim to find the X.Y.Z version number in the text
                        String tag = "BerkeleyMadonna-";
                        int startIdx = line.indexOf(tag);
                        if (startIdx > 0) {
                            startIdx += tag.length();
                            int endIdx = startIdx + 1;
                            boolean found = false;
                            while (!found && (endIdx < line.length())) {
                                char ch = line.charAt(endIdx);
                                if (Character.isDigit(ch) || ch == '_' || ch == '.') {
                                    endIdx++;
                                } else {
                                    found = true;
                                }
                            }
                            // the '_' or '.' that joins the system's suffix, as in "14.4.1_mac", is not part of it
                            while (endIdx > startIdx && !Character.isDigit(line.charAt(endIdx - 1))) endIdx--;
                            latestStr = line.substring(startIdx, endIdx);
                            foundLatestStr = true;
                        }
                        done = true;
                    }
                }
            }

            // now, if we found the version str, check for updates...
            if (foundLatestStr) {

                if (showProgressBar && pi!=null) pi.hideDialog();
                if (isCurrentVersion(latestStr) && alwaysReport) {
                    // this only happens when user explicitly chooses "check version" from menu
                    JOptionPane.showMessageDialog(this.app, "You are running the latest version (" + app.elviMexVersion + ").");
                } else if (isPaidUpdate(latestStr)) {                    
                    app.newerVersionAvailable = true;
                    Object[] options = { "Yes" };
                    String str = "You are running Berkeley Madonna "+majorVersion(app.elviMexVersion)+".\n";
                    if (isReleaseCandidate()) {
                        str += "An early test version of Berkeley Madonna " + majorVersion(latestStr) + " is available.\n";
                        str += "Would you like to learn more about our next major release?";                   
                        int n = JOptionPane.showOptionDialog(app, str, cn.berkeleyMadonnaStr, JOptionPane.YES_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                        if (n == 0) BrowserLaunch.openURL(officialSiteURL);
                    } else {
                        str += "Berkeley Madonna " + majorVersion(latestStr) + " is now available at " + officialSiteShortName + "\n";
                        str += "Would you like to learn more about our next major release?";                   
                        int n = JOptionPane.showOptionDialog(app, str, cn.berkeleyMadonnaStr, JOptionPane.YES_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                        if (n == 0) BrowserLaunch.openURL(officialSiteURL);
                    }
                } else if (isDevelopmentVersion(latestStr) && alwaysReport) {
                    // the current version is not the latest, but it is newer than latest (a "development version").
                    // Only tell the user they're running a development version if they explicitly asked.
                    JOptionPane.showMessageDialog(this.app, "You are running development version "+app.elviMexVersion+".  The latest version is "+latestStr+".");                        
                } else if (isOldVersion(latestStr)) {
                    app.newerVersionAvailable = true;
                    Object[] options = { "Download" };
                    String str = "You are running Berkeley Madonna version " + app.elviMexVersion + ".\n";
                    if (app.isBeta()) {                        
                        str += "You should download and install Berkeley Madonna version " + latestStr;
                    } else {
                        if (isReleaseCandidate()) {
                            str += "An early release of Berkeley Madonna version " + latestStr + " is available at www.vendor-site.example/downloads.\n";
                            str += "You can upgrade now, or wait for the official release coming soon.\n";
                        } else {
                            str += "Berkeley Madonna version " + latestStr + " is available at www.vendor-site.example/downloads.\n";
                        }
                        str += "Would you like to view the release notes or download Berkeley Madonna version " + latestStr + "?";
                    }
                    int n = JOptionPane.showOptionDialog(app, str, cn.berkeleyMadonnaStr, JOptionPane.YES_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);                    
                    if (n == 0) {
                        BrowserLaunch.openURL(jmadReleaseUrl);
                    }
                }
            }
        } catch (URISyntaxException e) {
            // Should never happen because we are in control.
        } catch (UnknownHostException unk) {
            String str = "While checking for availability of a newer version, Berkeley Madonna was unable to\n";
            str += "connect to the host ";
            str += unk.getMessage();
            JOptionPane.showMessageDialog(this.app, str);
        } catch (IOException io) {
            JOptionPane.showMessageDialog(this.app, "Could not contact www.vendor-site.example to check for updates: " + io.getMessage());
        }

        if (showProgressBar && pi!=null) pi.hideDialog();

        if (app.isBeta() && app.newerVersionAvailable) {
            String str = "This is a development version (" + app.elviMexVersion + ") of Berkeley Madonna.\n";
            str += "Berkeley Madonna version "+latestStr+" is available at www.vendor-site.example,\n";
            str += "Please install the new version.";
            JOptionPane.showMessageDialog(null, str, cn.errorStr, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Background task that downloads the installer file and
     * reports its progress.
     */
    class Task extends SwingWorker<Void, Void> {

        /**
         * Download the file, updating the progress property.
         */
        @Override
        public Void doInBackground() {
            setProgress(0);
            size = -1;
            downloaded = 0;
            status = DOWNLOADING;

            RandomAccessFile file = null;
            InputStream stream = null;

            try {
                // Open connection to URL.
                HttpURLConnection connection = (HttpURLConnection)url .openConnection();

                // Specify what portion of file to download.
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");

                // Connect to server.
                connection.connect();

                // Check for valid content length.
                int contentLength = connection.getContentLength();
                if (contentLength < 1) {
                    error();
                }

                /* Set the size for this download if it
                         hasn't been already set. */
                if (size == -1) {
                    size = contentLength;
                }

                // Open file and seek to the end of it.
                file = new RandomAccessFile(getFileName(url), "rw");
                file.seek(downloaded);

                stream = connection.getInputStream();
                while (status == DOWNLOADING) {
                    /* Size buffer according to how much of the
                             file is left to download. */
                    byte buffer[];
                    if (size - downloaded > MAX_BUFFER_SIZE) {
                        buffer = new byte[MAX_BUFFER_SIZE];
                    } else {
                        buffer = new byte[size - downloaded];
                    }

                    // Read from server into buffer.
                    int read = stream.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    // Write buffer to file.
                    file.write(buffer, 0, read);
                    downloaded += read;
                    setProgress((int)(100.0 * ((double)downloaded / size)));
                }
                /* Change status to complete if this point was
                         reached because downloading has finished. */
                if (status == DOWNLOADING) {
                    status = COMPLETE;
                    setProgress(100);
                }
            }
            catch (Exception e){
                error();
            }
            finally {
                // Close file.
                if (file != null) {
                    try {
                        file.close();
                    }
                        catch (Exception e) {}
                    }
                // Close connection to server.
                if (stream != null) {
                    try {
                        stream.close();
                    }
                        catch (Exception e) {}
                    }
                }
            return null;
        }

        // Executed in event dispatch thread
        @Override
        public void done() {
            Toolkit.getDefaultToolkit().beep();
            pm.close();
            Object[] options = {"Yes", "No" };
            String msg = "Update ready.  Install update and restart Berkeley Madonna?";
            int n = JOptionPane.showOptionDialog(null, msg, "Update Manager",		    
                JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,options, options[1]);
            try {
                if (n==0) {
                    String os = System.getProperty("os.name").toLowerCase();
                    String pathToJAR = "";
                    String UpdaterJARName = "updater.jar";
                    ProcessBuilder pb = new ProcessBuilder("java", "-jar", UpdaterJARName, "-filename", 
                        installerfilename, "-restartbm", "true");
                        if (pathToJAR!="") pb.directory(new File(pathToJAR));
                    pb.start();
                    app.shutdown();
                } else if (n==1) {
                    app.installPending = installerfilename;
                }  
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // These are the status names.
        public final String[] STATUSES = {"Downloading", "Paused", "Complete", "Cancelled", "Error"};

        // These are the status codes.
        public final int DOWNLOADING = 0;
        public final int PAUSED = 1;
        public final int COMPLETE = 2;
        public final int CANCELLED = 3;
        public final int ERROR = 4;

        // Max size of download buffer.
        private static final int MAX_BUFFER_SIZE = 1024;

        private URL url; // download URL
        private int size; // size of download in bytes
        private int downloaded; // number of bytes downloaded
        private int status; // current status of download

        /**
         * Get this download's URL.
         * @return  This download's URL.
         */
        public String getUrl() {
            return url.toString();
        }

        public void setUrl (String input) {
            try {
                this.url = new URI(input).toURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Get this download's size.
         * @return  This download's size.
         */
        public int getSize() {
            return size;
        }


        /**
         * Get this download's status.
         * @return  This download's status.
         */
        public int getStatus() {
            return status;
        }

        /**
         * Cancel this download.
         */
        public void cancel() {
            status = CANCELLED;
        }


        /**
         * Mark this download as having an error.
         */
        private void error() {
            status = ERROR;
        }


        /**
         * Get file name portion of URL.
         * @param  url The URL to get the file from.
         * @return The file name portion of the URL.
         */
        private String getFileName(URL url) {
            String fileName = url.getFile();
            return fileName.substring(fileName.lastIndexOf('/') + 1);
        }

    }

    // Invoked when task's progress property changes.
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            pm.setProgress(progress);
            String message = String.format("Completed %d%%.\n", progress);
            pm.setNote(message);
            pm.setMillisToDecideToPopup(100);
            if (pm.isCanceled() || task.isDone()) {
                Toolkit.getDefaultToolkit().beep();
                if (pm.isCanceled()) {
                    task.cancel(true);
                }
            }
        }
    }
}
