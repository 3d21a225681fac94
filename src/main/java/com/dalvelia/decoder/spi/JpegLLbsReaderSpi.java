package com.dalvelia.decoder.spi;

import com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessReader;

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
 * Jpeg LosslessReaderSpi for TS=1.2.840.10008.1.2.4.70
 * 
 * @see com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessReader
 */
public class JpegLLbsReaderSpi extends ImageReaderSpi {

	/**
	 * These format names are what ImageIO.getImageReadersByFormatName matches. The suffixes and
	 * MIME type equal those of the other DALVELIA providers, so lookups by them return all three.
	 */
	private static final String[] names = { "jpeg-ll", "JPEG-LL" };
	private static final String[] suffixes = { "jpl", "jpegl" };
	private static final String[] MIMETypes = {
		"image/jpl"
	};
	private static final String readerClassName =
		"com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessReader";
	private static final String[] writerSpiNames = new String[] {};


	/**
	 * The registry calls onRegistration once per category this provider joins; this flag lets the
	 * ordering be set only on the first call.
	 */
	private boolean registered = false;


	public JpegLLbsReaderSpi() {
		// Decoder.dalveliaInfo filters on the vendor "DALVELIA". Input is limited to
		// ImageInputStream.
		super("DALVELIA", "0.1",
				names, suffixes, MIMETypes, readerClassName,
				new Class[] { ImageInputStream.class },
				writerSpiNames, false,
				null, null, null, null, 
				true, "DALVELIA", null, new String[0], new String[0]);
	}

	public String getDescription(Locale locale) {
		return "DALVELIA CODECS: jpeg-ll   - JPEG-Lossless Image Reader for TS=1.2.840.10008.1.2.4.70";
	}


  	/**
  	 * On first registration this provider is ordered before
  	 * the JDK's reader providers returned for "JPEG-LL".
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
		
		List<ImageReaderWriterSpi> list = 
				Utils.getJDKImageReaderWriterSPI(registry, "JPEG-LL", true);
		for (int i = 0; i < list.size(); i++) {
			registry.setOrdering((Class<ImageReaderWriterSpi>) category, this, list.get(i));
		}
	}


	public boolean canDecodeInput(Object source) throws IOException {
		// This is always false, so content sniffing never selects this reader; it is reached only
		// by name, suffix or MIME type.
		return false;
	}

	
	public ImageReader createReaderInstance(Object extension)
	throws IIOException {
		// create instance of dalvelia lossless jpeg reader
		return new JpegLosslessReader(this);
	}
	
}
