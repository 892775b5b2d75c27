import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CareerPaidTest {
    @Test
    public void theFullVersionOpensEveryRouteAndAPlayedLevelAdvancesAndSavesTheCareer() throws Exception {
        GameCanvas canvas = GameDriver.toTitle();
        // Must be registered before the purchase, or its sends cannot go through.
        GameDriver.payBySms();
        GameDriver.buyFullVersion();
        assertTrue(canvas.allUnlocked);
        // The full version takes three sends; a single song takes one, as FreePlayTest checks.
        assertEquals("a three-message series", 3, GameDriver.sends);
        assertArrayEquals(new byte[]{2, 1, 1, 1}, GameDriver.record(16));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(17);
        GameDriver.waitStyleMenu();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);

        // One press of 2 gives the nickname "a", read back from record 14.
        GameDriver.newCareer(new int[]{Canvas.KEY_NUM2});
        GameDriver.pressTimes(GameDriver.DOWN, 2);
        assertEquals("the third route is open", 3, GameCanvas.selectedRow);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.playRoute();
        GameDriver.playShowToEnd();
        GameDriver.waitState(42);

        GameScene scene = GameCanvas.gameScene;
        assertTrue(scene.score > 0);
        DataInputStream career = new DataInputStream(new ByteArrayInputStream(GameDriver.record(14)));
        assertEquals(0, career.readByte());
        assertTrue(career.readBoolean());
        assertEquals("a", career.readUTF());
        assertEquals(1, career.readByte());
        // The saved total adds 50 per combo to the score.
        assertEquals(scene.score + scene.comboCount * 50, career.readInt());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);
        // With a career saved, row 1 continues it and opens the briefing, state 16, instead of the
        // nickname screen, state 14.
        GameDriver.titleRow(1, 16);
        assertEquals(1, canvas.getCareerLevel());
        assertEquals(32, canvas.modeId);
    }
}
