/*
 * Opens the instructions and the about screen from the title menu and checks that each scrolls one
 * row per key between its top and its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {
    @Test
    public void instructionsAndAboutScrollBetweenTheirEnds() throws Exception {
        Phone.start();
        // The DOWN presses needed for each entry, paired with its screen state.
        int[] entries = { 1, 4 };
        int[] screens = { -12, -14 };
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < entries[i]; k++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.YES);
            Phone.waitState(screens[i]);

            // select means nothing here: the key is not even recorded
            Phone.canvas.keyPressed(Phone.SELECT);
            // Index 14 of keyStates stays false, showing select is ignored on these screens.
            assertFalse(Phone.canvas.keyStates[14]);
            Phone.canvas.keyReleased(Phone.SELECT);

            // each press moves one row, and the text stops at its top and at its end
            Phone.press(Phone.UP);
            assertEquals(0, Phone.canvas.scrollPos);
            int end = -1;
            // DOWN is pressed until scrollPos stops changing; that last value is the end, and no
            // step may jump more than one row.
            while (end != Phone.canvas.scrollPos) {
                end = Phone.canvas.scrollPos;
                Phone.press(Phone.DOWN);
                Thread.sleep(100);
                assertTrue(Phone.canvas.scrollPos - end <= 1);
            }
            // An end past 1 proves the text is longer than the screen.
            assertTrue(end > 1);
            Phone.press(Phone.UP);
            Thread.sleep(100);
            // One UP from the end moves back one row.
            assertEquals(end - 1, Phone.canvas.scrollPos);
            Phone.press(Phone.BACK);
            Phone.waitState(-1);
        }
    }
}
