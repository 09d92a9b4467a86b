/*
 * Holds a play area sized from pixel dimensions, paints a black scene with a centred background
 * and the app's HUD, and draws sprites by cutting clipped rectangles out of frame images. Each
 * sprite is a run of six-short segments in the static spriteData table, located through
 * spriteIndex. Positions are shifted by offsetX/offsetY and by the pivot, and both mirrored modes
 * reflect each segment about the pivot column. The graphics field must be assigned before any
 * paint or draw call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardView {
    public int areaWidth;
    public int areaHeight;
    /**
     * Subtracted from every sprite position in drawSprite.
     */
    public short offsetX = 0;
    public short offsetY = 0;
    /**
     * Subtracted from sprite positions as an anchor; pivotX is also the axis used by the
     * column-by-column mirror mode.
     */
    byte pivotX;
    byte pivotY;

    Image background;
    Image flippedImage;
    Image[] frames;



    /**
     * The entry for a sprite is the offset of its first segment in spriteData, and entries are
     * expected in ascending order.
     */
    static short[] spriteIndex;
    static short[] spriteData;

    Graphics graphics;
    RotateItApp app;



    /**
     * Each dimension is rounded down to whole 8-pixel cells, and one cell is added on each side,
     * so 132 by 176 gives 16 and 22 cells and an area of 144 by 192.
     */
    BoardView(RotateItApp appRef, short widthPx, short heightPx) {
        this.app = appRef;
        short w = (short)(widthPx >> 3);
        short h = (short)(heightPx >> 3);
        areaWidth = (w + 2) << 3;
        areaHeight = (h + 2) << 3;
    }

    void resetState() {
    }

    public void onTouch(int x, int y) {
    }

    public void onLayout(int x, int y, int usableWidth, int usableHeight, int mode) {
    }

    public void paintScene(int x, int y) {

		this.graphics.setColor(0);
		// Black covers everything from row 15 down.
		this.graphics.fillRect(0, 15, 132, 176);

		if(this.background!=null)
        this.graphics.drawImage(this.background, RotateItApp.ROTATEIT_WIDTH  << 2, RotateItApp.ROTATEIT_HEIGHT << 2, Graphics.HCENTER | Graphics.VCENTER);

		// The HUD is drawn last, so it appears on top of the background.
		this.app.paintHud(this.graphics);

    }

    /**
     * The image is mirrored horizontally through one-pixel clips: the column at x+i shows source
     * column width-1-i, so with width 4 the column at x shows source column 3.
     */
    void drawTiledHorizontal(Image img, int x, int y) {
        int width = img.getWidth();
        for(int i = 0; i < width + 1; i++) {
            graphics.setClip(i + x, y, 1, img.getHeight());
            graphics.drawImage(img, x + 1 + 2 * i - img.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(i + width / 2 + x, y, 1, img.getHeight());
            graphics.drawImage(img, x + 1 + 2 * (i + width / 2) - img.getWidth(), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The vertical counterpart: the row at y+i shows source row height-1-i, so with height 6 the
     * row at y shows source row 5.
     */
    void drawTiledVertical(Image img, int x, int y) {
        int height = img.getHeight();
        for(int i = 0; i < height / 2 + 1; i++) {
            graphics.setClip(x, y + i, img.getWidth(), 1);
            graphics.drawImage(img, x, y + 1 + 2 * i - height, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, y + i + height / 2, img.getWidth(), 1);
            graphics.drawImage(img, x, y + 1 + 2 * (i + height / 2) - img.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each segment is six shorts: a source x and y, a destination offset from the pivot-adjusted
     * base, then two sizes. The method is synchronized because every segment changes the shared
     * clip. Any exception is printed and the remaining segments are skipped.
     */
    synchronized void drawSprite(int posX, int posY, int spriteId, int frameIndex, int flipType) {
        try {
            // Base coordinates with pivot adjustment
            short baseX = (short)(posX - offsetX - pivotX);
            short baseY = (short)(posY - offsetY - pivotY);
            short frameWidth = (short)frames[frameIndex].getWidth();

            // Get range of segments for this sprite
            // The last sprite's segments run to the end of spriteData; every other sprite stops
            // where the next sprite's entry in spriteIndex begins.
            int segEnd = (spriteId == spriteIndex.length - 1) ? spriteData.length : spriteIndex[spriteId + 1];

            // Render each segment
            for(short s = spriteIndex[spriteId]; s < segEnd; s += 6) {
                // Standard mode
                if(flipType == 0) {
                    graphics.setClip(baseX + spriteData[s + 2], baseY + spriteData[s + 3], spriteData[s + 4], spriteData[s + 5]);
                    // The image is shifted so that source point (s+0, s+1) lands on the clipped
                    // destination rectangle.
                    graphics.drawImage(frames[frameIndex], baseX + spriteData[s + 2] - spriteData[s + 0], baseY + spriteData[s + 3] - spriteData[s + 1], Graphics.TOP | Graphics.LEFT);
                }
                // Pre-flipped image, drawn with a fixed translation
                else if(flipType == 6) {
                    // The translation is undone after drawing, even when drawing throws, so later
                    // segments and callers see the original origin.
                    graphics.translate(22, 10);
                    try {
                        graphics.setClip(baseX - spriteData[s + 2] - spriteData[s + 4], baseY + spriteData[s + 3], spriteData[s + 4], spriteData[s + 5]);
                        // The clip column baseX-s2-s4+j reads flippedImage column
                        // frameWidth-s0-s4+j.
                        graphics.drawImage(flippedImage, baseX - frameWidth - (spriteData[s + 2] - spriteData[s + 0]), baseY + spriteData[s + 3] - spriteData[s + 1], Graphics.TOP | Graphics.LEFT);
                    } finally {
                        graphics.translate(-22, -10);
                    }
                }
                // Mirrored drawing, one pixel column at a time
                else {
                    int clipY = baseY + spriteData[s + 3];
                    short clipHeight = spriteData[s + 4];
                    short clipWidth = spriteData[s + 5];

                    int drawBaseX = baseX + spriteData[s + 2] - spriteData[s + 0];
                    int drawBaseY = baseY + spriteData[s + 3] - spriteData[s + 1];

                    // Mirror calculation
                    int mirrorStart = baseX + (pivotX + (pivotX - spriteData[s + 2])) - clipHeight;
                    int mirrorOffset = clipHeight + (baseX + spriteData[s + 2] - mirrorStart);

                    int half = clipHeight / 2;

                    // Draw each vertical strip
                    int y = mirrorStart;
                    // Each pass fills two columns, one from the first half of the span and one
                    // from the second half. Destination column mirrorStart+i shows source column
                    // s0+s4-1-i, so with s0=10 and s4=4, the first column shows source column 13.
                    for(int i = 0; y <= mirrorStart + clipHeight / 2; i++, y++) {
                        graphics.setClip(y, clipY, 1, clipWidth);
                        graphics.drawImage(frames[frameIndex], drawBaseX + 1 + 2 * i - mirrorOffset, drawBaseY, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(mirrorStart + half + i, clipY, 1, clipWidth);
                        graphics.drawImage(frames[frameIndex], drawBaseX + 1 + 2 * (half + i) - mirrorOffset, drawBaseY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } catch (Exception e) {
            // The failing sprite id is printed to help locate a bad index entry.
            System.out.println(spriteId + " Exception drawSprite " + e);
        }
    }
}
