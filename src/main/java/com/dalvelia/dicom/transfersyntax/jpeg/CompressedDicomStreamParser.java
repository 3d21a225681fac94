package com.dalvelia.dicom.transfersyntax.jpeg;

import com.github.jaiimageio.stream.StreamSegment;
import com.github.jaiimageio.stream.StreamSegmentMapper;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

/**
 * Parses a DICOM-ecapsuled compressed image object's fragments 
 * and provides information for the StreamSegmentMapper.
 * 
 * It skips the basic offset table and evaluates
 * the encapsulated image fragment headers.
 */
public class CompressedDicomStreamParser implements StreamSegmentMapper {
	
	/**
	 * One encapsulated item: where its data sits in the stream and where it sits within its
	 * frame's logical data.
	 */
	protected static class FragItem {
		public long streamOffset;	// offset of item fragment from start of stream
		public long logicalOffset;	// global offset of the item fragments data stream
		public int length;			// fragment length
		public int frame;			// image index for this fragment
		public FragItem(long streamOffset, long logicalOffset, int length, int frame) {
			this.streamOffset = streamOffset;
			this.logicalOffset = logicalOffset;
			this.length = length;
			this.frame = frame;
		}
	}

	// buffer for searching encapsulated frame headers
	protected byte[] fragHeader = new byte[8];

	// all fragment items collected so far
	protected List<FragItem> fragments = new ArrayList<FragItem>();

	// current item fragment
	protected FragItem currFrag;
	
	// current index within buffer of frame item fragments 
	protected int currIndex = -1;
	
	// current frame index
	protected int currFrame;

	// currently opened stream
	protected ImageInputStream is;
	
	
	/**
	 * Reads the first item and the header of the item after it, so currFrag is set once this
	 * returns. A stream ending before that header throws EOFException.
	 */
	public CompressedDicomStreamParser(ImageInputStream is, int frames)
			throws IOException {
		this.is = is;
		skipBasicOffsetTable();
	}
	
	public void setCurrentFrame(int currFrame) {
		this.currFrame = currFrame;
	}
	
	/* (non-Javadoc)
	 * @see com.github.jaiimageio.stream.StreamSegmentMapper#getStreamSegment(long, int)
	 */
	public StreamSegment getStreamSegment(long pos, int length) {
		StreamSegment seg = new StreamSegment();
		getStreamSegment(pos,length,seg);
		return seg;
	}


	/* (non-Javadoc)
	 * @see com.github.jaiimageio.stream.StreamSegmentMapper#getStreamSegment(long, int, com.github.jaiimageio.stream.StreamSegment)
	 */
	public void getStreamSegment(long pos, int length, StreamSegment seg) {
		try {
			// Re-locate when pos leaves the current fragment or another frame was selected.
			if (pos < currFrag.logicalOffset || 
					pos >= currFrag.logicalOffset + currFrag.length || 
					currFrame != currFrag.frame) {
				adjustFragCurr(pos);
			}
			long offset = pos - currFrag.logicalOffset;
			// The length is clipped to the end of the fragment, so a read never runs into the next
			// item header. With fragment length 100, offset 90 and a request of 50, this gives 10.
			int segLength = Math.min(length, currFrag.length - (int)offset);
			seg.setSegmentLength(segLength);
			seg.setStartPos(currFrag.streamOffset + offset);

		} catch (IOException io) {
			io.printStackTrace();
			// A length of -1 signals the failure to the caller.
			seg.setSegmentLength(-1);
		}
	}

	// skip basic offset table
	private void skipBasicOffsetTable() throws IOException {
		is.seek(0);
		is.read(fragHeader);
		// A wrong tag is only reported; parsing continues with the length read anyway.
		if (0xfffee000 != getItemTag(fragHeader)) {
			System.out.println("invalid header read: "+getItemTag(fragHeader));
		}
		// This is the 8-byte header plus the table length. An empty table gives 8, the stream
		// offset of the first fragment item.
		int boLength = fragHeader.length + getItemLength(fragHeader);
		readNextFragment(boLength, 0);
	}

	// adjust current position
	private void adjustFragCurr(long pos) throws IOException {
		// Step back while pos lies before this fragment or the fragment belongs to a later frame.
		while (pos < currFrag.logicalOffset || currFrame < currFrag.frame) {
			currFrag = fragments.get(--currIndex);
		}
		// Step forward, reading further item headers only once the collected list is exhausted.
		while ((pos >= currFrag.logicalOffset + currFrag.length) || (currFrame > currFrag.frame)) {
			if ((currFrag.length > 0)) {
				if (currIndex < fragments.size()-1) {
					currFrag = fragments.get(++currIndex);
				} else {
					readNextFragment(currFrag.streamOffset + currFrag.length,
							currFrag.logicalOffset + currFrag.length);
				}
			} else
				return; // Ende erreicht.
		}
	}

	// read next fragment headder
	private void readNextFragment(long streamNextFrag, long logicNextFrag) throws IOException {
		is.seek(streamNextFrag);
		int read = is.read(fragHeader);
		if (read < fragHeader.length) throw new EOFException();
		int fragLength = getItemLength(fragHeader);
		// A fragment inherits the previous frame index unless its data starts with an image start
		// marker, so the first frame gets index 0.
		int frame = currFrag != null ? currFrag.frame : -1;
		// Peeks at the first 8 data bytes. Later reads seek explicitly, so the moved position does
		// not matter.
		is.read(fragHeader);
		// JPEG SOI (FF D8), a JPEG 2000 codestream SOC (FF 4F) or a 12-byte JP2 signature box
		// marks the start of a new frame.
		if ((fragHeader[0] == (byte)0xFF && (fragHeader[1] == (byte)0xD8 || fragHeader[1] == 0x4F))
				|| (fragHeader[0] == 0 && fragHeader[1] == 0 && fragHeader[2] == 0 && fragHeader[3] == 0x0C)) {
			frame++;
			// Each frame's data is addressed from logical offset 0.
			logicNextFrag = 0;
		}
		// Data begins right after the 8-byte item header.
		currFrag = new FragItem(streamNextFrag + fragHeader.length, logicNextFrag, fragLength, frame);
		fragments.add(currFrag);
		currIndex++;
	}

	// Gibt das nächste 4 Byte Item als int zurück.
	private int getItemTag(byte[] b) {
		// The tag is two little-endian 16-bit values with the group in the high half, so bytes FE
		// FF 00 E0 give 0xFFFEE000.
		return (((b[0] & 0xff) << 16) | 
				  ((b[1] & 0xff) << 24) | 
				  ((b[2] & 0xff) << 0 ) | 
				  ((b[3] & 0xff) << 8));
	}

	private int getItemLength(byte[] b) {
		// This is a little-endian 32-bit length; values of 2^31 or more come out negative.
		return (((b[4] & 0xff) << 0 ) | 
				  ((b[5] & 0xff) << 8 ) | 
				  ((b[6] & 0xff) << 16) | 
				  ((b[7] & 0xff) << 24));
	}

}
