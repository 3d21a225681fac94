package com.dalvelia.decoder.spi;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;

/**
 * 
 * Jpeg-LS LosslessReaderSpi for TS=1.2.840.10008.1.2.4.80
 * 
 * @see PatchedJpegLSLosslessReader
 */
public class JpegLSllReaderSpi extends ImageReaderSpi {

	private static final String[] names = { "jpeg-lsll", "JPEG-LSLL" };
	private static final String[] suffixes = { "jpl", "jpegl" };
	private static final String[] MIMETypes = {
		"image/jpl"
	};
	/**
	 * This names the base reader class, but createReaderInstance returns the
	 * PatchedJpegLSLosslessReader subclass, which wraps its input first.
	 */
	private static final String readerClassName =
		"com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLSLosslessReader";
	private static final String[] writerSpiNames = new String[] {};


	private boolean registered = false;


	public JpegLSllReaderSpi() {
		super("DALVELIA", "0.1",
				names, suffixes, MIMETypes, readerClassName,
				new Class[] { ImageInputStream.class },
				writerSpiNames, false,
				null, null, null, null, 
				true, "DALVELIA", null, new String[0], new String[0]);
	}

	public String getDescription(Locale locale) {
		return "DALVELIA CODECS: jpeg-lsll - JPEG-Lossless Image Reader for TS=1.2.840.10008.1.2.4.80";
	}


  	/**
  	 * On first registration this provider is ordered before
  	 * the JDK's reader providers returned for "JPEG-LSLL".
     *
     * @param category the <code>Class</code> object indicating
     * the registry category under which this class will be
     * registered.
     */	
	@SuppressWarnings("unchecked")
	public void onRegistration(ServiceRegistry	registry, Class<?> category) {
		if (registered)
			return;
		// The flag is set before ordering, so later registrations in other categories return
		// early.
		registered = true;
		
		List<ImageReaderWriterSpi> list = Utils.getJDKImageReaderWriterSPI(registry, "JPEG-LSLL", true);
		for (int i = 0; i < list.size(); i++) {
			// Ranks this provider ahead of each listed JDK provider in this category.
			registry.setOrdering((Class<ImageReaderWriterSpi>) category, this, list.get(i));
		}
	}


	public boolean canDecodeInput(Object source) throws IOException {
		// This is always false, so ImageIO only finds this reader by name, suffix or MIME type.
		return false;
	}

	
	/**
	 * The extension argument is ignored, so every instance behaves the same.
	 */
	public ImageReader createReaderInstance(Object extension)
	throws IIOException {
		// create instance of dalvelia lossless jpeg-ls reader
		return new PatchedJpegLSLosslessReader(this);
	}
	
}
