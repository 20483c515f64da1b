/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that asks for
 * full-screen mode, so the game draws on the whole 240x320 screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
