package com.dallator.xml.core.util.woff2decoder;

import com.dallator.util.ResourceIo;
import com.dallator.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The table transformer allows to transform the tables extracted from the WOFF2 file to the table found in TTF fonts. The glyf, loca and hmtx tables
 * will be transformed.
 *
 */
public class Woff2TableTransformer {

	private GlyphStreams glyphStreams = null;
	private byte[] transformedLoca = null;
	private DataOutputStream glyfOutput;
	private ByteArrayOutputStream glyfBuffer;
	private int numberOfHMetrics = -1;
	private int numGlyphs = -1;
	private int[] glyphXMins;

	// flags for composite glyphs
	private static final int ARG_1_AND_2_ARE_WORDS = 0x0001; /* if set args are words otherwise they are bytes */
	private static final int ARGS_ARE_XY_VALUES = 0x0002;
	private static final int ROUND_XY_TO_GRID = 0x0004;
	private static final int FLAG_0X10 = 0x10;
	private static final int MORE_COMPONENTS = 0x0020;
	private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;

	// flags for glyphs
	private static final int ON_CURVE_FLAG = 0x01;
	private static final int WE_HAVE_A_SCALE = 0x08;
	private static final int MORE_COMPONENTS_MASK = 1 << 5;
	private static final int X_AND_Y_SCALE_MASK = 1 << 6;
	private static final int WE_HAVE_A_TWO_BY_TWO = 1 << 7;
	private static final int WE_HAVE_INSTRUCTIONS = 1 << 8;

	/* Triplet encoding of simple glyph point coordinates, indexed by the lower 7 bits of a point flag.              */
	/* Each entry holds the number of low bits holding the y value (x is stored above them), the x and y base      */
	/* values that are added to the parsed values, and whether x and y are positive.                                */

