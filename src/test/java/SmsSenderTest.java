import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmsSenderTest {
    @BeforeClass
    public static void platform() {
        GameDriver.stopped();
    }

    @Test
    public void theThreeMessageSeriesSavesItsCountAfterEachSendAndResumes() {
        GameCanvas.resultOk = false;
        GameCanvas.setSelectedIndex(0);
        SmsSender.initSendCount();
        // Before payBySms no SMS connection answers, so the series stays unpaid.
        assertFalse("no sms connection answers unpaid", SmsSender.sendSms("code", "1000", 1));
        assertFalse(GameCanvas.resultOk);

        GameDriver.payBySms();
        // Only one send gets through, and the selected index holds the saved count.
        GameDriver.sendsLeft = 1;
        assertFalse(SmsSender.sendSms("code", "1000", 1));
        assertEquals(1, GameDriver.sends);
        assertEquals(1, GameCanvas.getSelectedIndex());
        assertFalse("a failed series is not paid", GameCanvas.resultOk);

        GameDriver.sendsLeft = -1;
        // initSendCount resumes from the saved count 1, so only two more messages go out.
        SmsSender.initSendCount();
        assertTrue(SmsSender.sendSms("code", "1000", 1));
        assertEquals("the two left", 3, GameDriver.sends);
        assertEquals(3, GameCanvas.getSelectedIndex());
        assertTrue(GameCanvas.resultOk);

        assertTrue("one song is one message", SmsSender.sendSms("code", "1000", 2));
        assertEquals(4, GameDriver.sends);
    }
}
