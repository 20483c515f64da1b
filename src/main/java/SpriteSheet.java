import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sheet read from a DataInputStream and drawn cell by cell onto a Graphics, either as
 * clipped regions of one image or through renderer when it is set.
 */
public final class SpriteSheet 
{
	public int frameCount;
	public boolean compact;
	public short[] coords;
	public short[] extraCoords;
	public byte[] spanCounts;
	public short[] frameOffsets;
	public byte[] cellData;
	public byte[] pairCounts;
	public byte[][] pairData;
	public byte[] extras;
	public int[] rawInts;
	public static int flipCount = 0;
	
	public Image image;
	
	public static int[] tempInts;
	public static long[] tempLongs;
	
	public AnimationData renderer;
	
	public int paletteSize=256;
	
	
	
	/**
	 * Field order in the stream is fixed: header counts, coordinate rects, frames with their
	 * cells, pair records, then raw int blocks. Reading out of order shifts every later field.
	 */
	public final void load( DataInputStream d ) throws Exception 
	{
		frameCount = Game.readInt( d );
		Game.readCount( d );
		int coordMax2 = Game.readCount( d );
		// Four shorts per rect, so rect n starts at coords[4 * n].
		coords = new short[4 * coordMax2];
		compact = false;
		
		for (int cy=0; cy < coordMax2; cy++) 
		{
			for (int i = 0; i < 4; i++) 
			{
				if ( compact )
				{
					d.skip(2L);
				}
				else
				{
					coords[4 * cy + i] = Game.readShort( d );
				}
				// Frame occupying RECT{offsetX, offSetY, width, height}
			}
		}

		
		
		int animFrameCount = Game.readCount( d );
		extraCoords = new short[animFrameCount * 8];
		spanCounts = new byte[animFrameCount];
		frameOffsets = new short[animFrameCount];
		short b = 0;
		
		// The stream gives the total cell count; each cell takes four bytes.
		cellData = new byte[Game.readCount(d) << 2];
		
		
		
		
		for ( int i=0; i< animFrameCount; i++ ) 
		{
			byte cellCount = Game.readByte( d );
			byte frameCount_;
			
			spanCounts[ i ] = frameCount_ =Game.readByte( d );
			// frameOffsets holds the first cell index, so frame i's bytes begin at frameOffsets[i]
			// << 2. With spans of 3 then 2, the offsets are 0 and 3 and the second frame starts at
			// byte 12.
			frameOffsets[ i ] = b;
			int j = b << 2;
			b += frameCount_;
			// Four bytes per cell
			int byteCount = frameCount_ << 2;
			while( (--byteCount) >= 0 )
			{
				cellData[ j++ ] = Game.nextByte( d );
			}
			
			// Optional extra data
			if ( (cellCount & 0x80) != 0 )
			{
				extraCoords[ 8 * i ] = (short) Game.nextByte( d );
				extraCoords[ 8 * i + 1 ] = (short) Game.nextByte( d );
				extraCoords[ 8 * i + 2 ] = (short) Game.nextByte( d );
				extraCoords[ 8 * i + 3 ] = (short) Game.nextByte( d );
			}
			
			if ((cellCount & 0x40) != 0)
			{
				extraCoords[8 * i + 4] = (short) Game.nextByte( d );
				extraCoords[8 * i + 5] = (short) Game.nextByte( d );
				extraCoords[8 * i + 6] = (short) Game.nextByte( d );
				extraCoords[8 * i + 7] = (short) Game.nextByte( d );
			}
		}

		int pairCount = Game.readCount( d );
		pairCounts = new byte[pairCount];
		
		pairData= new byte[pairCount][];
		extras = new byte[ pairCount ];
		
		
		for (int i = 0; i < pairCount; i++) 
		{
			byte ofsCount = Game.readByte(d);
			pairCounts[i] = ofsCount;
			pairData[i] = new byte[ofsCount << 1];
			
			Game.readBytes(d, pairData[i], 0, ofsCount << 1);
			
			extras[i] = Game.readByte(d);
		}

			// The stored count is one less than the real count, so a stored 0 still reads one
			// block of four ints.
			int cellCount_ = Game.readByte( d ) + 1;
			rawInts = new int[cellCount_ * 4];
			for ( int nCell = 0; nCell < cellCount_; nCell++ ) 
			{
				rawInts[(nCell * 4) + 0] = d.readInt();
				rawInts[(nCell * 4) + 1] = d.readInt();
				rawInts[(nCell * 4) + 2] = d.readInt();
				rawInts[(nCell * 4) + 3] = d.readInt();
			}
				
			
	}
		