	private final TripletEncoding[] TRIPLET_TABLE = new TripletEncoding[] {
		/*  0 */ new TripletEncoding( 8, 0, 0, true, false),
		/*  1 */ new TripletEncoding( 8, 0, 0, true, true),
		/*  2 */ new TripletEncoding( 8, 0, 256, true, false),
		/*  3 */ new TripletEncoding( 8, 0, 256, true, true),
		/*  4 */ new TripletEncoding( 8, 0, 512, true, false),
		/*  5 */ new TripletEncoding( 8, 0, 512, true, true),
		/*  6 */ new TripletEncoding( 8, 0, 768, true, false),
		/*  7 */ new TripletEncoding( 8, 0, 768, true, true),
		/*  8 */ new TripletEncoding( 8, 0, 1024, true, false),
		/*  9 */ new TripletEncoding( 8, 0, 1024, true, true),
		/* 10 */ new TripletEncoding( 0, 0, 0, false, true),
		/* 11 */ new TripletEncoding( 0, 0, 0, true, true),
		/* 12 */ new TripletEncoding( 0, 256, 0, false, true),
		/* 13 */ new TripletEncoding( 0, 256, 0, true, true),
		/* 14 */ new TripletEncoding( 0, 512, 0, false, true),
		/* 15 */ new TripletEncoding( 0, 512, 0, true, true),
		/* 16 */ new TripletEncoding( 0, 768, 0, false, true),
		/* 17 */ new TripletEncoding( 0, 768, 0, true, true),
		/* 18 */ new TripletEncoding( 0, 1024, 0, false, true),
		/* 19 */ new TripletEncoding( 0, 1024, 0, true, true),
		/* 20 */ new TripletEncoding( 4, 1, 1, false, false),
		/* 21 */ new TripletEncoding( 4, 1, 1, true, false),
		/* 22 */ new TripletEncoding( 4, 1, 1, false, true),
		/* 23 */ new TripletEncoding( 4, 1, 1, true, true),
		/* 24 */ new TripletEncoding( 4, 1, 17, false, false),
		/* 25 */ new TripletEncoding( 4, 1, 17, true, false),
		/* 26 */ new TripletEncoding( 4, 1, 17, false, true),
		/* 27 */ new TripletEncoding( 4, 1, 17, true, true),
		/* 28 */ new TripletEncoding( 4, 1, 33, false, false),
		/* 29 */ new TripletEncoding( 4, 1, 33, true, false),
		/* 30 */ new TripletEncoding( 4, 1, 33, false, true),
		/* 31 */ new TripletEncoding( 4, 1, 33, true, true),
		/* 32 */ new TripletEncoding( 4, 1, 49, false, false),
		/* 33 */ new TripletEncoding( 4, 1, 49, true, false),
		/* 34 */ new TripletEncoding( 4, 1, 49, false, true),
		/* 35 */ new TripletEncoding( 4, 1, 49, true, true),
		/* 36 */ new TripletEncoding( 4, 17, 1, false, false),
		/* 37 */ new TripletEncoding( 4, 17, 1, true, false),
		/* 38 */ new TripletEncoding( 4, 17, 1, false, true),
		/* 39 */ new TripletEncoding( 4, 17, 1, true, true),
		/* 40 */ new TripletEncoding( 4, 17, 17, false, false),
		/* 41 */ new TripletEncoding( 4, 17, 17, true, false),
		/* 42 */ new TripletEncoding( 4, 17, 17, false, true),
		/* 43 */ new TripletEncoding( 4, 17, 17, true, true),
		/* 44 */ new TripletEncoding( 4, 17, 33, false, false),
		/* 45 */ new TripletEncoding( 4, 17, 33, true, false),
		/* 46 */ new TripletEncoding( 4, 17, 33, false, true),
		/* 47 */ new TripletEncoding( 4, 17, 33, true, true),
		/* 48 */ new TripletEncoding( 4, 17, 49, false, false),
		/* 49 */ new TripletEncoding( 4, 17, 49, true, false),
		/* 50 */ new TripletEncoding( 4, 17, 49, false, true),
		/* 51 */ new TripletEncoding( 4, 17, 49, true, true),
		/* 52 */ new TripletEncoding( 4, 33, 1, false, false),
		/* 53 */ new TripletEncoding( 4, 33, 1, true, false),
		/* 54 */ new TripletEncoding( 4, 33, 1, false, true),
		/* 55 */ new TripletEncoding( 4, 33, 1, true, true),
		/* 56 */ new TripletEncoding( 4, 33, 17, false, false),
		/* 57 */ new TripletEncoding( 4, 33, 17, true, false),
		/* 58 */ new TripletEncoding( 4, 33, 17, false, true),
		/* 59 */ new TripletEncoding( 4, 33, 17, true, true),
		/* 60 */ new TripletEncoding( 4, 33, 33, false, false),
		/* 61 */ new TripletEncoding( 4, 33, 33, true, false),
		/* 62 */ new TripletEncoding( 4, 33, 33, false, true),
		/* 63 */ new TripletEncoding( 4, 33, 33, true, true),
		/* 64 */ new TripletEncoding( 4, 33, 49, false, false),
		/* 65 */ new TripletEncoding( 4, 33, 49, true, false),
		/* 66 */ new TripletEncoding( 4, 33, 49, false, true),
		/* 67 */ new TripletEncoding( 4, 33, 49, true, true),
		/* 68 */ new TripletEncoding( 4, 49, 1, false, false),
		/* 69 */ new TripletEncoding( 4, 49, 1, true, false),
		/* 70 */ new TripletEncoding( 4, 49, 1, false, true),
		/* 71 */ new TripletEncoding( 4, 49, 1, true, true),
		/* 72 */ new TripletEncoding( 4, 49, 17, false, false),
		/* 73 */ new TripletEncoding( 4, 49, 17, true, false),
		/* 74 */ new TripletEncoding( 4, 49, 17, false, true),
		/* 75 */ new TripletEncoding( 4, 49, 17, true, true),
		/* 76 */ new TripletEncoding( 4, 49, 33, false, false),
		/* 77 */ new TripletEncoding( 4, 49, 33, true, false),
		/* 78 */ new TripletEncoding( 4, 49, 33, false, true),
		/* 79 */ new TripletEncoding( 4, 49, 33, true, true),
		/* 80 */ new TripletEncoding( 4, 49, 49, false, false),
		/* 81 */ new TripletEncoding( 4, 49, 49, true, false),
		/* 82 */ new TripletEncoding( 4, 49, 49, false, true),
		/* 83 */ new TripletEncoding( 4, 49, 49, true, true),
		/* 84 */ new TripletEncoding( 8, 1, 1, false, false),
		/* 85 */ new TripletEncoding( 8, 1, 1, true, false),
		/* 86 */ new TripletEncoding( 8, 1, 1, false, true),
		/* 87 */ new TripletEncoding( 8, 1, 1, true, true),
		/* 88 */ new TripletEncoding( 8, 1, 257, false, false),
		/* 89 */ new TripletEncoding( 8, 1, 257, true, false),
		/* 90 */ new TripletEncoding( 8, 1, 257, false, true),
		/* 91 */ new TripletEncoding( 8, 1, 257, true, true),
		/* 92 */ new TripletEncoding( 8, 1, 513, false, false),
		/* 93 */ new TripletEncoding( 8, 1, 513, true, false),
		/* 94 */ new TripletEncoding( 8, 1, 513, false, true),
		/* 95 */ new TripletEncoding( 8, 1, 513, true, true),
		/* 96 */ new TripletEncoding( 8, 257, 1, false, false),
		/* 97 */ new TripletEncoding( 8, 257, 1, true, false),
		/* 98 */ new TripletEncoding( 8, 257, 1, false, true),
		/* 99 */ new TripletEncoding( 8, 257, 1, true, true),
		/* 100 */ new TripletEncoding( 8, 257, 257, false, false),
		/* 101 */ new TripletEncoding( 8, 257, 257, true, false),
		/* 102 */ new TripletEncoding( 8, 257, 257, false, true),
		/* 103 */ new TripletEncoding( 8, 257, 257, true, true),
		/* 104 */ new TripletEncoding( 8, 257, 513, false, false),
		/* 105 */ new TripletEncoding( 8, 257, 513, true, false),
		/* 106 */ new TripletEncoding( 8, 257, 513, false, true),
		/* 107 */ new TripletEncoding( 8, 257, 513, true, true),
		/* 108 */ new TripletEncoding( 8, 513, 1, false, false),
		/* 109 */ new TripletEncoding( 8, 513, 1, true, false),
		/* 110 */ new TripletEncoding( 8, 513, 1, false, true),
		/* 111 */ new TripletEncoding( 8, 513, 1, true, true),
		/* 112 */ new TripletEncoding( 8, 513, 257, false, false),
		/* 113 */ new TripletEncoding( 8, 513, 257, true, false),
		/* 114 */ new TripletEncoding( 8, 513, 257, false, true),
		/* 115 */ new TripletEncoding( 8, 513, 257, true, true),
		/* 116 */ new TripletEncoding( 8, 513, 513, false, false),
		/* 117 */ new TripletEncoding( 8, 513, 513, true, false),
		/* 118 */ new TripletEncoding( 8, 513, 513, false, true),
		/* 119 */ new TripletEncoding( 8, 513, 513, true, true),
		/* 120 */ new TripletEncoding( 12, 0, 0, false, false),
		/* 121 */ new TripletEncoding( 12, 0, 0, true, false),
		/* 122 */ new TripletEncoding( 12, 0, 0, false, true),
		/* 123 */ new TripletEncoding( 12, 0, 0, true, true),
		/* 124 */ new TripletEncoding(16, 0, 0, false, false),
		/* 125 */ new TripletEncoding(16, 0, 0, true, false),
		/* 126 */ new TripletEncoding(16, 0, 0, false, true),
		/* 127 */ new TripletEncoding(16, 0, 0, true, true)
	};

