package com.dalvelia.dicom.transfersyntax.jpeg.internal;

import javax.imageio.spi.ImageReaderSpi;

/**
 * JPEG Lossless reader for TS=1.2.840.10008.1.2.4.57, any selection value.
 */
public class JpegLosslessPredReader extends JpegLosslessReader {

	/**
	 * All decoding is inherited. The predictor comes from the scan's selection value.
	 */
	public JpegLosslessPredReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}
}
