/*
 * Keeps a set of integer-plane cells in four ChunkedBitGrid instances, one per sign combination of
 * x and y, and answers membership, rectangle-overlap and run-end queries on it. Rectangles are
 * half-open, with the end exclusive. add and intersects split a rectangle that crosses an axis
 * into one piece per quadrant and mirror each negative range, so x from -3 to -1 becomes [1,3) in
 * a negative-x grid. Scans start in the quadrant of the start cell and, when a run reaches an
 * axis, continue in the neighbouring grid with the direction flipped and the result mirrored back.
 * No method removes single cells; clear drops everything at once.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;

/**
 * Set of cells on the integer plane, kept as one grid per quadrant. Coordinates of the negative quadrants are
 * mirrored into non-negative ones.
 */
final class BoundaryPoint {
	/**
	 * Holds cells with x >= 0 and y >= 0; the other three fields hold the remaining sign
	 * combinations, each negative axis mirrored so every grid sees only non-negative coordinates.
	 */
	private final ChunkedBitGrid posPosQuad = new ChunkedBitGrid();
	private final ChunkedBitGrid negNegQuad = new ChunkedBitGrid();
	private final ChunkedBitGrid posNegQuad = new ChunkedBitGrid();
	private final ChunkedBitGrid negPosQuad = new ChunkedBitGrid();

	public void clear() {
		this.posPosQuad.clear();
		this.negNegQuad.clear();
		this.posNegQuad.clear();
		this.negPosQuad.clear();
	}

	/**
	 * Picks the grid by the signs of pX and pY and mirrors each negative coordinate through
	 * GridTemplateResolver.negateLine before the lookup, since the grids reject negative
	 * positions.
	 */
	public boolean contains(int pX, int pY) {
		boolean result = false;
		if (pX >= 0) {
			if (pY >= 0) {
				result = this.posPosQuad.contains(pX, pY);
			} else {
				result = this.posNegQuad.contains(pX, GridTemplateResolver.negateLine(pY));
			}
		} else {
			if (pY >= 0) {
				result = this.negPosQuad.contains(GridTemplateResolver.negateLine(pX), pY);
			} else {
				result = this.negNegQuad.contains(GridTemplateResolver.negateLine(pX), GridTemplateResolver.negateLine(pY));
			}
		}
		return result;
	}

	/**
	 * A range [s,e) with s < 0 < e is split at zero, and its negative half [s,0) becomes [0,-s) in
	 * the mirrored grid; e.g. x from -2 to 3 checks [0,2) in a negative-x grid and [0,3) in a
	 * positive-x grid.
	 */
	public boolean intersects(int pStartX, int pStartY, int pEndX, int pEndY) {
		if (pEndX <= pStartX || pEndY <= pStartY) throw new IllegalArgumentException("invalid area");

		// When pStartX >= 0 the whole x range is non-negative because pEndX > pStartX, so only y
		// can straddle zero here; the same reasoning applies to y further down.
		if (pStartX >= 0) {
			if (pStartY >= 0) {
				return this.posPosQuad.intersects(pStartX, pStartY, pEndX, pEndY);
			} else {
				if (pEndY <= 0) {
					return this.posNegQuad.intersects(pStartX, -pEndY, pEndX, -pStartY);
				} else {
					// The area straddles y = 0, so it intersects if either half has a set cell.
					return this.posNegQuad.intersects(pStartX, 0, pEndX, -pStartY) || this.posPosQuad.intersects(pStartX, 0, pEndX, pEndY);
				}
			}
		} else {
			if (pEndX <= 0) {
				if (pStartY >= 0) {
					return this.negPosQuad.intersects(-pEndX, pStartY, -pStartX, pEndY);
				} else {
					if (pEndY <= 0) {
						return this.negNegQuad.intersects(-pEndX, -pEndY, -pStartX, -pStartY);
					} else {
						return this.negNegQuad.intersects(-pEndX, 0, -pStartX, -pStartY) || this.negPosQuad.intersects(-pEndX, 0, -pStartX, pEndY);
					}
				}
			} else {
				if (pStartY >= 0) {
					return this.negPosQuad.intersects(0, pStartY, -pStartX, pEndY) || this.posPosQuad.intersects(0, pStartY, pEndX, pEndY);
				} else {
					if (pEndY <= 0) {
						return this.negNegQuad.intersects(0, -pEndY, -pStartX, -pStartY) || this.posNegQuad.intersects(0, -pEndY, pEndX, -pStartY);
					} else {
						// The area contains the origin, so all four grids are queried.
						return this.negNegQuad.intersects(0, 0, -pStartX, -pStartY) || this.posNegQuad.intersects(0, 0, pEndX, -pStartY) || this.negPosQuad.intersects(0, 0, -pStartX, pEndY) || this.posPosQuad.intersects(0, 0, pEndX, pEndY);
					}
				}
			}
		}
	}

