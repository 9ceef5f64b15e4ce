/*
 * Runs the demo-version screens: a menu of text ids chosen by the ms-demoMode application
 * property, a prompt that restarts the game, and a message page showing text 140 followed by the
 * ms-demoUrl property. setState(1) reads the properties and must run before processInput or
 * paintMenu handle state 1, since it fills menuItems and loads the logo. processInput moves
 * between states on consumed key codes, and paintMenu draws whichever state is current, fitting
 * each layout into a 240-pixel height and finishing with the title band. All data is static, so
 * there is one shared menu state.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoMenu {

    /**
     * Current screen: 1 is the item menu, 2 the restart prompt, 3 and 4 the message page; 4
     * returns to the menu on back while 3 shuts down, and any other value draws only the
     * background and title band.
     */
    private static int state;
    /**
     * Read from the application property at most once and kept across later setState calls; while
     * null, setState forces demoMode to 0.
     */
    private static String demoUrl;
    /**
     * Null until a load in setState succeeds; while null, paintMenu uses the shorter text-only
     * layout with 2 pixels in place of the logo.
     */
    private static Glyph logo;
    /**
     * 0 turns the demo screens off; 1 gives a two-row menu; 2 adds a first row that opens demoUrl
     * and changes how the message page reacts to keys.
     */
    private static int demoMode;
    /**
     * Text ids drawn as menu rows; assigned only when demoMode is 1 or 2.
     */
    private static int[] menuItems;
    /**
     * Index into menuItems, kept in 0..length-1 by the modulo in processInput.
     */
    private static int selectedItem;
    /**
     * Vertical offset of the scrolling message inside its box; paintMenu clamps it to the box
     * height and lowers it by one per paint.
     */
    public static int scrollOffset;
    /**
     * Wrapped lines of the message, built by showMessage or lazily by paintMenu, and counted to
     * size the message box.
     */
    public static String[] cachedMessage;

    static {
        // Starts at the full 240 height, above any overflow box height, so the first scrolling
        // paint clamps it to the box bottom.
        scrollOffset = 240;
    }

    /**
     * Sets the screen; entering state 1 also reads demoMode, fetches demoUrl if not yet known,
     * picks the menu rows and tries to load the logo image.
     */
    public static void setState(final int newState) {
        DemoMenu.state = newState;
        if (DemoMenu.state != 1) {
            return;
        }
        DemoMenu.demoMode = Engine.getAppPropertyInt("ms-demoMode");
        if (DemoMenu.demoUrl == null) {
            DemoMenu.demoUrl = Engine.getAppProperty("ms-demoUrl");
        }
        // A missing URL switches the demo off whatever the property says, so isDemoMode then
        // returns false.
        if (DemoMenu.demoUrl == null) {
            DemoMenu.demoMode = 0;
        }
        // Example: mode 2 gives three rows, where row 0 opens the URL, row 1 goes to the prompt
        // and row 2 to the message; mode 1 drops the URL row.
        if (DemoMenu.demoMode == 2) {
            DemoMenu.menuItems = new int[]{132, 133, 136};
        }
        else if (DemoMenu.demoMode == 1) {
            DemoMenu.menuItems = new int[]{133, 136};
        }
        if (DemoMenu.demoMode == 0) {
            return;
        }
        // A failed image load is swallowed and leaves logo as it was, which is null on the first
        // entry.
        try {
            DemoMenu.logo = new Glyph("demo.png");
        }
        catch (Exception ex) {}
    }

    /**
     * Opens the message page from outside the menu: true selects state 4, whose back key returns
     * to the menu, false selects state 3, whose back key shuts down; the scroll restarts and the
     * message is rewrapped to 320 pixels.
     */
    public static void showMessage(final boolean b) {
        Engine.menuDelay = 30;
        DemoMenu.state = (b ? 4 : 3);
        scrollOffset = 240;
        if (cachedMessage != null) {
            cachedMessage = null;
        }
        cachedMessage = Engine.wrapText(Engine.texts[140] + "\n\n" +
                                        DemoMenu.demoUrl, 320, 1);
    }

    public static void paintTitle(final Graphics graphics) {
        FontRenderer.drawById(4, graphics, 131, GameScreen.screenCenterX,
                              GameScreen.screenCenterY, 17);
    }

    /**
     * False before setState(1) has run, since demoMode starts at 0, and false when setState found
     * mode 0 or no URL.
     */
    public static boolean isDemoMode() {
        return DemoMenu.demoMode != 0;
    }

    /**
     * Handles consumed key presses for the current state; each branch returns after the first key
     * it acts on, so one call makes at most one change.
     */
    public static void processInput() {
        if (DemoMenu.state == 1) {
            // Either key code 16 or 64 confirms the highlighted row; the || stops at the first
            // match, so the other press stays unconsumed.
            if (Engine.consumeKeyPressed(16) || Engine.consumeKeyPressed(64)) {
                if (DemoMenu.demoMode == 2) {
                    if (DemoMenu.selectedItem == 0) {
                        try {
                            // Any failure to open the URL is swallowed, and the app shuts down
                            // either way.
                            GameScreen.runStringCommand(0, DemoMenu.demoUrl);
                        }
                        catch (Exception ex) {}
                        Engine.shutdown();
                        return;
                    }
                    if (DemoMenu.selectedItem == 1) {
                        DemoMenu.state = 2;
                        return;
                    }
                    DemoMenu.state = 3;
                    DemoMenu.scrollOffset = 240;
                    return;
                }
                // In mode 1 row 0 is the prompt and row 1 the message, so each index is one lower
                // than in mode 2.
                if (DemoMenu.selectedItem == 0) {
                    DemoMenu.state = 2;
                    return;
                }
                else {
                    DemoMenu.state = 3;
                    DemoMenu.scrollOffset = 240;
                    return;
                }
            }
            if (Engine.consumeKeyPressed(1)) {
                // Moving up adds length-1 instead of subtracting 1 so the value stays non-negative
                // before the modulo; with 3 rows, 0 becomes 2 and 2 becomes 1.
                DemoMenu.selectedItem += DemoMenu.menuItems.length - 1;
            }
            else {
                if (!Engine.consumeKeyPressed(2)) {
                    return;
                }
                ++DemoMenu.selectedItem;
            }
            // Moving down past the last row wraps: with 3 rows, 2 becomes 3 and then 0.
            DemoMenu.selectedItem %= DemoMenu.menuItems.length;
            return;
        }
        else if (DemoMenu.state == 2) {
            if (Engine.consumeKeyPressed(16) || Engine.consumeKeyPressed(64)) {
                // Confirming the prompt restarts the game, while key 128 backs out to the menu.
                Engine.resetGame();
                return;
            }
            if (Engine.consumeKeyPressed(128)) {
                DemoMenu.state = 1;
                return;
            }
        }
        else if (DemoMenu.state == 3 || DemoMenu.state == 4) {
            // In mode 2 key 64 opens the URL and quits and key 128 is the back key; in other modes
            // key 64 alone acts as back.
            if (DemoMenu.demoMode == 2) {
                if (Engine.consumeKeyPressed(64)) {
                    try {
                        GameScreen.runStringCommand(0, DemoMenu.demoUrl);
                    }
                    catch (Exception ex) {}
                    Engine.shutdown();
                    return;
                }
                if (Engine.consumeKeyPressed(128)) {
                    // Back returns to the menu only from state 4; state 3 ends the app.
                    if (DemoMenu.state == 4) {
                        DemoMenu.state = 1;
                        return;
                    }
                    Engine.shutdown();
                    return;
                }
            }
            else if (Engine.consumeKeyPressed(64)) {
                if (DemoMenu.state == 4) {
                    DemoMenu.state = 1;
                    return;
                }
                Engine.shutdown();
            }
        }
    }

    /**
     * Draws the current screen over a filled background and then the title band at titleY, which
     * stays 0 unless state 1 to 4 computes it. Each state sums its content height, adds a gap, and
     * centres the total in 240 pixels.
     */
    public static void paintMenu(final Graphics graphics) {
        Engine.fillBackground(graphics, 12171444);
        int titleY = 0;
        if (DemoMenu.state == 1) {
            // The gap is the spare space inside the box, starting at two lines of font 1 and
            // shrinking when the layout would pass 240 pixels.
            int gap = FontRenderer.lineHeight[1] << 1;
            final int contentHeight;
            if (DemoMenu.logo != null) {
                // Sums the heights drawn below: title, header spacing, the logo with a quarter of
                // its height as margin, two lines per row plus one, and the button image.
                contentHeight = 4 + FontRenderer.lineHeight[0] + 6 +
                                (DemoMenu.logo.height >> 2) +
                                DemoMenu.logo.height +
                                FontRenderer.lineHeight[1] *
                                ((DemoMenu.menuItems.length << 1) + 1) +
                                Engine.buttonImages[0].height;
            }
            else {
                contentHeight = 4 + FontRenderer.lineHeight[0] + 6 + 2 +
                                FontRenderer.lineHeight[1] *
                                ((DemoMenu.menuItems.length << 1) + 1) +
                                Engine.buttonImages[0].height;
            }
            // Example: content 220 with a 32-pixel gap totals 252, so the gap shrinks to 20.
            if (contentHeight + gap > 240) {
                gap = 240 - contentHeight;
            }
            final int top;
            // The shift binds after the subtraction, so content 180 plus gap 32 gives (240 - 212)
            // / 2 + 2 = 16.
            titleY = top = (240 - (contentHeight + gap) >> 1) + 2;
            final int headerY = top + (FontRenderer.lineHeight[0] + 2);
            graphics.setColor(11674145);
            // Band behind the header text, starting 2 pixels above it.
            graphics.fillRect(0, headerY - 2, 320, FontRenderer.lineHeight[1] + 2);
            FontRenderer.drawById(1, graphics, 131, GameScreen.screenCenterX,
                                  headerY, 17);
            final int boxTop;
            if (DemoMenu.logo != null) {
                // The logo sits one header line plus an eighth of its height below the header, and
                // the box starts an eighth of its height below the logo.
                final int logoY = headerY + (FontRenderer.lineHeight[1] +
                                             (DemoMenu.logo.height >> 3));
                DemoMenu.logo.drawWithTransform(graphics, GameScreen.screenCenterX, logoY, 17);
                boxTop = logoY + (DemoMenu.logo.height +
                                  (DemoMenu.logo.height >> 3));
            }
            else {
                boxTop = headerY + FontRenderer.lineHeight[1];
            }
            // Two lines per row plus the gap, with a 4-pixel strip drawn under it.
            final int boxHeight = (FontRenderer.lineHeight[1] << 1) *
                                  DemoMenu.menuItems.length + gap;
            graphics.setColor(8289659);
            graphics.fillRect(0, boxTop, 320, boxHeight);
            graphics.setColor(11674145);
            graphics.fillRect(0, boxTop + boxHeight, 320, 4);
            final int itemsTop = boxTop + (gap + FontRenderer.lineHeight[1] >> 1);
            graphics.setColor(4868682);
            graphics.fillRect(0, itemsTop + DemoMenu.selectedItem *
                                 (FontRenderer.lineHeight[1] << 1) -
                                 (FontRenderer.lineHeight[1] >> 1),
                              320, FontRenderer.lineHeight[1] << 1);
            for (int j = 0; j < DemoMenu.menuItems.length; ++j) {
                FontRenderer.drawById(1, graphics, DemoMenu.menuItems[j],
                                      GameScreen.screenCenterX,
                                      itemsTop + j *
                                      (FontRenderer.lineHeight[1] << 1),
                                      17);
            }
            Engine.drawButtons(graphics, 2);
        }
        else {
            if (DemoMenu.state == 2) {
                // The prompt starts with a four-line gap and sizes its box around text 139 wrapped
                // to 320 pixels.
                int gap = FontRenderer.lineHeight[1] << 2;
                final int contentHeight;
                if (DemoMenu.logo != null) {
                    contentHeight = 4 + FontRenderer.lineHeight[0] + 6 +
                                    (DemoMenu.logo.height >> 2) +
                                    DemoMenu.logo.height +
                                    FontRenderer.lineHeight[1] +
                                    FontRenderer.wrappedHeightById(1, 139,
                                                                  320) +
                                    Engine.buttonImages[0].height;
                }
                else {
                    contentHeight = 4 + FontRenderer.lineHeight[0] + 6 + 2 +
                                    FontRenderer.lineHeight[1] +
                                    FontRenderer.wrappedHeightById(1, 139,
                                                                  320) +
                                    Engine.buttonImages[0].height;
                }
                if (contentHeight + gap > 240) {
                    gap = 240 - contentHeight;
                }
                final int top;
                titleY = top = (240 - (contentHeight + gap) >> 1) + 2;
                final int headerY = top + (FontRenderer.lineHeight[0] + 2);
                graphics.setColor(11674145);
                graphics.fillRect(0, headerY - 2, 320,
                                  FontRenderer.lineHeight[1] + 2);
                FontRenderer.drawById(1, graphics, 131, GameScreen.screenCenterX,
                                      headerY, 17);
                final int boxTop;
                if (DemoMenu.logo != null) {
                    final int logoY = headerY + (FontRenderer.lineHeight[1] +
                                                 (DemoMenu.logo.height >> 3));
                    DemoMenu.logo.drawWithTransform(graphics,
                                       GameScreen.screenCenterX, logoY,
                                       17);
                    boxTop = logoY + (DemoMenu.logo.height +
                                      (DemoMenu.logo.height >> 3));
                }
                else {
                    boxTop = headerY + FontRenderer.lineHeight[1];
                }
                final int boxHeight = gap + FontRenderer.wrappedHeightById(1, 139,
                        320);
                graphics.setColor(8289659);
                graphics.fillRect(0, boxTop, 320, boxHeight);
                graphics.setColor(11674145);
                graphics.fillRect(0, boxTop + boxHeight, 320, 4);
                // Text starts two lines into the box, half of the initial gap, so it is centred in
                // the box while the gap has not shrunk.
                FontRenderer.drawWrappedById(1, graphics, 139,
                                             GameScreen.screenCenterX,
                                             boxTop +
                                             (FontRenderer.lineHeight[1] << 1),
                                             320, 17);
                Engine.drawButtons(graphics, 3);
            }
            else if (DemoMenu.state == 3 || DemoMenu.state == 4) {
                final int textHeight;
                // Mode 2 shows text 134; other modes measure the wrapped message, building
                // cachedMessage first if showMessage has not.
                if (DemoMenu.demoMode == 2) {
                    textHeight = FontRenderer.wrappedHeightById(1, 134, 320);
                }
                else {
                    if (DemoMenu.cachedMessage == null) {
                        DemoMenu.cachedMessage = Engine.wrapText(Engine.texts[
                                                                 140]
                                                                 + "\n\n" +
                                                                 DemoMenu.demoUrl,
                                                                 320, 1);
                    }
                    textHeight = FontRenderer.lineHeight[1] *
                                 DemoMenu.cachedMessage.length;
                }
                int gap = FontRenderer.lineHeight[1] << 1;
                final int contentHeight;
                if (DemoMenu.logo != null) {
                    contentHeight = 4 + FontRenderer.lineHeight[0] + 6 +
                                    (DemoMenu.logo.height >> 2) +
                                    DemoMenu.logo.height +
                                    (FontRenderer.lineHeight[1] << 1) + textHeight;
                }
                else {
                    contentHeight = 4 + FontRenderer.lineHeight[0] + 6 + 2 +
                                    (FontRenderer.lineHeight[1] << 1) + textHeight;
                }
                if (contentHeight + gap > 240) {
                    gap = 240 - contentHeight;
                }
                // The text does not fit, so it scrolls inside the box.
                boolean overflow = false;
                // A negative gap means the text alone passes 240 pixels, so the gap is dropped and
                // the block is pinned at top 2.
                if (gap < 0) {
                    overflow = true;
                    gap = 0;
                }
                int top = (240 - (contentHeight + gap) >> 1) + 2;
                if (overflow) {
                    top = 2;
                }
                titleY = top;
                final int headerY = top + (FontRenderer.lineHeight[0] + 2);
                graphics.setColor(11674145);
                graphics.fillRect(0, headerY - 2, 320,
                                  FontRenderer.lineHeight[1] + 2);
                FontRenderer.drawById(1, graphics, 135, GameScreen.screenCenterX,
                                      headerY, 17);
                final int boxTop;
                if (DemoMenu.logo != null) {
                    final int logoY = headerY + (FontRenderer.lineHeight[1] +
                                                 (DemoMenu.logo.height >> 3));
                    DemoMenu.logo.drawWithTransform(graphics,
                                       GameScreen.screenCenterX, logoY,
                                       17);
                    boxTop = logoY + (DemoMenu.logo.height +
                                      (DemoMenu.logo.height >> 3));
                }
                else {
                    boxTop = headerY + FontRenderer.lineHeight[1];
                }
                // Overflow box height is 240 minus boxTop, the 4-pixel strip, 2 pixels and one
                // line of font 1.
                int boxHeight = gap + textHeight;
                if (overflow) {
                    boxHeight = 240 - boxTop - 4 - 2 - FontRenderer.lineHeight[1];
                }
                graphics.setColor(8289659);
                graphics.fillRect(0, boxTop, 320, boxHeight);
                graphics.setColor(11674145);
                graphics.fillRect(0, boxTop + boxHeight, 320, 4);
                final int textTop = boxTop + (gap >> 1);
                // The back label depends on the state: 138 where back returns to the menu, 42
                // where it quits.
                final int backLabel = DemoMenu.state == 4 ? 138 : 42;
                if (DemoMenu.demoMode == 2) {
                    FontRenderer.drawWrappedById(1, graphics, 134,
                                                 GameScreen.screenCenterX,
                                                 textTop, 320, 17);
                    // mirrorLayout swaps which label is drawn at x 1 and which at x 319, both at y
                    // 240.
                    FontRenderer.drawById(2, graphics,
                                          Engine.mirrorLayout ? backLabel : 137, 1, 240,
                                          36);
                    FontRenderer.drawById(2, graphics,
                                          Engine.mirrorLayout ? 137 : backLabel, 319,
                                          240, 40);
                }
                else {
                    // When everything fits, the message is wrapped and drawn in one pass without
                    // cachedMessage.
                    if (!overflow) {
                        FontRenderer.drawWrapped(1, graphics,
                                                 Engine.texts[140] + "\n\n" +
                                                 DemoMenu.demoUrl, GameScreen.screenCenterX, textTop, 320, 17);
                    }
                    else {
                        // The clip keeps the scrolling lines inside the box and is reset to the
                        // full 320 by 240 area afterwards so the label and title still draw.
                        graphics.setClip(0, textTop, 320, boxHeight);
                        if (DemoMenu.cachedMessage == null) {
                            DemoMenu.cachedMessage = Engine.wrapText(Engine.
                                    texts[140]
                                    + "\n\n" +
                                    DemoMenu.demoUrl,
                                    320, 1);
                        }
                        // Clamp first so a larger stale offset, such as the initial 240, starts
                        // the text at the box bottom.
                        if (DemoMenu.scrollOffset > boxHeight) {
                            DemoMenu.scrollOffset = boxHeight;
                        }
                        // Moves up one pixel per paint and wraps once the last line has left the
                        // top. Example: 20 lines of 16 pixels run from boxHeight down to -320,
                        // then restart at boxHeight.
                        DemoMenu.scrollOffset =
                            (DemoMenu.scrollOffset - 1 < -(FontRenderer.lineHeight[
                                                               1] *
                                                           DemoMenu.
                                                           cachedMessage.length)
                             ? boxHeight
                             : (DemoMenu.scrollOffset - 1));
                        FontRenderer.drawLines(1, graphics, DemoMenu.cachedMessage,
                                               GameScreen.screenCenterX,
                                               DemoMenu.scrollOffset +
                                               textTop,
                                               17);
                        graphics.setClip(0, 0, 320, 240);
                    }
                    // Outside mode 2 only the back label is drawn, at x 319 when mirrorLayout is
                    // set and at x 1 otherwise.
                    FontRenderer.drawById(2, graphics, backLabel, Engine.mirrorLayout ? 319 : 1,
                                          240, Engine.mirrorLayout ? 40 : 36);
                }
            }
        }
        // The title band is painted last so it covers anything the layouts drew at titleY.
        graphics.setColor(8289659);
        graphics.fillRect(0, titleY - 1, 320,
                          FontRenderer.lineHeight[0] + 2);
        FontRenderer.drawById(0, graphics, 1, GameScreen.screenCenterX, titleY,
                              17);
    }
}
