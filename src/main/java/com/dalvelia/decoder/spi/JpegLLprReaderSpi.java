package com.dalvelia.decoder.spi;

import com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessPredReader;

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
 * Jpeg Lossless predictive ReaderSpi for TS=1.2.840.10008.1.2.4.57
 * 
 * @see com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessPredReader
 */
public class JpegLLprReaderSpi extends ImageReaderSpi {

	/**
	 * Distinct format names select this predictive reader. Its suffix and MIME type equal those of
	 * the other DALVELIA providers.
	 */
	private static final String[] names = {
		"jpeg-llpr",
		"JPEG-LLPR"
	};

	private static final String[] suffixes = {
		"jpl",
		"jpegl"
	};
	private static final String[] MIMETypes = {
		"image/jpl"
	};
	private static final String readerClassName =
		"com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessPredReader";
	private static final String[] writerSpiNames = new String[] {};


	/**
	 * Set on the first onRegistration call, so the ordering against the JDK providers is applied
	 * once even if registered under several categories.
	 */
	private boolean registered = false;


	public JpegLLprReaderSpi() {
		// Input is ImageInputStream only. The vendor name is what Decoder.dalveliaInfo matches.
		super("DALVELIA", "0.1",
				names, suffixes, MIMETypes, readerClassName,
				new Class[] { ImageInputStream.class },
				writerSpiNames, false,
				null, null, null, null, 
				true, "DALVELIA", null, new String[0], new String[0]);
	}

	public String getDescription(Locale locale) {
		return "DALVELIA CODECS: jpeg-llpr - JPEG-Lossless Image Reader for TS=1.2.840.10008.1.2.4.57";
	}


  	/**
  	 * On first registration this provider is ordered before
  	 * the JDK's reader providers returned for "JPEG-LLPR".
     *
     * @param category the <code>Class</code> object indicating
     * the registry category under which this class will be
     * registered.
     */	
	@SuppressWarnings("unchecked")
	public void onRegistration(ServiceRegistry	registry, Class<?> category) {
		if (registered)
			return;
		registered = true;
		
		List<ImageReaderWriterSpi> list = Utils.getJDKImageReaderWriterSPI(
				registry, "JPEG-LLPR", true);
		for (int i = 0; i < list.size(); i++) {
			// Each setOrdering call ranks this provider ahead of one JDK provider within the given
			// category.
			registry.setOrdering((Class<ImageReaderWriterSpi>) category, this, list.get(i));
		}
	}


	public boolean canDecodeInput(Object source) throws IOException {
		// This never claims a stream by content; callers must pick this reader by name, suffix or
		// MIME type.
		return false;
	}

	
	public ImageReader createReaderInstance(Object extension) throws IIOException {
		// create instance of dalvelia lossless jpeg predictive reader
		return new JpegLosslessPredReader(this);
	}
	
}
