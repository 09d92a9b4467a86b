/*
 * Checks that the title menu wraps through six entries (DOWN from 5 returns to 0, UP from 0 goes
 * to 5) and that entries 1 to 5 open their screens and BACK returns to the title, state −1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void entriesWrapAndOpenTheirScreens() throws Exception {
        Phone.start();
        for (int i = 1; i <= 6; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(i % 6, Phone.app.menuSelection);
        }
        Phone.press(Phone.UP);
        assertEquals(5, Phone.app.menuSelection);
        // Puts the selection back on entry 0.
        Phone.press(Phone.DOWN);

        int[] screens = { -12, -13, -11, -14, 6 };
        for (int entry = 1; entry <= 5; entry++) {
            // Moves down `entry` times before confirming.
            for (int i = 0; i < entry; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.YES);
            Phone.waitState(screens[entry - 1]);
            Phone.press(Phone.BACK);
            Phone.waitState(-1);
        }
    }
}
