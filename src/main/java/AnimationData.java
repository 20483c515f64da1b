/*
 * Decodes palette-indexed sprite frames read from a stream and draws them, either through a shared
 * cache of Images or straight to the screen as transformed ARGB pixels. load reads the flags,
 * header, palettes and pixel data, then builds per-frame offsets; drawFrame sizes the frame,
 * decodes it with the selected palette and then caches an Image or draws pixels. The static arrays
 * hold one cache per animation number, four in all. selectAnimation reserves a range of slots for
 * each instance, initAnimation allocates the arrays, and a doubly linked ring of entries decides
 * which Image is evicted next.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData
{
    /**
     * formatFlags bits: 0x400 means fixed-size frames stored one byte per pixel, 0x80000 means a
     * per-frame size table follows the header, and 0x200000 means frame lengths are shorts instead
     * of bytes. When alpha is non-zero it replaces the top byte of opaque palette colours during
     * decoding.
     */
    int formatFlags, frameCount, frameWidth, frameHeight, dataSize, bitDepth, indexMask, alpha;
    int[][] palettes;
    /**
     * Shared output of decodeFrame for frames of up to 4096 pixels, so a decoded frame stays valid
     * only until the next decode.
     */
    private static int[] decodeBuffer = new int[4096];
    /**
     * Scratch space for 90-degree rotations, holding at most 4096 pixels.
     */
    static int[] rotationBuffer = new int[4096];
    byte[] pixelIndices;
    int[] frameOffsets;
    /**
     * currentPalette keeps the value given to selectPalette: its low four bits pick the palette,
     * and any value above 15 makes drawFrame draw pixels directly instead of caching an Image.
     */
    int currentPalette = -1, frameBase, paletteOffset, animIndex;
    byte[] sizeTable;
    /**
     * Size of the frame being drawn, set by setFrameSize before each decode and shared by all
     * instances.
     */
    static int moduleWidth, moduleHeight, moduleCreations;
    static Image[][] images = new Image[4][];
    /**
     * Per animation: frameKeys maps each ring entry to the slot it holds (-1 when empty),
     * moduleIndices maps each slot back to its ring entry, and nextLinks/prevLinks link the
     * entries in eviction order.
     */
    static short[][] frameKeys = new short[4][], moduleIndices = new short[4][], nextLinks = new short[4][], prevLinks = new short[4][];
    /**
     * moduleCounts is the number of cache slots summed over instances; slotCounts is the ring
     * length, which may be smaller so that Images get evicted; headIndices is the entry evicted
     * next.
     */
    static int[] moduleCounts = new int[4], slotCounts = new int[4], headIndices = new int[4];

    public AnimationData(DataInputStream stream) { load(stream); }

    private void releaseBuffers()
    {
        pixelIndices = null;
        palettes = null;
        frameOffsets = null;
    }

    /**
     * A null graphics only fills the cache, as prerender does. A scale above 256 forces a fresh
     * decode even when an Image is cached.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform, int anchor, int scale)
    {
        setFrameSize(frame);
        // Each palette of each instance owns frameCount consecutive slots. Example: frameBase 30,
        // frameCount 10, palette 2 and frame 3 give slot 3 + 20 + 30 = 53.
        int frameId = frame, slot = frame + paletteOffset + frameBase;
        if (images[animIndex][slot] == null || scale > 256)
        {
            moduleCreations++;
            new StringBuffer().append(" modules :  ").append(frameCount).append(", frame id ").append(frameId).toString();
            int[] buf = null;
            int tries = 0;
            while (true)
            {
                int idx = 0;
                if (currentPalette <= 15)
                {
                    // reuse the least recently used cache slot
                    idx = headIndices[animIndex];
                    short old;
                    // Evicting drops the Image of the slot this entry held before, so that slot is
                    // decoded again on its next draw.
                    if ((old = frameKeys[animIndex][idx]) >= 0) images[animIndex][old] = null;
                    frameKeys[animIndex][idx] = (short) slot;
                    headIndices[animIndex] = nextLinks[animIndex][idx];
                }
                try
                {
                    // A retry keeps the buffer that was already decoded.
                    if (buf == null) buf = decodeFrame(frameId, moduleWidth * moduleHeight);
                    if (currentPalette > 15)
                    {
                        buf = applyTransform(transform, buf, moduleWidth, moduleHeight);
                        // Rotating transforms (4 to 7) leave an h-wide, w-tall buffer.
                        int drawnWidth = transform < 4 ? moduleWidth : moduleHeight;
                        int drawnHeight = transform < 4 ? moduleHeight : moduleWidth;
                        // The pixels are read as 8888 ARGB, with the drawn width as the row
                        // length.
                        Game.directGraphics.drawPixels(buf, true, 0, drawnWidth, x, y, drawnWidth, drawnHeight, 0, 8888);
                    }
                    else
                        images[animIndex][slot] = Image.createRGBImage(buf, moduleWidth, moduleHeight, true);
                }
                catch (Exception ex)
                {
                    new StringBuffer().append("Create module Exception ! animation: .  modules :  ").append(frameCount).append(", frame id: ").append(frameId).append(", size: ").append(moduleWidth * moduleHeight).toString();
                    // A failed image creation retries by evicting the next ring slot, at most once
                    // round the ring; a failed direct draw is not retried.
                    if (currentPalette > 15 || ++tries >= slotCounts[animIndex]) return;
                    continue;
                }
                // Records which ring entry holds the slot so a later hit can move it.
                moduleIndices[animIndex][slot] = (short) idx;
                break;
            }
        }
        else if (pixelIndices != null)
        {
            // On a hit, while pixel data is still loaded, the used entry is moved to the tail of
            // the ring, just before head, so it is evicted last.
            short oldIdx = moduleIndices[animIndex][slot];
            int idx = headIndices[animIndex];
            if (oldIdx == idx) {
                // The used entry is next in line, so advancing head alone makes it the last.
                headIndices[animIndex] = nextLinks[animIndex][idx];
            }
            else
            {
                int dist;
                // This is the index gap from the used entry to head, modulo the ring length, and
                // the entry moves only when the gap is under half the ring. Example: with 8
                // entries, head 5 and used 2 give 3, and 6 < 8, so it moves; head 2 and used 5
                // give 5, so it stays.
                if ((dist = idx - oldIdx) < 0) dist += slotCounts[animIndex];
                // move the used slot to the end of the ring so it is reused last
                if (dist << 1 < slotCounts[animIndex])
                {
                    // The entry is first unlinked from its neighbours and then spliced in before
                    // head.
                    short[] next = nextLinks[animIndex];
                    short[] prev;
                    (prev = prevLinks[animIndex])[next[oldIdx]] = prev[oldIdx];
                    next[prev[oldIdx]] = next[oldIdx];
                    prev[oldIdx] = prev[idx];
                    next[oldIdx] = (short) idx;
                    // next[prev[idx]] must be written before prev[idx] is overwritten, while it
                    // still names the old tail.
                    next[prev[idx]] = (short) oldIdx;
                    prev[idx] = (short) oldIdx;
                }
            }
        }
        if (graphics != null && currentPalette <= 15)
        {
            graphics.drawRegion(images[animIndex][slot], 0, 0, moduleWidth, moduleHeight, transform, x, y, anchor);
            // The same region is also drawn to Game.cacheGraphics when Game.drawDone is set,
            // except for the renderer held in Game.sheetRenderers[8].
            if (this != Game.sheetRenderers[8] && Game.drawDone)
                Game.cacheGraphics.drawRegion(images[animIndex][slot], 0, 0, moduleWidth, moduleHeight, transform, x, y, anchor);
        }
    }

    /**
     * Takes the transform codes that drawRegion takes and works in place: mode bit 0 mirrors each
     * row, bit 1 flips rows top to bottom and bit 2 rotates, in that order.
     */
    private static int[] applyTransform(int transform, int[] buf, int w, int h)
    {
        int mode = 0;
        if (transform < 4) {
            int flipX;
            // For codes below 4, transform bit 1 selects the row mirror and bit 0 the vertical
            // flip, so 3 sets both.
            mode = (flipX = 0
                    ^ ((transform & 2) != 0 ? 1 : 0))
                    ^ ((transform & 1) != 0 ? 2 : 0);
        }
        else if (transform == 5) mode = 4;
        else if (transform == 7) mode = 5;
        else if (transform == 6) mode = 7;
        else if (transform == 4) mode = 6;
        else if (transform == 3) mode = 3;
        else if (transform == 1) mode = 2;
        if ((mode & 1) != 0)
        {
            int rowStart = 0;
            for (int row = 0; row < h; row++)
            {
                int end = rowStart + (w - 1);
                // Swaps from both ends toward the middle; an odd width leaves the centre pixel in
                // place.
                for (int col = rowStart; col < end; col++, end--)
                {
                    int tmp = buf[col];
                    buf[col] = buf[end];
                    buf[end] = tmp;
                }
                rowStart += w;
            }
        }
        if ((mode & 2) != 0)
        {
            int[] tmpRow = new int[w];
            int end = (h - 1) * w;
            // Swaps whole rows inward through tmpRow; the middle row of an odd height stays put.
            for (int top = 0; top < end; top += w, end -= w)
            {
                System.arraycopy(buf, top, tmpRow, 0, w);
                System.arraycopy(buf, end, buf, top, w);
                System.arraycopy(tmpRow, 0, buf, end, w);
            }
        }
        // The rotation reads columns from the bottom up and writes rows, giving an h-wide result
        // through rotationBuffer.
        if ((mode & 4) != 0)
        {
            // Example: w 2, h 3, rows [a b][c d][e f]. base is 4, column 0 reads e c a and column
            // 1 reads f d b, giving rows [e c a][f d b].
            int base = w * (h - 1);
            int outIdx = 0;
            for (int col = 0; col < w; col++)
            {
                int src = base + col;
                for (int row = 0; row < h; row++)
                {
                    rotationBuffer[outIdx++] = buf[src];
                    src -= w;
                }
            }
            // The result is copied back so the caller keeps using buf; w times h must not exceed
            // 4096.
            System.arraycopy(rotationBuffer, 0, buf, 0, h * w);
        }
        return buf;
    }

    private void setFrameSize(int frame)
    {
        if ((formatFlags & 0x400) != 0) {
            moduleWidth = frameWidth;
            moduleHeight = frameHeight;
            return;
        }
        int idx = frame << 1;
        // Without 0x400, each frame has two unsigned bytes in sizeTable, so width and height each
        // range from 0 to 255.
        moduleWidth = sizeTable[idx] & 0xff;
        moduleHeight = sizeTable[idx + 1] & 0xff;
    }

    private void load(DataInputStream stream)
    {
        try {
            formatFlags = Game.readInt(stream);
            readHeader(stream);
            // Without 0x400 the frame count comes from here, followed by one width and one height
            // byte per frame.
            if ((formatFlags & 0x80000) != 0)
            {
                frameCount = Game.readShort(stream);
                sizeTable = new byte[frameCount * 2];
                Game.readBytes(stream, sizeTable, 0, sizeTable.length);
            }
            frameOffsets = new int[frameCount];
            int offset = 0;
            // frameOffsets is a running sum of frame lengths into pixelIndices. Example: lengths
            // 12 and 7 give offsets 0 and 12.
            for (int frame = 0; frame < frameCount; frame++)
            {
                frameOffsets[frame] = offset;
                if ((formatFlags & 0x400) != 0)
                    offset += frameWidth * frameHeight;
                else if (0 == (formatFlags & 0x200000))
                    offset += Game.readByte(stream) & 0xff;
                else
                    offset += Game.readShort(stream) & 0xffff;
            }
            // currentPalette starts at -1, so this takes effect whenever at least one palette was
            // read, and it also sets paletteOffset.
            selectPalette(0);
        }
        catch (Exception ex) {}
        System.gc();
    }

    private int[] decodeFrame(int frame, int size)
    {
        int outPos = 0;
        int[] out;
        // Frames over 4096 pixels get a fresh array; smaller frames reuse decodeBuffer.
        if (size > 4096)
        {
            out = new int[size];
            new StringBuffer().append("size > TEMP_BUFFER_SIZE(4096) : ").append(size).toString();
        }
        else out = decodeBuffer;
        Object dummy = null;
        int[] palette;
        if (alpha != 0)
        {
            // Every colour whose top byte is 0xff gets alpha as its top byte, written into the
            // palette itself, so the change lasts for later frames. Example: alpha 0x80 turns
            // 0xff123456 into 0x80123456.
            palette = palettes[currentPalette & 0xf];
            for (int idx = 0; idx < palette.length; idx++)
                if ((palette[idx] & ~0xffffff) == 0xff000000)
                {
                    palette[idx] &= 0xffffff;
                    palette[idx] |= alpha << 24;
                }
        }
        else
            palette = palettes[currentPalette & 0xf];
        int srcPos = frameOffsets[frame];
        if ((formatFlags & 0x400) != 0)
        {
            // Both positions start one back because the loop pre-increments them; each source byte
            // is the palette index of one pixel.
            outPos--;
            srcPos--;
            while (++outPos < size)
                out[outPos] = palette[pixelIndices[++srcPos] & 0xff];
        }
        else
            // run-length encoded: high bits hold the run, low bits the palette index
            while (outPos < size)
            {
                // Example: with bitDepth 5 and indexMask 31, byte 0x45 gives a run of (69 >> 5) +
                // 1 = 3 pixels of palette entry 69 & 31 = 5.
                int run = ((pixelIndices[srcPos] & 0xff) >> bitDepth) + 1;
                int color = palette[pixelIndices[srcPos++] & indexMask];
                while (--run >= 0) out[outPos++] = color;
            }
        return out;
    }

    private void readHeader(DataInputStream stream)
    {
        try {
            if ((formatFlags & 0x400) != 0)
            {
                frameWidth = Game.readByte(stream) & 0xff;
                frameHeight = Game.readByte(stream) & 0xff;
                frameCount = Game.readShort(stream);
            }
            else
            {
                bitDepth = Game.readByte(stream) & 0xff;
                // Evaluates as 255 >> (8 - bitDepth), keeping the low bitDepth bits, so bitDepth 5
                // gives 31.
                indexMask = 255 >> 8 - bitDepth;
            }
            dataSize = Game.readInt(stream);
            byte paletteCount = Game.readByte(stream);
            int paletteSize = Game.readByte(stream) & 0xff;
            palettes = new int[paletteCount][];
            for (int pal = 0; pal < paletteCount; pal++)
            {
                palettes[pal] = new int[paletteSize];
                for (int col = 0; col < paletteSize; col++)
                {
                    // expand ARGB4444 to ARGB8888
                    int rgb = Game.readShort(stream) & 0xffff;
                    // Each nibble is multiplied by 0x11 at its byte position (285212672 is
                    // 0x11000000), so 0xA becomes 0xAA. Example: 0xF80C becomes 0xFF8800CC.
                    palettes[pal][col] = ((rgb & 0xf000) >>> 12) * 285212672 & 0xff000000
                            | ((rgb & 0xf00) >>> 8) * 1114112 & 0xff0000
                            | ((rgb & 0xf0) >>> 4) * 4352 & 0xff00
                            | (rgb & 0xf) * 17;
                }
            }
            pixelIndices = new byte[dataSize];
            Game.readBytes(stream, pixelIndices, 0, pixelIndices.length);
        }
        catch (Exception ex) {}
        System.gc();
    }

    public final boolean selectPalette(int palette)
    {
        // A change needs a different value and, when palettes are loaded, a low nibble that
        // indexes one of them; the return value tells whether anything changed.
        if (currentPalette != palette && (palettes == null || (palette & 0xf) < palettes.length))
        {
            currentPalette = palette;
            // Example: frameCount 10 and palette 0x12 give an offset of 20, and since the value is
            // above 15, frames are drawn directly.
            paletteOffset = frameCount * (currentPalette & 0xf);
            return true;
        }
        return false;
    }

    /**
     * With release set, the arrays are also dropped and the counts zeroed, so every instance has
     * to call selectAnimation again.
     */
    public static void clearAnimation(int anim, boolean release)
    {
        if (images[anim] != null)
            for (int s = 0; s < images[anim].length; s++)
                images[anim][s] = null;
        if (frameKeys[anim] != null)
            for (int s = 0; s < frameKeys[anim].length; s++)
                frameKeys[anim][s] = -1;
        int slots = slotCounts[anim];
        headIndices[anim] = slots - 1;
        if (moduleIndices[anim] != null)
            for (int s = 0; s < moduleCounts[anim]; s++)
                moduleIndices[anim][s] = -1;
        if (slots > 0)
        {
            short cur = 0;
            if (prevLinks[anim] != null) {
                prevLinks[anim][slots - 1] = 0;
                // prevLinks[cur] = ++cur takes the index before incrementing, so prev[i] is i + 1
                // and the last entry points back to 0.
                while (cur < slots - 1)
                    prevLinks[anim][cur] = ++cur;
            }
            short last = (short) (slots - 1);
            if (nextLinks[anim] != null)
            {
                nextLinks[anim][0] = last;
                // nextLinks[last] = --last likewise gives next[i] = i - 1 with next[0] = slots -
                // 1. With three entries, starting at head 2 the order is 2, 1, 0 and back to 2.
                while (last > 0)
                    nextLinks[anim][last] = --last;
            }
        }
        if (release)
        {
            images[anim] = null;
            frameKeys[anim] = null;
            moduleIndices[anim] = null;
            nextLinks[anim] = null;
            prevLinks[anim] = null;
            moduleCounts[anim] = 0;
            slotCounts[anim] = 0;
        }
    }

    /**
     * Call this after every instance sharing anim has run selectAnimation, because images and
     * moduleIndices are sized by moduleCounts. A positive slots value replaces the ring length.
     */
    public static void initAnimation(int anim, int slots)
    {
        if (slots > 0) slotCounts[anim] = slots;
        int count = slotCounts[anim];
        frameKeys[anim] = new short[count];
        images[anim] = new Image[moduleCounts[anim]];
        moduleIndices[anim] = new short[moduleCounts[anim]];
        nextLinks[anim] = new short[count];
        prevLinks[anim] = new short[count];
        clearAnimation(anim, false);
    }

    public final void selectAnimation(int anim)
    {
        animIndex = anim;
        // Reserves palettes times frames slots after those already taken. Example: with two
        // instances of 2 palettes by 10 frames, the second one gets frameBase 20.
        frameBase = moduleCounts[animIndex];
        moduleCounts[animIndex] += palettes.length * frameCount;
        slotCounts[animIndex] += palettes.length * frameCount;
    }

    public final void prerender(boolean release, int palette) { prerenderMasked(release, palette, null); }

    /**
     * Fills the cache for the chosen palette, or for all palettes when palette is negative,
     * without drawing. A frame is included when bit maskBit of mask[maskByte] is set, lowest bit
     * first, so frames 0 to 7 use byte 0.
     */
    private void prerenderMasked(boolean release, int palette, byte[] mask)
    {
        for (int pal = 0; pal < palettes.length; pal++)
            if (palette < 0 || palette == pal)
            {
                selectPalette(pal);
                int maskByte = 0, maskBit = 0;
                for (int frame = 0; frame < frameCount; frame++)
                {
                    if (mask == null || (mask[maskByte] & 1 << maskBit) != 0)
                        drawFrame(null, frame, 0, 0, 0, 0, 256);
                    if (++maskBit >= 8) {
                        maskByte++;
                        maskBit = 0;
                    }
                }
            }
        // Once the pixel data is released, drawFrame no longer reorders the ring on hits.
        if (release) releaseBuffers();
    }
}
