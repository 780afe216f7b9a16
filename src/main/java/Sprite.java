/*
 * Loads a packed little-endian sprite description from a byte array and draws it with MIDP
 * Graphics. The sprite has frame rectangles (palette-indexed pixel streams or prebuilt Images),
 * composite frames built from offset parts that may nest, and sequences whose entries pick a
 * composite frame with offsets and flip bits. Drawing descends from drawFrameAligned through
 * drawAllParts and drawPartAt to drawFrame, XOR-combining flip bits at each level. drawFrame
 * decodes into the shared static pixelBuffer when no Image exists. The text methods draw outlined
 * characters over a range held in the static selectionStart/selectionEnd pair, which the wrapping
 * methods set per line and reset to -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Number of frame rectangles; stays 0 unless header flag bit 1 is set, and sizes the per-frame
	 * arrays and pixelOffsets.
	 */
	public int frameCount;
	
	/**
	 * Per-frame source X inside the shared sheet image; drawFrame reads it as a region origin only
	 * when flag bit 536870912 is set.
	 */
	public byte offsetX[];
	
	public byte offsetY[];
	
	public byte frameIndex[];
	
	/**
	 * Stored as signed bytes; every reader masks with 0xFF, so widths range from 0 to 255.
	 */
	public byte frameWidth[];
	
	public byte frameHeight[];
	
	/**
	 * Per composite frame, the number of parts that drawAllParts and getPartsBounds iterate.
	 */
	public byte partCounts[];
	
	/**
	 * Per composite frame, its first record in partInfo: part i of frame f sits at
	 * partInfo[(partIndexBase[f] + i) * 4].
	 */
	public short partIndexBase[];
	
	/**
	 * Running totals of a per-frame count, starting at 0; entries f and f+1 bracket the partBounds
	 * records that belong to composite frame f.
	 */
	public short partOffsets[];
	
	/**
	 * Four bytes per record: signed X, signed Y, unsigned width and unsigned height, read by
	 * getPartsBounds for a single part index.
	 */
	public byte partBounds[];
	
	/**
	 * Four shorts per part: low 8 bits of the source index, X offset, Y offset, and a flag byte.
	 * Its 0xC0 bits extend the index to 10 bits, bit 16 marks the source as a composite frame, and
	 * the low nibble is XORed into the caller's flip bits.
	 */
	public short partInfo[];
	
	public byte sequenceLengths[];
	
	/**
	 * First record of each sequence in sequenceRecords, counted in 5-byte records rather than
	 * bytes.
	 */
	public short sequenceStarts[];
	
	/**
	 * Five bytes per entry: low 8 bits of the composite frame, an unsigned value for
	 * getSequenceValue, signed X and Y offsets, and a flag byte whose 0xC0 bits extend the frame
	 * index and whose low nibble holds flip bits.
	 */
	public byte sequenceRecords[];
	
	/**
	 * One ARGB palette per paletteIndex; only palette format 21781 fills the entries, otherwise
	 * each array keeps its default zeros.
	 */
	public int palettes[][];
	
	/**
	 * Per palette, a palette block of paletteSize*3+4 bytes followed by a block of paletteSize+4
	 * bytes; buildImages patches both into pixelData.
	 */
	public byte packedPixels[];
	
	public int paletteCount;
	
	public int paletteSize;
	
	/**
	 * Selects the palette used by decodePixels and the images row used by drawFrame; buildImages
	 * swaps it temporarily.
	 */
	public int paletteIndex;
	
	/**
	 * Becomes true once any format-21781 palette entry lacks bit 0x8000; passed to drawRGB as its
	 * alpha-processing switch.
	 */
	public boolean hasTransparency;
	
	/**
	 * Header flag word kept after loading, because releaseBuffers, buildImages and drawFrame test
	 * the same bits again.
	 */
	public int flags;
	
	/**
	 * Picks the decoder in decodePixels; a value matching no branch leaves the buffer's previous
	 * contents in place.
	 */
	public short compressionType;
	
	/**
	 * Used only by format 25840: the low bitShift bits of each byte are the palette index, and the
	 * bits above them are the run count.
	 */
	public int bitMask;
	
	public int bitShift;
	
	/**
	 * Holds the concatenated compressed frame streams, or for flag bit 536870912 an image file
	 * buffer that buildImages patches in place.
	 */
	public byte pixelData[];
	
	/**
	 * Start of each frame's stream inside pixelData.
	 */
	public int pixelOffsets[];
	
	/**
	 * Indexed [palette][frame]; in sheet mode [palette][0] holds the single sheet, and in
	 * image-file mode load indexes the outer array by image number.
	 */
	public Image images[][];
	
	/**
	 * Alpha byte given to every recolored pixel when tinted is set.
	 */
	public int alphaBase;
	
	public boolean tinted;
	
	/**
	 * Tinting leaves pixels equal to this value untouched; load assigns it only for palette format
	 * 21781.
	 */
	public int transparentColor;
	
	/**
	 * Shared decode target for every instance, so a frame may not exceed 9216 pixels and each
	 * decode overwrites the previous result.
	 */
	public static int[] pixelBuffer = new int[96 * 96];
	
	/**
	 * Written by measureText and read right afterwards by the alignment code.
	 */
	public static int textWidth;
	
	public static int textHeight;
	
	/**
	 * Extra pixels added to the font line height between wrapped lines.
	 */
	private int lineGap = 2;
	
	/**
	 * Shared character range for drawText and drawTextClipped; -1 means the string's start (or,
	 * for selectionEnd, its length).
	 */
	public static int selectionStart = -1;
	
	public static int selectionEnd = -1;
	
	/**
	 * Reads sections in a fixed order: header, frames, parts, sequences, palettes with pixel
	 * streams, then image files or sheet data. Each section is present only when its flag bit is
	 * set, so offset must step over exactly the bytes of every present section. Any exception,
	 * such as reading past the array, is passed to DebugTrace and leaves the fields partly filled.
	 */
	public final void load(byte[] data, int offset) {
		try {
			System.gc();
			// Low byte first: bytes 0xDF then 0x03 give 991.
			short version = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			// A mismatch only prints a message; parsing goes on regardless.
			if (version != 991) {
				System.out.println("ERROR: Invalid BSprite version !");
			}
			flags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((
				 data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
			
			// rendering/animation flags
			boolean hasFrames = (flags & 1) != 0;
			boolean useOffset = (flags & 2) != 0;
			boolean useImage = (flags & 4) != 0;
			boolean hasParts = (flags & 256) != 0;
			boolean wideOffsets = (flags & 1024) != 0;
			boolean useSequences = (flags & 65536) != 0;
			boolean hasPixelStreams = (flags & 16777216) != 0;
			boolean sheetMode = (flags & 536870912) != 0;
			
			// Frame section: a 16-bit count, then per frame the optional bytes followed by width
			// and height.
			if (hasFrames) {
				frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				
				if (frameCount > 0) {
					if (useImage) {
						frameIndex = new byte[frameCount];
					}
					// Allocated when flag 4 is set even if flag 2 is off, in which case the
					// offsets stay zero.
					if (useOffset || useImage) {
						offsetX = new byte[frameCount];
						offsetY = new byte[frameCount];
					}
					
					frameWidth = new byte[frameCount];
					frameHeight = new byte[frameCount];
					
					for (int i = 0; i < frameCount; i++) {
						if (useImage) {
							frameIndex[i] = data[offset++];
						}
						if (useOffset) {
							offsetX[i] = data[offset++];
							offsetY[i] = data[offset++];
						}
						frameWidth[i] = data[offset++];
						frameHeight[i] = data[offset++];
					}
				}
			}
			
			// Node/composite part loading
			if (hasParts) {
				int partCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				
				if (partCount > 0) {
					// Four shorts per part, so part i starts at i * 4.
					partInfo = new short[(partCount << 2)];
					
					for (int i = 0; i < partCount; i++) {
						partInfo[i * 4] = data[offset++];
						// With flag bit 1024 the X and Y offsets are 16-bit little-endian;
						// otherwise they are single signed bytes, sign-extended.
						if (wideOffsets) {
							partInfo[(i * 4) + 1] = (short)((data[offset++] & 0xFF) + ((
								data[offset++] & 0xFF) << 8));
							partInfo[(i * 4) + 2] = (short)((data[offset++] & 0xFF) + ((
								data[offset++] & 0xFF) << 8));
						} else {
							partInfo[(i * 4) + 1] = data[offset++];
							partInfo[(i * 4) + 2] = data[offset++];
						}
						
						partInfo[(i * 4) + 3] = data[offset++];
					}
				}
				
				// The count variable is reused; this second count gives the number of 4-byte
				// bounds records.
				partCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 
					8);
				if (partCount > 0) {
					partBounds = new byte[partCount << 2];
					System.arraycopy(data, offset, partBounds, 0, partBounds.length);
					offset += partBounds.length;
				}
				
				partCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 
					8);
				// Each composite frame record is five bytes: part count, an ignored byte, a 16-bit
				// partInfo base and a count added into partOffsets.
				if (partCount > 0) {
					partCounts = new byte[partCount];
					partIndexBase = new short[partCount];
					
					int idx = 0;
					partOffsets = new short[partCount + 1];
					partOffsets[0] = 0;
					
					for (int i = 0; i < partCount; i++) {
						partCounts[i] = data[offset++];
						offset++;
						
						partIndexBase[i] = (short)((data[offset++] & 0xFF) + ((
							data[offset++] & 0xFF) << 8));
						
						// Added as a signed byte, so partOffsets holds running totals: counts 2
						// and 3 give 0, 2, 5.
						idx += data[offset++];
						partOffsets[i + 1] = (short)idx;
					}
				}
			}
			
			// Animation sequence loading
			if (useSequences) {
				// Two tables: 5-byte entry records, then one 4-byte header per sequence.
				int seqCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				if (seqCount > 0) {
					sequenceRecords = new byte[seqCount * 5];
					System.arraycopy(data, offset, sequenceRecords, 0, 
						sequenceRecords.length);
					offset += sequenceRecords.length;
				}
				
				seqCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 
					8);
				if (seqCount > 0) {
					sequenceLengths = new byte[seqCount];
					sequenceStarts = new short[seqCount];
					
					for (int i = 0; i < seqCount; i++) {
						sequenceLengths[i] = data[offset++];
						// Skips the second byte of each sequence header, which is not kept.
						offset++;
						sequenceStarts[i] = (short)((data[offset++] & 0xFF) + (
							(data[offset++] & 0xFF) << 8));
					}
				}
			}
			
			// Color palette + pixel compressed data
			if (hasPixelStreams) {
				// Palette format code; only 21781 converts palette entries below.
				short paletteFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				
				paletteCount = data[offset++] & 0xFF;
				
				int palSize = data[offset++] & 0xFF;
				// A stored 0 means 256 entries, since one byte cannot hold 256.
				if (palSize == 0) {
					palSize = 256;
				}
				
				palettes = new int[paletteCount][];
				
				for (int i = 0; i < paletteCount; i++) {
					palettes[i] = new int[palSize];
					
					if (paletteFormat == 21781) {
						for (int j = 0; j < palSize; j++) {
							int pixel = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
							int alpha = -16777216;
							if ((pixel & 0x8000) != 32768) {
								alpha = 0;
								hasTransparency = true;
							}
							
							// Each 5-bit channel moves to the top of its 8-bit channel: 0x7FFF
							// becomes 0xF8F8F8, with alpha 0xFF000000 only when bit 15 is set.
							palettes[i][j] = alpha | (pixel & 0x7C00) << 9 | (pixel & 0x3E0) << 6 | (pixel & 0x1F) << 3;
						}
						transparentColor = 16253176;
					}
				}
				
				compressionType = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				
				// bitShift becomes the number of bits needed for indices 0 to palSize-1 and
				// bitMask gets that many low bits: palSize 16 gives bits 15, four shifts, bitShift
				// 4, bitMask 15.
				if (compressionType == 25840) {
					int bits = palSize - 1;
					bitMask = 1;
					bitShift = 0;
					
					while (bits != 0) {
						bits >>= 1;
						bitMask <<= 1;
						bitShift += 1;
					}
					bitMask -= 1;
				}
				
				// Two passes: the first walks the 16-bit length prefixes with tempOffset to size
				// pixelData and record offsets, the second copies the streams, so frames pack
				// without their prefixes.
				if (frameCount > 0) {
					pixelOffsets = new int[frameCount];
					
					int totalSize = 0;
					int tempOffset = offset;
					
					for (int i = 0; i < frameCount; i++) {
						int frameSize = (data[tempOffset++] & 0xFF) + ((data[tempOffset++] & 0xFF) << 8);
						pixelOffsets[i] = totalSize;
						tempOffset += frameSize;
						totalSize += frameSize;
					}
					
					pixelData = new byte[totalSize];
					
					for (int i = 0; i < frameCount; i++) {
						int frameSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
						System.arraycopy(data, offset, pixelData, pixelOffsets[i], frameSize);
						offset += frameSize;
					}
					
				}
			}
			
			// Image loading
			if (useImage && !hasPixelStreams) {
				int imgCount = data[offset++] & 0xFF;
				// An existing array is kept, so its size from an earlier load stays.
				if (images == null) {
					images = new Image[imgCount][];
				}
				
				for (int i = 0; i < imgCount; i++) {
					int fileSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
					
					byte[] fileData = new byte[fileSize];
					System.arraycopy(data, offset, fileData, 0, fileSize);
					offset += fileSize;
					
					int tileCount = data[offset++] & 0xFF;
					// Zero tiles means the file bytes decode as one image unchanged.
					if (tileCount == 0) {
						images[i] = new Image[1];
						images[i][0] = Image.createImage(fileData, 0, fileData.length);
					} else {
						if (images[i] == null) {
							images[i] = new Image[tileCount];
						}
						
						int tilePalSize = data[offset++] & 0xFF;
						if (tilePalSize == 0) {
							tilePalSize = 256;
						}
						
						for (int t = 0; t < tileCount; t++) {
							System.gc();
							
							// Each tile brings tilePalSize*3+4 bytes copied into the file at 41,
							// then tilePalSize+4 bytes copied 8 bytes past that block; the patched
							// buffer is decoded anew. 16 entries give blocks of 52 and 20 bytes.
							int palDataLen = tilePalSize * 3 + 4;
							byte[] palData = new byte[palDataLen];
							System.arraycopy(data, offset, palData, 0, palData.length);
							offset += palData.length;
							
							System.arraycopy(palData, 0, fileData, 41, palData.length);
							
							byte[] pixelData2 = new byte[tilePalSize + 4];
							System.arraycopy(data, offset, pixelData2, 0, pixelData2.length);
							offset += pixelData2.length;
							
							System.arraycopy(pixelData2, 0, fileData, 41 + palData.length + 8, pixelData2.length);
							
							images[i][t] = Image.createImage(fileData, 0, fileData.length);
						}
					}
				}
			}
			
			// Image data with separate per-palette blocks
			if (sheetMode && !useImage) {
				// Sheet mode without flag 4: one image file into pixelData, then per-palette patch
				// blocks into packedPixels for buildImages.
				int sheetFileSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				pixelData = new byte[sheetFileSize];
				System.arraycopy(data, offset, pixelData, 0, pixelData.length);
				offset += pixelData.length;
				
				paletteCount = data[offset++] & 0xFF;
				paletteSize = data[offset++] & 0xFF;
				if (paletteSize == 0) {
					paletteSize = 256;
				}
				
				// Both patch blocks for one palette: 256 entries give 768+4+256+4 = 1032 bytes.
				int perPaletteBytes = paletteSize * 3 + 4 + paletteSize + 4;
				packedPixels = new byte[paletteCount * perPaletteBytes];
				System.arraycopy(data, offset, packedPixels, 0, paletteCount * perPaletteBytes);
			}
			
			System.gc();
		} catch (Exception e) {
			DebugTrace.setError(e, "ASprite.Load()");
		}
	}
	
	/**
	 * Drops the pixel streams, so afterwards decodePixels returns null and buildImages has nothing
	 * to decode; build the needed images before calling this.
	 */
	public final void releaseBuffers() {
		pixelData = null;
		pixelOffsets = null;
		if ((flags & 536870912) != 0) {
			packedPixels = null;
		}
		System.gc();
	}
	
	/**
	 * Fills images[dstPalette]. When srcPalette >= 0 it shares the source row's Image references
	 * for startFrame..endFrame; otherwise it decodes those frames with palette dstPalette. An
	 * endFrame of -1 means the last frame. In sheet mode it patches that palette's blocks into the
	 * image file and decodes one sheet image.
	 */
	public final void buildImages(int dstPalette, int startFrame, int endFrame, int srcPalette) {
		if (endFrame == -1) {
			endFrame = frameCount - 1;
		}
		
		if (images == null) {
			// The outer array has paletteCount rows, so dstPalette must be below that.
			images = new Image[paletteCount][];
		}
		
		if ((flags & 16777216) != 0) {
			if (images[dstPalette] == null) {
				images[dstPalette] = new Image[frameCount];
			}
			
			if (srcPalette >= 0) {
				for (int i = startFrame; i <= endFrame; i++) {
					images[dstPalette][i] = images[srcPalette][i];
				}
			} else {
				// decodePixels reads palettes[paletteIndex], so the target palette is switched in
				// for the loop and restored after it.
				int savedPalette = paletteIndex;
				paletteIndex = dstPalette;
				System.gc();
				
				for (int i = startFrame; i <= endFrame; i++) {
					int w = frameWidth[i] & 0xFF;
					int h = frameHeight[i] & 0xFF;
					
					if (w > 0 && h > 0) {
						// The decoded array is pixelBuffer itself, which createRGBImage consumes
						// before the next frame overwrites it.
						int[] frameRGB = decodePixels(i, 0);
						
						if (frameRGB != null) {
							boolean hasAlpha = false;
							int pixelCount = w * h;
							
							for (int p = 0; p < pixelCount; p++) {
								// Alpha processing is requested only if some pixel's alpha byte is
								// not 0xFF.
								if ((frameRGB[p] & 0xFF000000) != -16777216) {
									hasAlpha = true;
									break;
								}
							}
							
							images[dstPalette][i] = Image.createRGBImage(frameRGB, w, h, hasAlpha);
						}
					}
				}
				
				System.gc();
				paletteIndex = savedPalette;
			}
		}
		
		if ((flags & 536870912) != 0) {
			if (packedPixels == null) {
				return;
			}
			
			if (images[dstPalette] == null) {
				images[dstPalette] = new Image[1];
			}
			
			int paletteBytes = paletteSize * 3 + 4;
			int pixelBytes = paletteSize + 4;
			int totalBytes = paletteBytes + pixelBytes;
			
			// Patches pixelData in place, so the buffer keeps the blocks of the last palette
			// built.
			System.arraycopy(packedPixels, dstPalette * totalBytes, pixelData, 41, paletteBytes);
			System.arraycopy(packedPixels, (dstPalette * totalBytes) + paletteBytes, pixelData, 41 + paletteBytes + 8, pixelBytes);
			
			images[dstPalette][0] = Image.createImage(pixelData, 0, pixelData.length);
		}
		
		System.gc();
	}
	
	public final int getSequenceValue(int seqIndex, int entryIndex) {
		// Byte 1 of the entry's 5-byte record, read unsigned.
		return sequenceRecords[(sequenceStarts[seqIndex] + entryIndex) * 5 + 1] & 0xFF;
	}
	
	public final int getSequenceLength(int seqIndex) {
		return sequenceLengths[seqIndex] & 0xFF;
	}
	
	private int getPartX(int frameIndex, int partIndex) {
		// Each part takes four shorts, hence the shift by 2; slot 1 is the X offset.
		int idx = (this.partIndexBase[frameIndex] + partIndex) << 2;
		return partInfo[idx + 1];
	}
	
	private int getPartY(int frameIndex, int partIndex) {
		int idx = (this.partIndexBase[frameIndex] + partIndex) << 2;
		return partInfo[idx + 2];
	}
	
	private int getPartWidth(int frameIndex, int partIndex) {
		int idx = (this.partIndexBase[frameIndex] + partIndex) << 2;
		int srcIndex = partInfo[idx] & 0xFF;
		// The flag byte's 0xC0 bits become bits 8 and 9 of the source frame index.
		srcIndex |= (partInfo[idx + 3] & 0xFF & 0xC0) << 2;
		return frameWidth[srcIndex] & 0xFF;
	}
	
	private int getPartHeight(int frameIndex, int partIndex) {
		int idx = (this.partIndexBase[frameIndex] + partIndex) << 2;
		int srcIndex = partInfo[idx] & 0xFF;
		srcIndex |= (partInfo[idx + 3] & 0xFF & 0xC0) << 2;
		return frameHeight[srcIndex] & 0xFF;
	}
	
	/**
	 * Bounds of one sequence entry: the entry's X and Y offsets are added or subtracted per flip
	 * bit, then getPartsBounds runs with the flip bits XORed with the entry's low nibble. Results
	 * land in bounds as left, top, right, bottom.
	 */
	public final void getFrameBounds(final int[] bounds, int seqIndex, int entryIndex, int boxIndex, int flip, int x, int y) {
		int seqEntryOff = (sequenceStarts[seqIndex] + entryIndex) * 5;
		
		int frameOffset = sequenceRecords[seqEntryOff] & 0xFF;
		// Low byte 5 with flag bits 0x40 gives frame 5 + 256 = 261.
		frameOffset |= (sequenceRecords[seqEntryOff + 4] & 0xC0) << 2;
		
		if ((flip & 1) != 0) {
			x += sequenceRecords[seqEntryOff + 2];
		} else {
			x -= sequenceRecords[seqEntryOff + 2];
		}
		
		if ((flip & 2) != 0) {
			y += sequenceRecords[seqEntryOff + 3];
		} else {
			y -= sequenceRecords[seqEntryOff + 3];
		}
		
		// & binds tighter than ^, so only the record's low nibble is XORed into the flips.
		getPartsBounds(bounds, frameOffset, boxIndex, 
			flip ^ sequenceRecords[seqEntryOff + 4] & 15, 
			x, y);
	}
	
	/**
	 * With partIndex -1 it merges the bounds of every part of frameIndex; otherwise it reads one
	 * partBounds record, indexed from partOffsets[frameIndex]. Either way bounds receives left,
	 * top, right, bottom relative to the given x and y.
	 */
	public final void getPartsBounds(int[] bounds, int frameIndex, int partIndex, int flip, int x, int y) {
		if (partIndex != -1) {
			partIndex += partOffsets[frameIndex];
			
			// A part index past the frame's range gives an empty rectangle at the origin.
			if (partOffsets[frameIndex + 1] <= partIndex) {
				bounds[3] = 0;
				bounds[2] = 0;
				bounds[1] = 0;
				bounds[0] = 0;
				return;
			}
			
			int alignedIndex = partIndex << 2;
			
			byte boundsX = partBounds[alignedIndex++];
			byte boundsY = partBounds[alignedIndex++];
			int w = partBounds[alignedIndex++] & 0xFF;
			int h = partBounds[alignedIndex] & 0xFF;
			
			if ((flip & 1) != 0) {
				x += boundsX + w;
			} else {
				x -= boundsX;
			}
			
			if ((flip & 2) != 0) {
				y += boundsY + h;
			} else {
				y -= boundsY;
			}
			
			// The shifted position is negated: x 10, boundsX 3 and no flip give x 7, so left is -7
			// and right is -7 + w.
			bounds[0] = -x;
			bounds[1] = -y;
			bounds[2] = bounds[0] + w;
			bounds[3] = bounds[1] + h;
		} else {
			// The merge starts as an empty box at the origin, so the result always contains (0,
			// 0).
			int minX = 0;
			int minY = 0;
			int accW = 0;
			int accH = 0;
			
			int count = partCounts[frameIndex] & 0xFF;
			
			for (int i = 0; i < count; i++) {
				// bounds is reused as scratch for each part and overwritten with the final result
				// below.
				fillPartBounds(bounds, frameIndex, i);
				
				if (bounds[0] < minX) {
					// Moving the left edge widens the box by the same amount: minX 0, accW 10 and
					// a part left of -4 give accW 14, minX -4.
					accW = minX + accW - bounds[0];
					minX = bounds[0];
				}
				if (bounds[1] < minY) {
					accH = minY + accH - bounds[1];
					minY = bounds[1];
				}
				if (bounds[2] > minX + accW) {
					accW = bounds[2] - minX;
				}
				if (bounds[3] > minY + accH) {
					accH = bounds[3] - minY;
				}
			}
			
			if ((flip & 1) != 0) {
				x += minX + accW;
			} else {
				x -= minX;
			}
			
			if ((flip & 2) != 0) {
				y += minY + accH;
			} else {
				y -= minY;
			}
			
			bounds[0] = -x;
			bounds[1] = -y;
			bounds[2] = bounds[0] + accW;
			bounds[3] = bounds[1] + accH;
		}
	}
	
	/**
	 * Writes one part's rectangle into bounds; a part with flag 16 takes the merged bounds of its
	 * source composite frame, unflipped at the origin.
	 */
	private void fillPartBounds(int[] bounds, int frameIndex, int partIndex) {
		int idx = (this.partIndexBase[frameIndex] + partIndex) << 2;
		
		int flags = partInfo[idx + 3] & 0xFF;
		int srcIndex = partInfo[idx] & 0xFF;
		srcIndex |= (flags & 0xC0) << 2;
		
		if ((flags & 16) != 0) {
			getPartsBounds(bounds, srcIndex, -1, 0, 0, 0);
		} else {
			bounds[0] = getPartX(frameIndex, partIndex);
			bounds[1] = getPartY(frameIndex, partIndex);
			bounds[2] = bounds[0] + getPartWidth(frameIndex, partIndex);
			bounds[3] = bounds[1] + getPartHeight(frameIndex, partIndex);
		}
	}
	
	/**
	 * Frame-local rectangle, always anchored at (0, 0).
	 */
	public final void fillFrameBounds(int[] bounds, int frame) {
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = frameWidth[frame] & 0xFF;
		bounds[3] = frameHeight[frame] & 0xFF;
	}
	
	/**
	 * Draws one sequence entry: the record gives the composite frame, its offsets move the anchor
	 * depending on flip, and all parts draw at x - adjustX, y - adjustY. With anchorX 0, record X
	 * 5 and no flip, adjustX is -5, so parts start at x + 5.
	 */
	public final void drawFrameAligned(Graphics g, int seq, int entry, int x, final int y, int flip, int anchorX, int anchorY) {
		int seqEntryOff = (sequenceStarts[seq] + entry) * 5;
		
		int frameOffset = sequenceRecords[seqEntryOff] & 0xFF;
		frameOffset |= (sequenceRecords[seqEntryOff + 4] & 0xC0) << 2;
		
		int adjustX = anchorX;
		
		if ((flip & 1) != 0) {
			adjustX += sequenceRecords[seqEntryOff + 2];
		} else {
			adjustX -= sequenceRecords[seqEntryOff + 2];
		}
		
		int adjustY = anchorY;
		
		if ((flip & 2) != 0) {
			adjustY += sequenceRecords[seqEntryOff + 3];
		} else {
			adjustY -= sequenceRecords[seqEntryOff + 3];
		}
		
		// & binds tighter than ^, so flip is XORed with the record's low nibble only.
		drawAllParts(g, frameOffset, x - adjustX, y - adjustY, flip ^ sequenceRecords[seqEntryOff + 4] & 15, adjustX, adjustY);
	}
	
	/**
	 * Draws parts in stored order, so later parts paint over earlier ones.
	 */
	public final void drawAllParts(Graphics g, int frameIndex, int x, int y, int flags, int cx, int cy) {
		int count = partCounts[frameIndex] & 0xFF;
		
		for (int i = 0; i < count; i++) {
			drawPartAt(g, frameIndex, i, x, y, flags, cx, cy);
		}
	}
	
	private void drawPartAt(Graphics g, int frameIndex, int partIndex, int x, int y, int flip, int cx, int cy) {
		int idx = (partIndexBase[frameIndex] + partIndex) << 2;
		
		int actionFlags = partInfo[idx + 3] & 0xFF;
		int srcIndex = partInfo[idx] & 0xFF;
		srcIndex |= (actionFlags & 0xC0) << 2;
		
		int adjustX = x;
		// Under a horizontal flip the part offset is subtracted, mirroring the part around x; the
		// vertical bit does the same for Y.
		adjustX = ((flip & 1) != 0) ? (adjustX - partInfo[idx + 1]) : (adjustX + partInfo[idx + 1]);
		
		int adjustY = y;
		adjustY = ((flip & 2) != 0) ? (adjustY - partInfo[idx + 2]) : (adjustY + partInfo[idx + 2]);
		
		// Flag 16 means the source is another composite frame, drawn recursively with the combined
		// flip bits.
		if ((actionFlags & 16) != 0) {
			drawAllParts(g, srcIndex, adjustX, adjustY, flip ^ actionFlags & 15, cx, cy);
		} else {
			// A mirrored leaf shifts left by its width so its far edge lands on the mirrored
			// position: x 50, offset 10 and width 16 draw at 24.
			if ((flip & 1) != 0) {
				adjustX -= frameWidth[srcIndex] & 0xFF;
			}
			if ((flip & 2) != 0) {
				adjustY -= frameHeight[srcIndex] & 0xFF;
			}
			
			drawFrame(g, srcIndex, adjustX, adjustY, flip ^ actionFlags & 15);
		}
	}
	
	/**
	 * Draws from images[paletteIndex] when present; otherwise it decodes pixels with the flips
	 * already applied and uses drawRGB, clipping at the top and left edges.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flip) {
		int w = frameWidth[frame] & 0xFF;
		int h = frameHeight[frame] & 0xFF;
		
		// Zero-size frames draw nothing.
		if (w <= 0 || h <= 0) {
			return;
		}
		
		Image img = null;
		
		if (images != null && images[paletteIndex] != null) {
			// Sheet mode keeps one image per palette; the frame is the region at offsetX, offsetY
			// with the frame's width and height.
			if ((flags & 536870912) != 0) {
				img = images[paletteIndex][0];
			} else {
				img = images[paletteIndex][frame];
			}
		}
		
		if (img != null) {
			int imgW = img.getWidth();
			int imgH = img.getHeight();
			
			int idx = 0;
			int srcIdx = 0;
			
			if ((flags & 536870912) != 0) {
				idx = offsetX[frame] & 0xFF;
				srcIdx = offsetY[frame] & 0xFF;
				imgW = frameWidth[frame] & 0xFF;
				imgH = frameHeight[frame] & 0xFF;
			}
			
			// Sprite transform codes: 3 is TRANS_ROT180 for both flips, 2 TRANS_MIRROR for
			// horizontal, 1 TRANS_MIRROR_ROT180 for vertical. Anchor 0 is treated as top-left.
			if ((flip & 1) != 0) {
				if ((flip & 2) != 0) {
					g.drawRegion(img, idx, srcIdx, imgW, imgH, 3, x, y, 0);
				} else {
					g.drawRegion(img, idx, srcIdx, imgW, imgH, 2, x, y, 0);
				}
			} else if ((flip & 2) != 0) {
				g.drawRegion(img, idx, srcIdx, imgW, imgH, 1, x, y, 0);
			} else {
				g.drawRegion(img, idx, srcIdx, imgW, imgH, 0, x, y, 0);
			}
		} else {
			int[] imgRGB = decodePixels(frame, flip);
			
			if (imgRGB == null) {
				System.out.println("DecodeImage() FAILED !");
				return;
			}
			
			// The frame lies wholly above or left of the screen.
			if (w + x <= 0 || h + y <= 0) {
				return;
			}
			
			int tmp = 0; // Pixel-Offset im Puffer
			int pitch = w; // Zeilenbreite
			
			// Clipping oben
			if (y < 0) {
				// tmp skips the clipped rows: y -3 with w 20 gives tmp 60 and three fewer rows.
				// pitch keeps the full width so later rows stay aligned.
				tmp = 0 - y * w;
				h += y;
				y = 0;
			}
			
			// Clipping links
			if (x < 0) {
				tmp -= x;
				w += x;
				x = 0;
			}
			
			// zusätzlicher Farbfilter
			if (tinted) {
				// Each channel becomes (c * 70 + base) / 100, capped at 255: red 100 gives (7000 +
				// 2370) / 100 = 93.
				int rr = 70; // Faktor R
				int rg = 70; // Faktor G
				int rb = 70; // Faktor B
				int startHigh = 2370; // Basiswert R
				int startMid = 5670; // Basiswert G
				int startLow = 6420; // Basiswert B
				
				for (int i = 0; i < imgRGB.length; i++) {
					// Transparenz des aktuellen Pixel?
					if (imgRGB[i] == transparentColor) {
						continue;
					}
					
					int r = (imgRGB[i] >> 16 & 0xFF) * rr + startHigh;
					int g2 = (imgRGB[i] >> 8 & 0xFF) * rg + startMid;
					int b = (imgRGB[i] & 0xFF) * rb + startLow;
		
					r /= 100;
					g2 /= 100;
					b /= 100;
		
					if (r > 255) {
						r = 255;
					}
		
					if (g2 > 255) {
						g2 = 255;
					}
		
					if (b > 255) {
						b = 255;
					}
		
					// The alpha written here is masked away and replaced by alphaBase.
					imgRGB[i] = 0xFF << 24 | r << 16 | g2 << 8 | b;
					imgRGB[i] &= 0xFFFFFF;
		
					imgRGB[i] = imgRGB[i] | alphaBase << 24;
				}
				
				g.drawRGB(imgRGB, tmp, pitch, x, y, w, h, hasTransparency);
			} else {
				g.drawRGB(imgRGB, tmp, pitch, x, y, w, h, hasTransparency);
			}
		}
	}
	
	/**
	 * Decodes a frame into the shared pixelBuffer with the current palette and compressionType,
	 * then mirrors it in place. Returns null when streams or palette are missing or the frame
	 * exceeds the buffer. The array returned is pixelBuffer itself, valid until the next decode.
	 */
	private int[] decodePixels(int frame, int flipFlags) {
		// Daten nicht vorhanden ?
		if (pixelData == null || pixelOffsets == null) {
			return null;
		}
		
		int w = frameWidth[frame] & 0xFF;
		int h = frameHeight[frame] & 0xFF;
		
		if (w * h > pixelBuffer.length) {
			System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + w * h + " > " + pixelBuffer.length + ") !!!");
			return null;
		}
		
		int[] imgData = pixelBuffer;
		int dataIdx = 0;
		int[] pal = palettes[paletteIndex];
		if (pal == null) {
			return null;
		}
		
		byte[] idxData = pixelData;
		int idxDataOff = pixelOffsets[frame];
		int tmp;
		int tmp2;
		int i = 0;
		
		if (compressionType == 25840) {
			// Format 25840: the run count is one less than the run. With bitShift 4, byte 0x23
			// writes palette entry 3 three times.
			for (i = 0; i < w * h;) {
				tmp = idxData[idxDataOff++] & 0xFF;
				tmp2 = pal[tmp & bitMask];
				tmp >>= bitShift;
				
				while (tmp-- >= 0) {
					imgData[dataIdx++] = tmp2;
					i++;
				}
			}
		} else if (compressionType == 10225) {
			// Format 10225: a byte above 127 gives (byte - 128) copies of the next index; smaller
			// bytes are literal indices, so these are limited to 0 to 127.
			while (i < w * h) {
				tmp = idxData[idxDataOff++] & 0xFF;
				if (tmp > 127) {
					tmp -= 128;
					
					tmp2 = pal[idxData[idxDataOff++] & 0xFF];
					while (tmp-- > 0) {
						imgData[dataIdx++] = tmp2;
						i++;
					}
				} else {
					tmp2 = pal[tmp];
					imgData[dataIdx++] = tmp2;
					i++;
				}
			}
		} else if (compressionType == 22258) {
			// Format 22258: a byte above 127 is followed by (byte - 128) literal indices; a
			// smaller byte repeats the next index that many times.
			while (i < w * h) {
				tmp = idxData[idxDataOff++] & 0xFF;
				if (tmp > 127) { // Folge einzelner Indizes
					tmp -= 128;
					
					while (tmp-- > 0) {
						imgData[dataIdx++] = pal[idxData[idxDataOff++] & 0xFF];
						i++;
					}
				} else { // Wiederholung eines Index
					tmp2 = pal[idxData[idxDataOff++] & 0xFF];
					while (tmp-- > 0) {
						imgData[dataIdx++] = tmp2;
						i++;
					}
				}
			}
		} else if (compressionType == 5632) {
			// Format 5632: two 4-bit indices per byte, high nibble first; the mask removes sign
			// extension.
			int m = 4;
			int n = 15; // 0b1111
			for (i = 0; i < w * h;) {
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> m & n];
				i++;
				
				imgData[dataIdx++] = pal[idxData[idxDataOff] & n];
				i++;
				
				idxDataOff++;
			}
		} else if (compressionType == 1024) {
			// Format 1024: four 2-bit indices per byte, most significant pair first.
			int n = 3; // 0b0011
			for (i = 0; i < w * h;) {
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 6 & n];
				i++;
				
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 4 & n];
				i++;
				
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 2 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] & n];
				i++;
				
				idxDataOff++;
			}
		} else if (compressionType == 512) {
			// Format 512: eight 1-bit indices per byte, highest bit first.
			int n = 1; // 0b0001
			for (i = 0; i < w * h;) {
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 7 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 6 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 5 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 4 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 3 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 2 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] >> 1 & n];
				i++;
				imgData[dataIdx++] = pal[idxData[idxDataOff] & n];
				i++;
				
				idxDataOff++;
			}
		} else if (compressionType == 22018) {
			// Format 22018: one unsigned index per byte.
			while (i < w * h) {
				imgData[dataIdx++] = pal[idxData[idxDataOff++] & 0xFF];
				i++;
			}
		}
		
		if ((flipFlags & 1) != 0) { // horizontal spiegeln
			// Spalte um Spalte tauschen
			for (int j = 0, k = w - 1; j < k; j++, k--) {
				i = 0;
				
				while (i < w * h) {
					tmp = imgData[i + j];
					imgData[i + j] = imgData[i + k];
					imgData[i + k] = tmp;
					
					i += w;
				}
			}
		}
		
		if ((flipFlags & 2) != 0) { // vertikal spiegeln
			// Reihe um Reihe tauschen
			int j = 0;
			// k starts at the last row and j at the first; the two move toward each other until
			// they meet.
			int k = (h - 1) * w;
			
			while (j < k) {
				for (i = 0; i < w; i++) {
					tmp = imgData[j + i];
					imgData[j + i] = imgData[k + i];
					imgData[k + i] = tmp;
				}
				
				j += w;
				k -= w;
			}
		}
		
		return imgData;
	}
	
	/**
	 * Width comes from the shared font and height from the shared line height, not from the font
	 * itself.
	 */
	private static void measureText(String text) {
		textWidth = PagedResourceReader.font.stringWidth(text);
		textHeight = PagedResourceReader.lineHeight;
	}
	
	/**
	 * Draws text from selectionStart to selectionEnd one character at a time, each outlined by
	 * four offset copies, with white on top. Digits always get a red outline. '{', '}' and '^' are
	 * skipped, and a negative outlineColor gives other characters no outline. Calls with y outside
	 * 0 to 204 draw nothing.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int align, int outlineColor) {
		if (y < 0 || y > 204) {
			return;
		}
		
		int start = 0;
		int end = text.length();
		
		if (selectionStart >= 0) {
			start = selectionStart;
		}
		if (selectionEnd >= 0) {
			end = selectionEnd;
		}
		
		// 0x2B covers bits 1, 2, 8 and 32, the Graphics HCENTER, VCENTER, RIGHT and BOTTOM anchor
		// bits tested below.
		if ((align & 0x2B) != 0) {
			// Satz in Pixel messen
			measureText(text.substring(start, end));
			
			if ((align & 8) != 0) {
				x -= textWidth;
			} else if ((align & 1) != 0) {
				// Half the width by shifting: 45 gives 22.
				x -= textWidth >> 1;
			}
			
			if ((align & 32) != 0) {
				y -= textHeight;
			} else if ((align & 2) != 0) {
				y -= textHeight >> 1;
			}
		}
		
		int xpos = x;
		
		// The clip starts at the adjusted position and is left set after the call.
		g.setClip(xpos, y, 176, 102);
		g.setFont(PagedResourceReader.font);
		
		int col = outlineColor; // Startfarbe
		
		for (int i = start; i < end; i++) {
			col = outlineColor; // Startfarbe zurücksetzen
			
			char ch = text.charAt(i); // mit Farbänderung?
			if (ch == '{' || (ch >= '0' && ch <= '9')) {
				// roter Satz
				col = 16711680;
				
				if (ch == '{') { // nächster Block
					continue; // LOOP CONTINUE
				}
			}
			
			if (ch == '}' || ch == '^') { // neuer Block ?
				continue; // LOOP CONTINUE
			}
			
			String str = String.valueOf(ch);
			
			// The outline is skipped only when no red color was chosen and outlineColor is
			// negative.
			if (col >= 0) {
				g.setColor(col);
				// Anchor 20 is TOP | LEFT.
				g.drawString(str, xpos + 1, y, 20);
				g.drawString(str, xpos - 1, y, 20);
				g.drawString(str, xpos, y + 1, 20);
				g.drawString(str, xpos, y - 1, 20);
			}
			
			g.setColor(16777215);
			g.drawString(str, xpos, y, 20);
			
			// Punctuation advances by questionMarkWidth, digits by digitWidth + 2 and every other
			// character by cjkCharWidth.
			if (str.equals("!") || str.equals("?") || str.equals(".") || str.equals(",")) {
				xpos += PagedResourceReader.questionMarkWidth;
			} else
			
			if (ch >= '0' && ch <= '9') {
				xpos += PagedResourceReader.digitWidth + 2;
			} else {
				xpos += PagedResourceReader.cjkCharWidth;
			}
		}
	}
	
	/**
	 * Like drawText, but it first limits the shared selectionEnd to maxChars, draws '^' as a
	 * character and advances digits by cjkCharWidth.
	 */
	private void drawTextClipped(Graphics g, String text, int x, int y, int align, int maxChars, int outlineColor) {
		if (y < 0 || y > 204) {
			return;
		}
		
		// This writes the static field, so the limit stays in force for later calls until a caller
		// resets it. A limit before the line's start leaves the line empty.
		if (maxChars > 0 && selectionEnd > maxChars) {
			selectionEnd = Math.max(maxChars, selectionStart);
		}
		
		int start = 0;
		int end = text.length();
		
		if (selectionStart >= 0) {
			start = selectionStart;
		}
		if (selectionEnd >= 0) {
			end = selectionEnd;
		}
		
		if ((align & 0x2B) != 0) {
			// Satz in Pixel messen
			measureText(text.substring(start, end));
			
			if ((align & 8) != 0) {
				x -= textWidth;
			} else if ((align & 1) != 0) {
				x -= textWidth >> 1;
			}
			
			if ((align & 32) != 0) {
				y -= textHeight;
			} else if ((align & 2) != 0) {
				y -= textHeight >> 1;
			}
		}
		
		int xpos = x;
		
		g.setClip(xpos, y, 176, 102);
		g.setFont(PagedResourceReader.font);
		
		int col = outlineColor; // Startfarbe
		
		for (int i = start; i < end; i++) {
			col = outlineColor;
			
			char ch = text.charAt(i); // mit Farbänderung?
			if (ch == '{' || (ch >= '0' && ch <= '9')) {
				// roter Satz
				col = 16711680;
				
				if (ch == '{') { // nächster Block
					continue; // LOOP CONTINUE
				}
			}
			
			if (ch == '}') { // neuer Block ?
				continue; // LOOP CONTINUE
			}
			
			String str = String.valueOf(ch);
			
			if (col >= 0) {
				g.setColor(col);
				g.drawString(str, xpos + 1, y, 20);
				g.drawString(str, xpos - 1, y, 20);
				g.drawString(str, xpos, y + 1, 20);
				g.drawString(str, xpos, y - 1, 20);
			}
			
			g.setColor(16777215);
			g.drawString(str, xpos, y, 20);
			
			if (str.equals("!") || str.equals("?") || str.equals(".") || str.equals(",")) {
				xpos += PagedResourceReader.questionMarkWidth;
			} else {
				xpos += PagedResourceReader.cjkCharWidth;
			}
		}
	}
	
	/**
	 * Outline color 0 draws a black outline.
	 */
	public final void drawTextBlock(Graphics g, String text, int x, int y, int align) {
		drawText(g, text, x, y, align, 0);
	}
	
	/**
	 * Splits text into lines of at most maxLineLen counted characters, breaking at '^' or backing
	 * up to the last space, then draws each line with drawTextClipped. Returns the y just below
	 * the block. A '}' is prepended so that index 0 holds a character the drawing loop skips.
	 */
	public final int drawWrappedText(Graphics g, String text, int x, int y, int maxChars, int align) {
		text = '}' + text;
		
		// The limit depends on GameCanvas.state and menuType: 7 for menu types 1 to 3 in state 21,
		// otherwise 8.
		int maxLineLen = 8;
		
		if (GameCanvas._state == 20) {
			maxLineLen = 8;
		} else if (GameCanvas._state == 21) {
			if (GameCanvas._dialogType == 1 || 
				GameCanvas._dialogType == 2 || 
				GameCanvas._dialogType == 3) {
				maxLineLen = 7;
			}
		}
		
		int breakCount = 0;
		int lineLen = 0;
		int textLen = text.length();
		
		int[] breaks = new int[200];
		
		for (int i = 0; i < textLen; i++) {
			// A '^' forces a break only while the current line is within the limit.
			if (text.charAt(i) == '^' && lineLen <= maxLineLen) {
				breaks[breakCount++] = i;
				lineLen = 0;
			} else {
				// Satz (Zeile) Breite überschritten?
				if (maxLineLen > 0 && lineLen > maxLineLen) {
					// Rückwärts bis zum letzten Leerzeichen / Anfang der Zeile
					do {
						// Backs up to a space after the previous break. If none is found, the
						// break goes at previous break + lineLen, mid-word: previous break 0 and
						// lineLen 9 put it at 9.
						i--;
					} while (text.charAt(i) != ' ' && 
						i > (breakCount > 0 ? breaks[breakCount - 1] : 0));
					
					// kein Leerzeichen gefunden ?
					if (i == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
						i = (breakCount > 0 ? breaks[breakCount - 1] : 0) + lineLen;
					}
					
					// The loop's i++ resumes scanning after the break, with lineLen counting from
					// zero again.
					breaks[breakCount++] = i;
					lineLen = 0;
				} else {
					lineLen++; // Zeilenzähler erhöhen
				}
			}
		}
		
		// letzter Abschnitt inkl. End-Pos
		breaks[breakCount++] = textLen;
		
		int lineH = lineGap + PagedResourceReader.lineHeight;
		
		if (GameCanvas._state == 20) {
			// State 20 adds 3 pixels between lines.
			lineH += 3;
		}
		
		// BOTTOM raises the block by all but one line height, VCENTER by half of that.
		if ((align & 32) != 0) {
			y -= lineH * (breakCount - 1);
		} else if ((align & 2) != 0) {
			y -= (lineH * (breakCount - 1)) >> 1;
		}
		
		// für jede Zeile
		for (int t = 0, ty = y; t < breakCount; t++, ty += lineH) {
			selectionStart = t > 0 ? breaks[t - 1] : 0;
			selectionEnd = breaks[t];
			
			// Each line starts at the previous break character. maxChars is passed only when it
			// does not exceed the line end: with maxChars 12, a line ending at 20 is cut at 12,
			// while one ending at 10 gets -1.
			drawTextClipped(g, text, x, ty, align, maxChars > selectionEnd ? -1 : maxChars, 0);
		}
		
		// Reset so later single-line calls draw the whole string again.
		selectionStart = -1;
		selectionEnd = -1;
		
		// Computed from the adjusted y, so the result is the position below the last line.
		return y + (lineH * breakCount);
	}
	
	/**
	 * Splits only at '^' and centers each line across 176 pixels with an optional outline. Lines
	 * whose y lies outside 0 to 204 are skipped. Returns y plus one line height per line.
	 */
	public final int drawCenteredLines(Graphics g, String text, int y, int outlineColor) {
		int count = 0;
		int textLen = text.length();
		
		int[] breaks = new int[200];
		
		for (int i = 0; i < textLen; i++) {
			if (text.charAt(i) == '^') {
				breaks[count++] = i;
			}
		}
		
		// letzter Abschnitt inkl. End-Pos
		breaks[count++] = textLen;
		
		int lineH = lineGap + PagedResourceReader.lineHeight;
		
		g.setFont(PagedResourceReader.font);
		
		for (int i = 0, ty = y; i < count; i++, ty += lineH) {
			if (ty < 0 || ty > 204) {
				continue;
			}
			
			// Abgrenzung des Absatzes hinter dem x-ten UMBRUCH (^)
			selectionStart = i > 0 ? breaks[i - 1] : 0;
			selectionEnd = breaks[i];
			
			String str = text.substring(selectionStart, selectionEnd);
			
			// Lines after the first begin at their '^' break, which is dropped before drawing.
			if (str.startsWith("^")) {
				str = text.substring(selectionStart + 1, selectionEnd);
			}
			
			if (str.equals("^")) {
				continue;
			}
			
			// Centering: a width of 100 gives (176 - 100) / 2 = 38.
			int xpos = (176 - PagedResourceReader.font.stringWidth(str)) >> 1;
			
			if (outlineColor >= 0) {
				g.setColor(outlineColor);
				g.drawString(str, xpos + 1, ty, 20);
				g.drawString(str, xpos - 1, ty, 20);
				g.drawString(str, xpos, ty + 1, 20);
				g.drawString(str, xpos, ty - 1, 20);
			}
			
			g.setColor(16777215);
			g.drawString(str, xpos, ty, 20);
		}
		
		selectionStart = -1;
		selectionEnd = -1;
		
		return y + (lineH * count);
	}
	
	/**
	 * Same wrapping and alignment as drawWrappedText, but without the prepended '}' and the
	 * character limit. Each line is drawn with drawText, which skips the '^' breaks and gives
	 * digits the wider advance.
	 */
	public final int drawWrappedLines(Graphics g, String text, int x, int y, int align) {
		int maxLineLen = 8;
		
		if (GameCanvas._state == 20) {
			maxLineLen = 8;
		} else if (GameCanvas._state == 21) {
			if (GameCanvas._dialogType == 1 || 
				GameCanvas._dialogType == 2 || 
				GameCanvas._dialogType == 3) {
				maxLineLen = 7;
			}
		}
		
		int breakCount = 0;
		int lineLen = 0;
		int textLen = text.length();
		
		int[] breaks = new int[200];
		
		for (int i = 0; i < textLen; i++) {
			if (text.charAt(i) == '^' && lineLen <= maxLineLen) {
				breaks[breakCount++] = i;
				lineLen = 0;
			} else {
				// Satz (Zeile) Breite überschritten?
				if (maxLineLen > 0 && lineLen > maxLineLen) {
					// Rückwärts bis zum letzten Leerzeichen / Anfang der Zeile
					do {
						i--;
					} while (text.charAt(i) != ' ' && 
						i > (breakCount > 0 ? breaks[breakCount - 1] : 0));
					
					// kein Leerzeichen gefunden ?
					if (i == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
						i = (breakCount > 0 ? breaks[breakCount - 1] : 0) + lineLen;
					}
					
					breaks[breakCount++] = i;
					lineLen = 0;
				} else {
					lineLen++; // Zeilenzähler erhöhen
				}
			}
		}
		
		// letzter Abschnitt inkl. End-Pos
		breaks[breakCount++] = textLen;
		
		int lineH = lineGap + PagedResourceReader.lineHeight;
		
		if (GameCanvas._state == 20) {
			lineH += 3;
		}
		
		if ((align & 32) != 0) {
			y -= lineH * (breakCount - 1);
		} else if ((align & 2) != 0) {
			y -= (lineH * (breakCount - 1)) >> 1;
		}
		
		// für jede Zeile
		for (int t = 0, ty = y; t < breakCount; t++, ty += lineH) {
			selectionStart = t > 0 ? breaks[t - 1] : 0;
			selectionEnd = breaks[t];
			
			drawText(g, text, x, ty, align, 0);
		}
		
		selectionStart = -1;
		selectionEnd = -1;
		
		return y + (lineH * breakCount);
	}
	
	public final int drawWrappedLinesDefault(Graphics g, String text, int x, int y, int align) {
        return drawWrappedLines(g, text, x, y, align);
    }
}
