/*
 * Adds an event channel to the screen viewer: on start it opens a second socket to the server,
 * runs a line-based handshake and registers itself for mouse, key and focus events. A press, the
 * drags that follow it and the release are buffered and sent together as one MouseAction record
 * when the button goes up. Key releases are sent as KeyUp or KeyType records. After each record
 * the client waits for an ok line; a failed write or a reply other than ok closes the channel. The
 * Connected flag decides whether the next event is sent or a reconnect is tried first.
 */
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
This class extends the ImageUpdater class adding the ability to
send keyboard and mouse actions to the server.

The server listens for network connections on 2 ports: One for screen
grabs (port) and one for keyboard and mouse events (EventPort, by default
port+1). This class writes the keyboard and mouse events.

The ImageUpdater class contains the screen grab code.
*/
public class ActionImageUpdater extends ImageUpdater implements MouseListener,
															MouseMotionListener,
	                                                        KeyListener,
															FocusListener {

	protected Socket  eventSocket;
	protected  int    eventPort;
	/**
	 * Seconds used as the read timeout of the event socket; start replaces it from the Timeout
	 * parameter, with 0 or a bad value giving 60.
	 */
	protected  int    Timeout  =  60;
	/**
	 * True only after both handshake replies were ok. CloseConnection resets it, and the event
	 * handlers use it to choose between sending and reconnecting.
	 */
	protected  boolean Connected  =  false;

	/**
	 * eventout and dataeventout both wrap the same socket output stream. writeCommand flushes
	 * eventout before any numeric field goes through dataeventout, so the bytes reach the socket
	 * in call order.
	 */
	protected  BufferedOutputStream eventout;
	protected DataOutputStream dataeventout;
	protected DataInputStream dataeventin;
    /**
     * The press event and up to 512 drag events of the current gesture; mousePressed resets them
     * and mouseReleased sends them.
     */
    protected MouseEvent downinfo;
	protected MouseEvent[] draginfo;
	protected int dragevents;
	protected VKConvert KeyConverter;

	public ActionImageUpdater() {
		super();
		KeyConverter  =  new VKConvert();
	}

	public  void  start()  {
		super.start();
		try {
			// A missing parameter becomes the text null, which Integer.decode rejects, so the
			// default port+1 is used; for example, a Port of 5900 gives an event port of 5901.
			eventPort  =  Integer.decode(String.valueOf(getParameter("EventPort"))).intValue();
		}  catch  (NumberFormatException  e)  {
			eventPort  =  port+1;
		}
		if (eventPort == 0)
			eventPort  =  port+1;

		try {
			Timeout  =  Integer.decode(String.valueOf(getParameter("Timeout"))).intValue();
		}  catch  (NumberFormatException  e)  {
			Timeout  =  60;
		}
		if (Timeout == 0)
			Timeout  =  60;

		// The connection is tried before the listeners are added. If it fails, the applet still
		// runs view-only and each later event tries again.
		EstablishConnection();
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		addFocusListener(this);
		requestFocus();
	}

	protected boolean EstablishConnection()  {
		String           response;
		try {
			System.err.println("Trying to connect...");
			eventSocket = new Socket(address, eventPort);
			if (eventSocket != null)  {
				// setSoTimeout takes milliseconds, so the default 60 becomes 60000; a read that
				// runs longer throws InterruptedIOException inside readResponse.
				eventSocket.setSoTimeout(Timeout * 1000); //set receive time out to Timeout seconds
				eventout = new BufferedOutputStream(eventSocket.getOutputStream());
				dataeventout = new DataOutputStream(eventSocket.getOutputStream());
				dataeventin = new DataInputStream(eventSocket.getInputStream());
			}
		} catch (UnknownHostException e)  {
			showStatus("Unknown host: " + address.toString());
			stop();
		} catch (IOException e) {
			showStatus("Unable to start establish connection for events.");
		}
		if (eventSocket != null)  {
			// Handshake: the server greets with ok, the client names its source with a src line
			// followed by Source, and a second ok enables interactive mode. A reply other than ok
			// at either step closes the socket and leaves Connected false.
			response = readResponse(dataeventin);
			if (response.equalsIgnoreCase("ok") == true)  {
				writeCommand("src", eventout);
				writeCommand(Source, eventout);
				response = readResponse(dataeventin);
			}

			if (response.equalsIgnoreCase("ok") == true )  {
				Connected = true;
				showStatus("Interactive mode.");
			} else  {
				CloseConnection();
				showStatus("View only mode: " + response);
			}
		} else
			showStatus("View only mode: No response from server.");

		return Connected;
	}

    public void mousePressed(MouseEvent e) {
    	// A new gesture starts here; the drag buffer is replaced, so events from an earlier
    	// gesture are not resent.
    	dragevents  =  0;
    	draginfo  =  new MouseEvent[512];
    	downinfo = e;
		e.consume();
    }

    public void  mouseClicked(MouseEvent e)  {
    }

    public void  mouseEntered(MouseEvent e)  {
    }

    public void  mouseExited(MouseEvent e)  {
    }

    public void  mouseDragged(MouseEvent e)  {
    	// Drags past the 512th are dropped, but the release point is still sent.
    	if  (dragevents < draginfo.length)  {
    		draginfo[dragevents] = e;
    		dragevents++;
    	}
		e.consume();
    }

    public void  mouseReleased(MouseEvent e)  {
        String    response;
    	System.err.println("Entering mouseReleased.");
		if (Connected)  {
			boolean EventsSent = true;
			// Record layout: the MouseAction line, then x, y and modifier ints for the press, an
			// int count of drags, that many x/y/modifier triples, and finally the release triple.
			// With 2 drags this is 3 + 1 + 6 + 3 = 13 ints after the line.
			EventsSent = writeCommand("MouseAction", eventout);
			if (EventsSent) {
				EventsSent = writeMouseEvent(downinfo);
				try{
					dataeventout.writeInt(dragevents);
				}
				catch(IOException ea) {
				}
				// EventsSent keeps only the result of the last write, so the release write decides
				// whether the gesture counts as sent.
				for(int i = 0; i < dragevents; i++) {
					EventsSent = writeMouseEvent(draginfo[i]);
				}
				EventsSent = writeMouseEvent(e);
			}

			if (EventsSent)  {
				e.consume();
				response = readResponse(dataeventin);
				if (response.equalsIgnoreCase("ok") == false) {
					CloseConnection();
				}
			} else  {
				// After a failed write the handler reconnects and, if that works, resends the
				// whole gesture by calling itself; the press and drags are still held in downinfo
				// and draginfo.
				CloseConnection();
				EstablishConnection();
				if (Connected)  {
					mouseReleased(e);
				} else
					e.consume();
			}
		} else  {
			// When not connected, each release first tries a fresh handshake, so the channel can
			// recover without restarting the applet.
			EstablishConnection();
			if (Connected)  {
				mouseReleased(e);
			} else
				e.consume();
		}
    }

    public void  keyPressed(KeyEvent e)  {
	}

    public void  keyReleased(KeyEvent e)  {
        String    response;
    	boolean   EventsSent = true;

		if (Connected)  {
			// Keys with no character, such as arrows, are sent as KeyUp with the code
			// KeyConverter.getWinVK returns. Keys that produce a character are sent as KeyType
			// with that char. Only releases are sent.
			if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED)  {
				EventsSent = writeCommand("KeyUp", eventout);
				if (EventsSent)  {
					EventsSent = writeKeyEvent(e);
				}
			} else  {
				EventsSent = writeCommand("KeyType", eventout);
				if (EventsSent)  {
					EventsSent = writeKeyChar(e);
				}
			}

			if (EventsSent)  {
				e.consume();
				response = readResponse(dataeventin);
				if (response.equalsIgnoreCase("ok") == false) {
					CloseConnection();
				}
			} else  {
				CloseConnection();
				EstablishConnection();
				if (Connected)  {
					keyReleased(e);
				} else
					e.consume();
			}
		} else  {
			EstablishConnection();
			if (Connected)  {
				keyReleased(e);
			} else
				e.consume();
		}
    }

    public void  mouseMoved(MouseEvent e)  {
		return;
    }

    public void  keyTyped(KeyEvent e)  {
		return;
    }

	/**
	 * Writes x, y and the modifiers as three big-endian ints and flushes; returns false if any
	 * write fails.
	 */
	private boolean writeMouseEvent(MouseEvent event)  {
		boolean EventWritten = true;

		try  {
			dataeventout.writeInt(event.getX());
			dataeventout.writeInt(event.getY());
			dataeventout.writeInt(event.getModifiers());
			dataeventout.flush();
		} catch  (IOException io)  {
			showStatus("Error sending mouse event. " + io);
			EventWritten = false;
		}

		return  EventWritten;
	}

	/**
	 * Sends the char as a two-byte value followed by the modifiers int.
	 */
	private boolean writeKeyChar(KeyEvent event)  {
		boolean EventWritten = true;

		try  {
			dataeventout.writeChar(event.getKeyChar());
			dataeventout.writeInt(event.getModifiers());
			dataeventout.flush();
		} catch  (SocketException sex)  {
			CloseConnection();
			System.err.println("Socket Error in writeKeyChar: " + sex);
		} catch  (IOException io)  {
			showStatus("Error sending key char. " + io);
			EventWritten = false;
		}

		return  EventWritten;
	}

	private boolean writeKeyEvent(KeyEvent event)  {
		boolean EventWritten = true;

		try  {
			dataeventout.writeInt(KeyConverter.getWinVK(event.getKeyCode()));
			dataeventout.writeInt(event.getModifiers());
			dataeventout.flush();
		} catch  (SocketException sex)  {
			CloseConnection();
			System.err.println("Socket Error in writeKeyEvent: " + sex);
		} catch  (IOException io)  {
			showStatus("Error sending key event. " + io);
			EventWritten = false;
		}

		return  EventWritten;
	}

    /**
     * Overrides the base reader. A read timeout closes the event channel so the next event
     * reconnects; other I/O errors yield an empty reply, which callers treat as not ok.
     */
    protected String  readResponse(DataInputStream i)  {
        String    ret;
        try {
        	ret = String.valueOf(i.readLine());
        } catch  (InterruptedIOException tout)  {
            CloseConnection();
            Connected = false;
            ret = "";
        } catch  (IOException e) {
        	ret = "";
        }
        return  ret;
    }

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		requestFocus();  //Keep this applet always in focus.
	}

	/**
	 * Tells the server Stop on the event channel before closing it, and unregisters the listeners
	 * so no event reaches a closed stream. Then it stops the image channel.
	 */
	public void  stop()  {
 		if (Connected)  {
			writeCommand("Stop", eventout);
			CloseConnection();
		}
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeKeyListener(this);
		removeFocusListener(this);
		super.stop();
	}

	/**
	 * Closing runs only when a socket was opened. Close errors are ignored, and Connected is
	 * cleared in every case.
	 */
	protected void CloseConnection() {
		try {
			if  (eventSocket != null)  {
				eventout.close();
				dataeventout.close();
				dataeventin.close();
				eventSocket.close();
			}
		} catch (IOException e) {}

		Connected = false;
	}
}
// End of ActionImageUpdater Class
