/*
 * Each test hosts an ImageUpdater against one scripted loopback peer that plays the screen server.
 * The applet requests with "getimg" and "getupdate". The peer replies with an image framed as
 * "img", a type line, a byte count and the bytes, or with "update", a mode byte, a byte count and
 * the payload. After each reply the applet asks for an update again, and tests read that request
 * before checking the applet's img, its size or its drawtext. Broken, truncated or closed input
 * must make the applet send "Stop".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ImageUpdaterTest  {

	AppletHost.Peer screen;
	ImageUpdater applet;

	/**
	 * The greeting is "ok", then the answer to the source, which is "ok" or a refusal text.
	 */
	void connect(String response) throws Exception  {
		screen = new AppletHost.Peer("ok", response);
		applet = AppletHost.host(new ImageUpdater(), "Port", screen.port(), "src", "main");
		assertEquals("src", screen.line());
		assertEquals("main", screen.line());
	}

	/**
	 * Encodes a black w×h image with only pixel (1,1) set, using ImageIO in the given format, and
	 * waits for the applet's next "getupdate".
	 */
	void sendImg(String type, int w, int h, int rgb) throws Exception  {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		im.setRGB(1, 1, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(im, type, bytes);
		screen.send("img");
		screen.send(type);
		screen.out.writeInt(bytes.size());
		bytes.writeTo(screen.out);
		screen.out.flush();
		assertEquals("getupdate", screen.line());
	}

	int pixel(int x, int y)  {
		// Masks off alpha so the result compares with 24-bit colours. img must hold a
		// BufferedImage, whichever decoder made it.
		return ((BufferedImage) applet.img).getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void showsPngThroughPngImageAndGifThroughToolkit() throws Exception  {
		connect("ok");
		assertEquals("getimg", screen.line());
		sendImg("png", 3, 2, 0x123456);
		assertEquals(new Dimension(3, 2), applet.getSize());
		assertEquals(0x123456, pixel(1, 1));
		// Pixel (2,1) was never set, so it stays black.
		assertEquals(0, pixel(2, 1));
		sendImg("gif", 5, 4, 0xFF0000);
		assertEquals(new Dimension(5, 4), applet.getSize());
		assertEquals(0xFF0000, pixel(1, 1));
		applet.stop();
	}

	/**
	 * Payload layout: colour count, the colours, then a pixel count for each colour, then x,y
	 * shorts for the pixels in colour order. Here (0,0) and (2,1) get the first colour and (3,2)
	 * the second. Mode 1 deflates the payload, and the byte count is the compressed size.
	 */
	void sendUpdate(int mode) throws Exception  {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream os = mode == 1 ? new DeflaterOutputStream(bytes) : bytes;
		DataOutputStream payload = new DataOutputStream(os);
		// The first colour includes the mode (0x00FF00 or 0x00FF01), so the second update visibly
		// changes pixels the first one painted.
		int[] colours = {0x00FF00 + mode, 0x0000FF};
		payload.writeInt(2);
		payload.writeInt(colours[0]);
		payload.writeInt(colours[1]);
		payload.writeInt(2);
		payload.writeInt(1);
		int[] xy = {0, 0, 2, 1, 3, 2};
		for (int v : xy)
			payload.writeShort(v);
		payload.close();
		screen.send("update");
		screen.out.writeByte(mode);
		screen.out.writeInt(bytes.size());
		bytes.writeTo(screen.out);
		screen.send("donothing");  //Rides right behind the update
		assertEquals("getupdate", screen.line());
		// The update and the donothing each draw their own "getupdate".
		assertEquals("getupdate", screen.line());
		assertEquals(colours[0], pixel(0, 0));
		assertEquals(colours[0], pixel(2, 1));
		assertEquals(colours[1], pixel(3, 2));
	}

	@Test
	public void paintsPlainAndZippedUpdatesAndPollsAgain() throws Exception  {
		connect("ok");
		assertEquals("getimg", screen.line());
		sendImg("png", 4, 4, 0);
		sendUpdate(0);
		sendUpdate(1);
		// Neither update lists (1,1), so it keeps the image's black.
		assertEquals(0, pixel(1, 1));
		applet.stop();
	}

	@Test
	public void brokenOrCutZippedUpdateStopsTheApplet() throws Exception  {
		for (int cut = 0; cut < 2; cut++)  {
			connect("ok");
			assertEquals("getimg", screen.line());
			sendImg("png", 4, 4, 0);
			screen.send("update");
			screen.out.writeByte(1);
			screen.out.writeInt(100);
			screen.out.writeShort(cut == 1 ? 0x789C : -1);  //A zlib header, or none
			screen.out.flush();
			if (cut == 1)  screen.socket.shutdownOutput();
			assertEquals("Stop", screen.line());
			// The flag is set by the applet's own thread, so the test polls before asserting.
			AppletHost.waitFor(() -> applet.updatedataavail);
			assertTrue(applet.updatedataavail);
		}
	}

	@Test
	public void brokenOrCutImageStopsTheApplet() throws Exception  {
		// "png" and "gif" announce and send 4 bytes that decode as no image. "cut" announces 100
		// bytes, sends 4 and closes.
		for (String type : new String[] {"png", "gif", "cut"})  {
			connect("ok");
			assertEquals("getimg", screen.line());
			screen.send("img");
			screen.send(type);
			screen.out.writeInt(type.equals("cut") ? 100 : 4);
			screen.out.writeBytes("junk");
			screen.out.flush();
			if (type.equals("cut"))  screen.socket.shutdownOutput();
			assertEquals("Stop", screen.line());
		}
	}

	@Test
	public void serverClosingTheConnectionStopsTheApplet() throws Exception  {
		connect("ok");
		assertEquals("getimg", screen.line());
		// The applet reads end of stream where it expects a reply.
		screen.socket.shutdownOutput();
		assertEquals("Stop", screen.line());
	}

	@Test
	public void refusedSourceGetsNoImage() throws Exception  {
		connect("Unknown source main");
		AppletHost.waitFor(() -> applet.drawtext.startsWith("Connection refused"));
		assertEquals("Connection refused: Unknown source main", applet.drawtext);
		// No bytes waiting means no "getimg" followed the refused handshake, at least by the time
		// of the check.
		assertEquals(0, screen.in.available());
	}

	@Test
	public void portThatIsNoNumberIsError1()  throws Exception  {
		// With no parameters, getParameter("Port") gives null, and the first status starts with
		// "Error 1".
		AppletHost.host(new ImageUpdater());
		assertTrue(AppletHost.statuses.get(0).startsWith("Error 1"));
	}
}
