/*
 * Displays a remote screen in an applet. init resolves the server address and port from
 * parameters, start opens the image socket and checks the greeting, and a background thread then
 * requests a source and the first image and loops reading server commands. An img command delivers
 * a whole encoded picture that becomes the off-screen image img. An update command delivers
 * changed pixels, grouped by color and optionally deflate-compressed, that are drawn onto img.
 * After each handled command the client sends getupdate, so the server answers one request with
 * one command.
 */
import com.sixlegs.image.png.PngImage;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
This class connects to the server and displays the graphics
received via that connection in an applet. The ActionImageUpdater class
extends this class adding the capability of sending mouse and keyboard events
back to the server.
*/
public class ImageUpdater extends Applet implements Runnable  {

	/**
	 * The reader thread. run loops only while this field still refers to the running thread, so
	 * stop ends the loop by setting it to null.
	 */
	private Thread    TcpTestThread;
	Socket            commSocket;
	BufferedOutputStream      out;
	BufferedInputStream       in;
	DataInputStream indata;
	String drawtext;
	protected InetAddress     address;
	protected int             port;
	/**
	 * Last failure code: 1 bad Port, 2 address lookup, 3 unknown host, 4 connect I/O, 5 close I/O,
	 * 6 refused by server. run returns at once unless it is 0.
	 */
	int error;
	Image img;

	protected 	String Source;

	/**
	 * Decoded update: colortable[i] is drawn at lentable[i] consecutive points of xdata and ydata,
	 * so those arrays are as long as the sum of lentable.
	 */
	Color[] colortable;
	int numcolors;
	int[] lentable;
	short[] xdata;
	short[] ydata;
	/**
	 * Set by the update readers when they finish, including on failure, so doUpdate does not wait
	 * for data that will not come.
	 */
	boolean updatedataavail = false;


	public ImageUpdater() {
	}

	public void init() {
			try  {
				// A missing or non-numeric Port parameter is fatal, unlike EventPort in the
				// subclass.
				port = Integer.decode(String.valueOf(getParameter("Port"))).intValue();
			}  catch  (NumberFormatException e)  {
				error = 1;
				showStatus("Error 1: Bad parameter \"port.\" Exiting.");
				destroy();
			}
		try  {
			String  host;
			// Without a Server parameter, the host that served the applet code is used.
			if ((host = getParameter("Server"))==null)
				address = InetAddress.getByName(getCodeBase().getHost());
			else  {
				address = InetAddress.getByName(host);
			}
			drawtext = address.toString();
			repaint();

		}  catch  (UnknownHostException e)  {
			error = 2;
			showStatus("Error 2: Unable to get host address. Exiting.");
			destroy();
		}
		Source = getParameter("src");
	}

	public void  start()  {
		error = 0;
		try  {
			drawtext = "Connecting...";
			repaint();
			commSocket = new Socket(address, port);
			out = new BufferedOutputStream(commSocket.getOutputStream());
			in = new BufferedInputStream(commSocket.getInputStream());
			indata = new DataInputStream(in);
			if (commSocket != null)  {
				drawtext = "Connected to " + address.getHostName() + "("+address.toString()+")" + " on port: " + port;
				repaint();
			} else  {
				drawtext = "Socket not connected!";
				repaint();
				stop();
			}
			// The server must greet with ok before the thread starts its requests; otherwise the
			// socket is closed and error 6 makes run return.
			String response = readResponse(indata);
			if (response.equalsIgnoreCase("ok") == false)  {
				error = 6;
				drawtext = "Connection refused: " + response;
				repaint();
				stop();
			}
		}  catch  (UnknownHostException e)  {
			error = 3;
			showStatus("Error 3: Unknown host: " + address.toString());
			stop();
		}  catch  (IOException e)  {
			error = 4;
			showStatus("Error 4: Socket I/O exception");
			stop();
		}
		// The thread is created only when the field is null, so after stop clears it a later start
		// creates a new one.
		if (TcpTestThread == null)  {
			TcpTestThread  =  new Thread(this, "TcpTest");
			TcpTestThread.start();
		}
	}

