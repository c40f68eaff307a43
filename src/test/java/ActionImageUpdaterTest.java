/*
 * Each test hosts an ActionImageUpdater through AppletHost against two scripted loopback peers,
 * one for the screen connection and one for the event connection. It then checks what the applet
 * writes on the event connection. connect performs the source handshake on both peers, so each
 * test starts right after "src" and "main" have arrived on the event connection. Mouse events
 * travel as three ints (x, y, modifiers), and key codes pass through VKConvert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

public class ActionImageUpdaterTest  {

	AppletHost.Peer screen;
	AppletHost.Peer events;
	ActionImageUpdater applet;

	/**
	 * The screen peer always accepts the source. The event peer's second greeting line is the
	 * given response: "ok" gives interactive mode, and any other text gives view-only mode with
	 * that text in the status.
	 */
	void connect(String response) throws Exception  {
		screen = new AppletHost.Peer("ok", "ok");
		events = new AppletHost.Peer("ok", response);
		applet = AppletHost.host(new ActionImageUpdater(), "Port", screen.port(),
			"EventPort", events.port(), "Timeout", "5", "src", "main");
		assertEquals("src", events.line());
		assertEquals("main", events.line());
	}

	/**
	 * Reads in the order x, y, modifiers and compares against the same event's getModifiers, so
	 * the test does not depend on how the down-mask given to the constructor is translated.
	 */
	void assertMouse(MouseEvent e) throws Exception  {
		assertEquals(e.getX(), events.in.readInt());
		assertEquals(e.getY(), events.in.readInt());
		assertEquals(e.getModifiers(), events.in.readInt());
	}

	@Test
	public void sendsPressDragsAndReleaseAsOneMouseAction() throws Exception  {
		connect("ok");
		assertTrue(AppletHost.statuses.contains("Interactive mode."));
		MouseEvent[] mouse = new MouseEvent[4];
		int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
		// Queues the peer's "ok" reply for the one MouseAction that the four events produce.
		events.send("ok");
		for (int i = 0; i < 4; i++)  {
			// Positions step from (10,20) through (11,22) and (12,24) to (13,26), so every event's
			// coordinates differ and the order can be checked.
			mouse[i] = new MouseEvent(applet, ids[i], 0, InputEvent.BUTTON1_DOWN_MASK, 10 + i, 20 + 2*i, 1, false);
			applet.dispatchEvent(mouse[i]);
		}
		assertEquals("MouseAction", events.line());
		assertMouse(mouse[0]);
		// The press comes first, then the number of drags (2 here), then each drag, then the
		// release with no count of its own.
		assertEquals(2, events.in.readInt());
		assertMouse(mouse[1]);
		assertMouse(mouse[2]);
		assertMouse(mouse[3]);
	}

	@Test
	public void refusedEventPortGivesViewOnlyMode() throws Exception  {
		connect("Unknown source main");
		assertTrue(AppletHost.statuses.contains("View only mode: Unknown source main"));
		// A null line means the event connection reached end of stream with nothing more written
		// after the handshake.
		assertNull(events.line());
	}

	@Test
	public void missingEventPortAndTimeoutTakeTheirDefaults() throws Exception  {
		screen = new AppletHost.Peer("ok", "ok");
		applet = AppletHost.host(new ActionImageUpdater(), "Port", screen.port(), "src", "main");
		// No EventPort parameter gives the screen port plus one, and no Timeout parameter gives
		// 60.
		assertEquals(Integer.parseInt(screen.port()) + 1, applet.eventPort);
		assertEquals(60, applet.Timeout);
	}

	@Test
	public void sendsCharacterKeysAsKeyTypeAndOthersAsKeyUp() throws Exception  {
		connect("ok");
		// One "ok" reply is queued for each of the two keys.
		events.send("ok");
		events.send("ok");
		applet.keyReleased(new KeyEvent(applet, KeyEvent.KEY_RELEASED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_A, 'A'));
		applet.keyReleased(new KeyEvent(applet, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED));
		assertEquals("KeyType", events.line());
		assertEquals('A', events.in.readChar());
		// The event carries SHIFT_DOWN_MASK but the wire carries SHIFT_MASK, so the modifiers are
		// sent in the older InputEvent mask form.
		assertEquals(InputEvent.SHIFT_MASK, events.in.readInt());
		// Insert has CHAR_UNDEFINED, so it goes out as KeyUp with a Windows code (0x2D) instead of
		// as KeyType.
		assertEquals("KeyUp", events.line());
		assertEquals(0x2D, events.in.readInt());
		assertEquals(0, events.in.readInt());
	}

	@Test
	public void convertsJavaKeyCodesToWindowsVirtualKeys()  {
		// Pairs a Java code with the expected Windows code. It covers codes that pass through
		// unchanged (A, F1, NUMPAD5), both ends of the F13–F24 range (F24 = 0x7C + 11 = 0x87), and
		// each case of the switch.
		int[][] codes = {{KeyEvent.VK_A, 0x41}, {KeyEvent.VK_F1, 0x70}, {KeyEvent.VK_NUMPAD5, 0x65},
			{KeyEvent.VK_F13, 0x7C}, {KeyEvent.VK_F24, 0x87}, {KeyEvent.VK_ENTER, 0x0D},
			{KeyEvent.VK_DELETE, 0x2E}, {KeyEvent.VK_INSERT, 0x2D}, {KeyEvent.VK_PRINTSCREEN, 0x2C},
			{KeyEvent.VK_HELP, 0x2F}, {KeyEvent.VK_COMMA, 0xBC}, {KeyEvent.VK_MINUS, 0xBD},
			{KeyEvent.VK_PERIOD, 0xBE}, {KeyEvent.VK_SLASH, 0xBF}, {KeyEvent.VK_SEMICOLON, 0xBA},
			{KeyEvent.VK_EQUALS, 0xBB}, {KeyEvent.VK_OPEN_BRACKET, 0xDB}, {KeyEvent.VK_BACK_SLASH, 0xDC},
			{KeyEvent.VK_CLOSE_BRACKET, 0xDD}, {KeyEvent.VK_WINDOWS, 0x5B}, {KeyEvent.VK_CONTEXT_MENU, 0x5D},
			{KeyEvent.VK_KP_UP, 0x26}, {KeyEvent.VK_KP_DOWN, 0x28}, {KeyEvent.VK_KP_LEFT, 0x25},
			{KeyEvent.VK_KP_RIGHT, 0x27}};
		for (int[] code : codes)
			assertEquals(code[1], new VKConvert().getWinVK(code[0]));
	}

	@Test
	public void stopSendsStopOnBothConnections() throws Exception  {
		connect("ok");
		assertEquals("src", screen.line());
		assertEquals("main", screen.line());
		// After the handshake, the screen connection asks for the first image.
		assertEquals("getimg", screen.line());
		applet.stop();
		assertEquals("Stop", events.line());
		assertEquals("Stop", screen.line());
	}
}
