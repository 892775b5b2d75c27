import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS through the Wireless Messaging API and records progress in GameCanvas.
 */
public class SmsSender {
    private static int sendCount;

    public SmsSender() {
    }

    /**
     * Resumes a multi-message series from the count GameCanvas reports as already sent.
     */
    public static void initSendCount() {
        sendCount = GameCanvas.getSelectedIndex();
    }

    public static boolean sendSms(String smsContent, String destinationPhone, int mode) {
        boolean suc = true;
        try {
            String address = new StringBuffer().append("sms://").append(destinationPhone).toString();
            MessageConnection conn = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setPayloadText(smsContent);
            
            // In mode 1, a series with sendCount already at 3 sends nothing yet still sets
            // resultOk.
            if (mode == 1) {
                // send the remaining messages of a three-message series, recording progress after each one
                int repeatCount = 3;
                for (int i = SmsSender.sendCount; i < repeatCount; i++) {
                    conn.send(msg);
                    // The count is saved after each send, so a failure mid-series resumes from the
                    // last message sent.
                    GameCanvas.setSelectedIndex(i + 1);
                }
            } else {
                conn.send(msg);
            }
            GameCanvas.resultOk = true;
        } catch (Exception e) {
            suc = false;
        }
        return suc;
    }
}