	public void  run()  {
		String command;

		if (error != 0)  {
			repaint();
			return;
		}
		Thread currTread = Thread.currentThread();

		drawtext = "Sending source request.";
		repaint();

		// Source comes from the src parameter; if that parameter is absent, the line sent is the
		// text null.
		writeCommand("src", out);
		writeCommand(Source, out);
		String response = readResponse(indata);
		if (response.equalsIgnoreCase("ok") == false)  {
			error = 6;
			drawtext = "Connection refused: " + response;
			repaint();
			return;
		}

		drawtext = "Getting initial image...";
		repaint();
		// drawtext is cleared right after the repaint request, so update stops clearing the screen
		// once images arrive.
		drawtext = null;
		writeCommand("getimg", out);
		while  (TcpTestThread == currTread)  {
			try {
				// readLine returns null at end of stream. Turning that into an exception sends a
				// closed connection down the same stop path as a read error.
				if ((command = indata.readLine()) == null)  throw new EOFException();
			}  catch  (IOException  e)  {
				showStatus("Error receiving command from server! Stopping.");
				// Stops only if this thread is still current, so a stop already started from the
				// applet side is not repeated.
				if (TcpTestThread == currTread)  stop();
				return;
			}
			if (command.equalsIgnoreCase("update"))  {
				doUpdate(img);
			}  else if (command.equalsIgnoreCase("img"))  {
				doImg(false);
			}  else if (command.equalsIgnoreCase("donothing"))  {
				writeCommand("getupdate", out);
			}  else
				showStatus("Server sent unrecognized command!");

		}
	}

	/**
	 * Update header: a mode byte and a length int. A length above 4 means a pixel payload follows,
	 * plain when mode is 0 and deflate-compressed otherwise, with len counting the compressed
	 * bytes. Any other length carries only a new color count.
	 */
	private void  doUpdate(Image im)  {
		int mode = 0;
		int len = 0;
		int off = 0;

		try {
			mode = indata.readByte();
			len = indata.readInt();
		}  catch  (IOException  e)  {
			showStatus("Error 5 in Run: " + e + ". Stopping");
			stop();
		}

		if (len > 4)  { //Get update data only if there is some to be had.
			updatedataavail = false;
	       if (mode == 0)
				getUpdateNoZip(indata);
			  else
				getUpdateZip(in, len);

			  // Both readers run on this thread and set the flag before returning, so the loop
			  // ends at its first check.
			  while (!updatedataavail)  {
				  try {Thread.currentThread().sleep(5);} catch (InterruptedException ie) {}
			  }
			  Graphics g = im.getGraphics();

			  off = 0;
			  // Points are stored color by color. With lentable {3, 1}, points 0 to 2 use
			  // colortable[0] and point 3 uses colortable[1], with off moving from 0 to 3. A line
			  // from a point to itself draws one pixel.
			  for (int i=0; i<numcolors; i++ )  {
				  g.setColor(colortable[i]);
				  for (int j=0; j<lentable[i]; j++)  {
					  g.drawLine(xdata[off+j],ydata[off+j],xdata[off+j],ydata[off+j]);
				  }
				  off += lentable[i];
			  }
			  repaint();
		}  else  {  //Handle change in number of colors
 			try {
				numcolors = indata.readInt();
			}  catch  (IOException  e)  {
				showStatus("Error 5 in doUpdate. " + e);
			}
		}
		// Requests the next command whatever the outcome, which keeps the one-request, one-command
		// exchange going.
		writeCommand("getupdate", out);
	}

	private void  doImg(boolean showit)  {
		Image im = getImg();
		if (showit)  {
			drawtext = "Processing image data...";
			repaint();
			drawtext = null;
		}
		int w,h;
		// Image decoding is asynchronous, so this polls every 5 ms until width and height are
		// known. It stops the applet if decoding failed or getImg returned null.
		while (true)  {
			try {
				Thread.currentThread().sleep(5);
			} catch (InterruptedException ie) {};
			if (im == null  ||  (checkImage(im, this) & ERROR) != 0)  {
				stop();
				return;
			}
			w = im.getWidth(this);
			h = im.getHeight(this);
			if (w != -1  &&  h != -1)  break;
		}
		// The decoded picture is copied into a fresh off-screen image that later updates draw on;
		// drawImage returns false until the copy is complete.
		img = createImage(w, h);
		while  (!img.getGraphics().drawImage(im, 0,0, this))  {
			try {
				Thread.currentThread().sleep(5);
			} catch (InterruptedException ie) {};
		}

		// The applet takes on the picture's size.
		resize(w, h);
	   	repaint();

		writeCommand("getupdate", out);
	}

