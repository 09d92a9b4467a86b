/*
 * Draws every screen of the game into a fixed 132×176 off-screen image, copies that image to the
 * display on each paint, and records key presses as flags in keyStates. The screen drawn is chosen
 * from app.state on every paint. Text comes from a packed string table that loadData reads and
 * getString indexes. drawText draws that text with a bitmap font, one clipped glyph at a time, and
 * drawWrappedText builds on it to break text into rows, scroll them and handle inline markers.
 * paint hands its back-buffer Graphics to the BoardView, so both draw into the same image, and it
 * resets the shared animation and menu counters whenever the state differs from the one seen on
 * the last paint. The image fields are drawn without null checks, except logo on state -6, so each
 * must be set before the screen that uses it is painted.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    private RotateItApp app;
    /**
     * paint stores the back buffer's Graphics in renderer.graphics before calling into it, so
     * anything the renderer draws lands in the same image that is later copied to the screen.
     */
    private BoardView renderer; //** Board class
    /**
     * One flag per slot, written by setKeyState: slots 0, 1, 2, 5, 6, 8, 13 and 14 come from the
     * key mapping, and slots 11 and 12 come from codes -1 and -4.
     */
    public boolean[] keyStates;
    /**
     * Static paint counter: set back to 0 on every state change, and used both as the animation
     * step and as the window in which paint clears keys.
     */
    public static int frame = 0;

    Image logo;
    Image[] sprites;
    Image[] panels;
    Image backdrop;
    Image frameImage;
    Image tile;
    Image pad;
    Image fontImage;
    Image arrowDown;
    Image titleImage;

    int cachedKey = -100;

    private boolean showStatus = true;

    /**
     * Same size as the fixed getWidth and getHeight, so every coordinate used in paint maps one to
     * one onto the screen.
     */
    private Image backBuffer;

    /**
     * Number of strings in the table, read from a single byte, so at most 255; getString treats
     * any index at or above it as missing.
     */
    short count = 0;
    /**
     * String table: an index of 2-byte big-endian offsets, followed by records made of a 2-byte
     * length and the string bytes.
     */
    byte[] data;

    /**
     * Static, so they survive state changes; each paint draws topText on the left and bottomText
     * right-aligned on the status line at y 162.
     */
    static String topText = "", bottomText = "";
    public static int sequence = 0;

    /**
     * First visible row in drawWrappedText, clamped there to the valid range and reset to 0 by
     * paint when the state changes.
     */
    int scrollPos = 0;
    /**
     * Vertical pitch of one text row, in pixels.
     */
    int lineHeight = 8;

    /**
     * drawText only tests whether the colour is zero: normalColor (0) picks the glyph set 40
     * pixels lower in fontImage, and any non-zero value picks the top set, so these values choose
     * a glyph set rather than an RGB colour.
     */
    int highlightColor = 0xffffff;
    int normalColor = 0x000000;
    /**
     * Width in pixels of one glyph; drawWrappedText counts the same 4 pixels per visible character
     * when it measures rows.
     */
    int charWidth = 4;
    int charHeight = 8;
    /**
     * State seen on the previous paint; a difference triggers the reset of frame, menuSelection,
     * scrollPos and hintCooldown.
     */
    int lastState = 0;

    //** Switch from gameplay to the in-game menu when the canvas gets hidden

    protected void hideNotify() {
        // Only state 29 is redirected; any other state is left unchanged when the canvas is
        // hidden.
        if (app.state == 29) {
            app.state = 31;
        }
    }

    //** Initializing a Canvas class

    public GameCanvas(RotateItApp app, BoardView renderer) {

        //** Ask MIDP for the full screen

        setFullScreenMode(true);

        //** Get references

        this.app = app;
        this.renderer = renderer;

        //** Initialize an array to record key state bits

        keyStates = new boolean[16];

        //** Allocate a back buffer

        backBuffer = Image.createImage(132, 176);

    }

    //** Return a string from the loaded text table

    public String getString(int stringIndex) {

        // In gameMode 4, entry 53 is replaced by entry 65, so every caller asking for 53 gets the
        // other text without knowing it.
        if (stringIndex == 53 && app.gameMode == 4) {
            stringIndex = 65;
        }

        // Out-of-range indices, including every index when no table has been loaded and count is
        // still 0, return a visible placeholder such as "?70" instead of failing.
        if (stringIndex >= count) return "?" + stringIndex;

        // The stored offsets count from the start of the resource, which also includes the 3
        // header bytes that loadData keeps out of data, hence the -3. Example: for index 2, bytes
        // 4 and 5 holding 0x00 0x40 give 64 - 3 = 61 as the position in data.
        int offset = (((data[2 * stringIndex] & 0xFF) << 8) +
                (data[2 * stringIndex + 1] & 0xFF)) - 3;
        // The 2-byte big-endian length at that position; the string bytes follow it, which is why
        // the String starts at offset + 2.
        int len = ((data[offset] & 0xFF) << 8) +
                (data[offset + 1] & 0xFF);
        // The bytes are decoded with the platform default encoding.
        return new String(data, offset + 2, len);
    }

    //** Loading the text table resource

    public void loadData(String name) {
        // Any exception, including a missing resource (where the stream is null and the first read
        // fails), is swallowed; data and count keep whatever had been assigned before the failure,
        // so getString may keep returning placeholders.
        try {
            DataInputStream is = new DataInputStream(
                    this.getClass().getResourceAsStream(name));
            // Header: a 2-byte big-endian size of the table body, followed by a 1-byte string
            // count.
            int size = ((is.read() & 0xFF) << 8)
                           + ( is.read() & 0xFF);
            data = new byte[size];
            count = (short)is.read();
            // Reads exactly size bytes and fails with an exception if the resource is shorter.
            is.readFully(data);
            is.close();
        } catch (Exception e) {

        }
    }

    //** Function to paint word-wrapped and scrolling text on the screen

    public void drawWrappedText(Graphics g, String str, int chars, int disp, int y) {

        // disp arrives as a row budget; after subtracting 2 the loop below draws rows scrollPos
        // through scrollPos + disp, which is disp + 1 of the reduced value.
        disp -= 2;
        char[] chl;
        chl = str.toCharArray();
        int len = str.length();
        int nextRow = -1;
        // Both arrays are indexed by row number, and wordStarts also at row + 1; their length
        // scales with the text length divided by the row width, plus 50 spare entries.
        int[] wordStarts = new int[7 * len / chars + 50];
        int[] wordSizes = new int[wordStarts.length - 1];
        // wordStarts[r] is the position of the separator that ends the row before r, so the text
        // of row r is the substring from wordStarts[r] + 1 up to wordStarts[r + 1]; the -1 lets
        // row 0 start at position 0.
        wordStarts[0] = -1;
        int i, cntX = 0;

        for (i = 0; i < len; i++) {

            //** Add base tile character width

            if (!(chl[i] == ' ' || chl[i] == '^')) cntX += 4;

            //** If word end or line separator..

            if (i == len - 1 || chl[i] == ' ' || chl[i] == '^') {
                // A word opens a new row when it is the first word, or when the current row's
                // width plus the word plus 4 exceeds chars; otherwise it joins the row with a
                // 7-pixel gap. Example with chars 24 and "AB CD EF": AB makes row 0 8 wide; CD
                // passes because 8 + 8 + 4 = 20 is not over 24, so the row becomes 8 + 7 + 8 = 23;
                // EF fails because 23 + 8 + 4 = 35, so it starts row 1. The rows are "AB CD" and
                // "EF".
                if ( nextRow == -1 || (wordSizes[nextRow] + cntX + 4 > chars)) {
                    nextRow++;
                } else {
                    //** Word fits on the current row; add the gap before it

                    wordSizes[nextRow] += 7;
                }

                wordSizes[nextRow] += cntX;
                // Moves the current row's end to this separator; at the last character the end is
                // placed one past it, so the final letter is included.
                wordStarts[nextRow + 1] = (i == len - 1) ? i + 1 : i;
                cntX = 0;
                // A '^' ends the row even when more would fit, because the next word is always
                // counted into a fresh row. Only the local char copy is changed; rows are cut from
                // str, and the separator position itself is never included in a row.
                if (chl[i] == '^') {
                    chl[i] = ' ';nextRow++;
                }
            }
        }

        StringBuffer sb = new StringBuffer(0);
        // Here nextRow is the index of the last row, so scrolling is limited to 0 through nextRow
        // - disp, and text that fits entirely always starts at row 0.
        if (scrollPos < 0) scrollPos = 0;

        if (nextRow > disp) {
            if (scrollPos >= (nextRow - disp)) scrollPos = nextRow - disp;
        } else {
            //** Reset scrollbar position

            scrollPos = 0;
        }

        // The scroll indicators are drawn only outside states -13 and -16 and only in states up to
        // 29; the first one appears when rows are hidden above, the second when rows remain below.
        if (app.state != -13 && app.state != -16 && app.state <= 29) {
            if (scrollPos > 0) {
                g.setClip(0, 0, 132, 176);
                g.drawImage(arrowDown, getWidth() / 2 - 6, getHeight() - 60, Graphics.TOP | Graphics.LEFT);
            }

            if (scrollPos < nextRow - disp) {
                renderer.drawTiledVertical(arrowDown, getWidth() / 2 - 6, getHeight() - 8);
            }
        }

        // Rows past nextRow are skipped, so a short text simply leaves the lower rows empty.
        for (i = scrollPos; i <= scrollPos + disp; i++) {
            if (i <= nextRow && i >= 0) {
                sb.setLength(0);
                sb.insert(0, str.substring(wordStarts[i] + 1, wordStarts[i + 1]));

                //** Default color

                int col = normalColor;

                if (sb.length() > 0) {
                    // A leading '~' marks the row to be drawn in highlightColor, and the marker
                    // itself is not drawn.
                    if (sb.charAt(0) == '~') {
                        sb = sb.deleteCharAt(0);
                        col = highlightColor;
                    }

                    // A leading '`' is only acted on in states 47 to 55: it is removed and a
                    // cursor frame is drawn to the right of that row, with the kind of cursor
                    // chosen by the state.
                    if (sb.charAt(0) == '`' && app.state >= 47
                            && app.state <= 47 + 8) {
                        sb = sb.deleteCharAt(0);

                        // paint increments menuSelection on every paint in these states, so
                        // menuSelection >> 1 advances once per two paints and the masks or modulos
                        // turn it into repeating frame numbers. Example: after 13 paints, 13 >> 1
                        // = 6, so case 0 uses 6 & 3 = 2 and case 3 uses 4 + 2 = 6.
                        switch (app.state - 47) {

                            case 0: {
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 4,
                                        app.menuSelection >> 1 & 3);
                                break;
                            }

                            case 1: {
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 5,
                                        (app.menuSelection >> 1) % 8);
                                break;
                            }

                            case 2: {
                                break;
                            }

                            case 3: {
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 4,
                                        4 + (app.menuSelection >> 1 & 3));
                                break;
                            }

                            case 4:{
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 5,
                                        8 + (app.menuSelection >> 1 & 1));
                                break;
                            }

                            case 5: {
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 4,
                                        8 + (app.menuSelection >> 1) % 3);
                                break;
                            }

                            case 6:{
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 7,
                                        (app.menuSelection >> 1) % 3);
                                break;
                            }

                            case 7: {
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 3,
                                        (app.menuSelection >> 1) % 8);
                                break;
                            }

                            case 8: {
                                app.drawCursorFrame((RotateItApp.ROTATEIT_WIDTH << 2) - 9,
                                        y + (i - scrollPos) * lineHeight
                                        + 5, 6,
                                        (app.menuSelection >> 1) % 8);
                                break;
                            }
                        }
                    }
                }

                int anc = Graphics.TOP | Graphics.HCENTER;
                int x = getWidth() >> 1;

                // State 32 lists rows from a fixed left margin of 30 pixels instead of centring
                // them.
                if (app.state == 32) {
                    anc = Graphics.TOP | Graphics.LEFT;
                    x = 30;
                }
                // Moves rows in states 47 to 55 left by 3 pixels, away from the cursor frame drawn
                // on the right.
                if (app.state >= 47 && app.state <= 47 + 8) {
                    x -= 3;
                }

                 // Row i is placed relative to the first visible row, at y + (i - scrollPos) * 8 +
                 // 10; for example, with y 30 and scrollPos 2, row 4 is drawn at y 56.
                 drawText(g, sb.toString(), x,y + (i - scrollPos) * lineHeight + 10, anc, col);
            }
        }
    }


    //** Function to paint strings in a certain color with a given position
    //and anchor point

    public void drawText(Graphics g, String str, int x, int y, int anc, int col) {

        //** Glyphs for color 0 lie 40 pixels further down in the font image

        int off = col == 0 ? 40 : 0;
        int len = str.length();

        int i = 0;

        char[] chl;

        int chk;

        chl = str.toCharArray();

        // Only an anchor exactly equal to TOP|HCENTER is centred; with charWidth 4 both branches
        // shift x by len * 2, half the drawn width (for example "PAUSE" moves left by 10). Every
        // other anchor, such as the BOTTOM|VCENTER|HCENTER used for the timer, draws with x as the
        // left edge.
        if (anc == (Graphics.TOP | Graphics.HCENTER)) {
            if (len % 2 == 0) {
                x = x - len / 2 * charWidth;
            } else {
                x = x - len / 2 * charWidth - charWidth / 2;
            }
        }

	for (i = 0; i < len; i++) {
            // Only upper-case glyphs are looked up, so lower-case letters are drawn as capitals.
            chl[i] = Character.toUpperCase(chl[i]);

            // Control characters are not drawn, but they still take up one 4-pixel slot because
            // the position comes from i.
            if (chl[i] >= 32) {
                chk = chl[i];

                // fontImage is a grid 13 glyphs wide, starting at code 32; the whole image is
                // shifted so that the wanted cell sits under a clip one glyph in size. Example 'A'
                // (65): 33 gives column 7 and row 2, so the image is drawn 28 pixels left and 16
                // pixels up (56 up for colour 0).
                g.setClip(x + i * charWidth, y, charWidth, charHeight);
                g.drawImage(fontImage,
                        x + i * charWidth - (chk - 32) % 13 * charWidth,
                        y - off - (chk - 32) / 13 * charHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Any clip the caller had set is lost, and drawText always leaves the full canvas clip
        // behind.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    //** Paint the current state into the back buffer, then copy the
    //back buffer to the screen

    protected void paint(Graphics g) {

        int i;
        String text;

        //** Get a graphics context to our back buffer and give the handle to
        //the Board class instance

        Graphics gb = backBuffer.getGraphics();
        // The Graphics is fetched again on every paint and handed to the renderer, so this paint's
        // renderer calls and the text calls below draw into the same buffer.
        renderer.graphics = gb;

        //** Check if the game state has changed since last call,
        //and reset animation & menu selection parameters if necessary

        if (app.state != lastState) {
            // Because this reset happens in paint, the first frame of any new state always starts
            // with frame, menuSelection, scrollPos and hintCooldown at 0, whatever values other
            // code left in them.
            lastState = app.state;
            frame = 0;
            app.menuSelection = 0;
            scrollPos = 0;
            app.hintCooldown = 0;
        }

        if (app.state < 29) {

            //** Splash screen

            if (app.state == -6) {

                //** Fill background to black

                gb.setColor(0);
                gb.fillRect(0, 0, getWidth(), getHeight());


                // Returns before copying the buffer, so the screen is not updated until logo is
                // set.
                if (logo == null) return;

                gb.drawImage(logo, getWidth() / 2,
                        getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Each paint advances frame by one, and the loop below redraws one bar pair for
                // each frame so far, so the bars grow over time.
                frame++;

                //** Animation

                for (int k = 0; k < frame; k++) {
                    // Bar k rises 15 pixels for every 5 steps and widens by 1 pixel for every 10
                    // steps; for example, at frame 50, k 49 gives y 176 - 9 * 15 = 41 and width 4.
                    gb.setColor(0xffffff);

                    //** Bar on the left edge

                    gb.fillRect(0,
                            getHeight() - k / 5 * 15,
                            k / 10, 10);

                    //** Bar on the right edge

                    gb.fillRect(getWidth() - 2 - k / 10,
                            getHeight() - k / 5 * 15,
                            k / 10, 10);
                }
            }

            //** Loading screen; start the music if sound is on

            if (app.state == -3) {

                //** Draw logo

                gb.drawImage(logo, getWidth() / 2,
                        getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                //** Loading

                gb.setColor(0x000000);
                gb.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL));

                // Drawn with the system font rather than the bitmap font, with "..." appended.
                text = getString(67);

                gb.drawString(text + "...", RotateItApp.ROTATEIT_WIDTH << 2,
                        (RotateItApp.ROTATEIT_HEIGHT << 3) - 2 * lineHeight - 10,
                        Graphics.TOP | Graphics.HCENTER);

                // startPlayback is called on each paint made while in this state with sound on,
                // and any exception is only printed.
                if (app.soundOn) {
                    try {
                        //** Initialize MIDI

                        app.startPlayback();

                    } catch (Exception e) {
                        System.out.println("Exception in creating player object" + e);
                    }
                }
            }

            if (app.state == -4) {
                gb.setColor(0xffffff);
                gb.fillRect(0, 0, getWidth(), getHeight());
                gb.drawImage(logo, getWidth() / 2,
                        getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            //** Menu screens

            if (app.state == -1 || app.state == 6 || app.state == -15 || app.state == -16
                    || app.state == 7 || app.state == -9 || app.state == -10
                    || app.state == -11 || app.state == -12 || app.state == -13
                    || app.state == -14 || app.state == 10 || app.state == 11) {

                //** Fill background to black

                gb.setColor(0x000000);
                gb.fillRect(0, 0, getWidth(), getHeight());

                //** Draw background, if any

                if (renderer.background != null)
                gb.drawImage(renderer.background, getWidth() / 2,
                        getHeight() / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);

                //** Display title screen logo & description

                if (app.state == -1) {
                    // The title image sits so that its bottom edge ends at y 34, just above
                    // sprites[3], which is drawn at y 35.
                    gb.drawImage(titleImage, getWidth() / 2,
                            (35 - titleImage.getHeight()) - 1, Graphics.TOP | Graphics.HCENTER);
                    gb.drawImage(sprites[3], getWidth() / 2,
                            35, Graphics.TOP | Graphics.HCENTER);

                }
                gb.drawImage(sprites[4], 0, 0, Graphics.TOP | Graphics.LEFT);

                //** Draw panels

                gb.drawImage(sprites[2], 0, (RotateItApp.ROTATEIT_HEIGHT << 3) - 59, Graphics.TOP | Graphics.LEFT);

                gb.drawImage(tile, 68, (RotateItApp.ROTATEIT_HEIGHT << 3) - 59 - 18,
                        Graphics.TOP | Graphics.LEFT);

                renderer.drawTiledHorizontal(sprites[4], 68, 0); //** Topmost tile

                //** Borders

                renderer.drawTiledHorizontal(sprites[2], 68, (RotateItApp.ROTATEIT_HEIGHT << 3) - 59);
                renderer.drawTiledHorizontal(tile, 0, (RotateItApp.ROTATEIT_HEIGHT << 3) - 59 - 18);

                //** Draw scroll arrows on screens that can scroll

                if (!(app.state == -12 || app.state == -14
                        || app.state == -13 || app.state == -16
                        || app.state == 7 || app.state == 6)) {

                    //** Set a clip area

                    gb.setClip(0, 0, RotateItApp.ROTATEIT_WIDTH << 3, RotateItApp.ROTATEIT_HEIGHT << 3);

                    gb.drawImage(arrowDown, (RotateItApp.ROTATEIT_WIDTH << 3) / 2 - 6,
                           (RotateItApp.ROTATEIT_HEIGHT << 3) - 60,
                            Graphics.TOP | Graphics.LEFT);

                    renderer.drawTiledVertical(arrowDown, (RotateItApp.ROTATEIT_WIDTH << 3) / 2 - 6,
                            (RotateItApp.ROTATEIT_HEIGHT << 3) - 8);
                }

                //** Draw intended text on top of panels

                if (app.state == 6 || app.state == 7) {
                    // States 6 and 7 draw string 6 in the highlight colour above the panels.
                    text = getString(6);

                    drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                            (RotateItApp.ROTATEIT_HEIGHT << 3 >> 1) - 30,
                            Graphics.TOP | Graphics.HCENTER,
                            highlightColor);
                }

                if (app.state == -1) {

                    //** Title screen

                    for (i = 0; i <= 5; i++) {

                        // Strings 0 to 5 form the title menu; menuSelection 0 to 5 picks which one
                        // is highlighted.
                        text = getString(i);

                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH * 8) / 2,
                                RotateItApp.ROTATEIT_HEIGHT * 6 + lineHeight - (5 * lineHeight) / 2
                                        + (i * lineHeight),
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i) ? highlightColor :
                                    normalColor));
                    }
                }

                if (app.state == -9) {

                    //** Description texts

                    for (i = 19; i <= 21; i++) {
                        text = getString(i);

                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH * 8) / 2,
                                RotateItApp.ROTATEIT_HEIGHT * 6 + lineHeight - (2 * lineHeight) / 2 + 4
                                        + ((i - 19) * lineHeight) - 10,
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i - 19) ? highlightColor :
                                    normalColor));
                    }
                    // The wrapped text string 35 is shown only when an entry past the first is
                    // selected and bonusLevel is 0.
                    if (app.menuSelection > 0) {
                        if (app.bonusLevel == 0) {
                            text = getString(35);
                            drawWrappedText(gb, text, RotateItApp.ROTATEIT_WIDTH << 3,
                                    (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight - lineHeight + 2,
                                    (RotateItApp.ROTATEIT_HEIGHT << 3 >> 1) - 40);
                        }
                    }
                }

                // Two entries, strings 9 and 10, with menuSelection 0 or 1 highlighting one of
                // them.
                if (app.state == -15) {
                    for (i = 9; i <= 10; i++) {
                        text = getString(i);

                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH * 8) / 2,
                                RotateItApp.ROTATEIT_HEIGHT * 6 + lineHeight - (1 * lineHeight) / 2 + 4
                                        + ((i - 9) * lineHeight) - 10,
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i - 9) ? highlightColor :
                                    normalColor));
                    }
                }

                if (app.state == -16) {
                    text = getString(66);
                    // The wrap width is twice the panel width less 12, the same width used for the
                    // in-game messages.
                    drawWrappedText(gb, text, 2 * (panels[1].getWidth() - 12),
                            (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight, 30);
                }

                if (app.state == -10) {
                    for (i = 14; i <= 16; i++) {

                        text = getString(i);

                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH * 8) / 2,
                                RotateItApp.ROTATEIT_HEIGHT * 6 + lineHeight - (2 * lineHeight) / 2 + 4
                                        + ((i - 14) * lineHeight) - 10,
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i - 14) ? highlightColor :
                                    normalColor));
                    }

                    // The text under the list follows the selection: menuSelection 0 to 2 shows
                    // strings 36 to 38.
                    text = getString(36 + app.menuSelection);

                    drawWrappedText(gb, text, RotateItApp.ROTATEIT_WIDTH << 3,
                            (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight - lineHeight + 2,
                            30);
                }

                if (app.state == -11) {
                    for (i = 22; i <= 24; i++) {

                        StringBuffer sb = new StringBuffer();
                        sb.append(getString(i));

                        //** Sound on/off setting

                        if (i == 22) {
                            // Only the first entry gets a suffix, string 25 or 26 depending on
                            // soundOn.
                            sb.append(app.soundOn ? getString(25) : getString(26));
                        }

                        text = sb.toString();
                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH << 2),
                                RotateItApp.ROTATEIT_HEIGHT * 6 + lineHeight - (2 * lineHeight) / 2 + 4
                                        + ((i - 22) * lineHeight) - 10,
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i - 22) ? highlightColor :
                                    normalColor));
                    }
                }

                if (app.state == -12) {
                    text = getString(11);

                    drawWrappedText(gb, text, (RotateItApp.ROTATEIT_WIDTH << 3),
                            (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight - lineHeight - 4,
                            3);
                }

                if (app.state == -14) {
                    text = getString(12);

                    drawWrappedText(gb, text, (RotateItApp.ROTATEIT_WIDTH << 3),
                            (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight - lineHeight - 4,
                            5);
                }

                if (app.state == -13) {
                    // frame cycles from 0 to 9 here; the blink below blanks the cursor character
                    // when (frame / 2) % 2 is 0, that is on frames 0, 1, 4, 5, 8 and 9.
                    frame = (frame > 8 ? 0 : ++frame);
                    scrollPos = 0;
                    StringBuffer sb = new StringBuffer(0);

                    //** Format all fields of the data array into a neatly-
                    // aligned list

                    for (i = 0; i < 5; i++) {
                        // Each entry begins with '^' so that it starts a new wrapped row, and the
                        // selected slot also gets '~' so that its row is drawn highlighted.
                        if (app.selectedSlot == i)
                            sb.append("^~");
                        else sb.append("^");
                        String scoreName = app.highScoreNames[i].trim();

                        //** Blink the cursor in the name being entered

                        if (app.selectedSlot == i && ((frame / 2) % 2) == 0) {
                            // menuSelection is used here as the character position in the name
                            // being entered, and that character is replaced by a space.
                            StringBuffer tmpSb = new StringBuffer(scoreName);
                            tmpSb.setCharAt(app.menuSelection, ' ');
                            scoreName = tmpSb.toString();
                        }
                        sb.append(i + 1);
                        sb.append('.');
                        sb.append(' ');
                        sb.append(scoreName + " - ");
                        // Scores are padded on the left to 6 characters, so 950 becomes three
                        // spaces followed by 950, and the columns line up in the fixed-width font.
                        StringBuffer tmpSb = new StringBuffer("" + app.highScores[i]);
                        while (tmpSb.length() < 6)
                            tmpSb.insert(0, ' ');
                        sb.append(tmpSb);
                    }

                    text = sb.toString();
                    // The leading '^' leaves row 0 empty (wordStarts[1] is 0), so the first entry
                    // appears one row down; the large row budget together with scrollPos being
                    // forced to 0 keeps the table from scrolling.
                    drawWrappedText(gb, text, (RotateItApp.ROTATEIT_WIDTH << 3),
                            (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight * 2,
                            5);
                    text = getString(2);

                    drawText(gb, text, (RotateItApp.ROTATEIT_WIDTH << 2), 10,
                            Graphics.TOP | Graphics.HCENTER,
                            highlightColor);
                }
            }
        }

        //** Gameplay screens - from 29 on

        if (app.state >= 29) {
            StringBuffer sb = new StringBuffer();

            //** Draw values from HUD panel

            if (app.state == 29) {
                // topText is cleared on every paint in play, so text set elsewhere is not drawn
                // during state 29.
                topText = "";

                //** Draw time limit countdown

                if (app.gameMode == 2 || app.roundType != 0) {

                    // Dividing timeRemaining by 5 gives the value shown as m:ss. Example: 625
                    // gives 125, which is shown as "2:05" after the zero pad.
                    long val = app.timeRemaining / 5;

                    //** Draw time left as minutes:seconds

                    sb.append((val / 60) + ":");
                    if (val % 60 < 10) sb.append("0");
                    sb.append(val % 60);
                    text = sb.toString();

                    drawText(gb, text, (RotateItApp.ROTATEIT_WIDTH << 3) - 24,
                            (RotateItApp.ROTATEIT_HEIGHT << 3) - 14,
                            Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER, highlightColor);
                }

                //** Writes score

                if (app.roundType != 1) {
                    sb.setLength(0);
                    // The shown score adds match bonuses, each multiplied by gameMode. Example:
                    // gameMode 2, score 400, 3 basic matches, 1 bonus match and 1 power: 400 + 30
                    // + 20 + 500 = 950.
                    sb.append(app.score + app.basicMatches * 5 * app.gameMode + app.bonusMatches * 10 * app.gameMode +
                    		app.comboCount * 50 * app.gameMode + 250 * app.powerCount * app.gameMode);

                    text = sb.toString();
                    drawText(gb, text, 5, (RotateItApp.ROTATEIT_HEIGHT << 3) - 14,
                            Graphics.TOP | Graphics.LEFT, highlightColor);
                    showStatus = false;
                } else {
                    sb = new StringBuffer("");
                    // In round type 1 a fixed 2000 is added whenever bonusTimer is non-zero.
                    sb.append(app.score + ((app.bonusTimer==0) ? 0 : 2000));
                    text = sb.toString();
                    drawText(gb, text, 5, (RotateItApp.ROTATEIT_HEIGHT << 3) - 14,
                            Graphics.TOP | Graphics.LEFT, highlightColor);

                    showStatus = false;
                }
                // Counts down once per paint, so the hint bar with string 74 stays on screen for
                // as many paints as hintCooldown held; a state change sets it to 0.
                if (app.hintCooldown > 0) {
                    app.hintCooldown--;
                    gb.setColor(0x000000);
                    gb.fillRect(16, 20 + 1, 151, 8 + 3);
                    text = getString(74);

                    drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2, 21, Graphics.TOP |
                        Graphics.HCENTER, highlightColor);
                }
            }

            //** Draw status bar text if necessary

            showStatus = true;

            // This branch handles states 29 to 30, 32 to 40 and those above 77; state 31 and
            // states 41 to 77 fall through to the board and message code further down.
            if (app.state != 31 && (app.state < 41 || app.state > 77)) {

                if (app.state >= 32 && app.state <= 36) {

                    //** Update the visual game board

                    renderer.paintScene(app.offsetX, app.offsetY);
                    frame = 55;

                    //** Draw pads

                    gb.drawImage(panels[1], 14, (RotateItApp.ROTATEIT_WIDTH << 2) - 40,
                            Graphics.TOP | Graphics.LEFT);

                    gb.drawImage(pad, 64, (RotateItApp.ROTATEIT_WIDTH << 2) + 10,
                            Graphics.TOP | Graphics.LEFT);

                    renderer.drawTiledHorizontal(panels[1], 64, (RotateItApp.ROTATEIT_WIDTH << 2) - 40);
                    renderer.drawTiledHorizontal(pad, 14, (RotateItApp.ROTATEIT_WIDTH << 2) + 10);

                    if (app.state == 32) {
                        // String 39, then the level number, then string 68, on one line.
                        text = getString(39) + " " + app.levelNumber +
                                            " " + getString(68);

                        drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2, 40,
                                Graphics.TOP | Graphics.HCENTER, normalColor);

                        text = getString(64);

                        sb = new StringBuffer(text);

                        // Only the bonus part of the score is shown here, without app.score; the
                        // same formula as in the HUD.
                        sb.append(app.basicMatches * 5 * app.gameMode + app.bonusMatches * 10 * app.gameMode +
                        		app.comboCount * 50 * app.gameMode + 250 * app.powerCount * app.gameMode);

                        text = sb.toString();

                        drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                                45 + lineHeight, Graphics.TOP | Graphics.HCENTER,
                                highlightColor);

                         String description = getString(75);
                         drawText(gb, description, RotateItApp.ROTATEIT_WIDTH << 2,
                         45 + 2 * lineHeight + 3, Graphics.TOP | Graphics.HCENTER,
                         highlightColor);

                         sb = new StringBuffer("");
                		sb.append(app.score);
                         text = sb.toString();

                         drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                                 45 + 3 * lineHeight + 6, Graphics.TOP | Graphics.HCENTER,
                                 highlightColor);

                        StringBuffer bonusSb = new StringBuffer();
                        bonusSb.append("^ ");
                        for (i = 40; i <= 43; i++) {

                            switch (i - 40) {
                                case 0: {
                                    if (app.basicMatches > 0) {
                                        bonusSb.append(getString(i));
                                        bonusSb.append(app.basicMatches);
                                        bonusSb.append("^ ");
                                    }
                                    break;
                                }

                                case 1: {
                                    if (app.bonusMatches > 0) {
                                        bonusSb.append(getString(i));
                                        bonusSb.append(app.bonusMatches);
                                        bonusSb.append("^ ");
                                    }
                                    break;
                                }

                                case 2: {
                                    if (app.comboCount > 0) {
                                        bonusSb.append(getString(i));
                                        bonusSb.append(app.comboCount);
                                        bonusSb.append("^ ");
                                    }
                                    break;
                                }

                                case 3: {
                                    if (app.powerCount > 0) {
                                        bonusSb.append(getString(i));
                                        bonusSb.append(app.powerCount);
                                        bonusSb.append("^ ");
                                    }
                                    break;
                                }

                                default: break;
                            }
                        }
                    }

                    // Only states 33 to 36 add a message, and state 32's summary has already been
                    // drawn above.
                    if (app.state == 36) {
                        text = getString(6);
                        drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                                (RotateItApp.ROTATEIT_HEIGHT << 3 >> 1) - 30,
                                Graphics.TOP | Graphics.HCENTER,
                                highlightColor);

                    } else if (app.state == 33) {
                        text = getString(44);
                        drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                                (RotateItApp.ROTATEIT_HEIGHT << 2) - 35,
                                Graphics.TOP | Graphics.HCENTER,
                                highlightColor);
                        text = getString(63);
                        drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                                (RotateItApp.ROTATEIT_HEIGHT << 2) - 25,
                                Graphics.TOP | Graphics.HCENTER,
                                normalColor);

                        sb = new StringBuffer("");
                        sb.append(app.score);
                        text = sb.toString();

                        drawText(gb, text, RotateItApp.ROTATEIT_WIDTH << 2,
                                (RotateItApp.ROTATEIT_HEIGHT << 2) - 15,
                                Graphics.TOP | Graphics.HCENTER,
                                highlightColor);
                    } else if (app.state == 34) {
                        text = getString(61);
                        // Width for wrapping: twice the panel width minus 12.
                        int ml = 2*(panels[1].getWidth() - 12);
                        drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                            40);
                    } else if (app.state == 35) {
                        text = getString(62);
                        int ml = 2*(panels[1].getWidth() - 12);
                        drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                            40);
                    }
                }
                // The status line is drawn last so that it stays on top of the board and panels.
                drawText(gb, (showStatus ? topText : ""), 5,
                    162, Graphics.TOP | Graphics.LEFT, highlightColor);

                // Right-aligns bottomText so that it ends at x 127; for example, "12" starts at
                // 132 - 8 - 5 = 119.
                drawText(gb, bottomText, 132 -
                        bottomText.length() * 4 - 5, 162,
                        Graphics.TOP | Graphics.LEFT, highlightColor);

                //** Update the actual Canvas graphics context

                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Returns so that the board and message code below does not run for these states.
                return;
            }

            //** Update the visual game board

            renderer.paintScene(app.offsetX, app.offsetY);

            //** Clear key input during the first frames of the screen

            if (frame < 55) {
        		// On the first paint after a state change, frame is 0, so keys are cleared and
        		// nothing is copied to the screen; the screen keeps its previous image for one
        		// paint.
        		frame = 56;
                app.clearKeys();
                return;
            }
            // frame then runs from 56 to 64 with keys still cleared, which makes ten paints in
            // all, counting the first one, before key input is kept.
            if (frame++ < 65) {
                app.clearKeys();
            }

            //** Draw panels

            gb.drawImage(panels[1], 14, (RotateItApp.ROTATEIT_WIDTH << 2) - 40,
                    Graphics.TOP | Graphics.LEFT);

            gb.drawImage(pad, 64, (RotateItApp.ROTATEIT_WIDTH << 2) + 10,
                    Graphics.TOP | Graphics.LEFT);

            //** Tile the panel edges

            renderer.drawTiledHorizontal(panels[1], 64, (RotateItApp.ROTATEIT_WIDTH << 2) - 40);
            renderer.drawTiledHorizontal(pad, 14, (RotateItApp.ROTATEIT_WIDTH << 2) + 10);


            // The message depends on gameMode: 1 gives string 45, 2 gives string 46, and any other
            // value gives string 47.
            if (app.state == 42) {
                text = getString((app.gameMode == 1 ?
                    45 :
                    (app.gameMode == 2 ? 46 : 47)));
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                    30);
            } else if (app.state == 43) {
                text = getString(48);
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 2) / lineHeight,
                    (RotateItApp.ROTATEIT_HEIGHT << 2) - 4*lineHeight);

            } else if (app.state == 44) {
                // String 50 is shown in round type 1 and string 49 otherwise.
                text = getString(app.roundType != 1 ? 49 : 50);
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight, 30);
            } else if (app.state == 45) {
                text = getString(51);
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                    30);

            } else if (app.state >= 47 && app.state <= 47 + 8) {
                // This per-paint increment is the counter that drives the cursor animation in
                // drawWrappedText.
                app.menuSelection++;
                // States 47 to 55 show strings 52 to 60; in gameMode 4, state 48's request for 53
                // is turned into 65 by getString.
                text = getString(52 + (app.state - 47));
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                    30);

                drawText(gb, (showStatus ? topText : ""), 5,
                    162,
                    Graphics.TOP | Graphics.LEFT, highlightColor);

                drawText(gb, bottomText, 132 -
                    bottomText.length() * 4 - 5, 162,
                    Graphics.TOP | Graphics.LEFT, highlightColor);

                // Copies and returns here, so the final status and copy code below does not run a
                // second time for these states.
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;

            } else if (app.state == 31) {

                // Strings 30 to 32 form this menu, with menuSelection 0 to 2; the middle entry
                // also shows the sound setting.
                for (i = 30; i <= 32; i++) {

                    if (i == 31) {
                        text = getString(i) + " : " + (app.soundOn ?
                            getString(25) : getString(26));

                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH * 8) / 2,
                                3 * RotateItApp.ROTATEIT_HEIGHT + lineHeight - (2 * lineHeight) / 2 - 10 + ((i - 30) * lineHeight) + 10,
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i - 30) ? highlightColor : normalColor));
                    } else {
                        text = getString(i);

                        drawText(gb, text,
                                (RotateItApp.ROTATEIT_WIDTH * 8) / 2,
                                3 * RotateItApp.ROTATEIT_HEIGHT + lineHeight - (2 * lineHeight) / 2 - 10 + ((i - 30) * lineHeight) + 10,
                                Graphics.TOP | Graphics.HCENTER,
                                ((app.menuSelection == i - 30) ? highlightColor : normalColor));
                    }
                }
            } else if (app.state == 60) {
                text = getString(76);
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                    30);
            } else if (app.state == 61) {
                text = getString(77);
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                    30);
            } else if (app.state == 41) {
                // unlockedLevel 1 shows string 69, and each higher level shows the next string.
                text = getString(69 + app.unlockedLevel - 1);
                int ml = 2*(panels[1].getWidth() - 12);
                drawWrappedText(gb, text, ml, (RotateItApp.ROTATEIT_HEIGHT << 3) / lineHeight,
                    30);
            }
        }
        // States that did not return earlier reach this shared ending, which draws the status line
        // and copies the finished buffer to the screen.
        drawText(gb, (showStatus ? topText : ""), 5,
        162,
        Graphics.TOP | Graphics.LEFT, highlightColor);

        drawText(gb, bottomText, 132 -
                bottomText.length() * 4 - 5, 162,
                Graphics.TOP | Graphics.LEFT, highlightColor);

        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    //** Map a key code to its slot in keyStates

    private void setKeyState(int key, boolean state) {
        // Any exception here is swallowed, so a key event that throws changes no flag.
        try {
	    int keyIndex = 0;

	    // Key -26 is dropped in states -12 and -14, and in state -13 when no slot is selected
	    // (selectedSlot -1).
	    if (key == -26) {
	        if (app.state == -12)
		    return;
	        if (app.state == -14)
	    	    return;
	        if (app.state == -13)
	        {
	            if (app.selectedSlot == -1)
	                return;
	        }
	    }

            // Not part of the else-if chain below, so -26 keeps slot 14.
            if (key == -26) keyIndex = 14;

	    // These two codes also set their own slots, and because keyIndex stays 0 for them they set
	    // slot 0 as well.
	    if (key == -1) keyStates[11] = state;
	    if (key == -4) keyStates[12] = state;

	    // Number keys and the codes -59 to -62 share slots: 2 and -59 go to 1, 8 and -60 to 6, 4
	    // and -61 to 2, 6 and -62 to 5, 5 goes to 8 and 0 goes to 13. Any other code leaves
	    // keyIndex at 0.
	    if (key == KEY_NUM0)  keyIndex = 13;
	    else if (key == KEY_NUM2 || key == -59) keyIndex = 1;
	    else if (key == KEY_NUM8 || key == -60) keyIndex = 6;
	    else if (key == KEY_NUM4 || key == -61) keyIndex = 2;
	    else if (key == KEY_NUM6 || key == -62) keyIndex = 5;
	    else if (key == KEY_NUM5) keyIndex = 8;

	    // Every assigned index is at most 14, so this check always passes, and unmapped keys write
	    // slot 0.
	    if (keyIndex < 15) keyStates[keyIndex] = state;
        } catch (Exception e) {
        }
    }

    protected void keyPressed(int keyCode) {
	if (app.state == 29) {
	    // During play, presses are ignored until RotateItApp.trackTimer reaches 20.
	    if (RotateItApp.trackTimer < 20)
		return;
	}

        if (keyCode == KEY_NUM9) return;
        // Number keys are ignored outside play; the 9 key is always ignored.
        if (app.state != 29 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return;

        // Outside state 29, only non-number codes get this far, so only -26, -59 to -62 and other
        // device codes are recorded there.
        setKeyState(keyCode, true);
    }

    public int getWidth() {
	// Fixed to the back-buffer size, so all layout uses 132 by 176 whatever the real display size.
	return 132;
    }

    public int getHeight() {
	return 176;
    }

    /**
     * Empties both status strings, so that nothing is drawn on the status line until they are set
     * again.
     */
    public void clearTexts() {
        topText = "";
        bottomText = "";
    }

    protected void keyReleased(int keyCode) {
	// Releases are not recorded during state 29, so flags set by presses there stay true after the
	// key is let go, until keyStates is written again.
	if (app.state != 29)
	    setKeyState(keyCode, false);
    }
}