	public void add(int pStartX, int pStartY, int pEndX, int pEndY) {
		// Uses the same quadrant split and mirroring as intersects, so an area added here is found
		// by intersects with the same arguments.
		if (pEndX <= pStartX || pEndY <= pStartY) throw new IllegalArgumentException("invalid area");

		if (pStartX >= 0) {
			if (pStartY >= 0) {
				this.posPosQuad.add(pStartX, pStartY, pEndX, pEndY);
			} else {
				if (pEndY <= 0) {
					this.posNegQuad.add(pStartX, -pEndY, pEndX, -pStartY);
				} else {
					this.posNegQuad.add(pStartX, 0, pEndX, -pStartY);
					this.posPosQuad.add(pStartX, 0, pEndX, pEndY);
				}
			}
		} else {
			if (pEndX <= 0) {
				if (pStartY >= 0) {
					this.negPosQuad.add(-pEndX, pStartY, -pStartX, pEndY);
				} else {
					if (pEndY <= 0) {
						this.negNegQuad.add(-pEndX, -pEndY, -pStartX, -pStartY);
					} else {
						this.negNegQuad.add(-pEndX, 0, -pStartX, -pStartY);
						this.negPosQuad.add(-pEndX, 0, -pStartX, pEndY);
					}
				}
			} else {
				if (pStartY >= 0) {
					this.negPosQuad.add(0, pStartY, -pStartX, pEndY);
					this.posPosQuad.add(0, pStartY, pEndX, pEndY);
				} else {
					if (pEndY <= 0) {
						this.negNegQuad.add(0, -pEndY, -pStartX, -pStartY);
						this.posNegQuad.add(0, -pEndY, pEndX, -pStartY);
					} else {
						this.negNegQuad.add(0, 0, -pStartX, -pStartY);
						this.posNegQuad.add(0, 0, pEndX, -pStartY);
						this.negPosQuad.add(0, 0, -pStartX, pEndY);
						this.posPosQuad.add(0, 0, pEndX, pEndY);
					}
				}
			}
		}
	}

	/**
	 * pRowScan selects between scanRow and scanColumn; the chosen method's result is returned
	 * unchanged.
	 */
	public int findNext(int pX, int pY, boolean pRowScan, boolean pForward) {
		int result;
		if (pRowScan) {
			result = scanRow(pX, pY, pForward);
		} else {
			result = scanColumn(pX, pY, pForward);
		}
		return result;
	}

