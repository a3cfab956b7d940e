/*
 * Loads a user name and registration number from a text file in the user's application directory,
 * falling back to a legacy Mac directory, a resource directory or Java preferences, checks the
 * pair against an MD5-derived number and commits the result to shared static state. Validation
 * writes to a separate set of static test fields, and setRegistration copies them into the live
 * fields, so a candidate can be checked without disturbing the current registration. On first
 * successful validation, a random installation ID is attached and the three values are written
 * back to the file.
 */
package elvimex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Random;
import java.util.prefs.Preferences;

import registration.MD5;
import registration.RegNum;

public class Registration
{
    public static final String DEFAULT_FILE_NAME = "registration.txt";

    // --- Where we write the Registration InstallationID
    private boolean writeJavaPreferences = false;        // (re)write InstallationID to java preferences UGH - DO NOT USE!!!
    private boolean readJavaPreferences = true;          // read old InstallationID from java preferences IGNORE PROBABLY NEVER USE!!!
    private boolean writeResourceDir = false;            // (re)write InstallationID file to user directory.  UGH NOT USED!!!
    private boolean readResourceDir = true;              // read InstallationID file from USER directory

    /**
     * Starts as the user-directory path and can be swapped by read for the resource-directory
     * file, so write targets whichever file was actually found.
     */
    private File file;
    //
    // I/O Strings
    //
    private static final String usernamePrefStr = "username";
    private static final String keyPrefStr = "key";
    private static final String IDPrefStr = "id";

    //
    // From File or Java Preferences
    //
    private static String username = "Unregistered";
    private static String number = "Unregistered";   // serial number
    /**
     * Generated per instance in the constructor and used by write only when no ID was read.
     */
    private String possibleInstallationID = null;    // never null, used as the installation ID when registration is first written
    /**
     * The original values record what was read, so write can skip rewriting unchanged data.
     */
    private static String originalUsername = null;
    private static String originalNumber = null;
    private static String originalInstallationID = null;        // Installation ID, returned from file or if user registers
                                                                // is the same as possibleInstallationID
    private static int expiryMonth = 0;
    private static int expiryYear = 0;
    /**
     * Live expiry and validity are static, so every Registration instance and the static checks
     * see the same committed state; an expiry month of 0 means no expiry.
     */
    private static boolean pairValid = false;

    //
    // User information
    //
    private static String testUsername = Registration.username;
    /**
     * The test fields mirror the live ones and are filled by the validation methods before
     * setRegistration commits them.
     */
    private static String testNumber = Registration.number;

    private static int testExpiryMonth = Registration.expiryMonth;
    private static int testExpiryYear = Registration.expiryYear;
    private static boolean testPairValid = false;
    private static boolean testFull = false;

    public Registration()
    {
        this(DEFAULT_FILE_NAME);
    }

    public void dump()
    {
        System.out.println("registered to: " + username);
        System.out.println("registration number: " + number);
        System.out.println("installation id: " + originalInstallationID);
        if (expiryMonth > 0)
            System.out.println("registration expires on " + expiryYear + "-" + expiryMonth + "-01");
        else
            System.out.println("registration expires: never");
        System.out.println("registration valid: " + pairValid);
    }

    public Registration(String fileName)
    {
        // The ID is generated before reading so that write has one ready if the file lacks a third
        // line.
        possibleInstallationID = (new InstallationID()).generate();
        String userMadonnaDir = ElviMex.app.getUserMadonnaDir();

        // The file path is built from the application's user directory, not the working directory.
        this.file = new File(userMadonnaDir + java.io.File.separator + fileName);
        
        // In case of bug - always read first from new location, then old location (legacy issues)
        if(!file.exists())
        {
            if(ElviMex.isRunningOnMac())
            {
                // A file found in the old Mac directory is moved to the new path; renameTo's
                // boolean result is not checked, so read simply finds no file if the move fails.
                String oldDir = ElviMex.app.getOldMacMadonnaDir();
                File oldfile = new File(oldDir + java.io.File.separator + fileName);
                
                // move InstallationID, if it exists from old to new directory
                if(oldfile.exists())
                    oldfile.renameTo(file);
            }
        }

        try
        {
            // The order matters: read loads the live fields, setTestRegistration copies them to
            // the test fields, isValid recomputes validity and expiry from them, and
            // setRegistration commits the outcome and the full-feature flag.
            read();

            setTestRegistration();
            boolean valid = Registration.isValid(testUsername, testNumber);  // sets expiry as well
            setRegistration();

            // Only write Registration if
            // (1) the registration file has valid registration information
            // (2) there was no read Installation ID found in the registration file already
            if(valid && originalInstallationID == null)
                write();
        }
        catch (IOException e)
        {
        }
    }

    public java.io.File getRegistrationFile()
    {
        return file;
    }

    public String getUserName()
    {
        return username;
    }

    public String getNumber()
    {
        return number;
    }