	/**
	 * Transform the tables.
	 *
	 * @param tableData      The tabledata to be transformed.
	 * @param tag            The corresponding table tag.
	 * @param transformLenth The transformation indicator of the table.
	 * @return The transformed table.
	 * @throws Woff2Exception If data is not in the correct format.
	 */
	public byte[] transformTable(final byte[] tableData, final int tag, final int transformLenth) throws Woff2Exception, IOException {
		byte[] result = null;
		if (Woff2Util.isTransformed(tag, transformLenth)) {
			if (tag == 0x676C7966) { // glyf
				if (transformLenth == 0) {
					result = transformGlyfTable(tableData);
				} else {
					throw new Woff2Exception("Invalid glyf table transform.");
				}
			} else if (tag == 0x6C6F6361) { // loca
				if (transformLenth == 0) {
					// loca table handled together with glyf table
					if (transformedLoca == null) {
						throw new Woff2Exception("Transformed loca table is not preceded by transformed glyf table.");
					}
					result = transformedLoca;
				} else {
					throw new Woff2Exception("Invalid loca table transform.");
				}
			} else if (tag == 0x686D7478) { // hmtx
				if (transformLenth == 1) {
					result = transformHmtxTable(tableData);
				} else {
					throw new Woff2Exception("Invalid hmtx table transform.");
				}
			} else {
				throw new Woff2Exception("Illegal transformation for table: " + new String(Woff2Util.writeInt32(new byte[4], 0, tag),
						TextUtils.UTF_8));
			}
		} else {
			result = tableData;
			// Remember amount of HMetrics from the hhea table as it is needed for
			// transforming/reconstructing the hmtx table
			if (tag == 0x68686561) { // hhea
				numberOfHMetrics = Woff2Util.readUInt16(result, 34);
			} else if (tag == 0x6C6F6361 && transformedLoca != null) { // loca
				throw new Woff2Exception("Transformed glyf table is succeeded by a non-transformed loca table.");
			}
		}
		return result;
	}

	private byte[] transformGlyfTable(final byte[] tableData) throws IOException, Woff2Exception {
		glyfBuffer = new ByteArrayOutputStream();
		glyfOutput = new DataOutputStream(glyfBuffer);
		glyphStreams = new GlyphStreams(tableData);
		final int indexFormat = glyphStreams.getIndexFormat(); // For building the loca table
		// for building loca table when needed
		final ByteArrayOutputStream locaBuffer = new ByteArrayOutputStream();
		final DataOutputStream locaOutput = new DataOutputStream(locaBuffer);
		int nContours;
		int glyfOffset = 0;
		byte bboxBits = 0;
		byte overlapBits = 0;
		numGlyphs = glyphStreams.getNumGlyphs();
		// Store the xMin of each glyph as it has to be written into the hmtx table as
		// left-side-bearing of each glyph
		glyphXMins = new int[numGlyphs];

		for (int i = 0; i < numGlyphs; i++) {
			nContours = glyphStreams.getContourStream().readShort();

			if (i % 8 == 0) { // Read new bitmap value every 8 glyphs
				bboxBits = (byte)glyphStreams.getBboxBitmapStream().read();
				if (glyphStreams.getOverlapBitmapStream() != null) {
					overlapBits = (byte)glyphStreams.getOverlapBitmapStream().read();
				}
			}
			// Check whether an explicit bounding box is set for this glyph
			final boolean bbox = (((bboxBits >> (7 - (i % 8))) & 0x01) != 0);

			if (nContours == 0) {
				// Sanity checks
				if (bbox) {
					throw new Woff2Exception("Empty glyphs can not have an explicitly set bounding box.");
				}
				if (indexFormat == 0) {
					locaOutput.writeShort(glyfOffset / 2);
				} else {
					locaOutput.writeInt(glyfOffset);
				}
				glyphXMins[i] = 0;
				// Empty glyphs are not added to the glyf buffer
			}
			// Simple glyph data gets encoded from the new streams
			else if (nContours > 0) {
				boolean overlap = false;
				// The overlap bitmap is only present when bit 0 of the option flags is set
				if ((glyphStreams.getOptionFlags() & 0x0001) != 0) {
					overlap = (((overlapBits >> (7 - (i % 8))) & 0x01) != 0);
				}
				if (indexFormat == 0) {
					locaOutput.writeShort(glyfOffset / 2);
				} else {
					locaOutput.writeInt(glyfOffset);
				}
				glyfOffset += encodeSimpleGlyph(nContours, bbox, overlap, i);
			} // Composite glyph data gets encoded from the composite stream, the bbox stream
			// and, for instructions, the glyph and instruction streams
			else if (nContours < 0) {
				// Composites can't have an implied bbox
				if (!bbox) {
					throw new Woff2Exception("Composite glyphs must have an explicitly set bounding box.");
				}
				if (indexFormat == 0) {
					locaOutput.writeShort(glyfOffset / 2);
				} else {
					locaOutput.writeInt(glyfOffset);
				}
				glyfOffset += encodeCompositeGlyph(i);
			}
			// 2-byte align the buffers for the glyphs
			if ((glyfOffset % 2) == 1) {
				++glyfOffset;
				glyfOutput.write(0);
			}
		}
		// Add the final loca entry
		if (indexFormat == 0) {
			locaOutput.writeShort(glyfOffset / 2);
		} else {
			locaOutput.writeInt(glyfOffset);
		}

		final byte[] newGlyfTable = glyfBuffer.toByteArray();
		transformedLoca = locaBuffer.toByteArray();

		locaBuffer.close();
		locaOutput.close();

		glyphStreams.closeStreams();
		glyfBuffer.close();
		glyfOutput.close();

		return newGlyfTable;
	}

