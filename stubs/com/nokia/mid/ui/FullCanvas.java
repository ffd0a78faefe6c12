package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves: a MIDP 2.0
 * Canvas that asks for the whole screen, so the game draws its own soft-key labels.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands can still be added here; Nokia's FullCanvas.addCommand always throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