	/**
	 * Returns the x where the run of set cells in row pY ends, starting at pX: the first unset x
	 * in the scan direction, or pX itself if that cell is unset. A negative pX is scanned in the
	 * mirrored grid with the direction flipped, since moving left in the plane moves away from
	 * zero there.
	 */
	public int scanRow(int pX, int pY, boolean pForward) {
		int result;
		if (pY >= 0) {
			if (pX >= 0) {
				result = this.posPosQuad.scanRow(pX, pY, pForward);
				// A negative result means the backward scan passed column 0 with every cell set,
				// so the run continues in the first column of the negative-x grid, scanned the
				// opposite way and mirrored back.
				if (result < 0) {
					result = GridTemplateResolver.negateLine(this.negPosQuad.scanRow(0, pY, !pForward));
				}
			} else {
				result = this.negPosQuad.scanRow(GridTemplateResolver.negateLine(pX), pY, !pForward);
				// A non-negative result is a mirrored position to map back; a negative one means
				// the run crossed into x >= 0, where it goes on from column 0 of the positive
				// grid.
				if (result >= 0) {
					result = GridTemplateResolver.negateLine(result);
				} else {
					result = this.posPosQuad.scanRow(0, pY, pForward);
				}
			}
		} else {
			// From here on pY is the mirrored row, shared by both negative-y grids.
			pY = GridTemplateResolver.negateLine(pY);
			if (pX >= 0) {
				result = this.posNegQuad.scanRow(pX, pY, pForward);
				if (result < 0) {
					result = GridTemplateResolver.negateLine(this.negNegQuad.scanRow(0, pY, !pForward));
				}
			} else {
				result = this.negNegQuad.scanRow(GridTemplateResolver.negateLine(pX), pY, !pForward);
				if (result >= 0) {
					result = GridTemplateResolver.negateLine(result);
				} else {
					result = this.posNegQuad.scanRow(0, pY, pForward);
				}
			}
		}
		return result;
	}

	/**
	 * Chooses the positive- or negative-x pair of grids by the sign of pX, as scanRow does by the
	 * sign of pY.
	 */
	public int scanColumn(int pX, int pY, boolean pForward) {
		int result;
		if (pX >= 0) {
			if (pY >= 0) {
				result = this.posPosQuad.scanColumn(pX, pY, pForward);
				if (result < 0) {
					result = GridTemplateResolver.negateLine(this.posNegQuad.scanRow(pX, 0, !pForward));
				}
			} else {
				result = this.posNegQuad.scanRow(pX, GridTemplateResolver.negateLine(pY), !pForward);
				if (result >= 0) {
					result = GridTemplateResolver.negateLine(result);
				} else {
					result = this.posPosQuad.scanRow(pX, 0, pForward);
				}
			}
		} else {
			// pX is mirrored once here and reused for both negative-x grids.
			pX = GridTemplateResolver.negateLine(pX);
			if (pY >= 0) {
				result = this.negPosQuad.scanColumn(pX, pY, pForward);
				if (result < 0) {
					result = GridTemplateResolver.negateLine(this.negNegQuad.scanRow(pX, 0, !pForward));
				}
			} else {
				result = this.negNegQuad.scanRow(pX, GridTemplateResolver.negateLine(pY), !pForward);
				if (result >= 0) {
					result = GridTemplateResolver.negateLine(result);
				} else {
					result = this.negPosQuad.scanRow(pX, 0, pForward);
				}
			}
		}
		return result;
	}

	/**
	 * Bit set of non-negative cells, split into chunks of 128 x 128 cells. A sparse chunk holds 256 longs of bits,
	 * indexed by (x << 7) + y, followed by a counter of completely filled longs. A chunk of length zero is completely
	 * filled.
	 */
	static final class ChunkedBitGrid {
		/**
		 * Chunks span 128 cells on each axis; the ROW_* constants equal the BLOCK_* ones because
		 * chunks are square.
		 */
		static final int BLOCK_SHIFT = 7;
		static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
		static final int BLOCK_MASK = BLOCK_SIZE - 1;
		static final int ROW_SHIFT = BLOCK_SHIFT;
		static final int ROW_SIZE = BLOCK_SIZE;
		static final int ROW_MASK = BLOCK_MASK;
		/**
		 * 128 * 128 / 64 = 256 longs of bits plus one trailing long that counts slots whose 64
		 * bits are all set, giving 257.
		 */
		static final int SLOT_LENGTH = ((ROW_SIZE * ROW_SIZE) / Long.SIZE) + 1;
		/**
		 * One x column of a chunk covers 128 bits, i.e. two longs, so moving x by one moves the
		 * slot index by 2.
		 */
		static final int STEP = 2;
		/**
		 * Shared zero-length outer array; ensureRows replaces it before any write, because every
		 * row block index is at least its length.
		 */
		private static final long[][][] EMPTY = new long[0][][];