	private byte[] transformHmtxTable(final byte[] transformedTable) throws IOException, Woff2Exception {
		final HmtxStreams hmtxStreams = new HmtxStreams(transformedTable, numberOfHMetrics, numGlyphs);
		final ByteArrayOutputStream hmtxBuffer = new ByteArrayOutputStream();
		final DataOutputStream hmtxOutput = new DataOutputStream(hmtxBuffer);
		DataInputStream advanceWidthStream;
		DataInputStream lsbStream;
		DataInputStream leftSideBearingStream;
		int leftSideBearing;
		int advanceWidth;

		advanceWidthStream = hmtxStreams.getAdvanceWidthStream();
		lsbStream = hmtxStreams.getLsbStream();
		leftSideBearingStream = hmtxStreams.getLeftSideBearingStream();
		final boolean renstructLsb = hmtxStreams.isLsbStreamPresent();
		final boolean reconstructLsb = hmtxStreams.isBearingStreamPresent();
		// Write the array of longHorMetrics into the reconstructed table
		for (int i = 0; i < numberOfHMetrics; i++) {
			advanceWidth = advanceWidthStream.readUnsignedShort();
			hmtxOutput.writeShort(advanceWidth);

			// Reconstruct left side bearing from the glyphs xMin, as the corresponding
			// transformation stream in the file is saved empty
			leftSideBearing = glyphXMins[i];
			if (renstructLsb) {
				leftSideBearing = lsbStream.readShort();
			}
			hmtxOutput.writeShort(leftSideBearing);
		}
		final int j = numGlyphs - numberOfHMetrics;
		// Write array of leftSideBearing bearing into the reconstructed table
		for (int k = 0; k < j; k++) {
			// Reconstruct left side bearing from the glyphs xMin, as the corresponding
			// transformation stream in the file is saved empty
			leftSideBearing = glyphXMins[numberOfHMetrics + k];
			if (reconstructLsb) {
				leftSideBearing = leftSideBearingStream.readShort();
			}
			hmtxOutput.writeShort(leftSideBearing);
		}

		hmtxOutput.close();
		hmtxStreams.closeStreams();

		return hmtxBuffer.toByteArray();
	}

	private int encodeSimpleGlyph(final int nContours, final boolean bbox, final boolean overlap, final int glyphIndex) throws IOException, Woff2Exception {
		final int[] endPoints = new int[nContours];
		int pointCount = 0;

		// Get the endPoints for each contour from the accumulated point counts
		for (int k = 0; k < nContours; k++) {
			pointCount += Woff2Util.read255UShort(glyphStreams.getPointsStream());
			endPoints[k] = pointCount - 1;
		}
		// Get the relative points from the flagStream
		final ArrayList<Point2> points = readPoints(pointCount);

		final int instructionPushSize = Woff2Util.read255UShort(glyphStreams.getGlyphStream());

		final byte[] instructions = ResourceIo.readBytesLimited(glyphStreams.getInstructionStream(), instructionPushSize);
		if (instructions.length != instructionPushSize) {
			throw new Woff2Exception("Could not parse instructions");
		}

		final BoundingBox bboxResult = chooseBoundingBox(bbox, points);
		glyphXMins[glyphIndex] = bboxResult.xMin;

		int glyphSize = 0;
		glyphSize += writeGlyphHeader(nContours, bboxResult); // Write glyph header
		// Write glyph data, e.g. points, contours and instructions into the glyph
		// buffer
		glyphSize += writeSimpleGlyphData(endPoints, instructions, points, overlap);
		return glyphSize;
	}

