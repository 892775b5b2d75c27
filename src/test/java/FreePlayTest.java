import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FreePlayTest {
    @Test
    public void aBoughtSongIsPlayedRankedAndNamedInItsModesTable() throws Exception {
        GameCanvas canvas = GameDriver.toTitle();
        // Registered first so the purchase below can send.
        GameDriver.payBySms();
        GameDriver.titleRow(2, 17);
        GameDriver.waitStyleMenu();
        // From the default style 1, RIGHT reaches style 0, mode 30.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitStyleMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(21);
        assertEquals(30, canvas.modeId);
        // Gives the track list time to settle before the key.
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(54);
        // There are two buy options. DOWN picks the second, one song; the first buys everything.
        assertEquals(2, GameDriver.intField(canvas, "rowCount"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(53);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitSmsAnswer();
        // One send for a single song, against three for the full version.
        assertEquals(1, GameDriver.sends);
        assertFalse("one song bought, the others still locked", canvas.allUnlocked);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(21);
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.SELECT);
        assertTrue("the difficulty picker", ((Boolean) GameDriver.field(canvas, "levelSelectOpen")).booleanValue());
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitPlaying();
        GameDriver.playShowToEnd();
        GameDriver.waitState(42);

        int rank = GameDriver.intField(canvas, "rank");
        // The rank must be one the table keeps, or no name is asked for.
        assertTrue(rank <= 5);
        String[] message = (String[]) GameDriver.field(canvas.mainDialog, "lines");
        assertEquals(GameStrings.rankMessageParts[0] + rank + GameStrings.rankMessageParts[1], message[0]);
        // Read before leaving the result. The table stores the score plus 50 per combo.
        int score = GameCanvas.gameScene.score + GameCanvas.gameScene.comboCount * 50;
        GameDriver.press(GameDriver.SELECT);
        // Types the name "j", checked in record 6.
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.sleep(1000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(17);

        // Record 6 holds mode 30's table; the rows above this rank are skipped.
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(GameDriver.record(6)));
        for (int i = 1; i < rank; i++) {
            table.readUTF();
            table.readInt();
        }
        assertEquals("j", table.readUTF());
        assertEquals(score, table.readInt());

        // a new career's nickname stays out of the free-play table
        GameDriver.waitStyleMenu();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);
        GameDriver.newCareer(new int[]{Canvas.KEY_NUM2});
        // Row 0 of nameTable is mode 30's, and the career's "a" must not replace "j" there.
        assertEquals("j", ((String[][]) GameDriver.field(canvas, "nameTable"))[0][rank - 1]);
    }
}
