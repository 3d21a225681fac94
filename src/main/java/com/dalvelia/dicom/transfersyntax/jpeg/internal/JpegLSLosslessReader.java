package com.dalvelia.dicom.transfersyntax.jpeg.internal;

import com.dalvelia.utils.stream.IIntegerOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.IIOException;
import javax.imageio.spi.ImageReaderSpi;

/**
 * JPEG-LS lossless (ITU-T T.87) reader of one-component images.
 */
public class JpegLSLosslessReader extends JpegLosslessReader {

	// run lengths by RUNindex, T.87 A.7.1.2
	private static final int[] J = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
		4, 4, 5, 5, 6, 6, 7, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

	// MAXVAL, T1, T2, T3 and RESET of an LSE segment; 0 takes the default
	protected int[] lse = new int[5];

	private int maxval, range, qbpp, limit, reset, t1, t2, t3, runIndex;
	// context variables: 365 regular contexts, then the two run interruption contexts
	private int[] a, b, c, n, nn;

	public JpegLSLosslessReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
		// SOF55 opens a JPEG-LS frame. A byte after FF carries only 7 bits, since its top bit must
		// be 0.
		sof = 0xFFF7;
		stuffed = 7;
	}

	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		// A new input drops the old input's LSE values, so the defaults apply again.
		lse = new int[5];
	}

	protected void segment(int marker, ByteBuffer b) throws IOException {
		// Only LSE segments of ID 1 set the presets. Other LSE kinds go to the superclass, which
		// skips them.
		if (marker == 0xFFF8 && b.get() == 1) {
			for (int i = 0; i < lse.length; i++)
				lse[i] = b.getShort() & 0xFFFF;
		} else
			super.segment(marker, b);
	}

	protected void decode(IIntegerOutputStream out) throws IOException {
		if (ss != 0)
			throw new IIOException("Only lossless JPEG-LS (NEAR 0) is supported");
		// With no LSE value, MAXVAL is 2^P - 1, so P 12 gives 4095.
		maxval = lse[0] > 0 ? lse[0] : (1 << precision) - 1;
		range = maxval + 1;
		qbpp = 32 - Integer.numberOfLeadingZeros(maxval);
		// 12 bits give qbpp 12 and LIMIT 2 * (12 + 12) = 48.
		limit = 2 * (Math.max(2, qbpp) + Math.max(8, qbpp));
		t1 = threshold(1, 3, 1);
		t2 = threshold(2, 7, t1);
		t3 = threshold(3, 21, t2);
		reset = lse[4] > 0 ? lse[4] : 64;
		a = new int[367];
		b = new int[365];
		c = new int[365];
		n = new int[367];
		nn = new int[367];
		// A starts at max(2, (RANGE + 32) >> 6), so RANGE 4096 gives 64.
		Arrays.fill(a, Math.max(2, (range + 32) >> 6));
		Arrays.fill(n, 1);
		runIndex = 0;

		// lines with a sample more on each side: [0] is Ra of the first sample, [width + 1]
		// Rd of the last; the line above the first is all 0
		int[] prev = new int[width + 2], cur = new int[width + 2];
		for (int y = 0; y < height; y++) {
			// Rd of the last sample repeats its Rb. Ra of the first sample is the first sample of
			// the line above, and that Ra then serves as Rc on the next line.
			prev[width + 1] = prev[width];
			cur[0] = prev[1];
			for (int x = 1; x <= width; x++) {
				int ra = cur[x - 1], rb = prev[x], rc = prev[x - 1], rd = prev[x + 1];
				// Four equal neighbours select run mode. run returns the last x it set, and the
				// loop goes on after it.
				if (ra == rb && rb == rc && rc == rd)
					x = run(cur, prev, x);
				else
					cur[x] = regular(ra, rb, rc, rd);
			}
			// (precision + 7) >> 3 bytes per sample, so 12 bits give 2.
			for (int x = 1; x <= width; x++)
				out.write(cur[x] << pt, (precision + 7) >> 3);
			int[] t = prev;
			prev = cur;
			cur = t;
		}
	}

	// T.87 C.2.4.1.1.1: the default of threshold i, of basic value basic, not below lower
	private int threshold(int i, int basic, int lower) {
		if (lse[i] > 0)
			return lse[i];
		// For MAXVAL 4095 the factor is (4095 + 128) >> 8 = 16, giving T1 18, T2 67 and T3 276.
		int t = maxval >= 128
				? ((Math.min(maxval, 4095) + 128) >> 8) * (basic - i - 1) + i + 1
				: Math.max(i + 1, basic / (256 / (maxval + 1)));
		// A value above MAXVAL or below the previous threshold falls back to that lower bound.
		return t > maxval || t < lower ? lower : t;
	}

	private int quantize(int d) {
		// Each gradient falls in one of 9 regions, -4..4.
		int m = Math.abs(d), q = m == 0 ? 0 : m < t1 ? 1 : m < t2 ? 2 : m < t3 ? 3 : 4;
		return d < 0 ? -q : q;
	}

	private int modulo(int x) {
		return x < 0 ? x + range : x > maxval ? x - range : x;
	}

	// the Golomb code of parameter k, with the escape to qbpp bits at glimit
	private int golomb(int k, int glimit) throws IOException {
		int q = 0;
		while (readBits(1) == 0)
			q++;
		// Below the escape, the unary count gives the high bits and k raw bits follow. At the
		// escape, qbpp bits hold the value less one.
		return q < glimit - qbpp - 1 ? q << k | readBits(k) : readBits(qbpp) + 1;
	}

	private int regular(int ra, int rb, int rc, int rd) throws IOException {
		// Q lies in -364..364. Folding the sign maps it to 0..364, one of the 365 regular
		// contexts.
		int q = 81 * quantize(rd - rb) + 9 * quantize(rb - rc) + quantize(rc - ra);
		int sign = q < 0 ? -1 : 1;
		q *= sign;
		// Predicts min(Ra, Rb) at an edge above, max at an edge below, else the plane Ra + Rb -
		// Rc.
		int px = rc >= Math.max(ra, rb) ? Math.min(ra, rb)
				: rc <= Math.min(ra, rb) ? Math.max(ra, rb) : ra + rb - rc;
		px = Math.min(maxval, Math.max(0, px + sign * c[q]));
		int k = 0;
		// k is the least value with N << k >= A.
		while (n[q] << k < a[q])
			k++;
		// Unsigned codes 0, 1, 2 and 3 map to errors 0, -1, 1 and -2.
		int m = golomb(k, limit), e = m >> 1 ^ -(m & 1);
		// With k 0 and a negative bias, the mapping is inverted.
		if (k == 0 && 2 * b[q] <= -n[q])
			e = ~e;
		b[q] += e;
		a[q] += Math.abs(e);
		// At RESET, A, B and N are halved before N is incremented, so older samples weigh less.
		if (n[q] == reset) {
			a[q] >>= 1;
			b[q] >>= 1;
			n[q] >>= 1;
		}
		n[q]++;
		// bias correction, T.87 A.6.2
		if (b[q] <= -n[q]) {
			b[q] += n[q];
			// C stays within -128..127.
			if (c[q] > -128)
				c[q]--;
			if (b[q] <= -n[q])
				b[q] = -n[q] + 1;
		} else if (b[q] > 0) {
			b[q] -= n[q];
			if (c[q] < 127)
				c[q]++;
			if (b[q] > 0)
				b[q] = 0;
		}
		return modulo(px + sign * e);
	}

	/**
	 * Decodes the run that starts at x and the sample that interrupts it, if any; returns the
	 * index of the last sample set.
	 */
	private int run(int[] cur, int[] prev, int x) throws IOException {
		int ra = cur[x - 1], left = width + 1 - x, i = 0;
		while (readBits(1) == 1) {
			// Each 1 bit is a full block of 2^J[RUNindex] samples, cut short at the line end. Only
			// full blocks raise RUNindex, up to 31.
			int m = Math.min(1 << J[runIndex], left - i);
			i += m;
			if (m == 1 << J[runIndex] && runIndex < 31)
				runIndex++;
			if (i == left)
				break;
		}
		// A 0 bit ends the run inside the line. J[RUNindex] more bits give the samples left in it.
		if (i < left)
			i += readBits(J[runIndex]);
		Arrays.fill(cur, x, x + i, ra);
		// A run that reaches the line end has no interruption sample.
		if (i >= left)
			return width;
		x += i;
		// Context 365 is used when Ra differs from Rb, 366 when they are equal.
		int rb = prev[x], ri = ra == rb ? 1 : 0, q = 365 + ri;
		int k = 0;
		while (n[q] << k < a[q] + (n[q] >> 1) * ri)
			k++;
		// The escape limit gives up the J[RUNindex] + 1 bits already spent on the run.
		int em = golomb(k, limit - J[runIndex] - 1), t = em + ri, e = (t + (t & 1)) >> 1;
		if ((k != 0 || 2 * nn[q] >= n[q]) == ((t & 1) == 1))
			e = -e;
		if (e < 0)
			nn[q]++;
		a[q] += (em + 1 - ri) >> 1;
		if (n[q] == reset) {
			a[q] >>= 1;
			n[q] >>= 1;
			nn[q] >>= 1;
		}
		n[q]++;
		// RUNindex drops after each interruption, never below 0.
		if (runIndex > 0)
			runIndex--;
		cur[x] = modulo(ri == 1 ? ra + e : ra < rb ? rb + e : rb - e);
		return x;
	}
}
