package com.dalvelia.utils.stream;

import java.io.IOException;

/**
 * An output of whole samples, each given as an int of which bytesUsed bytes are significant.
 */
public interface IIntegerOutputStream {

	/**
	 * The decoders write one sample at a time, using (precision + 7) >> 3 bytes.
	 */
	public void write(int b, int bytesUsed) throws IOException;

	public void write(int[] b, int bytesUsed) throws IOException;

	public void write(int[] b, int off, int len, int bytesUsed) throws IOException;
}