	private Image getImg()  {
		Image im = null;
		try {
			// Image record: a type line, a byte count int, then that many bytes. Types beginning
			// with png are decoded through PngImage; any other type goes to the toolkit decoder.
			String type = String.valueOf(indata.readLine());
			type.toLowerCase();
			int size = indata.readInt();
			byte[] ibuf = new byte[size];
			indata.readFully(ibuf);

			if (type.regionMatches(0, "png", 0, 3))  {
				im = getPNG(ibuf,0, size);
			}  else  {
				im = Toolkit.getDefaultToolkit().createImage(ibuf, 0, size);
			}
		} catch  (IOException  e)  {
			showStatus("Error 5 in getImg(): " + e);
		}

		return im;
	}

	/**
	 * Returns null when PngImage rejects the data, which doImg treats as a failure and stops.
	 */
	private Image getPNG(byte[] data, int start, int len)  {
		Image im = null;
		BufferedInputStream theZipStream = null;

		theZipStream=new BufferedInputStream(new ByteArrayInputStream(data,start,len));

		PngImage theImage;
		try {
			theImage = new PngImage(theZipStream);
			im = Toolkit.getDefaultToolkit().createImage(theImage);

		}catch (Exception ex){
			showStatus("Applet: getPNG: "+ex.toString());
		}

		return im;
	}

	/**
	 * Plain payload: a numcolors int, that many RGB color ints, that many point counts, then an x
	 * and a y short for each point, in color order.
	 */
	private void  getUpdateNoZip(DataInputStream i)  {
		int samesize = 0;
		try {
			numcolors = i.readInt();
			colortable = new Color[numcolors];
			for (int j=0; j<numcolors; j++)  {
				colortable[j] = new Color(i.readInt());
			}
			lentable = new int[numcolors];
			for (int j=0; j<numcolors; j++)  {
				lentable[j] = i.readInt();
				samesize = samesize + lentable[j];
			}
			xdata = new short[samesize];
			ydata = new short[samesize];
			int off = 0;

			for (int j=0; j<numcolors; j++)  {
				for (int k=0; k<lentable[j]; k++)  {
					xdata[off+k] = i.readShort();
					ydata[off+k] = i.readShort();
				}
				off += lentable[j];
			}

		} catch (IOException e)  {
			showStatus("Error 5 in getUpdateNoZip: " + e);
		}
		updatedataavail = true;
	}

