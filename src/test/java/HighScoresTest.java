/*
 * Ends a game with a score that ranks in the default table, types a name for it, and checks that
 * the table and the stored record agree. It then shows that a score equal to an entry is not
 * added.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void aBetterScoreIsEnteredWithItsName() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        // 5000 falls between 6000 and 4500, so it takes slot 2, the lower entries shift down and
        // 1500 drops off.
        RotateItApp.score = 5000;
        Phone.quit();
        Phone.press(Phone.YES);
        Phone.waitState(-13);
        assertEquals(2, RotateItApp.selectedSlot);
        assertArrayEquals(new String[] { "JACK", "KATE", "NAME", "DAVE", "SEAN" }, RotateItApp.highScoreNames);
        assertArrayEquals(new int[] { 10000, 6000, 5000, 4500, 3000 }, RotateItApp.highScores);

        // up and down change the letter, left and right the position
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        assertEquals("MBMF", RotateItApp.highScoreNames[2]);
        Phone.press(Phone.YES);
        assertEquals(-1, RotateItApp.selectedSlot);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record()));
        // Skips the sound flag, the background index and two byte fields that come before the
        // table in the record.
        in.readBoolean();
        in.readInt();
        in.readByte();
        in.readByte();
        for (int i = 0; i < 5; i++) {
            assertEquals(RotateItApp.highScoreNames[i], in.readUTF());
            assertEquals(RotateItApp.highScores[i], in.readInt());
        }
        Phone.press(Phone.BACK);
        Phone.waitState(-1);

        // a score equal to an entry does not go in
        Phone.newGame(0, 1);
        RotateItApp.score = 3000;
        Phone.quit();
        Phone.press(Phone.YES);
        Phone.waitState(-1);
        assertArrayEquals(new int[] { 10000, 6000, 5000, 4500, 3000 }, RotateItApp.highScores);
    }
}
