/*
 * Decodes reference streams through ImageIO by format name and compares each image, sample by
 * sample, with a frame of raw little-endian source samples. read takes the first reader of a
 * format, gives it a stream opened on a test resource or a stream passed in, and resets it
 * afterwards, so every test starts from a reader with no input. The cases cover plain JPEG
 * Lossless for each selection value, 8-bit images as byte gray, JPEG-LS streams, frames cut from
 * encapsulated pixel data, and rejection of input a reader cannot handle.
 */
package com.dalvelia.dicom.transfersyntax.jpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvelia.decoder.Decoder;
import com.github.jaiimageio.stream.SegmentedImageInputStream;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DALVELIA readers as a user reaches them: through ImageIO, on streams made with dcmtk.
 */
public class ReadersTest {

	/**
	 * Runs once before any test, so lookups by format name find the DALVELIA readers.
	 */
	@BeforeClass
	public static void register() {
		Decoder.register();
	}

	static File file(String name) throws Exception {
		return new File(ReadersTest.class.getResource("/" + name).toURI());
	}

	static BufferedImage read(String format, Object input) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName(format).next();
		// A String names a resource file, opened here as an ImageInputStream; any other input goes
		// to the reader as it is.
		reader.setInput(input instanceof String
				? ImageIO.createImageInputStream(file((String) input)) : input);
		BufferedImage bi = reader.read(0);
		reader.reset();
		return bi;
	}

	/** Compares the image with frame of the little-endian source samples in raw. */
	static void assertPixels(String raw, int frame, BufferedImage bi) throws Exception {
		// Sample size in bits over 8 gives bytes per sample: 1 for TYPE_BYTE_GRAY, 2 for
		// TYPE_USHORT_GRAY.
		int size = bi.getWidth() * bi.getHeight(), bytes = bi.getSampleModel().getSampleSize(0) / 8;
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file(raw).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int[] expected = new int[size];
		// Frame f starts at sample f * size; 16-bit samples sit at twice that byte offset, so
		// frame 2 of a 3x4 image starts at sample 24, byte 48.
		for (int i = 0, at = frame * size; i < size; i++, at++)
			expected[i] = bytes == 1 ? b.get(at) & 0xFF : b.getShort(2 * at) & 0xFFFF;
		assertArrayEquals(expected, bi.getRaster().getSamples(0, 0, bi.getWidth(), bi.getHeight(), 0, (int[]) null));
	}

	@Test
	public void jpegLosslessGivesTheSourcePixels() throws Exception {
		assertPixels("g16.raw", 0, read("jpeg-ll", "g16_sv1.jpl"));
	}

	@Test
	public void everySelectionValueGivesTheSourcePixels() throws Exception {
		// Selection value 1 is covered by the test above; these files are read through the
		// jpeg-llpr format name.
		for (int sv = 2; sv <= 7; sv++)
			assertPixels("g16.raw", 0, read("jpeg-llpr", "g16_sv" + sv + ".jpl"));
	}

	@Test
	public void eightBitsGiveAByteImage() throws Exception {
		BufferedImage bi = read("jpeg-ll", "g8_sv1.jpl");
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, bi.getType());
		assertPixels("g8.raw", 0, bi);
	}

	@Test
	public void fourByteSamplesAreAssembledMostSignificantFirst() throws Exception {
		BufferedImage bi = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
				false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_INT),
				Raster.createBandedRaster(DataBuffer.TYPE_INT, 1, 1, 1, null), false, null);
		// The four bytes must form one TYPE_INT sample, the first byte taken as most significant.
		new BufferedImageOutputStream(bi).write(new byte[] { 0x12, 0x34, 0x56, 0x78 });
		assertEquals(0x12345678, bi.getRaster().getSample(0, 0, 0));
	}

	@Test(expected = IOException.class)
	public void otherStreamsFail() throws Exception {
		// The lossless reader only recognises the SOF3 frame header, so on a JPEG-LS stream it
		// reaches the scan with width still 0 and throws an IIOException.
		read("jpeg-ll", "g8_ls.jpl");
	}

	@Test
	public void jpegLSGivesTheSourcePixels() throws Exception {
		assertPixels("g8.raw", 0, read("jpeg-lsll", "g8_ls.jpl"));
		assertPixels("g16.raw", 0, read("jpeg-lsll", "g16_ls.jpl"));
	}

	@Test
	public void jpegLSWithJaiThresholdsGivesTheSourcePixels() throws Exception {
		assertPixels("g16.raw", 0, read("jpeg-lsll", "g16_jai.jpl"));
	}

	@Test
	public void framesOfEncapsulatedPixelData() throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(file("m12_ls.encap"));
		CompressedDicomStreamParser parser = new CompressedDicomStreamParser(in, 3);
		// Frames are read out of order, 2 before 0, so choosing a frame must not depend on where
		// the previous read left the stream.
		for (int frame : new int[] { 2, 0 }) {
			parser.setCurrentFrame(frame);
			// Each frame gets a new SegmentedImageInputStream over the same input, mapped through
			// the parser that is now set to that frame.
			assertPixels("m12.raw", frame, read("jpeg-lsll", new SegmentedImageInputStream(in, parser)));
		}
	}

	@Test(expected = EOFException.class)
	public void parserFailsBeforeTheFirstFragment() throws Exception {
		byte[] offsetTable = { (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xE0, 0, 0, 0, 0 };
		// The input ends right after the offset table, so the parser must fail with EOFException
		// while it is being constructed.
		new CompressedDicomStreamParser(new MemoryCacheImageInputStream(new ByteArrayInputStream(offsetTable)), 1);
	}
}
