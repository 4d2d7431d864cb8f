/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas, which no registry serves. It is only
 * what the game needs to run in MicroEmulator: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
