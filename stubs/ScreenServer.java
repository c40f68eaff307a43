import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
Stand-in for the screen server that the applets are clients of. The real one
grabs a desktop and injects the input it is sent; this one's screen is an
image file, and the input is printed on standard output.

	java -cp target/classes ScreenServer PORT SOURCE IMAGE [zip]

It listens on this machine on PORT for screens (ImageUpdater) and on PORT+1
for mouse and key events (ActionImageUpdater), one thread a connection.
*/
public class ScreenServer implements Runnable  {

	static String source;
	static File image;
	static boolean zip;

	Socket socket;
	boolean events;
	DataInputStream in;
	DataOutputStream out;
	long modified;
	int width;
	int[] pixels;  //The screen as last sent

	public static void main(String[] args) throws IOException  {
		int port = Integer.parseInt(args[0]);
		source = args[1];
		image = new File(args[2]);
		zip = args.length > 3 && args[3].equals("zip");
		ServerSocket screens = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		ServerSocket events = new ServerSocket(port+1, 50, InetAddress.getLoopbackAddress());
		System.out.println("Serving " + image + " as " + source + " on ports " + port + " and " + (port+1));
		new Thread(() -> accept(events, true)).start();
		accept(screens, false);
	}

	static void accept(ServerSocket server, boolean events)  {
		try {
			while (true)
				new Thread(new ScreenServer(server.accept(), events)).start();
		}  catch  (IOException e)  {
			System.err.println("Accept failed: " + e);
		}
	}

	ScreenServer(Socket s, boolean ev) throws IOException  {
		socket = s;
		events = ev;
		in = new DataInputStream(s.getInputStream());
		out = new DataOutputStream(s.getOutputStream());
	}

	public void  run()  {
		try {
			writeLine("ok");
			String command = in.readLine();
			String src = in.readLine();
			if ("src".equals(command) && source.equals(src))  {
				writeLine("ok");
				while ((command = in.readLine()) != null  &&  !command.equals("Stop"))  {
					if (events)
						doEvent(command);
					else
						doScreen(command);
				}
			}  else
				writeLine("Unknown source " + src);
			socket.close();
		}  catch  (Exception e)  {
			System.err.println("Connection ended: " + e);
		}
	}

	void  doScreen(String command) throws IOException, InterruptedException  {
		if (command.equals("getimg"))  {
			sendImg();
			return;
		}  else if (!command.equals("getupdate"))  {
			System.out.println("Unknown command: " + command);
			return;
		}
		Map<Integer, List<Integer>> changed = new LinkedHashMap<>();  //Colour -> changed pixels
		if (image.lastModified() != modified)  {
			modified = image.lastModified();
			BufferedImage im = ImageIO.read(image);
			if (im.getWidth() != width  ||  im.getWidth() * im.getHeight() != pixels.length)  {
				sendImg();
				return;
			}
			int[] now = im.getRGB(0, 0, width, im.getHeight(), null, 0, width);
			for (int i = 0; i < now.length; i++)  {
				if (now[i] != pixels[i])
					changed.computeIfAbsent(now[i] & 0xFFFFFF, c -> new ArrayList<>()).add(i);
			}
			pixels = now;
		}
		if (changed.isEmpty())  {
			Thread.sleep(200);
			writeLine("donothing");
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream os = zip ? new DeflaterOutputStream(bytes) : bytes;
		DataOutputStream payload = new DataOutputStream(os);
		payload.writeInt(changed.size());
		for (int colour : changed.keySet())
			payload.writeInt(colour);
		int count = 0;
		for (List<Integer> at : changed.values())  {
			payload.writeInt(at.size());
			count += at.size();
		}
		for (List<Integer> at : changed.values())  {
			for (int i : at)  {
				payload.writeShort(i % width);
				payload.writeShort(i / width);
			}
		}
		payload.close();
		writeLine("update");
		out.writeByte(zip ? 1 : 0);
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
		System.out.println("Update: " + count + " pixels, " + changed.size() + " colours, mode " + (zip ? 1 : 0));
	}

	void  sendImg() throws IOException  {
		modified = image.lastModified();
		byte[] data = Files.readAllBytes(image.toPath());
		BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
		width = im.getWidth();
		pixels = im.getRGB(0, 0, width, im.getHeight(), null, 0, width);
		String name = image.getName().toLowerCase();
		writeLine("img");
		writeLine(name.substring(name.lastIndexOf('.') + 1));
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	void  doEvent(String command) throws IOException  {
		if (command.equals("MouseAction"))  {
			String press = readMouse();
			int n = in.readInt();
			for (int i = 0; i < n; i++)
				readMouse();
			System.out.println("MouseAction press " + press + ", " + n + " drags, release " + readMouse());
		}  else if (command.equals("KeyUp"))  {
			System.out.println(String.format("KeyUp vk 0x%02X mods %d", in.readInt(), in.readInt()));
		}  else if (command.equals("KeyType"))  {
			System.out.println("KeyType '" + in.readChar() + "' mods " + in.readInt());
		}  else  {
			writeLine("Unknown command " + command);
			return;
		}
		writeLine("ok");
	}

	String  readMouse() throws IOException  {
		return in.readInt() + "," + in.readInt() + " mods " + in.readInt();
	}

	void  writeLine(String line) throws IOException  {
		out.write((line + "\n").getBytes("UTF8"));
		out.flush();
	}
}
