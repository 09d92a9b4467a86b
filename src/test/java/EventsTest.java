import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventsTest {
    @Test
    public void matchedEventsTakeEffectAndTheirPopupShowsOnce() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        RotateItApp.progress = 100;
        Phone.waitState(32);
        Phone.press(Phone.YES);
        Phone.waitState(60);
        Phone.press(Phone.YES);
        Phone.waitState(29);

        // level 2 brings a star every 125 frames: the first one shows its popup, the next one none
        RotateItApp.timeRemaining = 127;
        Phone.waitState(47);
        assertEquals(1, Phone.app.achievements[0]);
        // The count is read before the second star, so its rise shows that star arrived while play
        // stayed in state 29.
        int added = (Integer) Phone.field("allocCount");
        Phone.press(Phone.YES);
        Phone.waitState(29);
        RotateItApp.timeRemaining = 127;
        Phone.waitUntil(() -> (Integer) Phone.field("allocCount") > added, 3000);
        // Gives a popup time to appear, so the state check means no popup came.
        Thread.sleep(300);
        assertEquals(29, Phone.app.state);
        assertEquals(1, Phone.app.achievements[0]);

        // matching the star's cell makes its tiles shine: they count as bonus tiles
        int[][] slots = (int[][]) Phone.field("eventSlots");
        int star = 0;
        while (slots[star][0] != 1) {
            star++;
        }
        // An event slot holds the type in [0], the row in [2] and the column in [3]; with 4
        // columns that gives the cell index.
        Phone.paint(slots[star][2] * 4 + slots[star][3], 0);
        Phone.waitUntil(() -> RotateItApp.comboCount == 1 && RotateItApp.bonusMatches >= 4, 5000);

        // matching a power's cell counts the power
        Phone.app.achievements[4] = 1;
        // Two rows from the star, so painting this row's first cell leaves the star's cell alone.
        int row = (slots[star][2] + 2) % 4;
        Phone.app.addEvent(5, row, 0);
        Phone.paint(row * 4, 1);
        Phone.waitUntil(() -> RotateItApp.powerCount == 1, 5000);
    }
}
