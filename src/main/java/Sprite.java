import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements ScreenConstants, SpriteData
{
    /**
     * The pool size is fixed; allocate returns null when all 30 sprites are in use.
     */
    final static private int POOL_SIZE = 30;
    static Sprite[] pool = new Sprite[POOL_SIZE];
    static short lastIndex; //index of last element (id) in the list
    static short[] nextIndex, prevIndex;
    static short firstIndex; //first element in the list
    static short[] activeFlags; //-1 means that the cell is free, else it is busy
    /**
     * Built each frame by drawAll as a layer-sorted list, which rendering follows.
     */
    public static int[] drawOrder = new int[POOL_SIZE]; //next links of the list sorted by layer
    private int startDelay, duration, elapsed;
    public static SpriteSheet font;
    public int index;
    boolean usesImage; //draw an image instead of a number
    int type, value, posX, posY, velX, velY;
    int layer, alpha=255; //alpha is used when fading
    private int palette;
    boolean flipped, isText, fading;
    public Image image;
    int frameTimer;
    int frameDelay;
    int frameIndex;
    int sequencePos, sequence, loopFlags;

    /**
     * Must run before any create. Every cell begins free, with the active list empty.
     */
    public static void initPool()
    {
        nextIndex = new short[POOL_SIZE];
        prevIndex = new short[POOL_SIZE];
        firstIndex = -1;
        lastIndex = 0;
        activeFlags = new short[POOL_SIZE];
        for (short idx = 0; idx < POOL_SIZE; idx++)
        {
            pool[idx] = new Sprite();
            pool[idx].index = idx;
            activeFlags[idx] = -1;
            nextIndex[idx] = (short) (idx + 1);
            prevIndex[idx] = (short) (idx - 1);
        }
    }

    /**
     * Unlinks the cell from the doubly linked active list in constant time and resets its fields.
     */
    private static void release(int index)
    {
        activeFlags[index] = -1;
        pool[index].reset();
        if (index != firstIndex) nextIndex[prevIndex[index]] = nextIndex[index];
        else//if this is first
        {
            firstIndex = nextIndex[index];//first element is therefore the one next to it
            if (nextIndex[index] != -1) prevIndex[nextIndex[index]] = -1;//and now first element does not point to deleted element
        }
        if (nextIndex[index] != -1) prevIndex[nextIndex[index]] = prevIndex[index];//element after deleted pointing to previous element which was before the deleted
        else//if this is last element
        {
            if (prevIndex[index] != -1) nextIndex[prevIndex[index]] = -1;//previous(new last) element does not point to deleted item
            lastIndex = prevIndex[index];//new last element is previous
        }
	}

    /**
     * Takes the lowest free cell and appends it at the tail of the active list.
     */
    private static Sprite allocate()
    {
        short found = -1;
        for (short idx = 0; idx < POOL_SIZE; idx++)
        {
            if (activeFlags[idx] == -1)
            {
                found = idx;
                break;
            }
        }
        if (found < 0) return null;
        nextIndex[found] = -1;
        prevIndex[found] = -1;
        if (firstIndex == -1) firstIndex = found;//if list is empty this element is first
        else
        {
            prevIndex[found] = lastIndex;
            nextIndex[prevIndex[found]] = found;//previous last element now points to this one
        }
        activeFlags[found] = 1;
        lastIndex = found;
        return pool[found];
    }

    /* Takes a free sprite from the pool and sets it up.
     * isText  value is an animation sequence of the font, else a number or an image frame
     * flip    mirrors the velocity
     * fade    fades the image out over the sprite's lifetime */
    public static Sprite create(Image image, int value, int movement, int x, int y, int layer, int palette, boolean isText, boolean flip, boolean fade, boolean usesImage)
    {
        // With the pool full nothing is created, and null is returned.
        final Sprite sprite = allocate();
        if (sprite == null) return null;
        final int direction = resolveType(movement);
        if (isText) sprite.setSequence(value);
        else sprite.value = value;
        sprite.type = direction;
        sprite.posY = y;
        sprite.posX = x;
        sprite.palette = palette;
        sprite.layer = layer;
        sprite.duration = spriteDurations[direction];
        sprite.startDelay = spriteDelays[direction];
        sprite.elapsed = 0;
        sprite.flipped = flip;
        sprite.setVelocity(direction);
        sprite.isText = isText;
        sprite.fading = fade;
        sprite.image = image;
        sprite.usesImage = usesImage;
        return sprite;
    }

    public static void drawAll(Graphics graphics)
    {
        short drawSFirstIndex = -1;
        for (short idx = firstIndex; idx >= 0; idx = nextIndex[idx])
        {
            int layer;
            if ((layer = pool[idx].layer) >= 0)
            {
                int cur = drawSFirstIndex;
                int prev = -1;
                // Insertion sort: sprites on equal layers keep their storage order, and negative
                // layers are left out.
                for (; cur >= 0 && pool[cur].layer <= layer; cur = drawOrder[cur]) prev = cur;
                if (prev < 0) drawSFirstIndex = idx;
                else drawOrder[prev] = (short) idx;
                drawOrder[idx] = (short) cur;
            }
        }
        for (int idx = drawSFirstIndex; idx >= 0; idx = drawOrder[idx]) pool[idx].render(graphics); //render elements in order of layer
    }

    public static void updateAll()
    {
        for (short idx = firstIndex; idx >= 0; idx = nextIndex[idx]) pool[idx].update();
    }

    public static void releaseAll()
    {
        // Releasing sets next to -1 only on the last cell, so the walk still follows the old next
        // links.
        for (short idx = firstIndex; idx >= 0; idx = nextIndex[idx]) release(pool[idx].index);
    }

    private static int resolveType(int type)
    {
        return type;
    }

    // horizontal and vertical speed from the movement table, mirrored when flipped
    private void setVelocity(int direction)
    {
        velX = velocityTable[direction][0];
        velY = velocityTable[direction][2];
        if (flipped)
        {
            velX = -velX;
            velY = -velY;
        }
    }

    private void reset()
    {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        palette = 0;
        flipped = false;
        duration = -1;
        elapsed = -1;
        frameTimer = -1;
        frameDelay = -1;
        frameIndex = -1;
        sequencePos = -1;
        sequence = -1;
        loopFlags = 0;
        isText = false;
        usesImage = false;
        fading = false;
        image = null;
    }

    private void update()
    {
        if (fading)
        {
            // Goes from 255 down to 0 over the duration. For example, elapsed 3 of duration 6
            // gives 128.
            alpha = 255 - elapsed * 255 / duration;
            applyAlpha(alpha);
        }
        // startDelay keeps falling below zero, and the thresholds switch type between 0 and 1 in a
        // brief pulse.
        if (startDelay-- < 0)
        {
            final int[] PULSE_THRESHOLDS = {-2, -7, -9};
            if (startDelay > PULSE_THRESHOLDS[0]) type = 0;
            else if (startDelay > PULSE_THRESHOLDS[1]) type = 1;
            else if (startDelay > PULSE_THRESHOLDS[2]) type = 0;
            // The sprite frees itself after duration+1 ticks, counted after the delay.
            if (elapsed++ > duration) release(index);
        }
    }

    private void render(Graphics graphics)
    {
        if (isText)
        {
            font.drawFrame(palette,
                    frameIndex,
                    (posX >> 8) - Game.cameraX,
                    (posY >> 8) - Game.cameraY,
                    false, false, graphics);
            advanceAnimation();
            return;
        }
        if (usesImage) renderImage(image, value, type, graphics);
        else renderNumber(value, graphics);
    }

    private void renderImage(Image img, int val, int typ, Graphics g)
    {
        final int x = posX, y = posY;
        // The clip is set to a fixed 240x320 area.
        g.setClip(0, 0, 240, 320);
        Game.drawNumber(img, val, typ, x, y, Graphics.HCENTER);
    }

    // draws the number digit by digit from right to left, centered on posX
    private void renderNumber(int value, Graphics graphics)
    {
        final int firstDigitFrame = digitFrames[type];
        final int charWidth = font.getFrameWidth(firstDigitFrame) - 1;
        int width = 0;
        // A value of 0 or less has no digits, so nothing is drawn.
        for (int i = value; i > 0; i /= 10) width += charWidth;
        int cursor = (posX >> 8) + width / 2;
        for (cursor -= charWidth; value > 0; value /= 10, cursor -= charWidth)
            font.drawFrame(palette, value % 10 + firstDigitFrame, cursor - Game.cameraX, (posY >> 8) - Game.cameraY, false, false, graphics);
    }

    private int advanceAnimation()
    {
        if (frameTimer >= 0) frameTimer++;
        if (frameTimer < frameDelay) return frameIndex;
        sequencePos++;
        if (sequencePos >= font.pairCounts[sequence])
        {
            // Loop flag 4 holds on the last pair instead of wrapping around.
            if ((loopFlags & 4) == 0) sequencePos = 0;
            else sequencePos--;
        }
        frameTimer = 0;
        loadFrame();
        return frameIndex;
    }

    private void loadFrame()
    {
        final int SIZE = 256;
        frameIndex = font.pairData[sequence][sequencePos << 1];
        // Frame bytes are stored signed, so negative values are moved into 0 to 255.
        if (frameIndex < 0) frameIndex += SIZE;
        frameDelay = font.pairData[sequence][(sequencePos << 1) + 1];
    }

    private void setSequence(int seq)
    {
        sequence = seq;
        sequencePos = 0;
        frameTimer = 0;
        loadFrame();
    }

    private static int[] getPixels(Image image) {
        final int WIDTH = image.getWidth();
        final int HEIGHT = image.getHeight();
        final int[] pixels = new int[WIDTH * HEIGHT];
        image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return pixels;
    }

    private static Image createImage(int[] pixels, int width, int height) {
        Image image;
        image = Image.createRGBImage(pixels, width, height, true);
        return image;
    }

    private Image withAlpha(final Image image, final int alpha)
    {
        // An out-of-range alpha returns the same image unchanged.
        if (alpha < 0 || alpha > 255) return image;
        final int WIDTH = image.getWidth();
        final int HEIGHT = image.getHeight();
        final int[] pixels = getPixels(image);
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] >> 24) != 0)
                pixels[i] = (alpha << 24) | (pixels[i] & 0xffffff);
        return createImage(pixels, WIDTH, HEIGHT);
    }

    /**
     * Each call works from the image already faded, and alpha is applied in full rather than
     * multiplied.
     */
    private void applyAlpha(final int alpha) { image = withAlpha(image, alpha); }
}
