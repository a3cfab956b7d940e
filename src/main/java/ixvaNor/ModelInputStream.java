package ixvaNor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a legacy binary flowchart: a version number first, then each entry.
 * Version 1 has no labels and one handle a pipe; version 2 adds labels, the pipe's sense and
 * a handle count.
 */
public class ModelInputStream extends DataInputStream {
	public static final int FIRST_VERSION = 1;
	public static final int LAST_VERSION = 2;
	/** the version number read at the start of the stream */
	public int version;

	public ModelInputStream(InputStream in) throws IOException {
		super(in);
		version = readInt();
	}

	/** refuses a stream of a version this program cannot read */
	public void checkLoadedVersion() throws IOException {
		if (version < FIRST_VERSION || version > LAST_VERSION)
			throw new IOException("unsupported flowchart version " + version
					+ " (versions " + FIRST_VERSION + " to " + LAST_VERSION + " can be read)");
	}
}
