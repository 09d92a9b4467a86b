/*
 * Works through the options screen: the sound toggle, the score reset with its confirmation, and
 * the background cycle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundResetScoresAndBackground() throws Exception {
        Phone.start();
        openOptions();
        // The first entry of the options screen toggles soundOn on each YES, so two presses
        // restore it.
        boolean sound = Phone.app.soundOn;
        Phone.press(Phone.YES);
        assertEquals(!sound, Phone.app.soundOn);
        Phone.press(Phone.YES);
        assertEquals(sound, Phone.app.soundOn);

        // reset asks, and restores the first table
        RotateItApp.highScores[0] = 1;
        // The top entry is overwritten so that a working reset can be seen restoring it.
        RotateItApp.highScoreNames[0] = "ZZZZ";
        Phone.press(Phone.DOWN);
        Phone.press(Phone.YES);
        // State 7 asks for confirmation; after YES the reset table is shown in state -13.
        Phone.waitState(7);
        Phone.press(Phone.YES);
        Phone.waitState(-13);
        assertArrayEquals(new int[] { 10000, 6000, 4500, 3000, 1500 }, RotateItApp.highScores);
        assertArrayEquals(new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" }, RotateItApp.highScoreNames);
        Phone.press(Phone.BACK);
        Phone.waitState(-1);

        // the background runs through images 1..5 and back to none
        openOptions();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        BoardView view = (BoardView) Phone.field("renderer");
        for (int i = 1; i <= 6; i++) {
            Phone.press(Phone.YES);
            // Six presses trace indices 1 to 5, each with an image loaded, then 6 % 6 = 0 with no
            // background.
            assertEquals(i % 6, RotateItApp.backgroundIndex);
            assertEquals(i < 6, view.background != null);
        }
    }

    /**
     * The options entry sits three entries below the top of the title menu; the helper returns
     * once state -11 is painted.
     */
    private static void openOptions() throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.YES);
        Phone.waitState(-11);
    }
}
