package com.dalvelia.decoder.spi;

import com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLSLosslessReader;
import com.dalvelia.dicom.transfersyntax.jpeg.jpg.PatchJpegLSImageInputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * This special image reader wraps its input in a
 * PatchJpegLSImageInputStream before passing it on
 * to the JpegLSLosslessReader.
 *  
 */
public class PatchedJpegLSLosslessReader extends JpegLSLosslessReader {

    public PatchedJpegLSLosslessReader(ImageReaderSpi originatingProvider)
    {
        super(originatingProvider);
    }

    /**
     * Input must be an ImageInputStream; any other type fails with ClassCastException.
     */
    public void setInput(Object input, boolean seekForwardOnly,
            boolean ignoreMetadata) {
		try {
			// null clears the input, as reset() does
			super.setInput(input == null ? null : new PatchJpegLSImageInputStream(
					(ImageInputStream)input), seekForwardOnly, ignoreMetadata);
		} catch (IOException e) {
			// The stream could not be read: fail here rather than keep the input set before.
			throw new UncheckedIOException(e);
		}
    }
}
