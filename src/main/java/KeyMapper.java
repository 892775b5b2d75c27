/*
 * Turns device key codes into the game's own key numbers, and a mode value into a 0 or 1 flag;
 * unknown key codes give -100.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;

	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	

	/*
	 * map the device key code to a game key, -100 when unknown
	 */
	public static int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
			// Canvas digit codes are the ASCII digits, so KEY_NUM7 (55) minus KEY_NUM0 (48) is 7,
			// giving 17.
			return 10 + (keyCode - Canvas.KEY_NUM0); //10~19
		case Canvas.KEY_STAR:
			return 20;
		case Canvas.KEY_POUND:
			return 21;
			//------------------------------------------------------
		case -20:
		case 20:
			// Codes 20 and -20 act like -5 (result 5) when GameCanvas.selectKeyCode is -5, and
			// like -6 (result 7) otherwise.
			if (GameCanvas.selectKeyCode == -5) {
				return 5;
			}
			return 7;
		case -8:
			return 22;
		case -7:
		case 22:
			return 3;
		case -6:
		case 21:
			return 7;
		case -5:
			return 5;
		case -4:
			return 6;
		case -3:
			return 4;
		case -2:
			return 8;
		case -1:
			return 2;
			//--------------------------------------------------
			
		default:
			return -100;
		}
	}

	public static int toFlag(int key) {
		// Only MODE_ONE yields 1; MODE_NONE and any other value yield 0.
		if (key == MODE_ONE) {
			return 1;
		}
		return 0;
	}
}