		/**
		 * Indexed chunks[blockY][blockX]; a missing row array or null chunk means none of its
		 * cells is set, a zero-length chunk means all are.
		 */
		private long[][][] chunks = EMPTY;

		/**
		 * Drops all chunks at once by going back to the shared empty array.
		 */
		public void clear() {
			this.chunks = EMPTY;
		}

		public boolean contains(int pX, int pY) {
			if (pX < 0 || pY < 0) throw new IllegalArgumentException("invalid position");

			int blockY = pY >> BLOCK_SHIFT;
			if (blockY >= this.chunks.length) return false;
			long[][] chunksX = this.chunks[blockY];
			if (chunksX == null) return false;

			int blockX = pX >> BLOCK_SHIFT;
			if (blockX >= chunksX.length) return false;
			long[] chunk = chunksX[blockX];
			if (chunk == null) return false;
			if (chunk.length == 0) return true;

			// The bit index is (x mod 128) * 128 + (y mod 128); e.g. x = 130, y = 5 gives index
			// 261, slot 4, bit 5.
			int posRow = (pX & ROW_MASK) << ROW_SHIFT;
			int index = posRow + (pY & BLOCK_MASK);
			int slot = index >> 6;
			int bit = index & (Long.SIZE - 1);
			long mask = 1L << bit;
			return (chunk[slot] & mask) != 0;
		}

		public boolean intersects(int pStartX, int pStartY, int pEndX, int pEndY) {
			if (pStartX < 0 || pStartY < 0 || pEndX <= pStartX || pEndY <= pStartY) throw new IllegalArgumentException("invalid area");
			// Ends become inclusive from here on, so a 1 x 1 area reduces to a contains call.
			pEndX--;
			pEndY--;
			if (pEndX == pStartX && pEndY == pStartY) return contains(pStartX, pStartY);

			int startBlockY = pStartY >> BLOCK_SHIFT;
			if (startBlockY >= this.chunks.length) return false;
			int lastBlockY = pEndY >> BLOCK_SHIFT;
			int startBlockX = pStartX >> BLOCK_SHIFT;
			int lastBlockX = pEndX >> BLOCK_SHIFT;
			// Only the upper bound is clamped to stored rows; rowEnd compares against the
			// unclamped lastBlockY, so a clamped last block is still tested up to row 127.
			int endBlockY = lastBlockY;
			if (endBlockY >= this.chunks.length) endBlockY = this.chunks.length - 1;
			// Only the first row block starts at the area's own row offset; later blocks start at
			// row 0.
			for (int blockY = startBlockY, rowStart = pStartY & ROW_MASK; true; blockY++, rowStart = 0) {
				long[][] chunksX = this.chunks[blockY];
				// A row array no longer than startBlockX holds no chunk in range; otherwise the
				// block range is clamped to its length as with rows.
				if (chunksX != null && startBlockX < chunksX.length) {
					int endBlockX = lastBlockX;
					if (endBlockX >= chunksX.length) endBlockX = chunksX.length - 1;
					for (int blockX = startBlockX, columnStart = pStartX & ROW_MASK; true; blockX++, columnStart = 0) {
						long[] chunk = chunksX[blockX];
						if (chunk != null) {
							// if we have dense chunk there's always "any" for non-empty rectangle
							if (chunk.length == 0) return true;

							int rowEnd = blockY == lastBlockY ? (pEndY & ROW_MASK) : ROW_MASK;
							int columnEnd = blockX == lastBlockX ? (pEndX & ROW_MASK) : ROW_MASK;
							// a sparse chunk covered completely always has a bit set
							if (rowStart == 0 && columnStart == 0 && rowEnd == ROW_MASK && columnEnd == ROW_MASK) return true;

							// otherwise traverse the bits
							for (int posY = columnStart; true; posY++) {
								// posY walks the x offsets inside the chunk; each x column holds
								// 128 consecutive bits for the y offsets, so rows rowStart..rowEnd
								// form one contiguous bit range over at most two slots.
								int posRow = posY << ROW_SHIFT;
								int indexStart = posRow + rowStart;
								int indexEnd = posRow + rowEnd;
								int slotStart = indexStart >> 6;
								int slotEnd = indexEnd >> 6;
								int bitStart = indexStart & (Long.SIZE - 1);
								// create bitmask for the slots to be masked against
								long maskStart = -1l << bitStart;
								for (int slot = slotStart; true; slot++) {
									// The last slot keeps only bits 0..(indexEnd mod 64); e.g.
									// rowStart 10 and rowEnd 70 in column 0 test bits 10..63 of
									// slot 0 and bits 0..6 of slot 1.
									long mask = slot == slotEnd ? (-1l >>> (Long.SIZE - 1 - (indexEnd & (Long.SIZE - 1)))) : -1l;
									if ((chunk[slot] & (maskStart & mask)) != 0) return true;
									if (slot >= slotEnd) break;
									// Only the first slot is cut at bitStart.
									maskStart = -1l;
								}
								if (posY >= columnEnd) break;
							}
						}

						if (blockX >= endBlockX) break;
					}
				}

				if (blockY >= endBlockY) break;
			}
			return false;
		}