    public String getInstallationID()
    {
        // The installation ID stays null when nothing was read and nothing written, which is
        // reported as "Unregistered".
        return originalInstallationID == null ? "Unregistered" : originalInstallationID;
    }

    public int getMonth()
    {
        return expiryMonth;
    }

    public int getYear()
    {
        return expiryYear;
    }

    public boolean isValid()
    {
        return isValid(false);
    }

    public static boolean isValid(boolean test)
    {
        // uses vars which validate will set
        return isPairValid(test) && !isExpired(test);
    }

    public static boolean isPairValid(boolean test)
    {
        // uses vars which validate will set
        return (test && testPairValid) || (!test && pairValid);
    }

    public static String status(boolean test)
    {
        String date = null;
        if (test)
            date = String.format("%4d-%02d-01.", testExpiryYear, testExpiryMonth);
        else
            date = String.format("%4d-%02d-01.", expiryYear, expiryMonth);

        // The checks run in priority order, so a bad pair reports "Unregistered." even if expiry
        // fields are set, and a month of 0 means a valid pair never expires.
        if (!isPairValid(test))
            return "Unregistered.";
        else if (isExpired(test))
            return "Registration expired on " + date;
        else if (((test && testExpiryMonth == 0) || (!test && expiryMonth == 0)))
            return "Registration valid.";
        else
            return "Registration expires on " + date;
    }

    public static boolean isValid(String name, String number)
    {
        String GENERIC_NAME = "Madonna9Java";                   // generic Java
        String MAC_NAME = "Madonna9Mac";                        // Mac
        String WIN_NAME = "Madonna9Win";                        // Windows
        String MAC_FULL = "Madonna9MacFull";                    // Full Mac
        String WIN_FULL = "Madonna9WinFull";                    // Full Windows
        String LIN_NAME = "Madonna9Linux";                      // Linux
        String LIN_FULL = "Madonna9LinuxFull";                  // Linux Full

        // Windows is the default when the platform is neither Mac nor Linux.
        String base_product = WIN_NAME;
        String full_product = WIN_FULL;
        if (ElviMex.isRunningOnMac())
        {
            base_product = MAC_NAME;
            full_product = MAC_FULL;
        }
        else if (ElviMex.isRunningOnLinux())
        {
            base_product = LIN_NAME;
            full_product = LIN_FULL;
        }

        testUsername = name;
        testNumber = number;
        // All three product strings are checked, with no short-circuit, so the test expiry fields
        // end up set by the last matching product, the generic one if it matches; testFull is true
        // only for the full product match.
        testFull = isValidForProduct(name, number, full_product);
        boolean testBase = isValidForProduct(name, number, base_product);
        boolean testGen = isValidForProduct(name, number, GENERIC_NAME);
        testPairValid = testFull || testBase || testGen;
        return testPairValid;
    }

    public static void setRegistration()
    {
        username = testUsername;
        number = testNumber;
        expiryMonth = testExpiryMonth;
        expiryYear = testExpiryYear;
        pairValid = testPairValid;
        // Committing also pushes the full-feature flag into Features, so a commit changes which
        // features are enabled.
        Features.set_full(testFull);
    }

    private static void setTestRegistration()
    {
        testUsername = username;
        testNumber = number;
        testExpiryMonth = expiryMonth;
        testExpiryYear = expiryYear;
        testPairValid = pairValid;
        // The full flag is read back from Features rather than stored locally.
        testFull = Features.is_full();
    }

