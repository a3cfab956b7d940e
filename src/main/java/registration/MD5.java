package registration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest, fed with process() and read with digest(); the JDK's MessageDigest does the work.
 */
public class MD5 {
	private MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void process(byte[] b, int off, int len) {
		md.update(b, off, len);
	}

	public byte[] digest() {
		return md.digest();
	}
}