		public void add(int pStartX, int pStartY, int pEndX, int pEndY) {
			if (pStartX < 0 || pStartY < 0 || pEndX <= pStartX || pEndY <= pStartY) throw new IllegalArgumentException("invalid area");

			// handle the single-point case
			if (pEndX - pStartX == 1 && pEndY - pStartY == 1) {
				int blockX = pStartX >> BLOCK_SHIFT;
				int blockY = pStartY >> BLOCK_SHIFT;
				// Both levels are grown before indexing, so the array reads below stay in bounds.
				ensureRows(blockY);
				ensureColumn(blockY, blockX);
				long[][] chunksX = this.chunks[blockY];
				long[] chunk = chunksX[blockX];
				if (chunk != null) {
					if (chunk.length == 0) return; // dense chunks have all bits set already
				} else {
					chunksX[blockX] = chunk = new long[SLOT_LENGTH];
				}

				// only set the bit
				int posRow = (pStartX & ROW_MASK) << ROW_SHIFT;
				int index = posRow + (pStartY & BLOCK_MASK);
				int slot = index >> 6;
				int bit = index & (Long.SIZE - 1);
				long mask = 1L << bit;
				long data = chunk[slot];
				long updated = data | mask;
				// A bit already set changes nothing, so the counter only rises when a slot turns
				// full, counting each slot once.
				if (data != updated) {
					// count the filled slots; once all of them are filled the chunk becomes dense
					if (updated == -1l) {
						// When the counter reaches 256 every bit of the chunk is set, so the chunk
						// is swapped for ClassNames.EMPTY_LONG_ARRAY to mark it dense and the slot
						// write is skipped.
						if (++chunk[chunk.length - 1] == chunk.length - 1) {
							chunksX[blockX] = ClassNames.EMPTY_LONG_ARRAY;
							return;
						}
					}
					chunk[slot] = updated;
				}
				return;
			}

			int startBlockX = pStartX >> BLOCK_SHIFT;
			// Block ranges use the last covered cell, e.g. pEndX 256 gives last block 1, not 2.
			int endBlockX = (pEndX - 1) >> BLOCK_SHIFT;
			int startBlockY = pStartY >> BLOCK_SHIFT;
			int endBlockY = (pEndY - 1) >> BLOCK_SHIFT;
			// The outer array is grown once for the last row block; each row array is grown up to
			// endBlockX inside the loop.
			ensureRows(endBlockY);
			for (int blockY = startBlockY, rowStart = pStartY & ROW_MASK; true; blockY++, rowStart = 0) {
				ensureColumn(blockY, endBlockX);
				long[][] chunksX = this.chunks[blockY];
				for (int blockX = startBlockX, columnStart = pStartX & ROW_MASK; true; blockX++, columnStart = 0) {
					// dense chunks need no update
					long[] chunk = chunksX[blockX];
					if (chunk == null || chunk.length != 0) {
						int rowEnd = blockY == endBlockY ? ((pEndY - 1) & ROW_MASK) : ROW_MASK;
						int columnEnd = blockX == endBlockX ? ((pEndX - 1) & ROW_MASK) : ROW_MASK;
						// A chunk covered edge to edge becomes dense without allocating its bits.
						if (rowStart == 0 && columnStart == 0 && rowEnd == ROW_MASK && columnEnd == ROW_MASK) {
							// mark entire chunk as dense
							chunksX[blockX] = ClassNames.EMPTY_LONG_ARRAY;
						} else {
							if (chunk == null) {
								chunksX[blockX] = chunk = new long[SLOT_LENGTH];
							}

							// Sets the same contiguous per-column bit ranges that intersects
							// tests.
							traverse: for (int posY = columnStart; true; posY++) {
								int posRow = posY << ROW_SHIFT;
								int indexStart = posRow + rowStart;
								int indexEnd = posRow + rowEnd;
								int slotStart = indexStart >> 6;
								int slotEnd = indexEnd >> 6;
								int bitStart = indexStart & (Long.SIZE - 1);
								long maskStart = -1l << bitStart;
								for (int slot = slotStart; true; slot++) {
									long mask = slot == slotEnd ? (-1l >>> (Long.SIZE - 1 - (indexEnd & (Long.SIZE - 1)))) : -1l;
									long data = chunk[slot];
									long updated = data | (maskStart & mask);
									if (data != updated) {
										// count the filled slots; once all of them are filled the chunk becomes dense
										if (updated == -1l) {
											if (++chunk[chunk.length - 1] == chunk.length - 1) {
												chunksX[blockX] = ClassNames.EMPTY_LONG_ARRAY;
												// Once the chunk is dense its remaining columns need
												// no bits, so the traversal of this chunk stops and
												// the next chunk is handled.
												break traverse;
											}
										}
										chunk[slot] = updated;
									}
									if (slot >= slotEnd) break;
									maskStart = -1l;
								}
								if (posY >= columnEnd) break;
							}
						}
					}
					if (blockX >= endBlockX) break;
				}
				if (blockY >= endBlockY) break;
			}
		}

