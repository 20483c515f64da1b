/*
 * Builds tiny animations and a sprite sheet in memory, in the byte layouts the game's loaders
 * read. Each is drawn into a mutable image on the event thread, and single pixels are checked. The
 * tests cover cached and direct palette drawing with a quarter turn, a frame too empty for any
 * image, a turned cell flipped with its frame, and the cap on the damage-number sprite pool.
 * Animations go into slot 2, which the @After step clears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules under the drawing of play: palette animations (cached and drawn straight), sheet cells
 * flipped with their frame, and the pool of damage-number sprites.
 */
public class DrawingRulesTest {
    private static final int FREE_ANIMATION = 2; // the game uses animation slots 0, 1 and 3
    /**
     * Opaque ARGB values. A new mutable MIDP image starts white, so a WHITE pixel means nothing
     * was drawn there.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    @BeforeClass
    public static void atTheTitle() {
        GameDriver.start();
    }

    @After
    public void freeTheAnimationSlot() {
        GameDriver.betweenFrames(() -> AnimationData.clearAnimation(FREE_ANIMATION, true));
    }

    /** A fixed-size (flag 0x400) animation of one w x h frame; palette p colours index i. */
    private static AnimationData animation(int w, int h, int[][] palettes, int... pixels) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            write(out, w, h, palettes, pixels);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The animation is read from the bytes just written, then selected into slot 2 and started
        // at frame 0.
        AnimationData data = new AnimationData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        data.selectAnimation(FREE_ANIMATION);
        AnimationData.initAnimation(FREE_ANIMATION, 0);
        return data;
    }

    private static void write(DataOutputStream out, int w, int h, int[][] palettes, int[] pixels) throws IOException {
        // The layout in order: flags int 0x400, width and height as bytes, the short 1, the pixel
        // count as an int, the palette count and colours per palette as bytes, each colour as a
        // 16-bit ARGB4444 value, then one palette index byte per pixel.
        out.writeInt(0x400);
        out.writeByte(w);
        out.writeByte(h);
        out.writeShort(1);
        out.writeInt(pixels.length);
        out.writeByte(palettes.length);
        out.writeByte(palettes[0].length);
        for (int[] palette : palettes) {
            for (int argb4444 : palette) {
                out.writeShort(argb4444);
            }
        }
        for (int pixel : pixels) {
            out.writeByte(pixel);
        }
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Pixels come back row by row, so pixel (x, y) sits at y * width + x.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void everyStoredPaletteDrawsFromTheCacheAndHigherOnesDrawStraightAndTurned() {
        // In ARGB4444, 0xF00F is opaque blue and 0xFF00 is opaque red. Every palette gives blue at
        // index 1, but only palettes 1 and 15 give red at index 0, so drawing with any other
        // palette would not leave red at pixel 0.
        int[][] palettes = new int[16][];
        for (int p = 0; p < 16; p++) {
            palettes[p] = new int[] {0xF000 | p, 0xF00F};
        }
        palettes[1] = new int[] {0xFF00, 0xF00F};
        palettes[15] = new int[] {0xFF00, 0xF00F};
        GameDriver.betweenFrames(() -> {
            AnimationData data = animation(2, 1, palettes, 0, 1);
            Image image = Image.createImage(2, 2);
            data.selectPalette(15);
            // The frame's index bytes 0 and 1 come out red and blue at pixels 0 and 1 through
            // stored palette 15.
            data.drawFrame(image.getGraphics(), 0, 0, 0, 0, 20, 256);
            assertEquals("palette 15, cached", RED, pixels(image)[0]);
            assertEquals(BLUE, pixels(image)[1]);

            // 17 draws straight with stored palette 1; turned a quarter (5) the 2x1 frame
            // stands 1 wide and 2 tall
            image = Image.createImage(2, 2);
            // The direct drawing path uses Game.directGraphics, so it is pointed at this image
            // before drawing.
            Game.directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
            data.selectPalette(17);
            data.drawFrame(image.getGraphics(), 0, 0, 0, 5, 20, 256);
            // In the 2 x 2 image: index 0 is (0, 0) and red, index 1 is (1, 0) and left white, and
            // index 2 is (0, 1) and blue. The turned frame fills only column 0.
            assertEquals(RED, pixels(image)[0]);
            assertEquals(WHITE, pixels(image)[1]);
            assertEquals(BLUE, pixels(image)[2]);
        });
    }

    @Test
    public void aFrameThatNoImageCanHoldIsGivenUpAfterOneLapOfTheCache() {
        GameDriver.betweenFrames(() -> {
            // A 0 x 0 frame with one one-colour palette. No image can be created for it, so the
            // draw gives up on it.
            AnimationData data = animation(0, 0, new int[][] {{0xFF00}});
            data.drawFrame(null, 0, 0, 0, 0, 20, 256); // an empty image can't be made
            assertNull(AnimationData.images[FREE_ANIMATION][0]);
        });
    }

    @Test
    public void aTurnedCellFlippedUpsideDownWithItsFrameLandsMirroredAboveTheDrawPoint() throws IOException {
        // one 2x1 rect (red, blue) and one frame of one cell: that rect turned a quarter (5),
        // offset 0, 0
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(1);
        // The fourth byte, 5 << 5, puts the turn value 5 in that byte's top three bits.
        out.write(new byte[] {0, 1, 0, (byte) (5 << 5), 0, 0});
        out.writeShort(0);
        out.writeByte(0);
        out.write(new byte[16]);
        SpriteSheet sheet = new SpriteSheet();
        try {
            sheet.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The loaded sheet's image is replaced with a 2 x 1 image, red then blue, matching the one
        // rect.
        sheet.image = Image.createRGBImage(new int[] {RED, BLUE}, 2, 1, true);
        Image target = Image.createImage(8, 8);
        GameDriver.betweenFrames(() -> sheet.drawFrame(0, 0, 4, 4, false, true, target.getGraphics()));
        int[] drawn = pixels(target);
        // upright it would stand at x 3, y 4 (red) and 5 (blue); flipped, y 3 (red) and 2 (blue)
        assertEquals(BLUE, drawn[2 * 8 + 3]);
        assertEquals(RED, drawn[3 * 8 + 3]);
        assertEquals(WHITE, drawn[4 * 8 + 3]);
    }

    @Test
    public void aFullPoolOfDamageNumbersMakesNoMore() {
        GameDriver.betweenFrames(() -> {
            // The pool is emptied first so all 30 creations can succeed. The finally block empties
            // it again for other tests.
            Sprite.releaseAll();
            try {
                for (int i = 0; i < 30; i++) {
                    assertNotNull(Sprite.create(null, 5, 0, 0, 0, 0, 1, false, false, false, false));
                }
                // The 31st request gets null, so the pool holds 30.
                assertNull(Sprite.create(null, 5, 0, 0, 0, 0, 1, false, false, false, false));
            } finally {
                Sprite.releaseAll();
            }
        });
    }
}
