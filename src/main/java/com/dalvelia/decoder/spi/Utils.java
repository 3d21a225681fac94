package com.dalvelia.decoder.spi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;

public class Utils {

	/**
	 * Lists the reader (isReader) or writer providers in registry that the JDK itself supplies
	 * and that have formatName, case ignored, among their format names.
	 */
	public static List<ImageReaderWriterSpi> getJDKImageReaderWriterSPI(
			ServiceRegistry registry, String formatName, boolean isReader) {
		List<ImageReaderWriterSpi> list = new ArrayList<ImageReaderWriterSpi>();
		Class<? extends ImageReaderWriterSpi> category =
				isReader ? ImageReaderSpi.class : ImageWriterSpi.class;
		Iterator<? extends ImageReaderWriterSpi> itr = registry.getServiceProviders(category, false);
		while (itr.hasNext()) {
			ImageReaderWriterSpi spi = itr.next();
			// Only providers whose classes sit in the JDK's own com.sun.imageio packages count, so
			// readers registered by this library under the same name are left out.
			if (!spi.getClass().getName().startsWith("com.sun.imageio."))
				continue;
			for (String name : spi.getFormatNames()) {
				if (name.equalsIgnoreCase(formatName)) {
					list.add(spi);
					// A provider is listed once, however many of its names match.
					break;
				}
			}
		}
		return list;
	}
}