		/**
		 * Returns the first x along row posY, from posX on, whose cell is unset; missing rows, row
		 * arrays or chunks count as unset. Moving backward past x = 0 with every cell set returns
		 * -1. E.g. with x 0..4 set in row 3, scanning forward from 2 returns 5.
		 */
		public int scanRow(int posX, int posY, boolean forward) {
			if (posX < 0 || posY < 0) throw new IllegalArgumentException("invalid position");

			int blockY = posY >> BLOCK_SHIFT;
			if (blockY >= this.chunks.length) return posX;
			long[][] chunksX = this.chunks[blockY];
			if (chunksX == null) return posX;
			int ex, ix = posX >> BLOCK_SHIFT;
			if (ix >= chunksX.length) return posX;
			// posY2 is the y offset inside the chunk and stays fixed while x moves.
			for (int posY2 = posY & BLOCK_MASK; true;) {
				long[] chunk = chunksX[ix];
				if (chunk == null) return posX;
				ex = chunk.length;
				if (ex != 0) {
					// Recomputed per chunk; after a block crossing posX is the first (forward) or
					// last (backward) x of the new block, so its offset is 0 or 127.
					int posRow = (posX & BLOCK_MASK) << BLOCK_SHIFT;
					int index = posRow + posY2;
					int slot = index >> 6;
					int bit = index & (Long.SIZE - 1);
					long mask = 1L << bit;
					// the next column lies STEP slots further; the last slot holds the counter, not bits
					while (true) {
						if ((chunk[slot] & mask) == 0) return posX;
						if (forward) {
							posX++;
							// A slot of 256 or more means x has left the chunk's last column, so
							// the counter slot is never tested as bits.
							if ((slot += STEP) >= chunk.length - 1) break;
						} else {
							posX--;
							if ((slot -= STEP) < 0) break;
						}
					}
				} else {
					// A dense chunk is all set, so the scan jumps past it: to the next block's
					// first x forward, or the previous block's last x backward.
					posX = forward ? (ix + 1) << BLOCK_SHIFT : (ix << BLOCK_SHIFT) - 1;
				}
				if (forward) {
					// Past the last stored chunk going forward, posX is the first unset cell.
					if (++ix >= chunksX.length) return posX;
				} else {
					if (--ix < 0) return -1;
				}
			}
		}