	/**
	 * Only the first cell of the frame is used. The 13-bit rect id is the low byte plus the low
	 * five bits of the second byte; the returned value is that rect's width plus one.
	 */
	public final int getFrameWidth( int index ) 
	{
		int i = frameOffsets[ index ] << 2;
		int bb = cellData[ i ]; 
		
		short anInt;
		
		if (compact) 
		{
			int frameID = (bb & 0xFF) + ((cellData[i+1]&0x1F)<< 8);
			frameID<<=1;
			anInt = renderer.sizeTable[frameID];
			
		} else 
		{		
			int frameID = ((bb & 0xFF) + ((cellData[i+1] & 0x1F) << 8)) << 2;
			anInt = coords[frameID + 2];
		}
		
		return anInt + 1;
	}
	public final void draw(int baseID, int frameID, int x, int y, boolean flipHoriz, boolean flipVert) 
	{
		drawFrame(baseID, frameID, x, y, flipHoriz, flipVert, Game.graphics);
		// drawFrame leaves a per-cell clip set, so both targets are reset to the full 240x320
		// screen afterwards.
		Game.graphics.setClip(0,0,240,320);
		if (Game.drawDone) Game.cacheGraphics.setClip(0,0,240,320);
	} 
	
	public final void drawFrame(int baseFrameID, int index, int x, int y, boolean flipHoriz, boolean flipVert, Graphics g) 
	{
		int i = frameOffsets[index] << 2;
		
		byte[] cellData_ = cellData;
		
		int frameCount = spanCounts[index];
		
		int endLessThin = i + (frameCount << 2);
		
		for (int j = i; j < endLessThin; j += 4) 
		{
			// The top three bits of the second cell byte give the transform passed to drawRegion;
			// the low five bits are the high part of the rect id.
			int flipType = cellData_[j + 1] & 0xFF;
			byte anInt = (byte) (flipType >> 5);
			
			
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
				
				// After this shift fourTimesID is four times the id, matching the non-compact
				// branch, and the >> 2 at the draw call recovers the id.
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

			
			
			
			if (this == Game.glyphSprites) Game.setGlyphSize(cropW, cropH);

			int x2 = x;
			int y2 = y;
			
			// Transforms 0-3 are mirror-only. Flipping the whole frame negates the cell offset and
			// toggles the matching mirror bit, then the cell is moved back by its size so it keeps
			// its footprint.
			if (anInt < 4) 
			{ /* frame data */
				if (flipHoriz) 
				{
					x2 -= cellData_[j + 2];
					anInt ^= 2;
				} else 
				{
					x2 += cellData_[j + 2];
				}
				if (flipVert) 
				{
					y2 -= cellData_[j + 3];
					anInt ^= 1;
				} else 
				{
					y2 += cellData_[j + 3];
				}
				if ((anInt & 2) != 0) 
				{
					x2 -= cropW;
				}
				if ((anInt & 1) != 0) 
				{
					y2 -= cropH;
				}
			} else { /* rotated frame data */
				// Flipping a rotated cell vertically swaps 4 with 6 and 5 with 7
				if (flipVert)
				{
					y2 -= cellData_[j + 3];
					anInt ^= 2;
				} else
				{
					y2 += cellData_[j + 3];
				}
				
				// Mirror the rotated transforms horizontally
				if (flipHoriz)
				{
					if (anInt == 4)
					{
						anInt = 5;
						flipCount++;
					}
					else if ( anInt == 5 )
					{
						anInt = 4;
						flipCount++;
					}
					else if ( anInt == 6)
					{
						anInt = 7;
						flipCount++;
					}
					else if ( anInt == 7)
					{
						anInt = 6;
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
								
				if (anInt == 5) 
				{
					x2 -= cropH;
				} else if (anInt == 6) 
				{
					y2 -= cropW;
				} else if (anInt == 7) 
				{
					x2 -= cropH;
					y2 -= cropW;
				}
			}

			int cropX1, cropX2;
			int cropY1, cropY2;
			
			if (anInt < 4) 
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
			// Clipping is limited to a 240x320 screen, and a cell entirely off-screen or of zero
			// size is skipped.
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
			if (cropX2 > 0 && cropY2 > 0 && cropX2 - cropX1 > 0 && cropY2 - cropY1 > 0) {

				g.setClip(cropX1, cropY1, cropX2 - cropX1, cropY2 - cropY1);
				if (Game.drawDone)Game.cacheGraphics.setClip(cropX1, cropY1, cropX2 - cropX1, cropY2 - cropY1);

				if (renderer==null) 
				{
					if (anInt == 0) 
					{
						// With no transform, the whole image is drawn shifted by the rect origin,
						// and the clip leaves only the cell visible.
						g.drawImage(image, x2 - x1, y2 - y1, Graphics.TOP | Graphics.LEFT);
						if (Game.drawDone)Game.cacheGraphics.drawImage(image, x2 - x1, y2 - y1, Graphics.TOP | Graphics.LEFT);
					} else 
					{
						g.drawRegion(image, x1, y1, cropW, cropH, anInt, x2, y2, Graphics.TOP | Graphics.LEFT);
						if (Game.drawDone)Game.cacheGraphics.drawRegion(image, x1, y1, cropW, cropH, anInt, x2, y2, Graphics.TOP | Graphics.LEFT);
					}
				}
				else
				{		
				
					if (baseFrameID==0) 
					{
						renderer.selectPalette(0);
					}else
					{
						renderer.selectPalette(baseFrameID);
					}	
				
					renderer.drawFrame(g, fourTimesID >> 2, x2, y2, anInt, 20, paletteSize);
				}
				
				
			}
		}
	}
	
	
}
