/*
 * Loads a sprite sheet from a binary stream into flat arrays and draws its frames cell by cell.
 * load must run before any other method, because it fills the source rectangles in coords and the
 * per-frame cell lists in spanCounts, frameOffsets and cellData, plus per-frame boxes,
 * per-animation byte pairs and a motion table. drawFrame walks a frame's 4-byte cells and resolves
 * each one to a rectangle and a transform. It applies the requested flips to the cell's offset and
 * transform, clips to the 240x320 screen, and draws from image or through renderer. Whenever
 * Game.drawDone is set, each clip and draw is repeated on Game.cacheGraphics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet 
{
	public int frameCount;
	public boolean compact;
	/**
	 * Four shorts per source rectangle (x, y, width, height); rectangle r starts at 4*r.
	 */
	public short[] coords;
	/**
	 * Eight slots per frame, as two groups of four, filled only when the frame's flag bits ask for
	 * them.
	 */
	public short[] boxCoords;
	/**
	 * Number of cells in each frame.
	 */
	public byte[] spanCounts;
	/**
	 * Index of each frame's first cell, so its bytes begin at frameOffsets[i] * 4 in cellData.
	 */
	public short[] frameOffsets;
	/**
	 * Four bytes per cell: the low 8 bits of the rectangle index; then the high 5 index bits with
	 * a 3-bit transform above them; then the signed x offset and the signed y offset.
	 */
	public byte[] cellData;
	public byte[] pairCounts;
	public byte[][] pairData;
	public byte[] motionKeys;
	public int[] motionTable;
	public static int flipCount = 0;
	
	public Image image;
	
	public static int[] frameCounts;
	public static long[] levelMasks;
	
	public AnimationData renderer;
	
	public int paletteSize=256;
	
	
	
	public final void load( DataInputStream stream ) throws Exception 
	{
		frameCount = Game.readInt( stream );
		// This count is read only to advance the stream.
		Game.readCount( stream );
		int rectCount = Game.readCount( stream );
		coords = new short[4 * rectCount];
		compact = false;
		
		for (int rect=0; rect < rectCount; rect++) 
		{
			for (int i = 0; i < 4; i++) 
			{
				if ( compact )
				{
					stream.skip(2L);
				}
				else
				{
					coords[4 * rect + i] = Game.readShort( stream );
				}
				// Frame occupying RECT{offsetX, offSetY, width, height}
			}
		}

		
		
		int animFrameCount = Game.readCount( stream );
		boxCoords = new short[animFrameCount * 8];
		spanCounts = new byte[animFrameCount];
		frameOffsets = new short[animFrameCount];
		short firstCell = 0;
		
		// The stream gives the total number of cells across all frames, and each cell takes four
		// bytes.
		cellData = new byte[Game.readCount(stream) << 2];
		
		
		
		
		for ( int i=0; i< animFrameCount; i++ ) 
		{
			byte boxFlags = Game.readByte( stream );
			byte cellCount;
			
			spanCounts[ i ] = cellCount =Game.readByte( stream );
			// Cells of all frames are packed back to back, so each frame starts where the previous
			// one ended.
			frameOffsets[ i ] = firstCell;
			int j = firstCell << 2;
			firstCell += cellCount;
			// Four bytes per cell
			int byteCount = cellCount << 2;
			while( (--byteCount) >= 0 )
			{
				cellData[ j++ ] = Game.nextByte( stream );
			}
			
			// Optional extra data
			if ( (boxFlags & 0x80) != 0 )
			{
				// Flag 0x80 fills the first four box slots and flag 0x40 fills the last four; a
				// frame with neither flag keeps zeros.
				boxCoords[ 8 * i ] = (short) Game.nextByte( stream );
				boxCoords[ 8 * i + 1 ] = (short) Game.nextByte( stream );
				boxCoords[ 8 * i + 2 ] = (short) Game.nextByte( stream );
				boxCoords[ 8 * i + 3 ] = (short) Game.nextByte( stream );
			}
			
			if ((boxFlags & 0x40) != 0)
			{
				boxCoords[8 * i + 4] = (short) Game.nextByte( stream );
				boxCoords[8 * i + 5] = (short) Game.nextByte( stream );
				boxCoords[8 * i + 6] = (short) Game.nextByte( stream );
				boxCoords[8 * i + 7] = (short) Game.nextByte( stream );
			}
		}

		int animationCount = Game.readCount( stream );
		pairCounts = new byte[animationCount];
		
		pairData= new byte[animationCount][];
		motionKeys = new byte[ animationCount ];
		
		
		for (int i = 0; i < animationCount; i++) 
		{
			byte pairCount = Game.readByte(stream);
			pairCounts[i] = pairCount;
			// Each animation holds pairCount byte pairs, which is twice as many bytes.
			pairData[i] = new byte[pairCount << 1];
			
			Game.readBytes(stream, pairData[i], 0, pairCount << 1);
			
			motionKeys[i] = Game.readByte(stream);
		}

			// The stored count is one less than the real count, so a zero byte still gives one
			// motion entry of four ints.
			int motionCount = Game.readByte( stream ) + 1;
			motionTable = new int[motionCount * 4];
			for ( int motion = 0; motion < motionCount; motion++ ) 
			{
				motionTable[(motion * 4) + 0] = stream.readInt();
				motionTable[(motion * 4) + 1] = stream.readInt();
				motionTable[(motion * 4) + 2] = stream.readInt();
				motionTable[(motion * 4) + 3] = stream.readInt();
			}
				
			
	}
		
	public final int getFrameWidth( int index ) 
	{
		// Only the frame's first cell is used. For example, cell bytes 0x05, 0x21 give rectangle
		// index 5 + (1 << 8) = 261, so the width is read from coords[1046].
		int i = frameOffsets[ index ] << 2;
		int lowByte = cellData[ i ]; 
		
		short rectWidth;
		
		if (compact) 
		{
			int rectIndex = (lowByte & 0xFF) + ((cellData[i+1]&0x1F)<< 8);
			rectIndex<<=1;
			rectWidth = renderer.sizeTable[rectIndex];
			
		} else 
		{		
			int rectIndex = ((lowByte & 0xFF) + ((cellData[i+1] & 0x1F) << 8)) << 2;
			rectWidth = coords[rectIndex + 2];
		}
		
		return rectWidth + 1;
	}
	public final void draw(int palette, int frameID, int x, int y, boolean flipHoriz, boolean flipVert) 
	{
		drawFrame(palette, frameID, x, y, flipHoriz, flipVert, Game.graphics);
		// Resets the clip to the full 240x320 screen, because drawFrame leaves it set to the last
		// cell.
		Game.graphics.setClip(0,0,240,320);
		if (Game.drawDone) Game.cacheGraphics.setClip(0,0,240,320);
	} 
	
	public final void drawFrame(int palette, int index, int x, int y, boolean flipHoriz, boolean flipVert, Graphics g) 
	{
		int i = frameOffsets[index] << 2;
		
		byte[] cellData_ = cellData;
		
		int cellCount = spanCounts[index];
		
		int cellEnd = i + (cellCount << 2);
		
		for (int j = i; j < cellEnd; j += 4) 
		{
			int flipType = cellData_[j + 1] & 0xFF;
			// The top three bits hold a MIDP Sprite transform constant. Values 0 to 3 keep the
			// width and height; values 4 to 7 rotate the cell and swap them.
			byte transform = (byte) (flipType >> 5);
			
			
			int fourTimesID;
			short x1;
			short y1;
			short cropW;
			short cropH;
			
			if (compact) 
			{
				fourTimesID = (cellData_[j]&0xFF) + ((cellData_[j+1]&0x1F)<<8);
				fourTimesID <<=1;
				
				x1=0;
				y1=0;
				
				cropW = renderer.sizeTable[fourTimesID];
				cropH = renderer.sizeTable[fourTimesID+1];
				
				fourTimesID<<=1;
				
			}else
			{
				fourTimesID = (cellData_[j]&0xFF) + ((cellData_[j+1]&0x1F)<<8);
				fourTimesID <<=2;
				x1 = coords[fourTimesID];
				y1 = coords[fourTimesID + 1];
				cropW = coords[fourTimesID + 2];
				cropH = coords[fourTimesID + 3];
			}	

			
			
			
			// The glyph sheet passes each cell's size to Game before it is placed.
			if (this == Game.glyphSprites) Game.setGlyphSize(cropW, cropH);

			int x2 = x;
			int y2 = y;
			
			if (transform < 4) 
			{ /* frame data */
				if (flipHoriz) 
				{
					// Mirroring negates the offset and toggles the horizontal-mirror bit. For
					// x=100, offset 10 and width 16, the cell moves from 110..126 to 74..90.
					x2 -= cellData_[j + 2];
					transform ^= 2;
				} else 
				{
					x2 += cellData_[j + 2];
				}
				if (flipVert) 
				{
					y2 -= cellData_[j + 3];
					transform ^= 1;
				} else 
				{
					y2 += cellData_[j + 3];
				}
				if ((transform & 2) != 0) 
				{
					x2 -= cropW;
				}
				if ((transform & 1) != 0) 
				{
					y2 -= cropH;
				}
			} else { /* rotated frame data */
				// Flipping a rotated cell vertically swaps 4 with 6 and 5 with 7
				if (flipVert)
				{
					y2 -= cellData_[j + 3];
					transform ^= 2;
				} else
				{
					y2 += cellData_[j + 3];
				}
				
				// Mirror the rotated transforms horizontally
				if (flipHoriz)
				{
					if (transform == 4)
					{
						transform = 5;
						flipCount++;
					}
					else if ( transform == 5 )
					{
						transform = 4;
						flipCount++;
					}
					else if ( transform == 6)
					{
						transform = 7;
						flipCount++;
					}
					else if ( transform == 7)
					{
						transform = 6;
						flipCount++;
					}
					
					String tmpString=""+flipCount;
					System.out.println(tmpString);
					x2 -= cellData_[j + 2];
				} 
				else 
				{
					x2 += cellData_[j + 2];
				}
								
				if (transform == 5) 
				{
					x2 -= cropH;
				} else if (transform == 6) 
				{
					y2 -= cropW;
				} else if (transform == 7) 
				{
					x2 -= cropH;
					y2 -= cropW;
				}
			}

			int cropX1, cropX2;
			int cropY1, cropY2;
			
			if (transform < 4) 
			{ /* frame pixel data */
				cropX1 = x2;
				cropY1 = y2;
				cropX2 = x2 + cropW;
				cropY2 = y2 + cropH;
			} else { /* rotated: width and height swap */
				cropX1 = x2;
				cropY1 = y2;
				cropX2 = x2 + cropH;
				cropY2 = y2 + cropW;
			}
			// Only the right, bottom and top edges are clamped; a negative left edge is kept.
			if (cropX2 > 240) {
				cropX2 = 240;
			}
			if (cropY2 > 320) {
				cropY2 = 320;
			}
			if (Game.graphics == g) {
				if (cropY1 < 0) {
					cropY1 = 0;
				}
			} else if (cropY1 < 0) {
				cropY1 = 0;
			}
			// A cell that lies fully off screen or has no area is skipped.
			if (cropX2 > 0 && cropY2 > 0 && cropX2 - cropX1 > 0 && cropY2 - cropY1 > 0) {

				g.setClip(cropX1, cropY1, cropX2 - cropX1, cropY2 - cropY1);
				if (Game.drawDone)Game.cacheGraphics.setClip(cropX1, cropY1, cropX2 - cropX1, cropY2 - cropY1);

				if (renderer==null) 
				{
					if (transform == 0) 
					{
						// The clip limits the whole sheet to this cell, and the cell's (x1, y1)
						// lands on (x2, y2).
						g.drawImage(image, x2 - x1, y2 - y1, Graphics.TOP | Graphics.LEFT);
						if (Game.drawDone)Game.cacheGraphics.drawImage(image, x2 - x1, y2 - y1, Graphics.TOP | Graphics.LEFT);
					} else 
					{
						g.drawRegion(image, x1, y1, cropW, cropH, transform, x2, y2, Graphics.TOP | Graphics.LEFT);
						if (Game.drawDone)Game.cacheGraphics.drawRegion(image, x1, y1, cropW, cropH, transform, x2, y2, Graphics.TOP | Graphics.LEFT);
					}
				}
				else
				{		
				
					if (palette==0) 
					{
						renderer.selectPalette(0);
					}else
					{
						renderer.selectPalette(palette);
					}	
				
					// In both layouts fourTimesID is the rectangle index times four, so shifting
					// right by two recovers the index.
					renderer.drawFrame(g, fourTimesID >> 2, x2, y2, transform, Graphics.TOP | Graphics.LEFT, paletteSize);
				}
				
				
			}
		}
	}
	
	
}
