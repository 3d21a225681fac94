/*
 * Decoded pixel values are stored into a BufferedImage raster in row-major order, one value per
 * pixel in band 0. Each write advances x and wraps to the next row at width, so callers must
 * supply values in scan order.
 */
package com.dalvelia.dicom.transfersyntax.jpeg;

import com.dalvelia.utils.stream.IIntegerOutputStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedImageOutputStream extends OutputStream
	implements IIntegerOutputStream {

	/**
	 * Starts at -1 because every write increments x before storing, so the first value lands at
	 * column 0.
	 */
	protected int x = -1;
	protected int y = 0;
	protected int s = 0;

	protected int width;
	protected int height;
	protected int samples;
	protected int sample;
	
	protected WritableRaster target;

	public BufferedImageOutputStream(BufferedImage bi) {
		width = bi.getWidth();
		height = bi.getHeight();
		target = bi.getRaster();
		DataBuffer db = bi.getData().getDataBuffer();
		if (db instanceof DataBufferByte) {
			// Number of bytes write(int) gathers per pixel: one for byte buffers, two for 16-bit,
			// four otherwise.
			samples = 1;
		} else if (db instanceof DataBufferShort ||
				db instanceof DataBufferUShort ) {
			samples = 2;
		} else
			samples = 4;
		s = 0;
	}
	
	/**
	 * only allow writing of complete sample data 
	 */
	@Override
	public void write(int b) throws IOException {
		// Bytes arrive most significant first: with samples 2, bytes 0x01 then 0x02 give 0x0102.
		sample = (sample << 8) | (b & 0xff);
		s++;
		if (s == samples) {
			s = 0;
			x++;
			if (x >= width) {
				x = 0;
				y++;
			}
			target.setSample(x, y, s, sample);
			sample = 0;
		}
	}
	
	/**
	 * bytesUsed is ignored; b is stored whole.
	 */
	public void write(int b, int bytesUsed) throws IOException {

		x++;
		
		if (x >= width) {
			x = 0;
			y++;
		}
		target.setSample(x, y, 0, b);
	}

	public void write(int[] b, int bytesUsed) throws IOException {
		write(b, 0, b.length, bytesUsed);
	}

	public void write(int[] b, int off, int len, int bytesUsed)
			throws IOException {
		for (int i = off; i < off+len; i++) {
			x++;
			if (x >= width) {
				x = 0;
				y++;
			}
			target.setSample(x, y, 0, b[i]);
		}
	}
	
}
