package com.dalvelia.dicom.transfersyntax.jpeg.internal;

import com.dalvelia.dicom.transfersyntax.jpeg.BufferedImageOutputStream;
import com.dalvelia.utils.stream.IIntegerOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * JPEG Lossless (ITU-T T.81 Annex H) reader of one-component images, for any selection value.
 * The marker walk, the bit input and the ImageReader methods serve the JPEG-LS reader too.
 */
public class JpegLosslessReader extends ImageReader {

	protected ImageInputStream is;

	// the frame header marker: SOF3
	protected int sof = 0xFFC3;
	// frame header; width stays 0 until it is read
	protected int precision, height, width;
	// scan header: selection value (for JPEG-LS: NEAR) and point transform
	protected int ss, pt;

	// Huffman tables of class 0 by id, the scan's table, the restart interval in samples
	protected int[][] tables = new int[4][];
	protected int[] table;
	protected int restart;

	// entropy-coded data: bit buffer, count of its unread bits, last byte read, and the bits
	// that the byte after an FF gives (JPEG: none, it is the stuffed 00; JPEG-LS: 7)
	protected long bits;
	protected int count, last;
	protected int stuffed = 0;

	public JpegLosslessReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		// The cast that follows accepts only an ImageInputStream or null.
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		is = (ImageInputStream) input;
		// width 0 makes the next readHeader walk the new input's markers.
		width = 0;
		restart = 0;
	}

	public int getNumImages(boolean allowSearch) {
		return 1;
	}

	public int getWidth(int imageIndex) throws IOException {
		readHeader();
		return width;
	}

	public int getHeight(int imageIndex) throws IOException {
		readHeader();
		return height;
	}

	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		readHeader();
		return Collections.singletonList(
				ImageTypeSpecifier.createFromBufferedImageType(imageType())).iterator();
	}

	public IIOMetadata getStreamMetadata() {
		return null;
	}

	public IIOMetadata getImageMetadata(int imageIndex) {
		return null;
	}

	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		readHeader();
		BufferedImage bi = new BufferedImage(width, height, imageType());
		decode(new BufferedImageOutputStream(bi));
		return bi;
	}

	protected int imageType() {
		return precision > 8 ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY;
	}

	/**
	 * Walks the markers from SOI up to and with SOS, once for each input; the stream is then
	 * left at the start of the scan data.
	 */
	protected void readHeader() throws IOException {
		// A positive width means this input's header was already read.
		if (width > 0)
			return;
		if (is.readUnsignedShort() != 0xFFD8)
			throw new IIOException("No JPEG start of image marker");
		int marker;
		do {
			marker = is.readUnsignedShort();
			// The segment length counts its own two bytes.
			byte[] b = new byte[is.readUnsignedShort() - 2];
			is.readFully(b);
			segment(marker, ByteBuffer.wrap(b));
		} while (marker != 0xFFDA);
		if (width == 0)
			throw new IIOException("No lossless frame header before the scan");
		// The bit buffer starts empty at the scan data.
		count = last = 0;
	}

	/**
	 * Reads one marker segment; those that the decoder does not use are skipped.
	 */
	protected void segment(int marker, ByteBuffer b) throws IOException {
		if (marker == sof) {
			precision = b.get();
			height = b.getShort() & 0xFFFF;
			width = b.getShort() & 0xFFFF;
			if (b.get() != 1)
				throw new IIOException("Only images of one component are supported");
		} else if (marker == 0xFFC4) {
			// DHT: per table its class and id, 16 code counts by length, then the values
			while (b.hasRemaining()) {
				int id = b.get(), at = b.position(), k = 0, code = 0;
				// [1..16] the largest code of each length, [18..33] what turns a code into
				// its value's index, [34..] the values
				int[] t = new int[290];
				// The counts are read by absolute index, while b.get() walks the values after
				// them.
				b.position(at + 16);
				for (int l = 1; l <= 16; l++, code <<= 1) {
					int n = b.get(at + l - 1) & 0xFF;
					// Lengths 1 and 2 with one and two codes give code 0, then codes 10 and 11.
					// Code 10 maps to index 2 - 1 = 1.
					t[17 + l] = k - code;
					// A length with no codes gets code - 1, below every code of that length, so
					// nothing matches there.
					t[l] = (code += n) - 1;
					for (int i = 0; i < n; i++)
						t[34 + k++] = b.get() & 0xFF;
				}
				// Only class 0 tables are kept, and a later table with the same id replaces an
				// earlier one.
				if (id >> 4 == 0)
					tables[id & 3] = t;
			}
		} else if (marker == 0xFFDD) {
			restart = b.getShort() & 0xFFFF;
		} else if (marker == 0xFFDA) {
			// one component: its table, then Ss, Se and Ah/Al
			table = tables[b.get(2) >> 4 & 3];
			// Td is the high nibble of byte 2, after Ns and the component id. For JPEG-LS, byte 3
			// holds NEAR.
			ss = b.get(3);
			pt = b.get(5) & 15;
		}
	}

	/**
	 * Decodes the scan, predicting each sample as T.81 H.1.2.1 says.
	 */
	protected void decode(IIntegerOutputStream out) throws IOException {
		int[] prev = new int[width], cur = new int[width];
		for (int y = 0; y < height; y++) {
			boolean first = y == 0 || restart > 0 && y * width % restart == 0;
			if (first && y > 0) {
				// the bits left in the interval are padding; skip to after its RSTn marker
				count = 0;
				// last ends on the RSTn byte, not on FF, so the next byte is read in full.
				do
					last = is.read();
				while (last >= 0 && (last & 0xF8) != 0xD0);
			}
			for (int x = 0; x < width; x++) {
				int p;
				// The first sample of an interval predicts 2^(P - Pt - 1), so P 16 and Pt 0 give
				// 32768. The rest of that line predicts Ra, and other lines start from Rb.
				if (first)
					p = x > 0 ? cur[x - 1] : 1 << precision - pt - 1;
				else if (x == 0)
					p = prev[0];
				else
					p = predict(ss, cur[x - 1], prev[x], prev[x - 1]);
				// SSSS 16 has no extra bits and means a difference of 32768.
				int s = huffman(), d = s == 16 ? 32768 : readBits(s);
				// A leading 0 bit marks a negative difference, so SSSS 3 with bits 010 gives 2 - 7
				// = -5.
				if (s < 16 && d < 1 << s >> 1)
					d -= (1 << s) - 1;
				// Samples wrap modulo 2^16.
				cur[x] = (p + d) & 0xFFFF;
				out.write(cur[x] << pt, (precision + 7) >> 3);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
	}

	protected static int predict(int selection, int ra, int rb, int rc) {
		switch (selection) {
		case 1: return ra;
		case 2: return rb;
		case 3: return rc;
		case 4: return ra + rb - rc;
		// The shift rounds a negative difference toward minus infinity.
		case 5: return ra + ((rb - rc) >> 1);
		case 6: return rb + ((ra - rc) >> 1);
		// Selection 7, and any other value.
		default: return (ra + rb) >> 1;
		}
	}

	/**
	 * Decodes one Huffman code of the scan's table into its value (SSSS).
	 */
	protected int huffman() throws IOException {
		int code = 0;
		for (int l = 1; l <= 16; l++) {
			code = code << 1 | readBits(1);
			// table[l] is the largest code of length l. A larger prefix needs more bits.
			if (code <= table[l])
				return table[34 + code + table[17 + l]];
		}
		throw new IIOException("Invalid Huffman code");
	}

	/**
	 * Reads the next n (up to 16) bits of the entropy-coded data.
	 */
	protected int readBits(int n) throws IOException {
		while (count < n) {
			// After FF, a byte with bits above the stuffed ones is a marker. It ends the data just
			// as end of stream does.
			int b = is.read(), k = last == 0xFF ? stuffed : 8;
			if (b < 0 || b >> k != 0)
				throw new IIOException("Scan data ends before the image is complete");
			bits = bits << k | b;
			count += k;
			last = b;
		}
		count -= n;
		// Older bits stay above count, and only the low count bits are unread.
		return (int) (bits >>> count) & (1 << n) - 1;
	}
}