	private int encodeCompositeGlyph(final int glyphIndex) throws IOException, Woff2Exception {
		int glyphSize = 0;
		boolean haveInstructions = false;
		final int storedInstructionLength = 0;
		int flags;

		final BoundingBox bboxResult = readBoundingBox();
		glyphXMins[glyphIndex] = bboxResult.xMin;

		glyphSize += writeGlyphHeader(-1, bboxResult);
		// write component(s) data, e.g. flags, bytecount, arguments and transforms
		// into the glyphBuffer
		final DataInputStream compositeStream = glyphStreams.getCompositeStream();
		do {
			flags = compositeStream.readUnsignedShort();
			glyfOutput.writeShort(flags);
			glyphSize += 2;
			final int glyphIdx = compositeStream.readUnsignedShort();
			glyfOutput.writeShort(glyphIdx);
			glyphSize += 2;

			if ((flags & ARG_1_AND_2_ARE_WORDS) != 0) {
				glyfOutput.writeShort(compositeStream.readUnsignedShort());
				glyfOutput.writeShort(compositeStream.readUnsignedShort());
				glyphSize += 4;
			} else {
				glyfOutput.write(compositeStream.readUnsignedByte());
				glyfOutput.write(compositeStream.readUnsignedByte());
				glyphSize += 2;
			}

			if ((flags & WE_HAVE_A_SCALE) != 0) {
				glyfOutput.writeShort(compositeStream.readShort());
				glyphSize += 2;
			} else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
				glyfOutput.writeShort(compositeStream.readShort());
				glyfOutput.writeShort(compositeStream.readShort());
				glyphSize += 4;
			} else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
				glyfOutput.writeShort(compositeStream.readShort());
				glyfOutput.writeShort(compositeStream.readShort());
				glyfOutput.writeShort(compositeStream.readShort());
				glyfOutput.writeShort(compositeStream.readShort());
				glyphSize += 8;
			}

