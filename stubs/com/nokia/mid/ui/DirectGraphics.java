/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels draws
 * ARGB (format 8888) pixels, with their alpha, onto the Graphics it was made from.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
        }
        graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
