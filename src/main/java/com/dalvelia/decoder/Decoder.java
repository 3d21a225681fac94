package com.dalvelia.decoder;

import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import com.dalvelia.decoder.spi.JpegLLbsReaderSpi;
import com.dalvelia.decoder.spi.JpegLLprReaderSpi;
import com.dalvelia.decoder.spi.JpegLSllReaderSpi;

/**
 * Compressed Image Decoder: 
 * Provides a list of available ImageIO decoder for each TS.
 * 
 */
public class Decoder {

	/**
	 * Registers the DALVELIA reader providers with ImageIO's default registry.
	 */
	public static void register() {
		IIORegistry registry = IIORegistry.getDefaultInstance();
		registry.registerServiceProvider(new JpegLLbsReaderSpi());
		registry.registerServiceProvider(new JpegLLprReaderSpi());
		registry.registerServiceProvider(new JpegLSllReaderSpi());
	}
	
	/**
	 * Lists the avaialabe ImageIO decoders and dalvelia extensions
	 */
	public static void info() {
		System.out.println("--Format---------------------------------------------");
		// Each reader format name is printed with the class of every reader registered for it; a
		// name may show several classes or none.
		String[] formats = ImageIO.getReaderFormatNames();
		for (int i = 0; i < formats.length; i++) {
			String format = formats[i];
			StringBuilder buf = new StringBuilder();
			buf.append(format);
			Iterator<ImageReader> itr = ImageIO.getImageReadersByFormatName(format);
			while (itr.hasNext()) {
				ImageReader ir = itr.next();
				buf.append(" [");
				buf.append(ir.getClass());
				buf.append("]");
			}
			System.out.println(buf.toString());
		}
		System.out.println("--Suffix---------------------------------------------");
		// The same listing keyed by file suffix. A suffix shared by several providers, such as
		// "jpl", lists each of their readers.
		String[] suffs = ImageIO.getReaderFileSuffixes();
		for (int i = 0; i < suffs.length; i++) {
			String suff = suffs[i];
			StringBuilder buf = new StringBuilder();
			buf.append(suff);
			Iterator<ImageReader> itr = ImageIO.getImageReadersBySuffix(suff);
			while (itr.hasNext()) {
				ImageReader ir = itr.next();
				buf.append(" [");
				buf.append(ir.getClass());
				buf.append("]");
			}
			System.out.println(buf.toString());
		}
		
		dalveliaInfo();
		System.out.println("-----------------------------------------------------");
	}

	public static void dalveliaInfo() {
		System.out.println("--DALVELIA-Decoders----------------------------------");
		// The three DALVELIA providers all register the suffix "jpl", so this one lookup finds
		// them. The vendor check drops other readers using that suffix.
		Iterator<ImageReader> itr = ImageIO.getImageReadersBySuffix("jpl");
		while (itr.hasNext()) {
			ImageReader ir = itr.next();
			ImageReaderSpi spi = ir.getOriginatingProvider();
			// The constant comes first, so a provider with a null vendor name is skipped without a
			// NullPointerException.
			if ("DALVELIA".equals(spi.getVendorName())) {
				System.out.println(spi.getDescription(Locale.getDefault()));
			}
		}
	}

	public static void main(String[] args) {
		register();
		info();
	}
}
