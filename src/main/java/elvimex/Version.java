/*
 * Holds the application's names, version, build date and commit in static fields with built-in
 * defaults. loadAppProperties replaces them from a properties file in the resource directory, and
 * dump prints whatever that file loaded.
 */
package elvimex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {
	public static String appVersion = "10.7.7"; 
	public static String releaseDate = "01302026"; 
	public static String commit = "unknown";
	public static String shortName = "Madonna"; 
	public static String longName = "Berkeley Madonna"; 
	static Properties version = new Properties();
	
	public static void loadAppProperties() {
		try (InputStream input = new FileInputStream(cn.resourceDirStr + cn.appPropertiesFilenameStr)) {			
             version.load(input);
             // A key absent from the file yields null, which appears as "null" inside appVersion
             // or as a null field.
             appVersion = version.getProperty("app.major") + "." + version.getProperty("app.minor") + "." + version.getProperty("build.number");
             shortName = version.getProperty("app.name.short");
             longName = version.getProperty("app.name.long");
             releaseDate = version.getProperty("build.date");
             commit = version.getProperty("build.commit");
		} catch (IOException ex) {
			// On a read error the defaults remain.
			System.out.println("Error reading app properties file: " + ex.getMessage());
		}
	}
	
	public static void dump() {
		// Prints nothing before a successful load.
		version.forEach((key, value) -> System.out.println(key + " = " + value));
	}
}
