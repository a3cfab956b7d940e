/*
 * Fetches the content at a URL as a string in one request through HttpURLConnection, optionally
 * sending a User-Agent header. The URL is fixed at construction, where the HTTPS choice is made
 * from its prefix, and getFile can then be called any number of times.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Talker {
	String myurl;
	String agent = null;
	boolean isHttps;

	public Talker(String myurl) {
		this.myurl = myurl;
		this.isHttps = myurl.startsWith("https:");
	}
	
	/** Set the User-Agent string to be included in the request. */
	public void setUserAgent(String agent) {
		this.agent = agent;
	}

	public String getFile() throws MalformedURLException, IOException {
		String ret = null;
		URL url = new URL(myurl);
		HttpURLConnection connection;
		if (isHttps) {
			connection = (HttpsURLConnection)url.openConnection();
			if (agent!=null)
				connection.addRequestProperty("User-Agent", agent);
			// setFollowRedirects is static, so it turns on redirect following for every connection
			// the JVM opens afterwards, not just this one.
			HttpsURLConnection.setFollowRedirects(true); 
			// The 8000 ms limit covers connecting only, not reading.
			connection.setConnectTimeout(8000);
			// Reading the header fields sends the request now; the map returned is discarded.
			connection.getHeaderFields();
		} else {
			connection = (HttpURLConnection)url.openConnection();
			HttpURLConnection.setFollowRedirects(true); 
			if (agent!=null) {
				connection.addRequestProperty("User-Agent", agent);
			}
			connection.setConnectTimeout(8000);
			connection.getHeaderFields();
		}
		
		// The content comes from the same request. A String result is returned as is; streams and
		// readers are read below; any other type gives null.
		Object content = connection.getContent();
		if (content instanceof String) {
			ret = (String)content;
		} else {
			if ((content instanceof InputStream) || (content instanceof Reader)) {
				BufferedReader in;
				if (content instanceof InputStream) {
					in = new BufferedReader(
							new InputStreamReader(
									(InputStream)content));
				} else if (content instanceof BufferedReader) {
					in = (BufferedReader)content;
				} else {
					in = new BufferedReader((Reader)content);
				}
				try {
					int BUF_SIZE = 10000;
					char data[] = new char[BUF_SIZE];
					int ch, index;
					// At most 10000 characters are read; a body of 15000 characters returns only
					// its first 10000.
					for (index=0; index!=BUF_SIZE; ++index) {
						ch = in.read();
						if (ch==-1)
							break;
						data[index] = (char)ch;
					}
					// An empty body gives null, with a console message.
					if (index==0) {
						System.out.println("Couldn't get any data from "+myurl);
					} else {
						ret = new String(data, 0, index);
					}
				} finally {
					in.close();
				}
			} else {
				System.out.println("Loaded data of type "+content.getClass().getName()+" from "+myurl);
			}
		}
		return ret;
	}
}