	private void  getUpdateZip(BufferedInputStream i, int len)  {
			int samesize = 0;
			int counter = 0;
			int bytesread = 0;
			int c = 0;
			Inflater decompresser = new Inflater();
			byte[] b = new byte[512];

			ByteArrayOutputStream theDecompressedStream = new ByteArrayOutputStream();
			DataInputStream indata = null;
			byte[] buf = new byte[512];
			try {
				int readnow;
				// Read until len compressed bytes have been read
				do {
					// Reads at most 512 bytes per step and never past len. When nothing is
					// available it asks for one byte, so read blocks instead of spinning. With len
					// 1200 and plenty available, the steps are 512, 512 and 176.
					bytesread = Math.min(i.available(), len - counter);
					if (bytesread >= buf.length)
						readnow = buf.length;
					else
						readnow = Math.max(bytesread, 1);  //Wait for at least one byte

					if (readnow != 0)  {
						System.err.println("Getting more deflated data.");
						if (i.read(buf, 0, readnow) < 0)  throw new EOFException();
						decompresser.setInput(buf, 0, readnow);
						// Drains the inflater in 512-byte pieces until it needs more input; a zero
						// result also ends the drain.
						while (!decompresser.needsInput() && !decompresser.needsDictionary())  {
							System.err.println("Inflating data.");
							c = decompresser.inflate(b);
							if (c == 0) break;
							theDecompressedStream.write(b, 0, c);
							theDecompressedStream.flush();
						}
					}
					counter += readnow;
				} while (counter < len);
				indata = new DataInputStream(new
									ByteArrayInputStream(theDecompressedStream.toByteArray()));
				b = null;
				buf = null;
				decompresser = null;
				theDecompressedStream = null;
				System.runFinalization();
			} catch (IOException e)  {
				System.err.println("Exception in getUpdateZip. " + e);
				stop();
				// The flag is set on failure too; otherwise doUpdate would keep waiting.
				updatedataavail = true;
				return;
			} catch (DataFormatException de)  {
				System.err.println("Exception in inflate in getUpdateZip. " + de);
				stop();
				updatedataavail = true;
				return;
			}

		// The inflated bytes use the same layout as the plain payload read by getUpdateNoZip.
		try {
			numcolors = indata.readInt();
			System.err.println("Numcolors = " + numcolors);
			colortable = new Color[numcolors];
			for (int j=0; j<numcolors; j++)  {
				colortable[j] = new Color(indata.readInt());
			}
			lentable = new int[numcolors];
			for (int j=0; j<numcolors; j++)  {
				lentable[j] = indata.readInt();
				samesize += lentable[j];
			}
			System.err.println("Updatesize = " + samesize);
			xdata = new short[samesize];
			ydata = new short[samesize];
			int off = 0;

			for (int j=0; j<numcolors; j++)  {
				for (int k=0; k<lentable[j]; k++)  {
					xdata[off+k] = indata.readShort();
					ydata[off+k] = indata.readShort();
				}
				off += lentable[j];
			}

		} catch (IOException e)  {
			showStatus("Error 5 in getUpdateZip: " + e);
		}
		updatedataavail = true;
	}

	/**
	 * Each command is one UTF-8 line ending in a newline. Returns false when the write or flush
	 * fails, so callers can react.
	 */
	protected boolean writeCommand(String command, OutputStream out) {
		boolean written = true;
		try {
			out.write((command+"\n").getBytes("UTF8"));
			out.flush();
		} catch (IOException io) {
			showStatus("Error 5 in writeCommand: " + io);
			written = false;
		}
			return written;
	}

    /**
     * Returns the next line. End of stream yields the text null and an I/O error yields an empty
     * string; neither equals ok.
     */
    protected String  readResponse(DataInputStream i)  {
        String    ret;
        try  {
        	ret = String.valueOf(i.readLine());
        } catch  (IOException e) {
        	ret = "";
        }
        return  ret;
    }

	public void  paint(Graphics g) {
		if (drawtext != null)  {
			g.drawString(drawtext, 10, 10);
		}
		//Plot initial image or the image resulting from successful update
		if (img != null) {
		// Spins until drawImage reports the whole image drawn.
		while (!g.drawImage(img, 0, 0, this)) { }
		}
	}

	public void update(Graphics g) {
		//Get rid of need to repaint screen back to gray (cls)
		if (drawtext != null) {
			super.update(g);
		} else {
			paint(g);
		}
	}

	/**
	 * Clearing TcpTestThread first ends the run loop at its next check. The server is told Stop
	 * before the streams close, and all references are dropped so a later start reconnects from
	 * scratch.
	 */
	public void  stop()  {
		TcpTestThread  =  null;
		try  {
			if  (commSocket != null)  {
				if (out != null)  {
					out.write("Stop\n".getBytes());
					out.flush();
					out.close();
				}
				if (in != null)  {
					in.close();
					indata.close();
				}
				commSocket.close();
			}
		}  catch  (IOException  e)  {
			error = 5;
			showStatus("Error5: Socket I/O Error/");
		}
		commSocket = null;
		out = null;
		in = null;
		indata = null;
		img = null;
		System.err.println("Exiting ImageUpdater.");
	}
}
// End of ImageUpdater Class
