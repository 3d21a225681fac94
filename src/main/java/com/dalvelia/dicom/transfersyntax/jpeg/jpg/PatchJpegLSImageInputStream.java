package com.dalvelia.dicom.transfersyntax.jpeg.jpg;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

/**
 * Serves a JPEG-LS stream as JAI-ImageIO's old encoder meant it. That encoder wrote images of
 * more than 12 bits with no LSE segment, but coded them with thresholds from the unclamped
 * MAXVAL, where T.87's defaults clamp MAXVAL to 4095. For such a stream an LSE segment with
 * those thresholds is inserted after the SOF55 segment; any other stream is served unchanged.
 */
public class PatchJpegLSImageInputStream extends ImageInputStreamImpl {

	protected ImageInputStream in;

	// position and bytes of the inserted LSE segment; none by default
	protected long at = Long.MAX_VALUE;
	protected byte[] lse = new byte[0];

	public PatchJpegLSImageInputStream(ImageInputStream in) throws IOException {
		this.in = in;
		// Positions match in's positions up to the inserted segment.
		streamPos = in.getStreamPosition();
		if (in.readUnsignedShort() == 0xFFD8) {
			int marker, precision = 0;
			long sofEnd = 0;
			// The walk stops at SOS, or at an LSE already present, in which case nothing is
			// inserted.
			while ((marker = in.readUnsignedShort()) != 0xFFDA && marker != 0xFFF8) {
				// The length is counted from its own first byte, so next is the end of the
				// segment.
				long next = in.getStreamPosition() + in.readUnsignedShort();
				if (marker == 0xFFF7) {
					precision = in.read();
					sofEnd = next;
				}
				in.seek(next);
			}
			if (marker == 0xFFDA && precision > 12) {
				// Unclamped, 16 bits give factor 256, so T1 258, T2 1027 and T3 4356.
				int maxval = (1 << precision) - 1, factor = (maxval + 128) >> 8;
				ByteBuffer b = ByteBuffer.allocate(15);
				// Marker, length 13, ID 1, then five 16-bit values.
				b.putShort((short) 0xFFF8).putShort((short) 13).put((byte) 1);
				for (int v : new int[] { maxval, factor + 2, 4 * factor + 3, 17 * factor + 4, 64 })
					b.putShort((short) v);
				lse = b.array();
				at = sofEnd;
			}
		}
		in.seek(streamPos);
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		bitOffset = 0;
		int n;
		// A read stops at the insert, so the insert's bytes are never skipped.
		if (streamPos < at) {
			in.seek(streamPos);
			n = in.read(b, off, (int) Math.min(len, at - streamPos));
		} else if (streamPos < at + lse.length) {
			n = Math.min(len, (int) (at + lse.length - streamPos));
			System.arraycopy(lse, (int) (streamPos - at), b, off, n);
		} else {
			// Past the insert, positions map back by its size.
			in.seek(streamPos - lse.length);
			n = in.read(b, off, len);
		}
		if (n > 0)
			streamPos += n;
		return n;
	}

	public long length() {
		try {
			long length = in.length();
			return length < 0 ? length : length + lse.length;
		} catch (IOException e) {
			return -1;
		}
	}
}