    private static boolean isValidForProduct(String name, String number, String product)
    {
        // A number generated without any expiry suffix is checked first and means a permanent
        // registration, so month and year are reset to 0.
        if (isValid(name, number, product))
        {
            testExpiryMonth = 0;
            testExpiryYear = 0;
            return true;
        }
        int cur_year = java.util.Calendar.getInstance().get(Calendar.YEAR);
        // Otherwise each month from five years back to RegNum.max_years plus one ahead is tried
        // with an expiry suffix on the product string, and the first match sets the test expiry;
        // on no match the test expiry fields keep their earlier values.
        for (int year = cur_year - 5; year <= cur_year + RegNum.max_years + 1; year++)
        {
            for (int month = 1; month < 13; month++)
            {
                if (isValid(name, number, product + RegNum.formatExpiry(month, year)))
                {
                    testExpiryMonth = month;
                    testExpiryYear = year;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isExpired()
    {
        return isExpired(false);
    }

    public static boolean isExpired(boolean test)
    {
        Calendar cal = Calendar.getInstance();
        int cal_year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added to compare with the stored 1 to 12 month.
        int cal_month = cal.get(Calendar.MONTH) + 1;

        int month = expiryMonth;
        int year = expiryYear;
        if (test)
        {
            month = testExpiryMonth;
            year = testExpiryYear;
        }
        if (month == 0)
            return false;
        // A registration counts as expired from the first day of its expiry month: an expiry of
        // 2025-03 is already expired during March 2025.
        return year < cal_year || (year == cal_year && month <= cal_month);
    }

    private static boolean isValid(String name, String number, String product)
    {
        // The serial is everything after the last dash; with no dash lastIndexOf gives -1 and the
        // whole number is the serial.
        String serial = number.substring(number.lastIndexOf("-") + 1);
        // getBytes uses the platform default charset, so non-ASCII names hash according to that
        // charset.
        byte[] bytes = (new String(product + name + serial)).getBytes();

        MD5 md5 = new MD5();
        StringBuffer correctNumber = new StringBuffer();

        md5.process(bytes, 0, bytes.length);
        bytes = md5.digest();
        // The first eight digest bytes are read as four big-endian 16-bit values, each reduced mod
        // 10000 and zero-padded to four digits; for example bytes 0xFF,0xFF give 65535, then
        // "5535-", and bytes 0x01,0x02 give 258, then "0258-".
        for (int index = 0; index < 8; index = index + 2)
        {
            int digits = ((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF);
            String digitsString = String.valueOf(digits % 10000);
            for (int count = digitsString.length(); count < 4; count++)
                correctNumber.append('0');
            correctNumber.append(digitsString + "-");
        }
        // The expected number is four groups, then the serial, and must equal the given number
        // exactly.
        correctNumber.append(serial);
        String correctNumberStr = new String(correctNumber);
        return number.equals(correctNumberStr);
    }

    //
    // I/O
    //
    public final void read() throws IOException
    {
        if (!file.exists() && readResourceDir)
        {
            // When the primary file is missing and readResourceDir is set, a copy in the resource
            // directory's .madonna folder is used instead.
            File f = new File(cn.resourceDirStr + File.separator + ".madonna" + File.separator + DEFAULT_FILE_NAME);
            if (f.exists())
                file = f;
        }
        
        if (file.exists())
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            originalUsername = username = reader.readLine();
            originalNumber = number = reader.readLine();
            // readLine returns null past the end of the file, so a two-line file leaves the
            // installation ID null, which makes the constructor write one.
            originalInstallationID = reader.readLine();        // InstallationID may not exist
            reader.close();
        }
    
        // Don't read from java preferences if Linux
        else if(!ElviMex.isRunningOnLinux() && readJavaPreferences)
        {
            try
            {
                Preferences prefs;
                prefs = Preferences.systemNodeForPackage(getClass());
                // The current values serve as defaults, so missing preference keys keep
                // "Unregistered", while a missing ID stays null.
                originalUsername = username = prefs.get("username", username);
                originalNumber = number = prefs.get("key", number);
                originalInstallationID = prefs.get("id", null);
                prefs.flush();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public final void write() throws IOException
    {
        // don't do anything if these haven't changed; return
        if (username.equals(originalUsername) &&    
            number.equals(originalNumber) 
                && originalInstallationID != null)  // only do this if you have a an existing Installation ID
            return;
        
        // installation id never
        // was set when you read your registration file
        if(originalInstallationID == null)
            originalInstallationID = possibleInstallationID;
        
        // if valid, then write to file
        if (this.isValid())
        {
            IOException ioe = null;
            PrintWriter writer = null;
            
            try
            {
                // With writeResourceDir set, the target switches to the resource directory and its
                // .madonna folder is created if absent.
                if(writeResourceDir)
                {
                    File regDir = new File(cn.resourceDirStr + File.separator + ".madonna" + File.separator);
                    if ( !regDir.exists())
                        regDir.mkdir( );
                    this.file = new File(cn.resourceDirStr + File.separator + ".madonna" + File.separator + DEFAULT_FILE_NAME);
                }
                writer = new PrintWriter(new FileWriter(this.file));
            }
            catch (IOException e)
            {
                ioe = e;
            }

            // the file could not be opened
            if (writer == null)
                throw ioe;

            // The three lines are written in the same order that read expects: name, number,
            // installation ID.
            writer.println(username);
            writer.println(number);
            writer.println(originalInstallationID);
            writer.close();

            if (writeJavaPreferences)
            {
                try
                {
                    Preferences prefs = Preferences.systemNodeForPackage(getClass());
                    prefs.put("username", username);
                    prefs.put("key", number);
                    prefs.put("id", originalInstallationID);    
                    prefs.flush();
                }
                catch (Exception ignored)
                {
            
                }

                finally
                {
                    if (ioe != null)
                        throw ioe;
                }
            }
        }
    }

    /**
     * Builds a 16-character ID, each character picked with java.util.Random from the 62 upper- and
     * lowercase letters and digits; the buffer is reused, but a new String is returned each call.
     */
    class InstallationID {
        public static final int LENGTH = 16;
        private static final String alphanum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        private final Random random = new Random( );
        private final char[] symbols = alphanum.toCharArray( );
        private final char[] buf = new char[ LENGTH ];
    
        public String generate( ) {
            for( int i = 0; i < buf.length; i++ )
                buf[ i ] = symbols[ random.nextInt( symbols.length ) ];
            return new String( buf );
        }
    }
}
