import java.awt.event.KeyEvent;

/**
This class converts the key codes of java.awt.event.KeyEvent into the
Windows virtual-key codes that the server expects. Codes that Java and
Windows share are passed through unchanged.
*/
public class VKConvert  {

	public int  getWinVK(int vk)  {
		// Java's F13 to F24 and Windows' are both contiguous runs, so an offset maps them, e.g.
		// VK_F24 gives 0x7C + 11 = 0x87.
		if (vk >= KeyEvent.VK_F13  &&  vk <= KeyEvent.VK_F24)
			return vk - KeyEvent.VK_F13 + 0x7C;
		switch (vk)  {
			case KeyEvent.VK_ENTER:          return 0x0D;
			case KeyEvent.VK_DELETE:         return 0x2E;
			case KeyEvent.VK_INSERT:         return 0x2D;
			case KeyEvent.VK_PRINTSCREEN:    return 0x2C;
			case KeyEvent.VK_HELP:           return 0x2F;
			case KeyEvent.VK_COMMA:          return 0xBC;
			case KeyEvent.VK_MINUS:          return 0xBD;
			case KeyEvent.VK_PERIOD:         return 0xBE;
			case KeyEvent.VK_SLASH:          return 0xBF;
			case KeyEvent.VK_SEMICOLON:      return 0xBA;
			case KeyEvent.VK_EQUALS:         return 0xBB;
			case KeyEvent.VK_OPEN_BRACKET:   return 0xDB;
			case KeyEvent.VK_BACK_SLASH:     return 0xDC;
			case KeyEvent.VK_CLOSE_BRACKET:  return 0xDD;
			case KeyEvent.VK_WINDOWS:        return 0x5B;
			case KeyEvent.VK_CONTEXT_MENU:   return 0x5D;
			// Keypad arrows give the same codes as the plain arrow keys.
			case KeyEvent.VK_KP_UP:          return 0x26;
			case KeyEvent.VK_KP_DOWN:        return 0x28;
			case KeyEvent.VK_KP_LEFT:        return 0x25;
			case KeyEvent.VK_KP_RIGHT:       return 0x27;
			// Letters, digits, F1 to F12 and the numpad share their codes, e.g. VK_A stays 0x41
			// and VK_NUMPAD5 stays 0x65.
			default:                         return vk;
		}
	}
}
