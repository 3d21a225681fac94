/*
 * Checks two things through the decoder's entry points: that running main prints a line naming
 * each of the three DALVELIA readers with its transfer syntax, and that after registration the
 * JDK-provider lookup in Utils still finds only the JDK's own JPEG reader for "jpeg" and none for
 * "jpeg-ll".
 */
package com.dalvelia.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvelia.decoder.spi.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderWriterSpi;

import org.junit.Test;

public class DecoderTest {

	@Test
	public void mainListsTheDalveliaDecoders() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on and the same charset decodes the buffer below, so the text holds every
		// line main printed, unchanged.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Decoder.main(new String[0]);
		} finally {
			// Restored in finally, so a failing main does not leave System.out pointing at the
			// buffer for later tests.
			System.setOut(stdout);
		}
		String text = buf.toString("UTF-8");
		assertTrue(text.contains("\njpeg-ll [class com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessReader]\n"));
		assertTrue(text.contains("DALVELIA CODECS: jpeg-ll   - JPEG-Lossless Image Reader for TS=1.2.840.10008.1.2.4.70"));
		assertTrue(text.contains("DALVELIA CODECS: jpeg-llpr - JPEG-Lossless Image Reader for TS=1.2.840.10008.1.2.4.57"));
		assertTrue(text.contains("DALVELIA CODECS: jpeg-lsll - JPEG-Lossless Image Reader for TS=1.2.840.10008.1.2.4.80"));
	}

	@Test
	public void jdkProvidersAreThoseOfTheFormat() {
		Decoder.register();
		IIORegistry registry = IIORegistry.getDefaultInstance();
		List<ImageReaderWriterSpi> jpeg = Utils.getJDKImageReaderWriterSPI(registry, "jpeg", true);
		// Utils keeps only providers whose class is under com.sun.imageio., so readers added by
		// registration never count here; exactly one JDK reader matches "jpeg".
		assertEquals(1, jpeg.size());
		assertEquals("com.sun.imageio.plugins.jpeg.JPEGImageReaderSpi", jpeg.get(0).getClass().getName());
		assertTrue(Utils.getJDKImageReaderWriterSPI(registry, "jpeg-ll", true).isEmpty());
	}
}