			if ((flags & WE_HAVE_INSTRUCTIONS) != 0) {
				haveInstructions = true;
			}
		} while ((flags & MORE_COMPONENTS) != 0);

		// write all instructions for this composite at the end of the glyph
		if (haveInstructions) {
			final int instructionLength = Woff2Util.read255UShort(glyphStreams.getGlyphStream());
			glyfOutput.writeShort(instructionLength);
			glyphSize += 2;

			final byte[] instructions = ResourceIo.readBytesLimited(glyphStreams.getInstructionStream(), instructionLength);
			if (instructions.length != instructionLength) {
				throw new Woff2Exception("Could not parse instructions");
			}
			glyfOutput.write(instructions);

			glyphSize += instructionLength;
		}

		return glyphSize;
	}

	private Point2 readPoint(final int flag) throws IOException {
		final Point2 point = new Point2();
		// decode flag: on-curve/off-curve and triplet index
		point.onCurve = ((flag & 0x80) >> 7) == 0;

		final int index = (flag & 0x7F);

		readPointCoords(index, point);
		return point;
	}

	private void readPointCoords(final int index, final Point2 point) throws IOException {
		final TripletEncoding tripletEncoding = TRIPLET_TABLE[index];
		int data = 0;
		final DataInputStream glyphData = glyphStreams.getGlyphStream();
		// decode coordinates x and y based on byte-count
		if (index <= 83) {
			data = glyphData.read() & 0xFF;
		} else if (index <= 119) {
			data = (glyphData.read() & 0xFF) << 8 | (glyphData.read() & 0xFF);
		} else if (index <= 123) {
			data = (glyphData.read() & 0xFF) << 16 | (glyphData.read() & 0xFF) << 8 | (glyphData.read() & 0xFF);
		} else {
			data = (glyphData.read() & 0xFF) << 24 | (glyphData.read() & 0xFF) << 16 | (glyphData.read() & 0xFF) << 8
					| (glyphData.read() & 0xFF);
		}
		point.x = ((data >> tripletEncoding.bitCount) + tripletEncoding.xBase) * (tripletEncoding.xPositive ? 1 : -1);
		point.y = ((data & ((1 << tripletEncoding.bitCount) - 1)) + tripletEncoding.yBase) * (tripletEncoding.yPositive ? 1 : -1);
	}

	private BoundingBox chooseBoundingBox(final boolean bbox, final ArrayList<Point2> points) throws IOException {
		BoundingBox bboxResult;
		// Read the bbox data if it is explicitly set, otherwise compute the bbox from
		// the absolute point coordinates
		if (bbox) {
			bboxResult = readBoundingBox();
		} else {
			bboxResult = computeBoundingBox(points);
		}
		return bboxResult;
	}

	private BoundingBox computeBoundingBox(final ArrayList<Point2> points) {
		final BoundingBox bboxResult = new BoundingBox();
		// initialize starting point with (0,0)
		int x = 0, y = 0;

		for (final Point2 point : points) {
			x += point.x;
			y += point.y;

			if (x < bboxResult.xMin) {
				bboxResult.xMin = x;
			}
			if (y < bboxResult.yMin) {
				bboxResult.yMin = y;
			}
			if (x > bboxResult.xMax) {
				bboxResult.xMax = x;
			}
			if (y > bboxResult.yMax) {
				bboxResult.yMax = y;
			}
		}

		return bboxResult;
	}

	private BoundingBox readBoundingBox() throws IOException {
		final BoundingBox bbox = new BoundingBox();
		bbox.xMin = glyphStreams.getBboxStream().readShort();
		bbox.yMin = glyphStreams.getBboxStream().readShort();
		bbox.xMax = glyphStreams.getBboxStream().readShort();
		bbox.yMax = glyphStreams.getBboxStream().readShort();

		return bbox;
	}

	private ArrayList<Point2> readPoints(final int pointCount) throws IOException {
		final ArrayList<Point2> pointList = new ArrayList<>();

		for (int i = 0; i < pointCount; i++) {
			final int idx = glyphStreams.getFlagStream().readUnsignedByte();
			final Point2 point = readPoint(idx);
			pointList.add(point);
		}

		return pointList;
	}

	private int writeGlyphHeader(final int nContours, final BoundingBox bbox) throws IOException {

		glyfOutput.writeShort(nContours);
		glyfOutput.writeShort(bbox.xMin);
		glyfOutput.writeShort(bbox.yMin);
		glyfOutput.writeShort(bbox.xMax);
		glyfOutput.writeShort(bbox.yMax);
		return 10;
	}

	private int writeSimpleGlyphData(final int[] endPoints, final byte[] instructions, final ArrayList<Point2> points, final boolean overlap) throws IOException {
		int glyphSize = 0;

		// write indices of contour endpoints and the push instructions into glyphBuffer
		for (int i = 0; i < endPoints.length; i++) {
			glyfOutput.writeShort(endPoints[i]);
			glyphSize += 2;
		}
		glyfOutput.writeShort(instructions.length);
		glyphSize += 2;
		glyfOutput.write(instructions);
		glyphSize += instructions.length;
		glyphSize += writePointData(points, overlap);

		return glyphSize;
	}

	private int writePointData(final ArrayList<Point2> points, final boolean overlap) throws IOException {
		ByteArrayOutputStream flagBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream xBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream yBuffer = new ByteArrayOutputStream();

		// Write the point flags and the relative coordinates into separate byteArrays
		// to then write them into the glyph buffer
		for (final Point2 point : points) {
			int flag = 0x00;
			final int pointFlag = point.onCurve ? 0x01 : 0x00; // encode onCurve flag

			flag |= pointFlag;

			// Encode each coordinate either as zero, as unsigned byte with a sign flag or
			// as signed short, and set the corresponding flags for this point
			if (point.x == 0) {
				flag |= 0x10;
			} else if ((Math.abs(point.x)) < 256) {
				flag |= 0x02;
				if (point.x > 0) {
					flag |= 0x10;
				}
				xBuffer.write((Math.abs(point.x)) & 0xFF);
			} else {
				final short x = (short)point.x;
				xBuffer.write((x >> 8) & 0xFF);
				xBuffer.write(x & 0xFF);
			}

			if (point.y == 0) {
				flag |= 0x20;
			} else if ((Math.abs(point.y)) < 256) {
				flag |= 0x04;
				if (point.y > 0) {
					flag |= 0x20;
				}
				yBuffer.write(Math.abs(point.y) & 0xFF);
			} else {
				final short y = (short)point.y;
				yBuffer.write((y >> 8) & 0xFF);
				yBuffer.write(y & 0xFF);
			}
			// Add overlap flag if needed
			if (overlap) {
				flag |= 0x40; // Set OVERLAP_SIMPLE flag
			}

			flagBuffer.write(flag);
		}
		final byte[] flags = flagBuffer.toByteArray();
		final byte[] xPointValues = xBuffer.toByteArray();
		final byte[] yPointValues = yBuffer.toByteArray();

		// write points into glyphBuffer
		glyfOutput.write(flags);
		glyfOutput.write(xPointValues);
		glyfOutput.write(yPointValues);
		final int result = flags.length + xPointValues.length + yPointValues.length;
		flagBuffer.close();
		xBuffer.close();
		yBuffer.close();
		// Clear buffers
		flagBuffer = null;
		xBuffer = null;
		yBuffer = null;

		return result;
	}

	/**
	 * Internal class to aggregate input stream needed for the parsing of the transformed glyf contour.
	 *
	 */
	static final class GlyphStreams {

		private final int version;
		private final int optionFlags;
		private final int numGlyphs;
		private final int indexFormat;
		private final int nContourStreamSize;
		private final int nPointsStreamSize;
		private final int flagStreamSize;
		private final int glyphStreamSize;
		private final int compositeStreamSize;
		private final int bboxStreamSize;
		private final int instructionStreamSize;
		private DataInputStream contourStream;
		private DataInputStream pointsStream;
		private DataInputStream flagStream;
		private DataInputStream glyphStream;
		private DataInputStream compositeStream;
		private DataInputStream bboxBitmapStream;
		private DataInputStream bboxStream;
		private DataInputStream instructionStream;
		private DataInputStream overlapBitmapStream;

		/**
		 * Initiate the internal structure of the glyph streams based on the given byte array.
		 *
		 * @param transformedTable The transformed glyf table data.
		 * @throws IOException     On I/O exception.
		 * @throws Woff2Exception  If the data can not be parsed.
		 */
		public GlyphStreams(final byte[] transformedTable) throws IOException, Woff2Exception {
			final DataInputStream glyphInputStream = new DataInputStream(new ByteArrayInputStream(transformedTable));
			version = glyphInputStream.readUnsignedShort();
			optionFlags = glyphInputStream.readUnsignedShort();

			numGlyphs = glyphInputStream.readUnsignedShort();
			indexFormat = glyphInputStream.readUnsignedShort();
			nContourStreamSize = glyphInputStream.readInt();
			nPointsStreamSize = glyphInputStream.readInt();
			flagStreamSize = glyphInputStream.readInt();
			glyphStreamSize = glyphInputStream.readInt();
			compositeStreamSize = glyphInputStream.readInt();
			bboxStreamSize = glyphInputStream.readInt();
			instructionStreamSize = glyphInputStream.readInt();

			// Parse and partition the input streams
			final byte[] nContourByteBuffer = ResourceIo.readBytesLimited(glyphInputStream, nContourStreamSize);
			if (nContourByteBuffer.length != nContourStreamSize) {
				throw new Woff2Exception("Could not parse nContourStream");
			}
			final byte[] nPointsByteBuffer = ResourceIo.readBytesLimited(glyphInputStream, nPointsStreamSize);
			if (nPointsByteBuffer.length != nPointsStreamSize) {
				throw new Woff2Exception("Could not parse nPointsStream");
			}
			final byte[] flagByteBuffer = ResourceIo.readBytesLimited(glyphInputStream, flagStreamSize);
			if (flagByteBuffer.length != flagStreamSize) {
				throw new Woff2Exception("Could not parse flagStream");
			}
			final byte[] glyphByteBuffer = ResourceIo.readBytesLimited(glyphInputStream, glyphStreamSize);
			if (glyphByteBuffer.length != glyphStreamSize) {
				throw new Woff2Exception("Could not parse glyphStream");
			}
			final byte[] composoteByteBuffer = ResourceIo.readBytesLimited(glyphInputStream, compositeStreamSize);
			if (composoteByteBuffer.length != compositeStreamSize) {
				throw new Woff2Exception("Could not parse compositeStream");
			}

			final double bitmapLength = Math.floor((numGlyphs + 31.0f) / 32.0f);
			final byte[] bboxBitmapBuffer = ResourceIo.readBytesLimited(glyphInputStream, (int)bitmapLength * 4);
			final byte[] bboxBuffer = ResourceIo.readBytesLimited(glyphInputStream, bboxStreamSize - bboxBitmapBuffer.length);
			if ((bboxBuffer.length + bboxBitmapBuffer.length) != bboxStreamSize) {
				throw new Woff2Exception("Could not parse bboxStream");
			}
			final byte[] instructionByteBuffer = ResourceIo.readBytesLimited(glyphInputStream, instructionStreamSize);

			if (instructionByteBuffer.length != instructionStreamSize) {
				throw new Woff2Exception("Could not parse instructionStream");
			}

			byte[] overlapBitmapBuffer = new byte[0];
			if ((optionFlags & 0x0001) != 0) { // overlapBitmap needed for reconstructing the OVERLAP_SIMPLE flag
												// of simple glyphs, only if present
				// overlapBitmap is completely optional
				final int overlapBitmapBytes = (int)Math.ceil(numGlyphs / 8.0f);
				overlapBitmapBuffer = ResourceIo.readBytesLimited(glyphInputStream, overlapBitmapBytes);
			}

			// Close the "raw" inputStream and put the loaded streams into own streams to
			// read from them in the glyf table transformation
			glyphInputStream.close();

			contourStream = new DataInputStream(new ByteArrayInputStream(nContourByteBuffer));
			pointsStream = new DataInputStream(new ByteArrayInputStream(nPointsByteBuffer));
			flagStream = new DataInputStream(new ByteArrayInputStream(flagByteBuffer));
			glyphStream = new DataInputStream(new ByteArrayInputStream(glyphByteBuffer));
			compositeStream = new DataInputStream(new ByteArrayInputStream(composoteByteBuffer));

			bboxBitmapStream = new DataInputStream(new ByteArrayInputStream(bboxBitmapBuffer));
			bboxStream = new DataInputStream(new ByteArrayInputStream(bboxBuffer));
			instructionStream = new DataInputStream(new ByteArrayInputStream(instructionByteBuffer));

			overlapBitmapStream = new DataInputStream(new ByteArrayInputStream(overlapBitmapBuffer));
		}

		/**
		 * @return the version
		 */
		public int getVersion() {
			return version;
		}

		/**
		 * @return the optionFlags
		 */
		public int getOptionFlags() {
			return optionFlags;
		}

		/**
		 * @return the numGlyphs
		 */
		public int getNumGlyphs() {
			return numGlyphs;
		}

		/**
		 * @return the indexFormat
		 */
		public int getIndexFormat() {
			return indexFormat;
		}

		/**
		 * @return the nContourStreamSize
		 */
		public int getNContourStreamSize() {
			return nContourStreamSize;
		}

		/**
		 * @return the nPointsStreamSize
		 */
		public int getNPointsStreamSize() {
			return nPointsStreamSize;
		}

		/**
		 * @return the flagStreamSize
		 */
		public int getFlagStreamSize() {
			return flagStreamSize;
		}

		/**
		 * @return the glyphStreamSize
		 */
		public int getGlyphStreamSize() {
			return glyphStreamSize;
		}

		/**
		 * @return the compositeStreamSize
		 */
		public int getCompositeStreamSize() {
			return compositeStreamSize;
		}

		/**
		 * @return the bboxStreamSize
		 */
		public int getBboxStreamSize() {
			return bboxStreamSize;
		}

		/**
		 * @return the instructionStreamSize
		 */
		public int getInstructionStreamSize() {
			return instructionStreamSize;
		}

		/**
		 * @return the contourStream
		 */
		public DataInputStream getContourStream() {
			return contourStream;
		}

		/**
		 * @return the pointsStream
		 */
		public DataInputStream getPointsStream() {
			return pointsStream;
		}

		/**
		 * @return the flagStream
		 */
		public DataInputStream getFlagStream() {
			return flagStream;
		}

		/**
		 * @return the glyphStream
		 */
		public DataInputStream getGlyphStream() {
			return glyphStream;
		}

		/**
		 * @return the compositeStream
		 */
		public DataInputStream getCompositeStream() {
			return compositeStream;
		}

		/**
		 * @return the bboxBitmapStream
		 */
		public DataInputStream getBboxBitmapStream() {
			return bboxBitmapStream;
		}

		/**
		 * @return the bboxStream
		 */
		public DataInputStream getBboxStream() {
			return bboxStream;
		}

		/**
		 * @return the instructionStream
		 */
		public DataInputStream getInstructionStream() {
			return instructionStream;
		}

		/**
		 * @return the overlapBitmapStream
		 */
		public DataInputStream getOverlapBitmapStream() {
			return overlapBitmapStream;
		}

		/**
		 * Close all glyph input streams after altering the transformed table data (glyf).
		 *
		 * @throws IOException On I/O exception.
		 */
		public void closeStreams() throws IOException {
			contourStream.close();
			pointsStream.close();
			flagStream.close();
			glyphStream.close();
			compositeStream.close();
			bboxBitmapStream.close();
			bboxStream.close();
			instructionStream.close();
			overlapBitmapStream.close();
		}
	}

	/**
	 * Internal class to aggregate input stream needed for the parsing of the transformed hmtx contour.
	 *
	 */
	static final class HmtxStreams {

		private DataInputStream advanceWidthStream;
		private DataInputStream lsbStream;
		private DataInputStream leftSideBearingStream;
		private final int flags;
		private final boolean lsbStreamPresent;
		private final boolean bearingStreamPresent;

		/**
		 * Initiate the internal structure of the hmtx streams based on the given byte array.
		 *
		 * @param transformedTable The next incoming bytes from the input stream.
		 * @throws IOException     On I/O exception.
		 * @throws Woff2Exception  If the data can not be decoded.
		 */
		public HmtxStreams(final byte[] transformedTable, final int numberOfHMetrics, final int numGlyphs) throws IOException, Woff2Exception {
			if (numberOfHMetrics < 0 || numGlyphs < 0 || numberOfHMetrics > numGlyphs) {
				throw new Woff2Exception("Could not decode transformed hmtx table.");
			}
			final DataInputStream hmtxInputStream = new DataInputStream(new ByteArrayInputStream(transformedTable));
			flags = hmtxInputStream.read();
			if ((flags & 0xFC) != 0 || (flags & 0x03) == 0) {
				// bits 2-7 are reserved
				// at least one of lsb/leftSideBearing streams must be omitted
				throw new Woff2Exception("Invalid transformed hmtx table flags.");
			}

			lsbStreamPresent = (flags & 0x01) == 0;
			bearingStreamPresent = (flags & 0x02) == 0;

			final byte[] advanceWidths = ResourceIo.readBytesLimited(hmtxInputStream, numberOfHMetrics * 2);

			final byte[] lsbBuffer = lsbStreamPresent ? ResourceIo.readBytesLimited(hmtxInputStream, numberOfHMetrics * 2) : new byte[0];
			final byte[] leftSideBearings = bearingStreamPresent ? ResourceIo.readBytesLimited(hmtxInputStream, (numGlyphs - numberOfHMetrics) * 2)
					: new byte[0];

			// Close the "raw" inputStream and put the loaded streams into own streams to
			// read from them in the hmtx table transformation
			hmtxInputStream.close();

			advanceWidthStream = new DataInputStream(new ByteArrayInputStream(advanceWidths));
			lsbStream = new DataInputStream(new ByteArrayInputStream(lsbBuffer));
			leftSideBearingStream = new DataInputStream(new ByteArrayInputStream(leftSideBearings));
		}

		/**
		 * @return the flags
		 */
		public int getFlags() {
			return flags;
		}

		/**
		 * @return the lsbStreamPresent
		 */
		public boolean isLsbStreamPresent() {
			return lsbStreamPresent;
		}

		/**
		 * @return the bearingStreamPresent
		 */
		public boolean isBearingStreamPresent() {
			return bearingStreamPresent;
		}

		/**
		 * @return the advanceWidthStream
		 */
		public DataInputStream getAdvanceWidthStream() {
			return advanceWidthStream;
		}

		/**
		 * @return the lsbStream
		 */
		public DataInputStream getLsbStream() {
			return lsbStream;
		}

		/**
		 * @return the leftSideBearingStream
		 */
		public DataInputStream getLeftSideBearingStream() {
			return leftSideBearingStream;
		}

		/**
		 * @param advanceWidthStream the advanceWidthStream to set
		 */
		public void setAdvanceWidthStream(final DataInputStream advanceWidthStream) {
			this.advanceWidthStream = advanceWidthStream;
		}

		/**
		 * @param lsbStream the lsbStream to set
		 */
		public void setLsbStream(final DataInputStream lsbStream) {
			this.lsbStream = lsbStream;
		}

		/**
		 * @param leftSideBearingStream the leftSideBearingStream to set
		 */
		public void setLeftSideBearingStream(final DataInputStream leftSideBearingStream) {
			this.leftSideBearingStream = leftSideBearingStream;
		}

		/**
		 * Close all hmtx input streams after altering the transformed table data (hmtx).
		 *
		 * @throws IOException On I/O exception.
		 */
		public void closeStreams() throws IOException {
			advanceWidthStream.close();
			lsbStream.close();
			leftSideBearingStream.close();
		}
	}

	static final class BoundingBox {

		int xMin = Integer.MAX_VALUE;
		int yMin = Integer.MAX_VALUE;
		int xMax = Integer.MIN_VALUE;
		int yMax = Integer.MIN_VALUE;
	}

	private static final class Point2 {

		boolean onCurve;
		int x;
		int y;
	}

	private static final class TripletEncoding {

		int bitCount;
		int xBase;
		int yBase;
		boolean xPositive;
		boolean yPositive;

		public TripletEncoding(final int bitCount, final int xBase, final int yBase, final boolean xPositive, final boolean yPositive) {
			this.bitCount = bitCount;
			this.xBase = xBase;
			this.yBase = yBase;
			this.xPositive = xPositive;
			this.yPositive = yPositive;
		}

	}

}
