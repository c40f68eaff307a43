/*
 * Runs an applet outside a browser and gives it scripted servers to connect to. host turns
 * name/value pairs into parameters, sets one proxy as both the stub and the context, and calls
 * init then start. Peer is a loopback server for a single connection: a background thread accepts,
 * opens the streams and sends the greeting, and line() joins that thread before reading, so a test
 * can read or write only after the applet has connected. waitFor lets tests poll state that the
 * applet's own threads change.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
Hosts an applet as an applet host does: in a Frame, with an AppletStub that
gives its parameters and an AppletContext that records its statuses.
*/
class AppletHost  {

	/**
	 * Static and cleared by every host call, so it holds only the statuses of the applet hosted
	 * most recently.
	 */
	static final List<String> statuses = new ArrayList<>();

	/**
	 * params alternate name and value, for example "Port", "5000". A name with no value throws at
	 * params[i+1]. An absent name gives null from getParameter.
	 */
	static <T extends Applet> T host(T applet, String... params) throws Exception  {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i+1]);
		statuses.clear();
		Object stub = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) ->  {
				switch (method.getName())  {
					case "getParameter": return map.get(args[0]);
					case "getCodeBase": return new URL("http://localhost/");
					case "getAppletContext": return proxy;
					case "showStatus": statuses.add((String) args[0]); return null;
					case "isActive": return true;
					default: return null;
				}
			});
		applet.setStub((AppletStub) stub);
		Frame frame = new Frame();
		frame.add(applet);
		// pack makes the frame and applet displayable without ever showing the frame.
		frame.pack();
		applet.init();
		applet.start();
		return applet;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException  {
		// Polls at most 200 times, 50 ms apart (about 10 seconds). On timeout it returns quietly,
		// so callers assert the condition afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	/** A scripted server on a loopback port: greets its one connection with the given lines. */
	static class Peer  {
		/**
		 * Port 0 lets the system pick a free port, which port() reports to the applet as a
		 * parameter.
		 */
		ServerSocket server = new ServerSocket(0);
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		Thread acceptor;

		Peer(String... greeting) throws IOException  {
			// If nothing connects within 10 seconds, accept throws on the acceptor thread, and
			// socket and the streams stay null.
			server.setSoTimeout(10000);
			acceptor = new Thread(() ->  {
				try  {
					socket = server.accept();
					// A 10-second read timeout makes a read for a line that never comes fail
					// instead of hang.
					socket.setSoTimeout(10000);
					in = new DataInputStream(socket.getInputStream());
					// Buffered: send flushes each line itself, but tests that write raw ints or
					// bytes through out must flush themselves.
					out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					for (String line : greeting)
						send(line);
				}  catch  (IOException e)  {
					throw new RuntimeException(e);
				}
			});
			acceptor.start();
		}

		String port()  {
			return String.valueOf(server.getLocalPort());
		}

		void send(String line) throws IOException  {
			out.writeBytes(line + "\n");
			out.flush();
		}

		String line() throws Exception  {
			// Waits for accept and the greeting so that in is set. Once the thread has finished,
			// later calls return at once.
			acceptor.join();
			return in.readLine();
		}
	}
}