		/**
		 * Works like scanRow along column posX and returns a y; within a chunk y offsets are
		 * consecutive bits, so the index steps by one instead of STEP.
		 */
		public int scanColumn(int posX, int posY, boolean forward) {
			if (posX < 0 || posY < 0) throw new IllegalArgumentException("invalid position");

			int iy = posY >> BLOCK_SHIFT;
			if (iy >= this.chunks.length) return posY;
			int ix = posX >> BLOCK_SHIFT;
			// The column's bit offset is the same in every row block, since x does not change.
			int posRow = (posX & BLOCK_MASK) << BLOCK_SHIFT;
			while (true) {
				long[][] chunksX = this.chunks[iy];
				if (chunksX == null) return posY;
				if (ix >= chunksX.length) return posY;
				long[] chunk = chunksX[ix];
				if (chunk == null) return posY;
				if (chunk.length != 0) {
					// Starts at posY mod 128, which after a block change is 0 forward or 127
					// backward.
					for (int posX2 = posY & BLOCK_MASK; true;) {
						int index = posRow + posX2;
						int slot = index >> 6;
						int bit = index & (Long.SIZE - 1);
						long mask = 1L << bit;
						if ((chunk[slot] & mask) == 0) return posY;
						if (forward) {
							posY++;
							if (++posX2 >= BLOCK_SIZE) break;
						} else {
							posY--;
							if (--posX2 < 0) break;
						}
					}
				} else {
					posY = forward ? (iy + 1) << BLOCK_SHIFT : (iy << BLOCK_SHIFT) - 1;
				}
				if (forward) {
					if (++iy >= this.chunks.length) return posY;
				} else {
					// -1 means the run reaches row 0 with every cell set.
					if (--iy < 0) return -1;
				}
			}
		}

		/**
		 * Grows the outer array to GridTemplateResolver.spanLimit(pBlockY + 1) entries, except
		 * that growing an empty array for block 0 allocates exactly one; existing row arrays are
		 * carried over by reference.
		 */
		private void ensureRows(int pBlockY) {
			if (pBlockY >= this.chunks.length) {
				long[][][] newChunks = new long[this.chunks.length == 0 && pBlockY == 0 ? 1 : GridTemplateResolver.spanLimit(pBlockY + 1)][][];
				System.arraycopy(this.chunks, 0, newChunks, 0, this.chunks.length);
				this.chunks = newChunks;
			}
		}

		/**
		 * pBlockY must already be within chunks, so ensureRows has to run first; a missing row
		 * array gets one slot for block 0, otherwise spanLimit(pBlockX + 1) slots.
		 */
		private void ensureColumn(int pBlockY, int pBlockX) {
			long[][] chunksX = this.chunks[pBlockY];
			if (chunksX == null) {
				int capacity = pBlockX == 0 ? 1 : GridTemplateResolver.spanLimit(pBlockX + 1);
				this.chunks[pBlockY] = new long[capacity][];
			} else {
				if (pBlockX >= chunksX.length) {
					long[][] newChunksX = new long[GridTemplateResolver.spanLimit(pBlockX + 1)][];
					System.arraycopy(chunksX, 0, newChunksX, 0, chunksX.length);
					this.chunks[pBlockY] = newChunksX;
				}
			}
		}
	}
}
