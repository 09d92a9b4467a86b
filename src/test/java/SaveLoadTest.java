/*
 * Builds a record in the layout the game reads, starts the game with it and checks every loaded
 * field. It then turns sound on in the options, exits through the title menu and reads the record
 * back. Only the sound flag should differ, showing the game writes back what it read in the same
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SaveLoadTest {
    private static final String[] NAMES = { "ANNA", "BORN", "CARL", "DANA", "EMIL" };
    private static final int[] SCORES = { 9000, 8000, 7000, 6000, 5000 };
    /**
     * Five ints holding level, sides, score, mode and a last field, as the saved-game array stores
     * them.
     */
    private static final int[] SAVED_GAME = { 3, 6, 1234, 2, 0 };

    @Test
    public void theRecordIsReadAtStartAndWrittenAtExit() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order: sound flag, background index as an int, then two bytes; the asserts below
        // read 2 back from unlockedLevel, currentTrack and bonusLevel.
        out.writeBoolean(false);
        out.writeInt(3);
        out.writeByte(2);
        out.writeByte(2);
        for (int i = 0; i < 5; i++) {
            out.writeUTF(NAMES[i]);
            out.writeInt(SCORES[i]);
        }
        // Eleven ints alternating 0 and 1, so index 9 is 1, as achievements[9] checks.
        for (int i = 0; i < 11; i++) {
            out.writeInt(i % 2);
        }
        for (int value : SAVED_GAME) {
            out.writeInt(value);
        }
        Phone.start(bytes.toByteArray());

        assertFalse(Phone.app.soundOn);
        assertEquals(3, RotateItApp.backgroundIndex);
        // Index 3 is not 0, so the renderer must have loaded an image.
        assertNotNull(((BoardView) Phone.field("renderer")).background);
        assertEquals(2, RotateItApp.unlockedLevel);
        assertEquals(2, RotateItApp.currentTrack);
        assertEquals(2, RotateItApp.bonusLevel);
        assertArrayEquals(NAMES, RotateItApp.highScoreNames);
        assertArrayEquals(SCORES, RotateItApp.highScores);
        assertEquals(1, Phone.app.achievements[9]);
        assertArrayEquals(SAVED_GAME, RotateItApp.savedGame);

        // turn the sound on in the options, then exit
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.YES);
        Phone.waitState(-11);
        // The first options entry flips sound from the stored false to true.
        Phone.press(Phone.YES);
        Phone.press(Phone.BACK);
        Phone.waitState(-1);
        Phone.press(Phone.UP);
        Phone.press(Phone.YES);
        // State 6 is reached from the title menu; its YES writes the record.
        Phone.waitState(6);
        Phone.press(Phone.YES);
        // The sound flag is the record's first byte, so polling it shows when the new record has
        // been written.
        Phone.waitUntil(() -> Phone.record()[0] == 1, 5000);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record()));
        assertEquals(true, in.readBoolean());
        assertEquals(3, in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(2, in.readByte());
        for (int i = 0; i < 5; i++) {
            assertEquals(NAMES[i], in.readUTF());
            assertEquals(SCORES[i], in.readInt());
        }
        for (int i = 0; i < 11; i++) {
            assertEquals(i % 2, in.readInt());
        }
        for (int value : SAVED_GAME) {
            assertEquals(value, in.readInt());
        }
    }
}
