// Stand-in for the Nokia UI API, which no registry serves: draws through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) { this.g = g; }

    /** Fills the triangle in the colour's RGB; MIDP has no alpha fill, so the alpha is dropped. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        g.setColor(argb & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
