/*
 * A Swing applet that joins a server-managed chat group over UDP text commands, then builds Java
 * Media Framework RTP receive and send sessions from the stream list the server returns, and shows
 * a member table of replies and hails. init reads applet parameters and two page fields through
 * JSObject, builds the button and player panels, sends "join", and passes the reply to
 * processStreamList; a NotifyHandler thread later passes each server notification through the same
 * synchronized method. That method keeps the shared receivers, senders, auxiliary port vectors,
 * jpgRecvPorts, externalIp and senderAt in step with the list. Side streams go to spawned
 * processes or to page JavaScript functions instead of JMF. start initializes receivers and starts
 * every sender but the local one, which only ToggleAudio starts; destroy leaves the group, closes
 * every session and stops the notify thread by closing its socket.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.Codec;
import javax.media.Control;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.Owned;
import javax.media.Player;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.UnsupportedPlugInException;
import javax.media.control.BufferControl;
import javax.media.control.QualityControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.media.rtp.event.TimeoutEvent;
import javax.media.rtp.rtcp.SourceDescription;
import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import netscape.javascript.JSObject;

public class Chata extends JApplet {
    /**
     * One RTPReceiver per plain "recv" entry, keyed by originator IP and port. processStreamList
     * adds to it and prunes it, start initializes entries whose manager is still null, and destroy
     * closes and empties it.
     */
    Vector<RTPReceiver> receivers = new Vector<RTPReceiver>();
    /**
     * One RTPSender per plain "send" entry; senderAt holds the index of the local one, which
     * start() skips and ToggleAudio starts and stops.
     */
    Vector<RTPSender>   senders = new Vector<RTPSender>();

    /* Jpeg receive encapsulation requires a separate port for each jpeg stream. */
    Vector<Integer> auxRecvPorts = new Vector<Integer>();
    /**
     * Same one-per-port rule on the sending side: processStreamList skips a flagged "send" entry
     * whose port is already in this vector, so an external transmitter is spawned once per port.
     */
    Vector<Integer> auxSendPorts = new Vector<Integer>();

    JPanel panel = null;
    JPanel videoPanel = null;
    JPanel memberPanel = null;
	JPanel buttonPanel = null;
    String server = null;
    String serverIp = null;
    String group = null;
    String user = null;
    String vidFormat = null;
    String mediaFile = null;
    String mediaFile2 = null;
    float jpegQuality = 0.5f;
    /**
     * Read from the "flags" parameter. Its low three bits choose the extra button panel in init (3
     * gives video buttons, 5 gives screen buttons), and bit 0 is sent in the "join" command.
     */
    int flags = 0;
    /**
     * Our own reply state, sent whole with each "u" command: bits 0-1 hold the reply (1 yes, 2 no,
     * 0 none) and bit 2 the hail; it starts at 0 for every applet instance.
     */
    int userFlags = 0;
    /**
     * Server port for every command. join, open and close are sent from local port cmdPort-1,
     * while leave, dump and u are sent from local port cmdPort itself.
     */
    int cmdPort = 40000;
    /**
     * Local UDP port where NotifyHandler listens; primePort sends to the server at this same port
     * number before each command and each list pass.
     */
    int nfyPort = 40001;
    /**
     * Button states are 0 or 1: the video and recording buttons flip them on click, and
     * screenButtonState goes to 1 when a relay opens and back to 0 in resetSendScreenBtn.
     */
    int videoButtonState = 0;
    int recordingButtonState = 0;
    int screenButtonState = 0;
    int audioButtonState = 0;
    /**
     * Bits from the "spawnflags" parameter that pick how auxiliary streams are handled:
     * (spawnFlags & 5) == 1 spawns the external transmitter, (spawnFlags & 6) == 2 the external
     * receiver, and bit 2 sets the mode argument passed to the page transmitter functions.
     */
    int spawnFlags = 0;
    /**
     * Writer to the screen recorder's standard input, set by CommandThread.run; StopScreenOnThread
     * writes "q" through it and then clears it.
     */
    PrintWriter screenRecorderPW = null;
    Process proc = null;
    CommandThread c;
    /**
     * Nonzero while a screen recorder has been spawned for a relay port; destroy stops the
     * recorder only when it is set, and resetSendScreenBtn sends "close" for it.
     */
    int screenRecorderPort = 0;
    /**
     * JPEG receive port per channel number 0-31, -1 meaning none yet; processStreamList fills it
     * and the receive channel combo reads it to start an image fetch.
     */
    int jpgRecvPorts[] = new int[32];
    /**
     * -1 until a channel is picked in recvChannelCB, so no image fetch starts on a list pass
     * before the user chooses.
     */
    int recvChannel = -1;
    /**
     * Channel 1-9 from the send combo; Send Screen shifts it into the open flags, so channel 2
     * gives 2 << 2 | 1 = 9.
     */
    int sendChannel = 1;
    JComboBox recvChannelCB;
    JButton sendScreenBtn;
    NotifyHandler nfyHandler = null;
    InetAddress localAddress = null;
    /**
     * Set by an "addr" entry, or else by the first "send" entry's IP. initSession binds to the
     * local address equal to it, and a receiver whose originator equals it is our own stream
     * played back, which gets muted.
     */
    String externalIp = null;
    JScrollPane scroller = null;
    JScrollPane memberScroller = null;
    
    /* Member button icons */
    static ImageIcon iconYes = createAppletImageIcon("yes.gif", "Yes Response");
    /**
     * Loaded once when the class loads; createAppletImageIcon returns null when the resource
     * cannot be read, and that null is what the buttons and member rows then hold.
     */
    static ImageIcon iconNo = createAppletImageIcon("no.gif", "No Response");
    static ImageIcon iconHand = createAppletImageIcon("hand.gif", "Hail Speaker");
    static ImageIcon iconNone = createAppletImageIcon("none.gif", "Nil Response");

    /* Member display definition */
    MemberModel model = null;

    /* Flags */
    static Boolean debug = false;
    static Boolean debugms20 = false;
    int debugSleep = 0;
    
    /* states */
    
    static Boolean audClicked = false;
    /**
     * Audio states shared by the three button listeners and ToggleAudio: audLocked follows the
     * checkbox, audPressed the last pressed state seen, and audStarted whether the local sender
     * runs. stop() resets the first two.
     */
    static Boolean audLocked = false;
    static Boolean audPressed = false;
    static Boolean audStarted = false;

    JLabel audLbl = new JLabel("Click to lock audio");
    JCheckBox audCb = new JCheckBox();
    JButton sendAudioBtn;
    /**
     * -1 means no plain "send" entry has been seen yet; ToggleAudio then only reports that the
     * local sender is missing.
     */
    int senderAt = -1;
    long audioBtnTimer = 0;
    /**
     * Bit 0 is set on mouse press and bit 1 on mouse exit; both together while audio runs mean the
     * button was pressed and dragged off, which stops audio.
     */
    int mousebit = 0;
    
    /**
     * The window playing back our own stream, remembered so ToggleAudio can close it when the
     * local sender stops.
     */
    RTPReceiver.PlayerWindow myPlayerWindow;
    /**
     * Set by ToggleAudio after it closes our own window, so the Bye event caused by stopping the
     * sender is skipped once instead of closing another window.
     */
    Boolean isMyPlayer = false;
    long mySSRC = 0;

    /**
     * Order matters here: makeRecordingBtns must create recvChannelCB before the first
     * processStreamList call uses it, and NotifyHandler is created after joinGroup, so the join's
     * primePort call uses a temporary socket on nfyPort rather than the handler's socket.
     */
    public void init() {
    	System.err.println("Chata version 0.1.0e");
    	System.err.println("caching???");
    	System.err.println("audStarted=" + audStarted + " audLocked = " + audLocked);

    	ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        Integer intObj = null;
        // The width, height, spawnflags, flags and jpegquality parameters must be present and
        // numeric, since valueOf throws on a null or non-numeric string and these calls are not
        // inside a try.
        intObj = Integer.valueOf(getParameter("width"));
        int w = (intObj != null) ? intObj.intValue() : 0;
        intObj = Integer.valueOf(getParameter("height"));
        int h = (intObj != null) ? intObj.intValue() : 0;
        // The debug parameter must be present; any value other than "true" leaves debug off.
        if (getParameter("debug").equals("true")) {
        	debug = true;
        	System.err.println("debug set to true.");
        } else {
        	System.err.println("debug parameter was " + getParameter("debug") + ".");
        }
        
        // debug tests
        try {
        	// Inside a try, so a missing or non-numeric debugsleep only prints a trace and leaves
        	// debugSleep at 0, the delay ToggleAudio sleeps before stopping audio.
        	String dbg = getParameter("debugsleep");
            System.err.println("debugsleep is " + dbg);
            intObj = Integer.valueOf(dbg);
            debugSleep = (intObj != null) ? intObj.intValue() : 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        	// -1 marks each of the 32 channels as having no JPEG port until a flagged "recv" entry
        	// supplies one.
        	for (int i = 0; i < 32; i++) {
        		jpgRecvPorts[i] = -1;
            }

		ToolTipManager.sharedInstance().setInitialDelay(0);

		//
        // main applet components
		//
		Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        // videoPanel holds video players
        videoPanel = new JPanel();
        // The video area takes the applet height less 120 pixels; with height 600 it is asked for
        // 480.
        videoPanel.setPreferredSize(new Dimension(w, h - 120));


		// memberPanel holds members buttons
		JPanel memberPanel = new JPanel();
		memberPanel.setLayout(new BorderLayout());
		memberPanel.setPreferredSize(new Dimension(225, 790));
        contentPane.add(memberPanel, BorderLayout.WEST);

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setBackground(new Color(0xcad6d5));
        buttonPanel.setPreferredSize(new Dimension(225, 110));
        buttonPanel.setOpaque(true);
        memberPanel.add(buttonPanel, BorderLayout.NORTH);
        
        JPanel audBtnPnl = makeAudioBtns();
        buttonPanel.add(audBtnPnl, BorderLayout.NORTH);
		
		// determine if screen recording and/or video required
		intObj = Integer.valueOf(getParameter("spawnflags"));
    	spawnFlags = (intObj != null) ? intObj.intValue() : 0;
		// determine permissions for send video, record video, and send user response
		intObj = Integer.valueOf(getParameter("flags"));
		flags = (intObj != null) ? intObj.intValue() : 0;
		System.err.println("flags =" + flags + ", spawnFlags = " + spawnFlags + ", debugSleep = " + debugSleep);
		// Only the low three bits count: flags 11 gives 11 & 7 = 3 and the video buttons, flags 13
		// gives 5 and the screen buttons, and any other value adds neither panel.
		if ((flags & 7) == 3){
			JPanel videoButtons = makeVideoBtns();
			buttonPanel.add(videoButtons, BorderLayout.WEST);
		}
		else if ((flags & 7) == 5){
			JPanel screenButtons = makeScreenRecordBtns();
			buttonPanel.add(screenButtons, BorderLayout.WEST);
		}
		
		// Recording and user reply buttons are built for every flags value.
		JPanel recordingButtons = makeRecordingBtns();
		JPanel userButtons = makeUserBtns();
		buttonPanel.add(userButtons, BorderLayout.SOUTH);
		
		buttonPanel.add(recordingButtons, BorderLayout.EAST);

        // Player and Member Panels and Scroller
		this.panel = new JPanel();
		// This panel holds the audio-only player windows; their add and close code sets its
		// preferred height from the window count so the scroller grows.
		this.panel.setBackground(new Color(0xcad6d5));
		this.panel.setOpaque(true);
		scroller = new JScrollPane(this.panel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroller.setPreferredSize(new Dimension(225, 120));
        scroller.revalidate();

        memberPanel.add(scroller, BorderLayout.SOUTH);

        model = new MemberModel();
		// The Name column's tooltip adds the row's IP from element 2 of the raw row, which
		// getValueAt never returns for a visible column.
		final JTable memberTable = new JTable(model) {
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				int realColumnIndex = convertColumnIndexToModel(colIndex);

				if (realColumnIndex == 0) { // Name column

					MemberModel model = (MemberModel) getModel();
					String name = (String) model.getValueAt(rowIndex, 0);
					Object data[] = model.data.elementAt(rowIndex);
					// data[2] is the user's ip address
					tip = name + " at " + data[2];
				} else { // another column
					// You can omit this part if you know you don't
					// have any renderers that supply their own tool
					// tips.
					tip = super.getToolTipText(e);
				}
				return tip;
			}

			// Repaints the whole table on each model change, so the icon cells redraw after
			// updateData replaces every row.
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				repaint();
			}
		};

		memberTable.setBackground(new Color(0xcad6d5));
		memberTable.setOpaque(true);
		memberTable.setRowHeight(26);
		
		// set column widths
		for (int column_index = 0; column_index < 3; column_index++) {
			// Three model columns: Name gets 100 pixels, Reply and Hail 35 each.
			TableColumn column = memberTable.getColumnModel().getColumn(
					column_index);
			column.setPreferredWidth(column_index == 0 ? 100 : 35);
		}

		memberScroller = new JScrollPane(memberTable,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		memberScroller.setPreferredSize(new Dimension(225, 560));
		memberScroller.setBackground(new Color(0xcad6d5));
		memberScroller.setOpaque(true);
		memberScroller.revalidate();
        
        memberPanel.add(memberScroller, BorderLayout.WEST);

        contentPane.setVisible(true);
        contentPane.validate();

        server = getParameter("chatserver");
        try {
            // serverIp is what the external and page transmitters are told to send to; it stays
            // null when the name does not resolve.
            serverIp = InetAddress.getByName(server).getHostAddress();
        } catch (UnknownHostException ex) {
            System.err.println("Cannot resolve server name");
        }
		// The chat group name is the chatgroup parameter concatenated
		// with the session id taken from the page.
        group = getParameter("chatgroup");
        vidFormat = getParameter("format");
        JSObject win;
        JSObject doc;
        JSObject elem;
        Object args[];
        String mySid = null;
        
        // Reads the value of two page elements through the JSObject bridge; any failure, such as a
        // missing element, leaves both the screen name and the session id empty.
        try {
        	win = JSObject.getWindow(this);
        	doc = (JSObject) win.getMember("document");
        	args = new String[1];
        	args[0] = "ctl00_bodyContentPlaceHolder_ScreenName"; // snote: make sure this stays updated
        	elem = (JSObject) doc.call("getElementById", args); 
			user = elem.getMember("value").toString();
			args[0] = "ctl00_bodyContentPlaceHolder_SessionId"; // snote: make sure this stays updated
			elem = (JSObject) doc.call("getElementById", args); 
			mySid = elem.getMember("value").toString();
		}
		catch (Exception e) {
			user = null;
			mySid = null;
		}
		if (user == null) user = "";
		if (mySid == null) mySid = "";
		System.err.println("snote user is ***" + user + "***");
		System.err.println("snote sId is ***" + mySid + "***");
        
        // The session id is appended straight onto the chatgroup parameter, so group "room" and id
        // "42" join "room42", and an empty id joins "room".
        group = group + mySid;
        mediaFile = getParameter("file");
        // Without a file parameter the local sender captures from the default sound device.
        if ((mediaFile == null) || (mediaFile.equals(""))) {
            mediaFile = "dsound://";
        }
        mediaFile2 = getParameter("file2");
        if ((mediaFile2 == null) || (mediaFile2.equals(""))) {
            // Without a file2 parameter the side streams use a 640 by 480 screen region.
            mediaFile2 = "screen://0,0,640,480/.5";
        }
        Float fltObj = null;
        fltObj = Float.valueOf(getParameter("jpegquality"));
        jpegQuality = (fltObj != null) ? fltObj.floatValue() : 0.5f;
        System.err.println("jpegQuality is " + jpegQuality);
        // A registration failure is only logged; createProcessor still puts its own
        // SilenceSuppression instance in the audio codec chain.
        if (!registerSilenceSuppression()) {
            System.err.println("SilenceSuppression registration failed.");
        }
        
        // Determine the local address to use for this session.
        // If the default local address is a 192.168.* address, take another
        // address of this host outside 192.168.* instead, if there is one.
        try {
	       	// The address chosen here binds every command channel; if the lookup fails it stays
	       	// null, and InetSocketAddress then binds to the wildcard address.
	       	localAddress = InetAddress.getLocalHost();
	       	if (localAddress.getHostAddress().startsWith("192.168.")){
	    	    InetAddress allAddresses[] = InetAddress.getAllByName(localAddress.getHostName());
	    	    int choice = -1;
	    	    for (int i = 0; i < allAddresses.length; i++){
	    	    	if (!allAddresses[i].getHostAddress().startsWith("192.168")){
		    			// This is the one
	    	    		choice = i;
	    	    		break;
	    	    	}
	    	    }
	    	    if (choice != -1) {
	    	    	// allAddresses[choice] is the address we'll use for our local address
	    	    	localAddress = allAddresses[choice];
	    	    }
	    	    
	    	}
    	}catch (UnknownHostException ex) {
            System.err.println("Cannot resolve local hostname");
        };
		// flags & 1 is sent as the join flag. A null reply leaves no sessions and paints the panel
		// red, but the notify handler below is still started.
		String streamList = joinGroup(server, group, flags & 1, user);
        if (streamList != null) {
            processStreamList(streamList, mediaFile, mediaFile2, false);
        } else {
			panel.setBackground(Color.RED);
        }
        /* start a notify handler */
        nfyHandler = new NotifyHandler(nfyPort);
        // A daemon thread, so it cannot keep the JVM alive on its own.
        nfyHandler.setDaemon(true);
        // nfySocket is null when the constructor could not bind nfyPort, and the thread is then
        // never started.
        if (nfyHandler.nfySocket != null) {
        	nfyHandler.start();
        } else {
        	System.err.println("Notify Handler NOT started.");
        }
        return;
    }

	/**
	 * Reads the resource with a single read into a 75000-byte buffer and decodes the image from
	 * that buffer; a missing resource or a read of no bytes logs a message and returns a null
	 * icon.
	 */
	protected static ImageIcon createAppletImageIcon(String path, String description) {
		int MAX_IMAGE_SIZE = 75000; //Change this to the size of
									// your biggest image, in bytes.
		int count = 0;
		// If the resource is not found, the stream wraps null, read throws an IOException, count
		// stays 0 and the method returns null.
		BufferedInputStream imgStream = 
			new BufferedInputStream(Chata.class.getResourceAsStream(path));
	    if (imgStream != null) {
		byte buf[] = new byte[MAX_IMAGE_SIZE];
		try {
			count = imgStream.read(buf);
		} catch (IOException ieo) {
			System.err.println("createAppletImage: Couldn't read stream from file: "
					+ path);
		}
	
		try {
			imgStream.close();
		} catch (IOException ieo) {
			System.err.println("createAppletImage: Can't close file " + path);
		}
	
		if (count <= 0) {
			System.err.println("createAppletImage: Empty file: " + path);
			return null;
		} else
			return new ImageIcon(Toolkit.getDefaultToolkit()
					.createImage(buf), description);
	    } else {
	    	System.err.println("createAppletImage: Couldn't find file: " + path);
	    	return null;
	    }
	}


    /**
     * Receivers built from init's list are only initialized here, since init calls
     * processStreamList with instant false; receivers made from notifications were initialized
     * already and are skipped because their manager is set.
     */
    public void start() {
        int i;
        for (i = 0; i < receivers.size(); i++) {
            if (receivers.elementAt(i).mgr == null) { // not yet, nor by a notification or an earlier start()
            	receivers.elementAt(i).initialize();
            }
        }
        for (i = 0; i < senders.size(); i++) {
			if (i != senderAt) { // we don't start the local sender
				senders.elementAt(i).start();
			}
        }
		String msg = "Initialized " + receivers.size() + " receivers and started ";
		// The count leaves out the local sender when there is one: three senders with senderAt 0
		// log 2 started.
		int nStarted = (senderAt == -1) ? senders.size() : senders.size() - 1;
		msg += nStarted + " senders";
		System.err.println(msg);
    }

    /**
     * Stops the screen recorder first, so its thread can still send "close" for the relay, then
     * leaves the group, closes every receiver and sender, and ends the notify thread.
     */
    public void destroy() {
        System.err.println("destroy() called");
        if (screenRecorderPort != 0) {
            StopScreenOnThread();
        }
        // quitGroup binds local port cmdPort, so it does not clash with the cmdPort-1 channel that
        // joinGroup and the relay commands use.
        quitGroup(server, group);
        while (receivers.size() > 0) {
            RTPReceiver r = receivers.elementAt(0);
            r.close();
            receivers.removeElement(r);
        }
        while (senders.size() > 0) {
            RTPSender s = senders.elementAt(0);
            s.stop();
            senders.removeElement(s);
        }
        // The flag alone does not wake the thread, which blocks in receive; closing the socket
        // makes receive throw and the handler return.
        nfyHandler.stop = true;
        if (nfyHandler.nfySocket != null) {
			nfyHandler.nfySocket.close();
        }
        try {
			// Gives the notify thread and the players half a second to wind down before the applet
			// is gone.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			System.err.println("Interrupted before cleanup finished");
		}
        System.err.println("Chata exiting");
        return;
    }

    /**
     * The audio states are static, so they would otherwise keep their values into the next start
     * of this class in the same JVM.
     */
    public void stop() {

    	System.err.println("stop() was called");
		audStarted = false;
		audLocked = false;
		myPlayerWindow = null;
		isMyPlayer = false;
    }

    /**
     * Timestamp used only in debug log lines.
     */
    private String getDateTime() {
    	  DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	  Date date = new Date();
    	  return dateFormat.format(date);
    }
    
    /**
     * Parses a server reply as CRLF-separated lines whose first line is skipped; each later line
     * is split on whitespace into addr, mbr, send, recv or dummy entries. Synchronized because
     * init, the relay buttons and the NotifyHandler thread all call it. Every reply must list
     * every live stream and member, because unlisted receivers are closed and the member table is
     * replaced whole.
     */
    public synchronized void processStreamList(String streamList, String file, 
    		String file2, boolean instant) {
        int portBase;
        String mediaLoc[];
        String elem[];
        String userName;
        Vector memberRows = new Vector();
        Integer Code;
		
		// Mark phase: every receiver is marked dead, a matching "recv" entry marks it live again,
		// and the loop at the end closes those still dead. New receivers start with liveFlag true.
		for (int i = 0; i < receivers.size(); i++) {
		    receivers.elementAt(i).liveFlag = false;
		}

		// Resends the priming datagram on nfyPort on every pass.
		if (primePort(server, nfyPort) == -1) {
		    System.err.println("Couldn't prime " + nfyPort);
		}
		System.err.println("processStreamList: " + streamList);
		// Index 0 is the status line and is never parsed; the loop starts at 1.
		mediaLoc = streamList.split("\r\n");
		System.err.println("streamList entries: " + mediaLoc.length);
		for (int i = 1; i < mediaLoc.length; i++) {
			elem = mediaLoc[i].split("\\s+");
			// addr and mbr entries need exactly 4 fields, send and recv exactly 5; other lengths
			// are logged and skipped.
			if (((elem[0].equals("addr")) || (elem[0].equals("mbr"))) && (elem.length != 4)) {
				System.err.println("Bad StreamList entry: " + mediaLoc[i]);
				continue;
			} else if (((elem[0].equals("send")) || (elem[0].equals("recv"))) && (elem.length != 5)) {
				System.err.println("Bad StreamList entry: " + mediaLoc[i]);
				continue;
			} else if (elem[0].equals("dummy")) {
				continue;
			} else if (elem[0].equals("addr")) {
				externalIp = elem[1];
				System.err.println("externalIp set to " + externalIp);
				continue;
			} else {
				try {
				    // For mbr lines this parses the member code, and portBase gets it too but is
				    // not used for members.
				    Code = Integer.valueOf(elem[2]);
				} catch (NumberFormatException ex) {
				    System.err.println("Bad streamList entry: " + mediaLoc[i]);
				    continue;
				}
				portBase = Code.intValue();
			}
			if (elem[0].equals("send")) {
			    boolean doit = true;
			    // The mask 0x3d keeps bit 0 and bits 2-5 of the fifth field and drops bit 1: 13
			    // stays 13, while 6 becomes 4.
			    int sessionFlag = Integer.valueOf(elem[4]).intValue() & 0x3d;
			    if (sessionFlag != 0) {
					// Any nonzero flag must have bit 0 set; 4 fails this test and the entry is
					// skipped.
					if ((sessionFlag & 1) != 1) {
					    continue;
					}
					// one aux stream per port
					for (int j = 0; j < auxSendPorts.size(); j++) {
					    if (auxSendPorts.elementAt(j).intValue() == portBase) {
							doit = false;
							break;
					    }
					}
					if (!doit) { // we're already handling this port
					    continue;
					}
			    } else {
					// A plain sender is a duplicate when both originator IP and port match one
					// already held.
					for (int j = 0; j < senders.size(); j++) {
					    RTPSender s = senders.elementAt(j);
					    if (s.originator.equals(elem[1])
								&& s.portBase == portBase) {
					    	doit = false;
							break;
					    }
					}
					if (!doit) {
					    continue;
					}
			    }
			    // Port+1 is primed only for plain and bit-0-only entries; entries with any of bits
			    // 2-5 set are not primed.
			    if (((sessionFlag & 60) == 0) && 
			    		(primePort(server, portBase + 1) == -1)) {
					System.err.println("Couldn't prime " + (portBase + 1));
			    }
			    // Falls back to the first send entry's IP when no addr entry came first.
			    if (externalIp == null) {
					externalIp = elem[1];
					System.err.println("externalIp set to " + externalIp);
			    }
				// A plain entry builds a JMF sender from the file locator. senderAt takes its
				// index, so with several plain send entries the last one added is the one
				// ToggleAudio controls.
				if (sessionFlag == 0) {
				    MediaLocator loc = new MediaLocator(file);
				    if (loc == null) {
						System.err.println("locator couldn't be created for " + file);
				    } else {
						System.err.println("locator created for " + file);
				    }
				    RTPSender s = new RTPSender(loc, server, Integer.toString(portBase), elem[1]);
				    senderAt = senders.size();
					senders.addElement(s); // add a sender
				} else if (sessionFlag == 1) {
				    auxSendPorts.addElement(new Integer(portBase));
					if ((spawnFlags & 5) == 1) {
						SpawnExtTransmitter(file2, portBase);
					} else {
						SpawnTransmitter(file2, portBase);
					}
				} else if ((sessionFlag & 60) != 0) {
				    SpawnScreenRecorderOnThread(file2, portBase);
				}
			} else if (elem[0].equals("recv")) {
			    boolean doit = true;
			    // Same mask and bit-0 rule as for send entries above.
			    int sessionFlag = Integer.valueOf(elem[4]).intValue() & 0x3d;
			    if (sessionFlag != 0) {
					if ((sessionFlag & 1) != 1) {
					    continue;
					}
					// one aux stream per port
					for (int j = 0; j < auxRecvPorts.size(); j++) {
					    if (auxRecvPorts.elementAt(
							    j).intValue() == portBase) {
							doit = false;
							break;
					    }
					}
					if (!doit) { // we're already handling this port
					    continue;
					}
			    } else {
					// A listed receiver that is already open is kept: it is marked live and no new
					// one is made.
					for (int j = 0; j < receivers.size(); j++) {
					    RTPReceiver r = receivers.elementAt(j);
					    if (r.originator.equals(elem[1])
								&& r.recvPort == portBase) {
                			r.liveFlag = true;
					    	doit = false;
							break;
					    }
					}
					if (!doit) {
					    continue;
					}
			    }
			    // Both the RTP port and the port above it are primed for plain and bit-0-only
			    // receive entries.
			    if (((sessionFlag & 60) == 0) &&
			    		(primePort(server, portBase) == -1)) {
					System.err.println("Couldn't prime " + portBase);
			    }
			    if (((sessionFlag & 60) == 0) && 
			    		(primePort(server, portBase + 1) == -1)) {
					System.err.println("Couldn't prime " + (portBase + 1));
			    }
			    // The server sends names with underscores for spaces; here they become spaces
			    // again.
			    userName = elem[3].replace('_',' ').trim();
			    if (sessionFlag == 0) {
				    RTPReceiver r = new RTPReceiver(server, portBase, elem[1], userName);
					receivers.addElement(r); // add a receiver
					// Lists that arrive after start() has run open the session at once; init's
					// list waits for start().
					if (instant) {
						r.initialize();
					}
				} else if (sessionFlag == 1) {
				    auxRecvPorts.addElement(new Integer(portBase));
					// (spawnFlags & 6) == 2 picks the external receiver, so spawnFlags 2 spawns it
					// and spawnFlags 6 uses the page's vlcStart.
					if ((spawnFlags & 6) == 2) {
						SpawnExtReceiver(portBase);
					} else {
						SpawnReceiver(portBase);
					}
				} else if ((sessionFlag & 60) != 0) {
					// The channel is bits 2-5 of the masked flag, so it is 0-15: flag 13 gives (13
					// >> 2) & 31 = 3, and that channel's port is stored.
					int ch = (sessionFlag >> 2) & 31;
					jpgRecvPorts[ch] = portBase;
					boolean done = false;
					int pos = 0;
					// Keeps the combo sorted by string order without duplicates: with items "1"
					// and "3", channel 2 passes "1", stops at "3" and is inserted at position 1.
					// String order puts "10" before "2".
					while (pos < recvChannelCB.getItemCount()) {
						String item = recvChannelCB.getItemAt(pos).toString();
						if (item.compareTo(Integer.toString(ch)) < 0) {
							pos++;
							continue;
						}
						if (item.equals(Integer.toString(ch))) {
							done = true;
						} else {
							recvChannelCB.insertItemAt(Integer.toString(ch), pos);
							done = true;
						}
						break;
					}
					// Reached when every item is smaller, or the combo is empty, so the channel is
					// appended.
					if (!done) { // reached end of combo list
						recvChannelCB.addItem(Integer.toString(ch));
					}
					// If this channel is already the selected one, fetching starts on the new port
					// at once.
					if (recvChannel == ch) {
						startImageFetch(portBase);
					}
				}
			    System.err.println("Initialized receiver for stream from " +
					       elem[1] + "(" + userName + ") at port " + portBase);
			} else if (elem[0].equals("mbr")) {
			    // Row layout: 0 is the first two characters of the name, 1 is the name from index
			    // 3, 2 is the IP, 3 the reply icon and 4 the hail icon.
			    Object memberRow[] = new Object[5];
			    elem[3] = elem[3].replace('_', ' ');
			    try {
			        // "Ab_Cdef" becomes "Ab Cdef", giving "Ab" and "Cdef". A name shorter than
			        // three characters makes substring(3) throw, and both parts become a single
			        // space.
			        memberRow[0] = elem[3].substring(0, 2); // last name
			        memberRow[1] = elem[3].substring(3); // first name
			    } catch (Exception ex) {
			        memberRow[0] = " ";
			        memberRow[1] = " ";
			    }
                memberRow[2] = elem[1]; // ip
                try {
                    Code = Integer.valueOf(elem[2]);
                } catch (NumberFormatException ex) {
                	System.err.println("Bad command parameter, should be integer: " + elem[2]);
                    continue;
                }
			    // Reply from the low two bits: 1 is yes, 2 or 3 is no, 0 is none. Bit 2 below is
			    // the hail, so code 5 shows yes with a raised hand.
			    switch (Code.intValue() & 3) {
                case 1:
                	memberRow[3] = iconYes; // True
                    break;
                case 2:
                case 3:
					memberRow[3] = iconNo; // False
                    break;
                default:
					memberRow[3] = iconNone; // NoResponse
                    break;
				}
				memberRow[4] = ((Code.intValue() & 4) == 4) ? iconHand : iconNone; // Hailed
                // now insert data at proper place
                int insIdx = 0;
                // skip first names less than current
                for (insIdx = 0; insIdx < memberRows.size(); insIdx++) {
                	// Insertion keeps rows sorted by element 1, then by element 0 among equal
                	// element 1 values. Inserting ("Ab","Cd") into rows with element 1 "Bb", "Cd",
                	// "Cd" and element 0 "Aa", "Ac" for the two "Cd" rows: the first loop stops at
                	// index 1 and the while loop moves past "Aa" to index 2.
                	if (((String) ((Object[]) memberRows.elementAt(insIdx))[1])
								.compareTo((String) memberRow[1]) >= 0) {
                	    break;
                	}
                }
                // skip last names less than current if first names same
                while ((insIdx < memberRows.size()) &&
			    	((((String) ((Object[]) memberRows.elementAt(insIdx))[1]).equals((String) memberRow[1])) &&
			    	(((String) ((Object[]) memberRows.elementAt(insIdx))[0]).compareTo((String) memberRow[0]) < 0))) {
		            insIdx++;
		        }
                memberRows.add(insIdx, memberRow);
		    } else {
			System.err.println("Bad streamList entry: " + mediaLoc[i]);
		    }
		}
		// The collected rows replace the table contents, so members missing from this list
		// disappear.
		model.updateData(memberRows);
		// Sweep phase, walking backwards so removeElementAt does not shift entries not yet
		// visited.
		for (int i = receivers.size()-1; i >= 0; i--) {
		    RTPReceiver r = receivers.elementAt(i);
		    if (!r.liveFlag) {
			System.err.println("processStreamList: closing connection to port " +
					r.recvPort + " from " + r.originator);
			receivers.removeElementAt(i);
			r.close();
		    }
		}
    }

    /**
     * Starts screenShot.exe with a "p"-prefixed port, a fixed "jpg50" argument, the four
     * comma-separated values of the screenrect parameter and "-t1000". It keeps a writer on the
     * process's standard input for a later "q", and its greeting lines block the caller for about
     * four seconds.
     */
    private void SpawnScreenRecorder(String file, int screenRecorderPort) {

        System.err.println("SpawnScreenRecorder called");
        String cmd[] = new String[8];
        String screenRect[];
        // screenrect must hold at least four comma-separated values, or the array reads below
        // throw and are caught as a Throwable.
        screenRect = getParameter("screenrect").split(",");
        cmd[0] = "screenShot.exe";
        cmd[1] = "p" + screenRecorderPort;
        cmd[2] = "jpg50";
        cmd[3] = screenRect[0];
        cmd[4] = screenRect[1];
        cmd[5] = screenRect[2];
        cmd[6] = screenRect[3];
        cmd[7] = "-t1000";
        Runtime r = Runtime.getRuntime();
        try {
            Process proc = r.exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");
            errorGobbler.start();
            outputGobbler.start();
            OutputStream os = proc.getOutputStream();
            // Autoflush is on, so each println reaches the process at once.
            screenRecorderPW = new PrintWriter(os, true);
            this.screenRecorderPort = screenRecorderPort;
            screenRecorderPW.println("Hi");
            Thread.sleep(2000);
            screenRecorderPW.println("Howdy");
            Thread.sleep(2000);
            screenRecorderPW.println("Hello, World!");
        } catch (Throwable t) {
            System.err.println("SpawnScreenRecorder: Exception thrown.");
        }

        System.err.println("SpawnScreenRecorder done");
    }

    /**
     * Sends "q" to the recorder through its standard input and forgets both the writer and the
     * port, so destroy will not try to stop it again.
     */
    private void StopScreen() {
        System.err.println("StopScreen called");
        if (screenRecorderPW != null) {
            screenRecorderPW.println("q");
            screenRecorderPW = null;
            screenRecorderPort = 0;
        }
    }

    /**
     * Asks the page's startImageFetch JavaScript function to fetch images from the given JPEG
     * port.
     */
    private void startImageFetch(int port) {
    	System.err.println("startImageFetch called");
        JSObject win = JSObject.getWindow(this);
        win.call("startImageFetch", port);
    }
    
    private void stopImageFetch() {
    	System.err.println("stopImageFetch called");
        JSObject win = JSObject.getWindow(this);
        win.call("stopImageFetch", null);
    }
    
    /**
     * Spawns an external transcoder on the aux port: with server address S and port 5000 the third
     * argument reads
     * ":sout=#transcode{vcodec=MJPG,vb=64,scale=1}:duplicate{dst=std{access=rtp,mux=ts,dst=S:5000}}".
     * The process is not waited on or tracked afterwards.
     */
    private void SpawnExtTransmitter(String file, int screenRecorderPort) {

        StringBuffer sb = new StringBuffer();
        String vf = "MJPG";
        String vlc = "c:\\Program Files\\Videolan\\VLC\\vlc.exe";
        sb.append(":sout=#transcode{vcodec=").
        		append(vf).append(",vb=64,scale=1}");
        	sb.append(":duplicate{dst=std{access=rtp,mux=ts,dst=").append(serverIp);
        	sb.append(":").append(String.valueOf(screenRecorderPort)).append("}}");
        // Passed as an argument array, so the space in the program path stays within one argument.
        String cmdArgs[] = new String[] {vlc, file, sb.toString()};
        try {
			Runtime cmd = Runtime.getRuntime();
			System.err.println("Spawning: " + vlc + " " + file + " " + sb.toString());
			cmd.exec(cmdArgs);
		} catch (Exception e2) {
			System.err.println("SpawnExtTransmitter: Exception starting external vlc: " + e2);
		}
		return;

    }

    /**
     * Spawns an external player listening on the given UDP port; the process handle is not kept.
     */
    private void SpawnExtReceiver(int screenRecorderPort) {
    	String sb = new String();
    	// Runtime.exec(String) splits this one command line on whitespace into its arguments.
    	sb = "c:\\Program Files\\Videolan\\VLC\\vlc.exe udp:@:" +
    		String.valueOf(screenRecorderPort);
        try {
			Runtime cmd = Runtime.getRuntime();
			System.err.println("Spawning: " + sb);
			cmd.exec(sb);
		} catch (Exception e2) {
			System.err.println("SpawnExtReceiver: Exception starting external vlc: " + e2);
		}
		return;
    }

    /**
     * Hands the transmitter to the page's vlcStart function with file, server IP, port and a mode:
     * 2 when spawnFlags has bit 2, otherwise 1. The receiver variant passes 0.
     */
    private void SpawnTransmitter(String file, int screenRecorderPort) {
		try {
			System.err.println("starting transmitter at port " + screenRecorderPort);
        	Object result = JSObject.getWindow(this).
				call("vlcStart", new Object[] {file, serverIp, 
						screenRecorderPort, (spawnFlags & 4) == 4 ? 2 : 1});
			System.err.println("SpawnTransmitter: vlcStart returned: " + result);
		} catch (Exception e1) {
			System.err.println("SpawnTransmitter: Exception starting transmitter: " + e1);
		}
		return;
    }

    private void StopTransmitter() {
    	try {
			System.err.println("stopping transmitter");
			// (spawnFlags & 4) / 2 yields 2 when bit 2 is set and 0 otherwise, so spawnFlags 5
			// passes 2 and spawnFlags 1 passes 0.
			Object result = JSObject.getWindow(this).
				call("vlctStop", new Object[] {(spawnFlags & 4) / 2});
			System.err.println("StopTransmitter: vlctStop returned: " + result);
    	} catch (Exception e1) {
    		System.err.println("StopTransmitter: Exception stopping transmitter: " + e1);
    	}
		return;
    }

    /**
     * Same mode argument as StopTransmitter, sent to the page's vlctRestart.
     */
    private void RestartTransmitter() {
    	try {
			System.err.println("restarting transmitter");
			Object result = JSObject.getWindow(this).
				call("vlctRestart", new Object[] {(spawnFlags & 4) / 2});
			System.err.println("RestartTransmitter: vlctRestart returned: " + result);
    	} catch (Exception e1) {
    		System.err.println("RestartTransmitter: Exception restarting transmitter: " + e1);
    	}
		return;
    }

    private void SpawnReceiver(int screenRecorderPort) {
		try {
			System.err.println("Starting receiver at port " + screenRecorderPort);
        	Object result = JSObject.getWindow(this).
				call("vlcStart", new Object[] {"udp://@:" + screenRecorderPort, 
				serverIp, screenRecorderPort, 0});
			System.err.println("SpawnReceiver: vlcStart returned: " + result);
		} catch (Exception e1) {
			System.err.println("SpawnReceiver: Exception starting receiver: " + e1);
		}
		return;
    }

    /* register SilenceSuppression with plug in manager */
    static boolean registerSilenceSuppression() {
    	// Registers SilenceSuppression as an EFFECT plug-in with its own input and output formats;
    	// any failure to create or register it returns false.
    	Codec s = null;
		try {
			s = new SilenceSuppression();
		} catch (Exception e1) {
			System.err.println("Cannot instantiate SilenceSuppression: " + e1);
			return false;
		}
		try {
			PlugInManager.addPlugIn(
				s.getClass().getName(),
				s.getSupportedInputFormats(),
				s.getSupportedOutputFormats(null),
				PlugInManager.EFFECT
			);
		} catch (Exception e2) {
			System.err.println("Cannot register SilenceSuppression: " + e2);
			return false;
		}
		return true;
    }

    /* join group; return null if fail, else file info */
    private String joinGroup(String server, String group, int userFlags, String user) {
		// Sends "join <group> <flags> <user>" from local port cmdPort-1 up to five times, waiting
		// 10 s for a reply each time, and returns the first reply unless it starts with "-". The
		// worst case blocks init for about 50 s. The reply is the stream list processStreamList
		// parses.
		Selector selector = null;
		DatagramChannel channel = null;
		ByteBuffer byteBuf;
		SelectionKey key;
		byte b[];
		String s1;
		ByteBuffer packet;
		InetAddress addr = null;
		// During init nfyHandler is still null, so primePort binds nfyPort briefly with its own
		// socket, before NotifyHandler binds it.
		if (primePort(server, nfyPort) == -1) {
			System.err.println("Couldn't prime " + nfyPort);
		}
		try {
		    selector = Selector.open();
		    channel = DatagramChannel.open();
		    // Commands are sent from the port just below the command port.
		    channel.socket().bind(new InetSocketAddress(localAddress, cmdPort-1));
		    // Non-blocking, so the selector's timeout bounds each wait instead of receive.
		    channel.configureBlocking(false);
		} catch (IOException e) {
		    System.err.println("Can't join group: no channel");
		    return null;
		}
		try {
		    channel.register(selector, SelectionKey.OP_READ);
		} catch (ClosedChannelException ex) {
		    System.err.println("Can't join group: channel unexpectedly closed");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("joinGroup: IOException closing network resources"); }
		    return null;
		}
		try {
		    addr = InetAddress.getByName(server);
		} catch (UnknownHostException ex) {
		    System.err.println("Can't join group: Cannot resolve server name");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("joinGroup: IOException closing network resources"); }
		    return null;
		}
		// 4096 bytes per reply; DatagramChannel drops whatever part of a longer datagram does not
		// fit.
		byteBuf = ByteBuffer.wrap(new byte[4096]);
      	for (int i = 0; i < 5; i++) { // up to 5 tries
			try {
		    	// An empty name is sent as "_", so the command always has four words; spaces in
		    	// the name become underscores, so "Ab Cd" in group "room42" with flag 1 sends
		    	// "join room42 1 Ab_Cd".
		    	if (user.equals("")) user = "_";
		    	packet = ByteBuffer.wrap(("join " + group + " " + Integer.toString(userFlags) + " " + user.replace(' ', '_')).getBytes());
		    	channel.send(packet, new InetSocketAddress(addr, cmdPort));
		    	System.err.println("sent: joinGroup " + group + " " + Integer.toString(userFlags) + " to " + addr);
		    	// Zero means the 10 s passed with nothing to read, and the loop resends.
		    	if (selector.select(10000) > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
			    		key = (SelectionKey) it.next();
			    		it.remove();
			    		if (key.isReadable()) {
							channel.receive(byteBuf);
							byteBuf.flip();
							b = new byte[byteBuf.limit()];
							byteBuf.get(b);
							s1 = new String(b).trim();
							// Channel and selector close before returning, which frees port
							// cmdPort-1 for the next command that binds it.
							channel.close();
							selector.close();
							// A reply starting with "-" is the server's refusal; its text is
							// logged and null returned.
							if (s1.startsWith("-")) {
			    				System.err.println("Can't join group: " + s1);
			    				return null;
							}
							return s1;
			    		}
					}
		    	} else {
		    		System.err.println("select in joinGroup returned 0");
		    	}
			} catch (IOException e) {
			    try {
				channel.close();
				selector.close();
			    } catch (IOException ex1) {
				System.err.println("joinGroup: IOException closing network resources");
			    }
			    System.err.println("Cannot join group, IOException");
			    return null;
			}
      	}
		try {
		    channel.close();
		    selector.close();
		} catch (IOException e) {
		    System.err.println("joinGroup: IOException closing network resources");
		}
		System.err.println("Cannot join group: server not contacted after 5 tries.");
        return null;
    }

    /**
     * Same exchange as joinGroup with "open <flags>". Send Screen passes channel << 2 | 1, so
     * channel 3 sends "open 13", and the video Send button passes 1. Callers feed the returned
     * list to processStreamList.
     */
    private String openRelay(String server, int openFlags) {
		Selector selector = null;
		DatagramChannel channel = null;
		ByteBuffer byteBuf;
		SelectionKey key;
		byte b[];
		String s1;
		ByteBuffer packet;
		InetAddress addr;
		if (primePort(server, nfyPort) == -1) {
			System.err.println("Couldn't prime " + nfyPort);
		}
		try {
		    selector = Selector.open();
		    channel = DatagramChannel.open();
		    channel.socket().bind(new InetSocketAddress(localAddress, cmdPort-1));
		    channel.configureBlocking(false);
		} catch (IOException e) {
		    System.err.println("Can't open new relay: no channel");
		    return null;
		}
		try {
		    channel.register(selector, SelectionKey.OP_READ);
		} catch (ClosedChannelException ex) {
		    System.err.println("Can't open new relay: channel unexpectedly closed");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("openRelay: IOException closing network resources"); }
		    return null;
		}
		try {
		    addr = InetAddress.getByName(server);
		} catch (UnknownHostException ex) {
		    System.err.println("Can't open new relay: Cannot resolve server name");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("openRelay: IOException closing network resources"); }
		    return null;
		}
		byteBuf = ByteBuffer.wrap(new byte[4096]);
      	for (int i = 0; i < 5; i++) { // up to 5 tries
			try {
		    	packet = ByteBuffer.wrap(("open " + Integer.toString(openFlags)).getBytes());
		    	channel.send(packet, new InetSocketAddress(addr, cmdPort));
		    	System.err.println("sent: open " + Integer.toString(openFlags) + " to " + addr);
		    	if (selector.select(10000) > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
			    		key = (SelectionKey) it.next();
			    		it.remove();
			    		if (key.isReadable()) {
							channel.receive(byteBuf);
							byteBuf.flip();
							b = new byte[byteBuf.limit()];
							byteBuf.get(b);
							s1 = new String(b).trim();
							channel.close();
							selector.close();
							if (s1.startsWith("-")) {
			    				System.err.println("Can't open relay: " + s1);
			    				return null;
							}
							return s1;
			    		}
					}
		    	} else {
		    		System.err.println("select in openRelay returned 0");
		    	}
			} catch (IOException e) {
			    try {
				channel.close();
				selector.close();
			    } catch (IOException ex1) {
				System.err.println("openRelay: IOException closing network resources");
			    }
			    System.err.println("Cannot open relay, IOException");
			    return null;
			}
      	}
		try {
		    channel.close();
		    selector.close();
		} catch (IOException e) {
		    System.err.println("openRelay: IOException closing network resources");
		}
		System.err.println("Cannot open relay: server not contacted after 5 tries.");
        return null;
    }

    /**
     * Same exchange with "close <value>"; resetSendScreenBtn passes the screen recorder port, so
     * port 5000 sends "close 5000".
     */
    private String closeRelay(String server, int closeFlags) {
		Selector selector = null;
		DatagramChannel channel = null;
		ByteBuffer byteBuf;
		SelectionKey key;
		byte b[];
		String s1;
		ByteBuffer packet;
		InetAddress addr;
		if (primePort(server, nfyPort) == -1) {
			System.err.println("Couldn't prime " + nfyPort);
		}
		try {
		    selector = Selector.open();
		    channel = DatagramChannel.open();
		    channel.socket().bind(new InetSocketAddress(localAddress, cmdPort-1));
		    channel.configureBlocking(false);
		} catch (IOException e) {
		    System.err.println("Can't close relay: no channel");
		    return null;
		}
		try {
		    channel.register(selector, SelectionKey.OP_READ);
		} catch (ClosedChannelException ex) {
		    System.err.println("Can't close relay: channel unexpectedly closed");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("closeRelay: IOException closing network resources"); }
		    return null;
		}
		try {
		    addr = InetAddress.getByName(server);
		} catch (UnknownHostException ex) {
		    System.err.println("Can't close relay: Cannot resolve server name");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("closeRelay: IOException closing network resources"); }
		    return null;
		}
		byteBuf = ByteBuffer.wrap(new byte[4096]);
      	for (int i = 0; i < 5; i++) { // up to 5 tries
			try {
		    	packet = ByteBuffer.wrap(("close " + Integer.toString(closeFlags)).getBytes());
		    	channel.send(packet, new InetSocketAddress(addr, cmdPort));
		    	System.err.println("sent: close " + Integer.toString(closeFlags) + " to " + addr);
		    	if (selector.select(10000) > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
			    		key = (SelectionKey) it.next();
			    		it.remove();
			    		if (key.isReadable()) {
							channel.receive(byteBuf);
							byteBuf.flip();
							b = new byte[byteBuf.limit()];
							byteBuf.get(b);
							s1 = new String(b).trim();
							channel.close();
							selector.close();
							if (s1.startsWith("-")) {
			    				System.err.println("Can't close relay: " + s1);
			    				return null;
							}
							return s1;
			    		}
					}
		    	} else {
		    		System.err.println("select in closeRelay returned 0");
		    	}
			} catch (IOException e) {
			    try {
				channel.close();
				selector.close();
			    } catch (IOException ex1) {
				System.err.println("closeRelay: IOException closing network resources");
			    }
			    System.err.println("Cannot close relay, IOException");
			    return null;
			}
      	}
		try {
		    channel.close();
		    selector.close();
		} catch (IOException e) {
		    System.err.println("closeRelay: IOException closing network resources");
		}
		System.err.println("Cannot close relay: server not contacted after 5 tries.");
        return null;
    }

    /**
     * Sends "leave" from local port cmdPort, waiting 2 s per try for five tries, and returns 0
     * only for a reply starting with "0 "; every other outcome is -1. There is no priming here.
     */
    private int quitGroup(String server, String group) {
		Selector selector = null;
		DatagramChannel channel = null;
		ByteBuffer byteBuf;
		SelectionKey key;
		byte b[];
		String s1;
		ByteBuffer packet;
		InetAddress addr;
		try {
		    selector = Selector.open();
		    channel = DatagramChannel.open();
		    channel.socket().bind(new InetSocketAddress(localAddress, cmdPort));
		    channel.configureBlocking(false);
		} catch (IOException e) {
		    System.err.println("Can't leave group: no channel");
		    return -1;
		}
		try {
		    channel.register(selector, SelectionKey.OP_READ);
		} catch (ClosedChannelException ex) {
		    System.err.println("Can't leave group: channel closed");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("quitGroup: IOException closing network resources"); }
		    return -1;
		}
		try {
		    addr = InetAddress.getByName(server);
		} catch (UnknownHostException ex) {
		    System.err.println("Cannot resolve server name");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("quitGroup: IOException closing network resources"); }
		    return -1;
		}
		// The packet is built once and rewound before each send, because a send leaves its
		// position at the end.
		packet = ByteBuffer.wrap("leave".getBytes());
		byteBuf = ByteBuffer.wrap(new byte[4096]);
      	for (int i = 0; i < 5; i++) { // up to 5 tries
			try {
		    	packet.rewind();
		    	channel.send(packet, new InetSocketAddress(addr, cmdPort));
		    	if (selector.select(2000) > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
			    		key = (SelectionKey) it.next();
			    		it.remove();
			    		if (key.isReadable()) {
							channel.receive(byteBuf);
							byteBuf.flip();
							b = new byte[byteBuf.limit()];
							byteBuf.get(b);
							s1 = new String(b).trim();
							channel.close();
							selector.close();
							// Success is a reply beginning with "0 " (zero then space); any other
							// text is a refusal.
							if (s1.startsWith("0 ")) {
			  					System.err.println("left chat group");
			  					return 0;
			    			}
							System.err.println("Can't leave group: " + s1);
			    			return -1;
			    		}
					}
		    	}
			} catch (IOException e) {
			    try {
				channel.close();
				selector.close();
			    } catch (IOException ex1) {
				System.err.println("quitGroup: IOException closing network resources");
			    }
			    System.err.println("Cannot leave chat group, IOException");
			    return -1;
			}
      	}
		try {
		    channel.close();
		    selector.close();
		} catch (IOException e) {
		    System.err.println("quitGroup: IOException closing network resources");
		}
		System.err.println("Can't leave group: can't contact server");
		return -1;
    }

    /**
     * Sends "dump <flag>", so the Record button sends "dump 1" to record and "dump 0" to pause,
     * with the same retry and "0 " rule as quitGroup.
     */
    private int recordStream(String server, int recordFlag) 
    {
		Selector selector = null;
		DatagramChannel channel = null;
		ByteBuffer byteBuf;
		SelectionKey key;
		byte b[];
		String s1;
		ByteBuffer packet;
		InetAddress addr;
		System.err.println("snote in recordStream server ***" + server +
				"*** RecordFlag ***" + recordFlag + "***" );
		try {
		    selector = Selector.open();
		    channel = DatagramChannel.open();
		    channel.socket().bind(new InetSocketAddress(localAddress, cmdPort));
		    channel.configureBlocking(false);
		} catch (IOException e) {
		    System.err.println("Can't record stream: no channel");
		    return -1;
		}
		try {
		    channel.register(selector, SelectionKey.OP_READ);
		} catch (ClosedChannelException ex) {
		    System.err.println("Can't record stream: channel closed");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("recordStream: IOException closing network resources"); }
		    return -1;
		}
		try {
		    addr = InetAddress.getByName(server);
		} catch (UnknownHostException ex) {
		    System.err.println("Cannot resolve server name");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("recordStream: IOException closing network resources"); }
		    return -1;
		}
		packet = ByteBuffer.wrap(("dump " + Integer.toString(recordFlag)).getBytes());
		byteBuf = ByteBuffer.wrap(new byte[4096]);
      	for (int i = 0; i < 5; i++) { // up to 5 tries
			try {
		    	packet.rewind();
		    	channel.send(packet, new InetSocketAddress(addr, cmdPort));
		    	if (selector.select(2000) > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
			    		key = (SelectionKey) it.next();
			    		it.remove();
			    		if (key.isReadable()) {
							channel.receive(byteBuf);
							byteBuf.flip();
							b = new byte[byteBuf.limit()];
							byteBuf.get(b);
							s1 = new String(b).trim();
							channel.close();
							selector.close();
							if (s1.startsWith("0 ")) {
			  					System.err.println("recording stream");
			  					return 0;
			    			}
							System.err.println("Can't record stream: " + s1);
			    			return -1;
			    		}
					}
		    	}
			} catch (IOException e) {
			    try {
				channel.close();
				selector.close();
			    } catch (IOException ex1) {
				System.err.println("quitGroup: IOException closing network resources");
			    }
			    System.err.println("Cannot record stream, IOException");
			    return -1;
			}
      	}
		try {
		    channel.close();
		    selector.close();
		} catch (IOException e) {
		    System.err.println("quitGroup: IOException closing network resources");
		}
		System.err.println("Cannot record stream: can't contact server");
		return -1;
    }

    /**
     * Sends one small datagram to the server's port P from local port P. For nfyPort it uses the
     * handler's own socket, since binding a second socket to that port would fail; returns -1 on
     * failure and 0 otherwise.
     */
    int  primePort(String server, int port) {
        InetAddress addr;
        DatagramSocket ds;
        DatagramPacket pk;
        byte dummyBuf[];
        int result = 0;

        try {
            addr = InetAddress.getByName(server);
        } catch (UnknownHostException ex) {
            System.err.println("primePort: Cannot resolve server name");
            return -1;
        }
		dummyBuf = "Hello, World".getBytes();
	    pk = new DatagramPacket(dummyBuf, dummyBuf.length, addr, port);
	    ds = null;
	    // Before init starts the handler, nfyHandler is null and nfyPort goes through a temporary
	    // socket.
	    if ((nfyHandler != null) && (port == nfyPort)) { // send over nfyPort
			try {
				nfyHandler.nfySocket.send(pk);
			}
			catch (IOException ex3) {
				System.err.println("primePort: cannot send packet: " + ex3.getMessage());
				result = -1;
			}
	    	return result;
	    }
		try {
			// Binding fails, and -1 is returned, when the port is already held, for example by an
			// open RTP session on it.
			ds = new DatagramSocket(port);
	    } catch (SocketException ex1) {
			System.err.println("primePort: cannot create socket at " + port);
			return -1;
	    }
	    try {
			ds.send(pk);
    	} catch (IOException ex2) {
    		System.err.println("primePort: cannot send packet: " + ex2.getMessage());
    		result = -1;
    	}
	    ds.close();
	    System.err.println("primePort: sent packet to " + server + " at " + port);
    	return result;
    }
    
    /**
     * Sends "u <userFlags>" with the same exchange as quitGroup, so a yes with a hail sends "u 5".
     */
    private int userResponse(String server, int usrResponse) {
		Selector selector = null;
		DatagramChannel channel = null;
		ByteBuffer byteBuf;
		SelectionKey key;
		byte b[];
		String s1;
		ByteBuffer packet;
		InetAddress addr;
		if (primePort(server, nfyPort) == -1) {
			System.err.println("Couldn't prime " + nfyPort);
		}
		try {
		    selector = Selector.open();
		    channel = DatagramChannel.open();
		    channel.socket().bind(new InetSocketAddress(localAddress, cmdPort));
		    channel.configureBlocking(false);
		} catch (IOException e) {
		    System.err.println("Can't send User response: no channel");
		    return -1;
		}
		try {
		    channel.register(selector, SelectionKey.OP_READ);
		} catch (ClosedChannelException ex) {
		    System.err.println("Can't send User response: channel closed");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("userResponse: IOException closing network resources"); }
		    return -1;
		}
		try {
		    addr = InetAddress.getByName(server);
		} catch (UnknownHostException ex) {
		    System.err.println("Cannot resolve server name");
		    try { channel.close(); selector.close(); } catch (IOException e1) { System.err.println("userResponse: IOException closing network resources"); }
		    return -1;
		}
		packet = ByteBuffer.wrap(("u " + usrResponse).getBytes());
		byteBuf = ByteBuffer.wrap(new byte[4096]);
      	for (int i = 0; i < 5; i++) { // up to 5 tries
			try {
		    	packet.rewind();
		    	channel.send(packet, new InetSocketAddress(addr, cmdPort));
		    	if (selector.select(2000) > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
			    		key = (SelectionKey) it.next();
			    		it.remove();
			    		if (key.isReadable()) {
							channel.receive(byteBuf);
							byteBuf.flip();
							b = new byte[byteBuf.limit()];
							byteBuf.get(b);
							s1 = new String(b).trim();
							channel.close();
							selector.close();
							if (s1.startsWith("0 ")) {
			  					System.err.println("Sent User Response");
			  					return 0;
			    			}
							System.err.println("Can't send User response: " + s1);
			    			return -1;
			    		}
					}
		    	}
			} catch (IOException e) {
			    try {
				channel.close();
				selector.close();
			    } catch (IOException ex1) {
				System.err.println("userResponse: IOException closing network resources");
			    }
			    System.err.println("Cannot send User response, IOException");
			    return -1;
			}
      	}
		try {
		    channel.close();
		    selector.close();
		} catch (IOException e) {
		    System.err.println("userResponse: IOException closing network resources");
		}
		System.err.println("Can't send User response: can't contact server");
		return -1;
    }
    
    /**
     * Builds the audio controls around push-to-talk. When not locked, pressing starts the local
     * sender through the change listener, and the click that ends the press stops it; when locked,
     * each click toggles it. Releasing outside the button gives no click, so the mouse listener
     * stops audio on press-then-exit. Unchecking the lock box stops running audio.
     */
    private JPanel makeAudioBtns() {
    	
		sendAudioBtn  = new JButton("<html><center>Send Audio</center>");
		sendAudioBtn.addMouseListener(new MouseListener() {
		      public void mousePressed(MouseEvent e) {
		    	  // Bit 0 records the press, so the exit check can tell a drag-off from a plain
		    	  // hover.
		    	  mousebit |= 1;
					if (debug) System.err.println("pressed, mousebit = " + mousebit);
		      }

		      public void mouseReleased(MouseEvent e) {
		      }

		      public void mouseClicked(MouseEvent e) {
		      }

		      public void mouseEntered(MouseEvent e) {
		      }

		      public void mouseExited(MouseEvent e) {
		    	  // Exit after a press, with audio running, stops it; every exit clears the bits,
		    	  // so a press followed by a release inside the button never triggers this.
		    	  mousebit |= 2;
					if (debug) System.err.println("exited, mousebit = " + mousebit);
					if (((mousebit & 3) == 3) & audStarted) 
						ToggleAudio(false);
					mousebit = 0;
		      }
		});

    	
		// Fires on every model change of the button, including armed and rollover changes, so the
		// pressed state is re-read each time.
		sendAudioBtn.addChangeListener(new ChangeListener() {
		      public void stateChanged(ChangeEvent e) {
					// When locked, press changes are ignored and only clicks, handled below,
					// toggle audio.
					if (audLocked) {
						// do nothing
						return;
					}
					ButtonModel model = ((AbstractButton)e.getSource()).getModel();
					audPressed = model.isPressed();
			        System.out.println("Changed, before Toggle, audStarted/audLocked/audPressed: " 
			        		+ audStarted + "/" + audLocked + "/" + audPressed);
					// Starts only on the first pressed change while idle; later changes during the
					// same press find audStarted set.
					if (audPressed & !audLocked & !audStarted)
						ToggleAudio(true);
					System.out.println("Changed, after Toggle, audStarted/audLocked/audPressed: " 
			        		+ audStarted + "/" + audLocked + "/" + audPressed);
					}
		});

		sendAudioBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Clicked, before Toggle, audStarted/audLocked/audPressed: " 
		        		+ audStarted + "/" + audLocked + "/" + audPressed);
				// Locked mode flips the sender on each click.
				if (audLocked) {
					// this is a toggle
					ToggleAudio(!audStarted);
					}
				else {
					// Unlocked mode: the click that ends a press stops audio the press started.
					if (audStarted)
					ToggleAudio(false);
				}
				mousebit = 0;
				System.out.println("Clicked, after Toggle, audStarted/audLocked/audPressed: " 
		        		+ audStarted + "/" + audLocked + "/" + audPressed);
			}
		});

				
		audCb =  new JCheckBox();
		audCb.addItemListener(new ItemListener() {
			  public void itemStateChanged(ItemEvent e) {
			    // Checking the box only sets the lock; unchecking also stops audio if it is
			    // running.
			    if (e.getStateChange() == ItemEvent.SELECTED) {
			    	audLocked = true;
		    	}
			    else {
			    	System.err.println("CB touched: " + 
			    			Integer.valueOf(e.getStateChange()).toString());
			    	audLocked = false;
			        System.out.println("Locked, before Toggle, audStarted/audLocked/audPressed: " + 
			        		audStarted + "/" + audLocked + "/" + audPressed);
			    	if (audStarted)
			        ToggleAudio(false);
			        System.out.println("Locked, after Toggle, audStarted/audLocked/audPressed: " + 
			        		audStarted + "/" + audLocked + "/" + audPressed);
			    }
			  }
			});

		JLabel audLbl = new JLabel("Lock audio");
		audLbl.setLabelFor(audCb);
		
    	JButton micVolBtn;
		micVolBtn  = new JButton("<html><center>Mic Volume</center>");
		micVolBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					startMicrophone();
			}
		});

		// The mixer tool it starts exists only on Windows, so the button is disabled elsewhere.
		micVolBtn.setEnabled(OsUtils.isWindows());
		
		// pack sendAudioBtn and micVolBtn into one panel
		JPanel micPnl = new JPanel();
		micPnl.setBackground(sendAudioBtn.getBackground());
		
		micVolBtn.setPreferredSize(new Dimension(70, 35));
		sendAudioBtn.setPreferredSize(new Dimension(60, 35));
		micPnl.setPreferredSize(new Dimension(130, 35));
		micPnl.setOpaque(true);
		micPnl.setLayout(new BorderLayout());
		micPnl.add(sendAudioBtn, BorderLayout.WEST);
		micPnl.add(micVolBtn, BorderLayout.EAST);
		
		// the audio buttons
		JPanel audBtnPnl = new JPanel();
		audBtnPnl.setBackground(sendAudioBtn.getBackground());
		audBtnPnl.setPreferredSize(new Dimension(225, 35));
		audBtnPnl.setOpaque(true);
		audBtnPnl.setLayout(new BorderLayout());
		audBtnPnl.add(audCb, BorderLayout.WEST);
		audBtnPnl.add(audLbl, BorderLayout.CENTER);
		audBtnPnl.add(micPnl, BorderLayout.EAST);
		
		System.err.println("Added audio buttons");
		return audBtnPnl;
    }
    
    /**
     * Channel 1-9 picker and a Send Screen button. The first click asks the server to open a relay
     * for the channel and feeds the reply to processStreamList, whose flagged send entry starts
     * the screen recorder thread; the next click stops the recorder, and the thread's end resets
     * the button.
     */
    private JPanel makeScreenRecordBtns() {
		String channels[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
	    JComboBox sendChCb = new JComboBox(channels);
	    sendChCb.setEditable(false);
	    sendChCb.setToolTipText("Select Channel for sending Screen Images");
	    sendChCb.setPreferredSize(new Dimension(35, 25));
	    sendChCb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Items are fixed digit strings, so parsing cannot fail here.
				Integer chosen = Integer.valueOf(sendChCb.getSelectedItem().toString());
				sendChannel = (chosen != null) ? chosen.intValue() : 1;
			}
		});
		sendScreenBtn  = new JButton("<html><center>Send Screen</center>");
		sendScreenBtn.setPreferredSize(new Dimension(80, 25));
		sendScreenBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ((flags & 7) != 5) {
					System.err.println("Add Send Screen: permission denied");
				}
				else {
					System.err.println("snote: SendScreenButton entered, the screenButtonState is " + screenButtonState);
					if (screenButtonState == 0){
						// Channel 2 gives 2 << 2 | 1 = 9, and processStreamList later masks the
						// send entry's flag and finds bits 2-5 set, which routes it to the screen
						// recorder.
						String relayList = openRelay(server, sendChannel << 2 | 1);
						// Null means the server refused or did not answer after five tries.
						if (relayList == null) {
			            	JOptionPane.showMessageDialog(null,
			            			"Cannot Send Screen: Screen Record already running...", 
			            			"Send Screen Error",
			            			JOptionPane.ERROR_MESSAGE);						
			        	} else {
			        		screenButtonState = 1;
			        		System.err.println("snote: SendScreenButton after openRelay, the screenButtonState is " + screenButtonState);
							((JButton) e.getSource()).setText("<html><center>Stop Screen</center>");
							((JButton) e.getSource()).setToolTipText("Stop Sending Screen Images");
							// The list is processed at once with instant true.
							processStreamList(relayList, mediaFile, mediaFile2, true);
						}
					} else {
						// Blocks this click for at least 10 s inside StopScreenOnThread.
						StopScreenOnThread();
					}
				}
			}
		});
		// Replaces the 80 by 25 size set above with 60 by 25.
		sendScreenBtn.setPreferredSize(new Dimension(60, 25));

		// pack sendScreenBtn into a panel
		JPanel screenRecPnl = new JPanel();
		screenRecPnl.setBackground(new Color(0xcad6d5));
		screenRecPnl.setPreferredSize(new Dimension(115, 25));
		screenRecPnl.setOpaque(true);
		screenRecPnl.setLayout(new BorderLayout());
		screenRecPnl.add(sendChCb, BorderLayout.WEST);
		screenRecPnl.add(sendScreenBtn, BorderLayout.CENTER);

		System.err.println("Added screen recording buttons");
		return screenRecPnl;
    }

    /**
     * Send asks for a relay with flag 1 and processes the returned list; Pause flips
     * videoButtonState and calls the page's vlctStop or vlctRestart. Send checks (flags & 3) == 3
     * and Pause checks (flags & 7) == 3.
     */
    private JPanel makeVideoBtns() {
		JButton sendVideoBtn = new JButton("<html><center>Send</center>");
		sendVideoBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ((flags & 3) != 3) {
					System.err.println("Add Video: permission denied");
				}
				else {
					// The state is set to 1 before openRelay, so Pause treats video as running
					// even if the relay request fails.
					videoButtonState = 1;
					String relayList = openRelay(server, 1);
					if (relayList != null) {
						processStreamList(relayList, mediaFile, mediaFile2, true);
					}
				}
			}
		});
		sendVideoBtn.setPreferredSize(new Dimension(60, 25));

		JButton pauseVideoBtn = new JButton("<html><center>Pause</center>");
		pauseVideoBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ((flags & 7) != 3) {
					System.err.println("Add Video: permission denied");
				}
				else {
					if (videoButtonState == 1) {
						videoButtonState = 0;
						((JButton) e.getSource()).setText("Resume");
						StopTransmitter();
					}
					else {
						videoButtonState = 1;
						((JButton) e.getSource()).setText("Pause");
						RestartTransmitter();
					}
				}
			}
		});
		pauseVideoBtn.setPreferredSize(new Dimension(60, 25));

		// pack Send and Pause into a panel
		JPanel sendPausePnl = new JPanel();
		sendPausePnl.setBackground(new Color(0xcad6d5));
		sendPausePnl.setPreferredSize(new Dimension(115, 25));
		sendPausePnl.setOpaque(true);
		sendPausePnl.setLayout(new BorderLayout());
		sendPausePnl.add(sendVideoBtn, BorderLayout.WEST);
		sendPausePnl.add(pauseVideoBtn, BorderLayout.EAST);

		System.err.println("Added video buttons");
		return sendPausePnl;
    }

    /**
     * Three buttons edit userFlags and send all of it with "u". Yes and No each switch between
     * their own reply and no reply while keeping the hail bit; Hail flips bit 2 only.
     */
    private JPanel makeUserBtns() {
		// the user response panel
		JPanel usrRespPnl = new JPanel();
		usrRespPnl.setBackground(new Color(0xcad6d5));
		usrRespPnl.setPreferredSize(new Dimension(225, 40));
		usrRespPnl.setOpaque(true);
		usrRespPnl.setLayout(new BorderLayout());
	
		JButton yesBtn = new JButton(iconYes);
		yesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// From 5 (yes with hail) Yes gives 4; from 4 it gives 5; from 6 (no with hail) it
				// gives 5.
				if ((userFlags & 3) == 1) {
					userFlags &= ~3; // set from Yes to NoResponse
				}
				else {
					userFlags &= ~3; // leave hail status
					userFlags |= 1; // and set Yes
				}
				userResponse(server, userFlags);
			}
		});
		yesBtn.setPreferredSize(new Dimension(75, 40));
	
		JButton noBtn = new JButton(iconNo);
		noBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Tests bit 1, so 2, 3, 6 and 7 count as no: 6 becomes 4, and 4 becomes 6.
				if ((userFlags & 2) == 2) {
					userFlags &= ~3; // set from No to NoResponse
				}
				else {
					userFlags &= ~3; // leave hail status
					userFlags |= 2; // and set No
				}
				userResponse(server, userFlags);
			}
		});
		noBtn.setPreferredSize(new Dimension(75, 40));
	
		JButton hailBtn = new JButton(iconHand);
		hailBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 4 becomes 0 and 1 becomes 5.
				if ((userFlags & 4) == 4) {
					userFlags &= ~4; // set to not hailed
				}
				else {
					userFlags &= ~4; // not hailed
					userFlags |= 4; // and set hailed
				}
				userResponse(server, userFlags);
			}
		});
		hailBtn.setPreferredSize(new Dimension(75, 40));

		usrRespPnl.add(yesBtn, BorderLayout.WEST);
		usrRespPnl.add(noBtn, BorderLayout.CENTER);
		usrRespPnl.add(hailBtn, BorderLayout.EAST);
		
		System.err.println("Added user buttons");
		return usrRespPnl;
    }

    /**
     * Creates the receive channel combo that processStreamList fills, which is why init must call
     * this before any list is processed, plus a Record button that alternates "dump 1" and "dump
     * 0".
     */
    private JPanel makeRecordingBtns() {

    	System.err.println("snote in makeRecordingBtns");

    	recvChannelCB = new JComboBox();
	    recvChannelCB.setEditable(false);
	    recvChannelCB.setToolTipText("Select Receiving Channel for Screen Images");
	    recvChannelCB.setPreferredSize(new Dimension(35, 25));
	    recvChannelCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Items come only from processStreamList as digit strings 0-15, so parsing
				// succeeds and the index stays inside jpgRecvPorts.
				Integer chosen = Integer.valueOf(recvChannelCB.getSelectedItem().toString());
				recvChannel = (chosen != null) ? chosen.intValue() : 1;
				if (jpgRecvPorts[recvChannel] != -1)
					startImageFetch(jpgRecvPorts[recvChannel]);
			}
		});


    	JButton recBtn = new JButton("<html><center>Record</center>");
		recBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The state flips before the command and the label shows the next action: the
				// first click records and shows "PauseR".
				if (recordingButtonState == 1){
					recordingButtonState = 0;
					((JButton) e.getSource()).setText("ResumeR");
					System.err.println("snote about to pause, recordingButtonState " + recordingButtonState);
					recordStream(server, recordingButtonState);
				}
				else {
					recordingButtonState = 1;
					((JButton) e.getSource()).setText("PauseR");
					System.err.println("snote about to record, recordingButtonState " + recordingButtonState);
					recordStream(server, recordingButtonState);
				}
			}
		});
		recBtn.setPreferredSize(new Dimension(75, 25));
		
		// pack recording button into a panel
		JPanel recordingPnl = new JPanel();
		recordingPnl.setBackground(new Color(0xcad6d5));
		recordingPnl.setPreferredSize(new Dimension(110, 25));
		recordingPnl.setOpaque(true);
		recordingPnl.setLayout(new BorderLayout());
		recordingPnl.add(recvChannelCB, BorderLayout.WEST);
		recordingPnl.add(recBtn, BorderLayout.CENTER);
	
		System.err.println("Added recording buttons");
		return recordingPnl;
    }
    
    /**
     * Drains one output stream of a spawned process line by line to standard output, tagged with
     * its type; a child whose output pipe fills can block, so both pipes get a gobbler.
     */
    class StreamGobbler extends Thread
    {
        InputStream is;
        String type;
        
        StreamGobbler(InputStream is, String type)
        {
            this.is = is;
            this.type = type;
        }
        
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                // Ends when the process closes the stream; an IOException prints a trace and ends
                // the thread.
                while ( (line = br.readLine()) != null)
                    System.out.println(type + ">" + line);    
                } catch (IOException ioe)
                {
                    ioe.printStackTrace();  
                }
        }
    }
    
  /**
   * One RTP session on one port, receiving from the server. initialize opens the manager; a new
   * stream event creates and realizes a player; realize completion, run on the Swing thread, wraps
   * it in a PlayerWindow in the audio or video panel; Bye or Timeout closes it. byelist holds
   * SSRCs whose Bye came before their window existed, so their player is closed once realized.
   */
  public class RTPReceiver
	 implements ReceiveStreamListener, SessionListener,
    ControllerListener
  {

    String serverAddress, originator, user;
    int  recvPort;

    /**
     * Assigned first in initialize, so a session that fails later still counts as started and
     * start() does not retry it.
     */
    RTPManager mgr = null;
    Vector playerWindows = new Vector();
    Player p;
    ReceiveStream stream;
    /**
     * Set false at the start of each processStreamList pass and true again when the list still
     * names this receiver; false at the end closes it.
     */
    boolean liveFlag = true;
    boolean dataReceived = false;
    Object dataSync = new Object();

    /**
     * SSRCs whose Bye arrived with no window yet; the realize handler closes a matching player and
     * removes the SSRC.
     */
    List<Long> byelist = new ArrayList<Long>();
    Hashtable<Player, ReceiveStream> realizing = new Hashtable<Player, ReceiveStream>(); // stream of each player until it is realized

	/**
	 * The name is trimmed; an empty name makes windows show the originator IP instead.
	 */
	public RTPReceiver(String serverAddress, int recvPort, String originator, String user) {
	    this.serverAddress = serverAddress;
	    this.recvPort = recvPort;
	    this.originator = originator;
	    this.user = user.trim();
	}

	/**
	 * Binds the session on recvPort, uses user@host as the RTCP CNAME, and passes 0.05 and 0.25 as
	 * the bandwidth fractions. Errors are only logged, so initialize goes on to add a target to an
	 * uninitialized manager, which then fails there.
	 */
	private void initSession(RTPManager mgr, int recvPort) {

	   try {
			// Bind the session to the local address matching the external ip, if any.
       		InetAddress localAddress = InetAddress.getLocalHost();
       		InetAddress allAddresses[] = InetAddress.getAllByName(localAddress.getCanonicalHostName());
       		if (externalIp != null) {
       		    for (int i = 0; i < allAddresses.length; i++)
       		    	if (allAddresses[i].getHostAddress().equals(externalIp)) {
       		    		localAddress = allAddresses[i];
       		    		break;
       		    	}
       		}
			SessionAddress localAddr =
		    	new SessionAddress(localAddress, recvPort);
			// Open the RTP session.
			String userName;
			// An applet may be denied the user.name property; a fixed name is used then.
			try {
			    	userName = System.getProperty("user.name");
            } catch (SecurityException ex) {
		   			userName = "chata-user";
            }
	   		SourceDescription srcDesList[] = new SourceDescription[]
	   		{
		   		new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,
			   		userName + '@' + localAddress.getCanonicalHostName(),
			   		1,
			   		false),
		   		new SourceDescription(SourceDescription.SOURCE_DESC_TOOL,
				   	"Chata v0.1",
					1,
			   		false)
	   		};
	   		mgr.initialize(new SessionAddress[] {localAddr}, srcDesList, 0.05, 0.25, null);
		} catch (Exception ex) {
	    	System.err.println("Error initializing Receive RTP Manager at port " +
	     		recvPort + ": " + ex.getMessage());
		}

	}

	/**
	 * Starts the RTP session.
	 */
	protected boolean initialize() {

	    // Any exception from creating the manager, setting the buffer or resolving the server
	    // returns false after logging.
	    try {
			System.err.println("Open RTP receiver session for: addr: " +
			   serverAddress + " port: " + recvPort );
	
			mgr = RTPManager.newInstance();
			mgr.addSessionListener(this);
			mgr.addReceiveStreamListener(this);
			
			initSession(mgr, recvPort);

			// Set the buffer length for this session.
			BufferControl bc = (BufferControl)
			    mgr.getControl("javax.media.control.BufferControl");
			if (bc != null) {
	            // 350 ms of receive buffering when the manager offers the control.
	            bc.setBufferLength(350);
			}	
	
		    // The server is the only target, at the same port as the local one.
		    mgr.addTarget(new SessionAddress(InetAddress.getByName(
		    	serverAddress), recvPort));
		} catch (Exception e) {
	    	System.err.println("Cannot create the RTP Session: " + e.getMessage());
				return false;
		}

	    return true;
	}

	/**
	 * True once every window has closed, or before any was made.
	 */
	public boolean isDone() {
	    return playerWindows.size() == 0;
	}

	/**
	 * Close the players and the session manager.
	 */
	protected void close() {

	    for (int i = playerWindows.size() - 1; i >= 0; i--) { // backwards, as each window leaves the list
	    	try {
	    		PlayerWindow pw = (PlayerWindow) playerWindows.elementAt(i);
	    		if (pw != null) {
	    			playerWindows.removeElement(pw);
					panel.remove(pw);
					// After each removal the audio panel height is 30 pixels per window plus 90:
					// two windows left gives 150.
					panel.setPreferredSize(new Dimension(230, 30 * (3 + playerWindows.size())));
	    			panel.revalidate();
	    			pw.close();
	    		}
	    	} catch (Exception e) {
	    		// just continue loop
	    	}
	    }
	    // Clears any entries left by windows whose removal threw.
	    playerWindows.removeAllElements();

	    // Close the RTP session.
	    if (mgr != null) {
		    // The manager is released and nulled, so a later initialize would build a new one.
		    mgr.removeTargets("Closing session from RTPReceiver");
		    mgr.dispose();
		    mgr = null;
	    }
	}

	/**
	 * Each find returns the first window matching by player identity, by stream identity, or by
	 * stream SSRC, and null when none match.
	 */
	public PlayerWindow find(Player p) {
	    PlayerWindow pw;
	    for (int i = 0; i < playerWindows.size(); i++) {
			pw = (PlayerWindow) playerWindows.elementAt(i);
			if (pw.player == p) {
			    return pw;
			}
	    }
	    return null;
	}

	public PlayerWindow find(ReceiveStream strm) {
	    PlayerWindow pw;
	    for (int i = 0; i < playerWindows.size(); i++) {
				pw = (PlayerWindow) playerWindows.elementAt(i);
				if (pw.stream == strm) {
				    return pw;
				}
	    }
			return null;
	}

	public PlayerWindow find(long ssrc) {
	    for (int i = 0; i < playerWindows.size(); i++) {
	    	PlayerWindow pw = (PlayerWindow) playerWindows.elementAt(i);
	    	if (pw.stream.getSSRC() == ssrc)
	    		return pw;
	    }
	    return null;
	}


	/* 
	 * closeAllPw finds and closes all PlayerWindow's from ip
	 */
	public void closeAllPw(String ip) {
		if (debug) System.err.println("in closeAllPw");
	    for (int i = playerWindows.size() - 1; i >= 0; i--) { // backwards, as close() takes the window out
	    	PlayerWindow pw = (PlayerWindow) playerWindows.elementAt(i);
	    	if (debug) System.err.println("closeAllPw: PW originator " + pw.origIp);
	    	// Compared by reference: the realize handler passes this receiver's own originator
	    	// field, the same object every window of this receiver stores, so all of them match.
	    	if (pw.origIp == ip) {
	    		if (debug) System.err.println("closeAllPw: Found player from this ip");
	    		pw.close();
	    	}
	    }
	}
	
	/* 
	 * same as closeAllPw(String) but takes a Participant instead
	 */
	public void closeAllPw(Participant pi) {
		if (debug) System.err.println("in closeAllPw");
	    for (int i = playerWindows.size() - 1; i >= 0; i--) { // backwards, as close() takes the window out
	    	PlayerWindow pw = (PlayerWindow) playerWindows.elementAt(i);
	    	Participant p = pw.stream.getParticipant();
	    	if (debug) System.err.println("closeAllPw: participant " + p.getCNAME());
	    	// Compared by identity with the window stream's participant.
	    	if ((p != null) && (p == pi)) {
	    		if (debug) System.err.println("closeAllPw: Found player from this participant");
	    		pw.close();
	    	}
	    }
	}
	
	/**
	 * SessionListener.
	 */
	public synchronized void update(SessionEvent evt) {
	    // Only logs new participants; all other session events are ignored.
	    if (evt instanceof NewParticipantEvent)
	    {
	    	Participant p = ((NewParticipantEvent)evt).getParticipant();
	    	if (p != null) {
	    		System.err.println("  - A new participant had just joined: " +
	       		p.getCNAME());
	    	}
	    }
	}

	/**
	 * ReceiveStreamListener
	 */

	public synchronized void update( final ReceiveStreamEvent evt) {
	    // Runs on the manager's event thread; synchronized with controllerUpdate on this receiver.
	    RTPManager mgr = (RTPManager)evt.getSource();
	    Participant participant = evt.getParticipant();  // could be null.
		    
	    // The field always holds the latest event's stream, and may be null for events without
	    // one.
	    stream = evt.getReceiveStream();  // could be null.

	    if (evt instanceof RemotePayloadChangeEvent) {

	    	System.err.println("  - Received an RTP PayloadChangeEvent.");
	    	System.err.println("Sorry, cannot handle payload change.");
	    	// A payload change ends the whole JVM process.
	    	System.exit(0);

	    }
	    else if (evt instanceof NewReceiveStreamEvent) {

			try {
			    stream = ((NewReceiveStreamEvent) evt).getReceiveStream();
			    System.err.println("New ReceiveStream  SSRC: " + stream.getSSRC());
			    DataSource ds = stream.getDataSource();			    
				// Find out the formats.
			    RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
			    if (ctl != null) {
				        System.err.println("  - Received new RTP stream: " + ctl.getFormat());
			    } else {
			        System.err.println("  - Received new RTP stream");
			    }
			    if (participant == null) {
			        System.err.println("      The sender of this stream had yet to be identified.");
			    } else {
			        System.err.println("      The stream comes from: " + participant.getCNAME());
			    }
			    // create a player by passing datasource to the Media Manager
			    p = Manager.createPlayer(ds);
			    if (debug) System.err.println("NewReceiveStreamEvent: createPlayer at " + getDateTime());
			    if (p == null) {
			        if (debug) System.err.println("NewReceiveStreamEvent: player is null");
			    	return;
			    }
			    // The player is realized asynchronously; this map gives controllerUpdate the
			    // stream belonging to this player.
			    realizing.put(p, stream);
			    p.addControllerListener(this);
			    // Completion or failure arrives later in controllerUpdate.
			    p.realize();
			} catch (Exception e) {
			    System.err.println("NewReceiveStreamEvent exception " + e.getMessage());
			    return;
			}
			    
	    } else if (evt instanceof StreamMappedEvent) {
			// Logs the stream's identification; nothing else changes.
			if (debug) System.err.println("StreamMappedEvent: at " + getDateTime());
		    final ReceiveStream sm_stream = ((StreamMappedEvent)evt).getReceiveStream();
		    System.err.println("StreamMappedEvent  SSRC: " + sm_stream.getSSRC());
		    if (debug) System.err.println("StreamMappedEvent's  and stream's SSRC's are the same?: " +
		    		(sm_stream.getSSRC() == stream.getSSRC()));
		    if (stream != null && stream.getDataSource() != null) {
				final   RTPControl ctl = (RTPControl) stream.getDataSource().getControl(
			       "javax.media.rtp.RTPControl");
				System.err.println("  - The previously unidentified stream ");
				if (ctl != null && participant != null){
				    System.err.println("      " + ctl.getFormat());
				    System.err.println("      has now been identified as sent by: " + participant.getCNAME());
				}
		    }
	    } else if (evt instanceof ByeEvent || evt instanceof TimeoutEvent) {
			// Bye and Timeout are handled alike: the window work runs later on the Swing thread.
			if (participant != null) {
				System.err.println("  - Got \"bye\" from: " + participant.getCNAME());
			}
		    final ReceiveStream stream = this.stream; // this event's, for the deferred code
			if (stream == null) { // a participant without a stream has no player to close
				return;
			}
		    if (debug) {
			    final ReceiveStream bye_stream = (evt instanceof ByeEvent) ? 
			    	((ByeEvent) evt).getReceiveStream() : ((TimeoutEvent) evt).getReceiveStream();
			    System.err.println("Bye/Timeout Event  SSRC: " + bye_stream.getSSRC());
			    System.err.println("ByeEvent  and streamLoc's SSRC's are the same?: " +
			    		(bye_stream.getSSRC() == stream.getSSRC()));
			    // With debug on, the flag is cleared here, so the deferred code below never skips
			    // this event.
			    isMyPlayer = false;
		    }
				// Let's defer the changes to the GUI for later.

			SwingUtilities.invokeLater(new Runnable() {
			    // Looks for the window by stream identity, then by SSRC, and stores the SSRC in
			    // byelist when neither finds one.
			    public void run() {
			    	if (debug) {
			    		System.err.println("-------- Stream ByeEvent, new Runnable: at " + getDateTime());
			    		System.err.println("-------- ByeEvent Runnable stream  SSRC: " + stream.getSSRC());
				    	Participant p = stream.getParticipant();
				    	DataSource ds = stream.getDataSource();
				    	if (p != null)
				    		System.err.println("-------- ByeEvent Runnable stream participant: " + p.getCNAME());
				    	for (int i = 0; i < playerWindows.size(); i++) {
				    		PlayerWindow pw = (PlayerWindow) playerWindows.elementAt(i);
				    		ReceiveStream pw_stream = pw.stream;
				    		Participant p1 = pw_stream.getParticipant();
				    		DataSource ds1 = pw_stream.getDataSource();
				    		System.err.println("-------- ByeEvent Runnable pwstream  SSRC: " + pw_stream.getSSRC());
				    		System.err.println("ByeEvent Runnable compare  PlayerWindow and stream: ");
				    		System.err.println("        SSRC's are the same?: " +
				    				(pw_stream.getSSRC() == stream.getSSRC()));
				    		if (p1 != null) {
					    		System.err.println("-------- ByeEvent Runnable pwstream participant: " + p1.getCNAME());
					    		System.err.println("        Participant's are the same?: " +
					    				(p == p1));
				    		}
				    		System.err.println("        DataSource's are the same?: " +
				    				(ds == ds1));
				    	}
			    	}
			    	// ToggleAudio already closed our own window before stopping the sender, so the
			    	// Bye that follows is consumed once here.
			    	if (isMyPlayer) {
			    		isMyPlayer = !isMyPlayer;
			    		return;
			    	}
			    	PlayerWindow pw = find(stream);
			    	if (pw != null) {
			    		pw.close();
			    	} else {
			    		if (debug) System.err.println("Stream ByeEvent, PlayerWindow not found");
			    		// A window can hold a different stream object for the same SSRC, so the
			    		// SSRC is tried next.
			    		PlayerWindow pw1 = find(stream.getSSRC());
			    		if (debug) System.err.println("Stream ByeEvent, PlayerWindow is found by SSRC? "
			    				+ (pw1 != null));
			    		if (pw1 != null)
			    			pw1.close();
						else {
				    		if (debug) System.err.println("Stream ByeEvent, adding SSRC to byelist");
				    		// The window may still be realizing; the realize handler checks this
				    		// list.
				    		byelist.add(stream.getSSRC());
				    		if (debug){
				    			System.err.println("byelist content: ");
				    			for (int i = 0; i < byelist.size(); i++)
				    				System.err.println("----- " + byelist.get(i));
				    		}
						}
			    	}
			    }
			});
	    }

	}

	/**
	 * ControllerListener
	 */
	public synchronized void controllerUpdate(ControllerEvent evt) {
	    // Events from players whose getSourceController returns null are ignored.
	    Player player = (Player) evt.getSourceController();

	    if (player == null)
			return;
	    // Only the UI work is deferred; the map lookup happens on this thread under the receiver's
	    // lock.
	    if (evt instanceof RealizeCompleteEvent) {
			// This player and its own stream, for the deferred code; the fields hold the latest event's.
			final ReceiveStream stream = realizing.remove(player);
			final Player p = player;
			// Let's defer the layout and GUI stuff to later.

			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
			    	final long stream_SSRC = stream.getSSRC();

			    	if (debug) {
			    		System.err.println("Player RealizeCompleteEvent: at " + getDateTime());
			    		System.err.println("Player RealizeCompleteEvent: stream's SSRC is "  + stream_SSRC
			    				+ " and is in byelist? " + byelist.contains(stream_SSRC));
			    			}
			    	// A Bye for this SSRC arrived while the player was realizing, so it and any
			    	// older window for the SSRC are closed instead of shown.
			    	if (byelist.contains(stream_SSRC)) {
			    		if (debug) System.err.println("Player RealizeCompleteEvent: old Player exists");
			    		PlayerWindow pw = find(stream_SSRC);
			    		if (pw != null){
			    			pw.close();
			    		}
						// The long boxes to Long, so List.remove(Object) removes the value rather
						// than an index.
						byelist.remove(stream_SSRC);
						p.close();
			    		return;
			    	}
			    	// now that we have created a player we need to close any
			    	// other players belonging to this stream
			    	closeAllPw(originator);

				    // closeAllPw just above leaves at most one window per receiver, the new one.
				    PlayerWindow pw = new PlayerWindow(p, stream, originator);

				    playerWindows.addElement(pw);
			
				    pw.initialize();
				    // Our own stream echoed back by the server is muted and remembered so
				    // ToggleAudio can close it.
				    if (externalIp != null && externalIp.equals(originator)){
				    	myPlayerWindow = pw;
		    			mySSRC = stream.getSSRC();
	    			
						// We mute the player here, in order to suppress the echo of the local audio
					    final GainControl gainControl = p.getGainControl();
					    if (gainControl != null) {
					        gainControl.setMute(true);
					        System.err.println("Player muted");
					    }
				    }
				    // Playback starts before the window joins a panel.
				    p.start();
				    // Players without a visual component go to the scrolled audio panel, others to
				    // videoPanel; close picks the panel by the same test.
				    if (p.getVisualComponent() == null) {
					panel.add(pw);
					// 30 pixels per window plus 120: with one window the panel asks for 150.
					panel.setPreferredSize(new Dimension(230, 30 * (4 + playerWindows.size())));
					}
				    else {
					// Video is placed in videoPanel
					videoPanel.add(pw);
					}
				    if (p.getVisualComponent() == null) {
				    	panel.revalidate();
				    } else {
				    	videoPanel.revalidate();
				    }
			    }
			    });
	    }
	    // On a player error the receiver stops listening to that player and closes its window.
	    if (evt instanceof ControllerErrorEvent) {
		    player.removeControllerListener(this);
		    PlayerWindow pw = find(player);
		    if (pw != null) {
			    pw.close();
			    playerWindows.removeElement(pw);
		    }
		    System.err.println("RTPReceiver internal error: " + evt);
	    }
	}

    /**
     * Panel for one player: its video north, a name label east and the player's control panel
     * west.
     */
    public  class PlayerWindow extends JPanel {

	    Player player;
	    ReceiveStream stream;
	    String origIp = "";

	    RTPReceiver receiver;
	    Component vc, cc;
	    JLabel origTitle;

	    /**
	     * origIp is what closeAllPw(String) compares; the two-argument constructor leaves it "",
	     * which matches no receiver.
	     */
	    PlayerWindow(Player p, ReceiveStream strm, String origIp) {
			player = p;
			stream = strm;
			this.origIp = origIp;
	    }
	    PlayerWindow(Player p, ReceiveStream strm) {
			player = p;
			stream = strm;
	    }

	    /**
		 * Lay out the player's components.
		 */
	    public void initialize() {
			// Must run after construction and before the window is added to a panel, because vc,
			// which close uses to choose the panel, is set here.
			setLayout(new BorderLayout());
			
			if ((vc = player.getVisualComponent()) != null) {
				add(vc, BorderLayout.NORTH);
				// Video is shown at 352 by 288.
				vc.setSize(352, 288);
				vc.setPreferredSize(new Dimension(352, 288));
				vc.invalidate();
			}

			// Shows the user name or, if it is empty, the originator IP; the tooltip gives "name
			// at IP".
			if ((origTitle = new JLabel(" " + (user.equals("") ? originator : user))) != null) {
				origTitle.setBackground(new Color(0xcad6d5));
				origTitle.setOpaque(true);
				origTitle.setPreferredSize(new Dimension(90, 21));
				origTitle.setToolTipText((user.equals("") ? "unknown user" : user) + 
						" at " + originator);
				add(origTitle, BorderLayout.EAST);
			}
			
			if ((cc = player.getControlPanelComponent()) != null) {
				cc.setSize(120, 21);
				cc.setPreferredSize(new Dimension(120, 21));
				add(cc, BorderLayout.WEST);
				cc.invalidate();
			}
			// Applies to the whole window, with or without video.
			this.setPreferredSize(new Dimension(209, 22));
	    }

	    /**
		 * Close the player window and deallocate resources.
		 */
	    public void close() {
		if (debug) System.err.println("PlayerWindow, calling player close at: " + getDateTime());
		// Removed from the list first, so the height below counts only the windows that remain.
		playerWindows.removeElement(this);
		// Audio-only windows live in the audio panel, video windows in videoPanel, as the realize
		// handler placed them.
		if (vc == null) {
			panel.remove(this);
			panel.setPreferredSize(new Dimension(230, 30 * (3 + playerWindows.size())));
			panel.revalidate();
		}
		else {
			videoPanel.remove(this);
			videoPanel.revalidate();
		}
		
			// The player is closed last, after the window has left the UI.
			player.close();
	    }

	}
  }

  /**
   * Sends one media locator through a JMF processor, one RTPManager per output stream on ports
   * portBase, portBase+2 and so on. start is a no-op while a processor exists and stop tears
   * everything down, so ToggleAudio can call them repeatedly. A processor that reaches end of
   * media is rewound and restarted.
   */
  public class RTPSender implements ControllerListener {

	    private MediaLocator locator;
	    private String ipAddress;
	    public  int portBase;
	    private String originator = null;
	    private Processor processor = null;
	    private RTPManager rtpMgrs[];
	    private javax.media.protocol.DataSource dataOutput = null;

	    /**
	     * The port string must be numeric, since valueOf throws otherwise; processStreamList
	     * always builds it with Integer.toString.
	     */
	    public RTPSender(MediaLocator locator, String ipAddress, String pb, String originator) {

		Integer atoi;

		this.locator = locator;
		this.ipAddress = ipAddress;
		this.originator = originator;
		if ((atoi = Integer.valueOf(pb)) != null) {
		    portBase = atoi;
		}
	    }

	    /**
		 * Starts the transmission. Returns null if transmission started ok.
		 * Otherwise it returns a string with the reason why the setup failed.
		 */
	    public synchronized String start() {
			String result;

			if (processor != null) { // already transmitting
			    return null;
			}
			// Create a processor for this locator.
			result = createProcessor();
			// A processor created but not configured or realized is closed so the next start
			// builds a new one.
			if (result != null) {
			    if (processor != null) { // created, but not configured or realized
				processor.close();
				processor = null;
			    }
			    return result;
			}
	
			// Create an RTP session to transmit the output of the
			// processor to the specified IP address and port no.
			result = createTransmitter();
			if (result != null) {
			    processor.close();
			    processor = null;
			    // Managers after the failing index were never created and are null, hence the
			    // check.
			    for (int i = 0; i < rtpMgrs.length; i++) {
				if (rtpMgrs[i] != null) {
				    rtpMgrs[i].dispose();
				}
			    }
			    return result;
			}
	
			// Start the transmission
			processor.start();
	
			// null means success, matching the contract in the comment above.
			return null;
	    }

	    /**
		 * Stops the transmission if already started
		 */
	    public void stop() {
	    	// processor is non-null only after a full successful start, so every rtpMgrs entry is
	    	// set when this loop runs.
	    	synchronized (this) {
	    		if (processor != null) {
	    			processor.stop();
	    			processor.close();
	    			processor = null;
	    			// Each session sends its targets a Bye and is disposed; start makes new
	    			// managers next time.
	    			for (int i = 0; i < rtpMgrs.length; i++) {
	    				rtpMgrs[i].removeTargets("Session ended.");
	    				rtpMgrs[i].dispose();
	    			}
	    		}
	    	}
	    }

	    /**
	     * Configures the processor, sets RAW_RTP output, picks a format for each enabled track,
	     * realizes it, sets the JPEG quality and takes its output data source. Returns null on
	     * success or a reason; the caller closes a processor left half built.
	     */
	    private String createProcessor() {

			if (locator == null) {
			    return "Locator is null";
			}
	
			DataSource dv;
			try {
			    // Any failure to open the locator, such as no capture device, comes back as a
			    // reason string.
			    dv = javax.media.Manager.createDataSource(locator);
			}
			catch (Exception e) {
			    return "Couldn't create DataSource";
			}
	
			// Try to create a processor to handle the input media locator
			try {
			    processor = javax.media.Manager.createProcessor(dv);
			}
			catch (NoProcessorException npe) {
			    return "Couldn't create processor";
			}
			catch (IOException ioe) {
			    return "IOException creating processor";
			}
	
			// Wait for it to configure
			processor.addControllerListener(this);
			// Blocks until Configured or failure through waitForState.
			boolean result = waitForState(processor, Processor.Configured);
			if (result == false)
			    return "Couldn't configure processor";
			// Put only on an audio track whose chosen format matches gsm/rtp.
			Codec codecChain[] = new Codec[1];
		    codecChain[0] = new SilenceSuppression();
	
			// Get the tracks from the processor
			TrackControl [] tracks = processor.getTrackControls();
	
			// Do we have atleast one track?
			if (tracks == null || tracks.length < 1)
			    return "Couldn't find tracks in processor";
	
			// Set the output content descriptor to RAW_RTP
			// This will limit the supported formats reported from
			// Track.getSupportedFormats to only valid RTP formats.
			ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW_RTP);
			// Must be set before the supported formats are read, since it limits them to RTP
			// formats.
			processor.setContentDescriptor(cd);
	
			Format supported[];
			Format chosen;
			// Becomes true once any track gets a format; if none does, the processor is never
			// realized.
			boolean atLeastOneTrack = false;
	
			// Program the tracks.
			for (int i = 0; i < tracks.length; i++) {

			    Format format = tracks[i].getFormat();
			    if (tracks[i].isEnabled()) {
	
					supported = tracks[i].getSupportedFormats();
	
					// We've set the output content to the RAW_RTP.
					// So all the supported formats should work with RTP.
	
				    if (supported.length > 0) {
						// The first supported format decides whether the track is video.
						if (supported[0] instanceof VideoFormat) {
							Format h263_fmt = new Format(VideoFormat.H263_RTP);
							Format jpg_fmt = new Format(VideoFormat.JPEG_RTP);
						    // The "format" parameter chooses H.263 when it is "h263" and JPEG
						    // otherwise; it must be present when a video track exists, since
						    // equals is called on it.
						    Format newfmt = vidFormat.equals("h263") ? h263_fmt : jpg_fmt;	
						    int k = 0;
						    for (k = 0; k < supported.length; k++) {
						    	if (supported[k].matches(newfmt)) {
						    		break;
						    	}
						    }
						    // k equals the length only when nothing matched, and the first
						    // supported format is used.
						    if (k == supported.length)
						    	k = 0;
						    newfmt = supported[k];
		
						    // We know we're dealing with video now.
						    // Program the video track.
						    chosen = checkForVideoSizes(tracks[i].getFormat(), newfmt);
						} else {
							// Audio: prefer GSM with silence suppression, else the first format.
							Format oth_fmt = new Format("gsm/rtp");
							Format oth_fmt2 = new Format("g723/rtp");
						    int k = 0;
						    // The first supported format is the fallback if no format matches
						    // gsm/rtp.
						    chosen = supported[k];
						    for (k = 0; k < supported.length; k++) {
						    	// Only the GSM match gets the silence suppression codec chain.
						    	if (supported[k].matches(oth_fmt)) {
						    		try {
										tracks[i].setCodecChain(codecChain);
									} catch (UnsupportedPlugInException e) {
										System.err.println("Couldn't set codec chain");
									}
									chosen = supported[k];
						    		break;
						    	}
						    }
						}
						tracks[i].setFormat(chosen);
						System.err.println("Track " + i + " is set to transmit as:");
						System.err.println("  " + chosen);
						atLeastOneTrack = true;
				    } else {
				    	System.err.println("Track " + i + " has no supported formats");
				    	// A track with no RTP format is disabled rather than failing the whole
				    	// processor.
				    	tracks[i].setEnabled(false);
				    }
			    }
			    else {
			    	tracks[i].setEnabled(false);
			    }
	       }
	
	       if (!atLeastOneTrack) {
	    	   System.err.println("no tracks set to valid RTP format");
		   		return "Couldn't set any of the tracks to a valid RTP format";
	       }
	
	       // Realize the processor.  This will internally create a flow
	       // graph and attempt to create an output datasource.
	       result = waitForState(processor, Processor.Realized);
	       // Realizing builds the flow graph and the output data source used by createTransmitter.
	       if (result == false)
		   		return "Couldn't realize processor";
	       // Uses the applet's jpegQuality, 0.5 unless the parameter set it.
	       setJPEGQuality(processor, jpegQuality);

	       // Get the output data source of the processor
	       dataOutput = processor.getDataOutput();

	       // dataOutput now feeds createTransmitter.
	       return null;
	    }

	    /**
		 * Controller Listener
		 */
	    public void controllerUpdate(ControllerEvent evt) {

			// Registered in createProcessor; this listener only handles end of media.
			Processor p = (Processor) evt.getSourceController();
			// End of a file restarts it from time 0, so file sources repeat without end.
			if (evt instanceof EndOfMediaEvent) {
			    p.setMediaTime(new Time(0));
			    p.start();
			}
	    }
	      /**
	       * Same binding and source description as the receiver's initSession, on sendPort, so
	       * each stream sends from the same local port it targets on the server.
	       */
	      private void initSession(RTPManager mgr, int sendPort) {

	    	   try {
	    			// Bind the session to the local address matching the external ip, if any.
	    			InetAddress localAddress = InetAddress.getLocalHost();
	    			InetAddress allAddresses[] = InetAddress.getAllByName(localAddress.getCanonicalHostName());
	    			if (externalIp != null) {
	    			    for (int i = 0; i < allAddresses.length; i++)
	    			    	if (allAddresses[i].getHostAddress().equals(externalIp)) {
	    			    		localAddress = allAddresses[i];
	    			    		break;
	    			    	}
	    			}
	    			SessionAddress localAddr =
			    		new SessionAddress(localAddress, sendPort);
	    			// Open the RTP session.
		    		String userName;
		        	try {
		        	    	userName = System.getProperty("user.name");
                     } catch (SecurityException ex) {
							userName = "chata-user";
                     }
			   		SourceDescription srcDesList[] = new SourceDescription[]
			   		{
				   		new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,
					   		userName + '@' + localAddress.getCanonicalHostName(),
					   		1,
					   		false),
				   		new SourceDescription(SourceDescription.SOURCE_DESC_TOOL,
						   	"Chata v0.1",
							1,
					   		false)
			   		};
			   		mgr.initialize(new SessionAddress[] {localAddr}, srcDesList, 0.05, 0.25, null);
	    		} catch (Exception ex) {
	    	    	System.err.println("Error initializing Send RTP Manager at port " + sendPort + ": " + ex.getMessage());
	    		}
	    		
	    	}

	    /**
		 * Use the RTPManager API to create sessions for each media
		 * track of the processor.
		 */
	    private String createTransmitter() {

			// Cheated.  Should have checked the type.
			PushBufferStream pbds[] = ((PushBufferDataSource)dataOutput).getStreams();
			// One RTP session per stream the processor outputs.
			int nStreams = pbds.length;
	
			rtpMgrs = new RTPManager[nStreams];

			for (int i = 0; i < pbds.length; i++) {
			    try {
				    rtpMgrs[i] = RTPManager.newInstance();

				    // Each stream takes an even port: with two streams and portBase 5000 they use
				    // 5000 and 5002.
				    initSession(rtpMgrs[i], portBase + 2*i);

			        rtpMgrs[i].addTarget(new SessionAddress(InetAddress.getByName(ipAddress), portBase + 2*i));
			        System.err.println("Created RTP send session: " + ipAddress + " " + (portBase + 2*i));

				    // The send stream starts at once, but no media flows until start() starts the
				    // processor.
				    rtpMgrs[i].createSendStream(dataOutput, i).start();
	
			    } catch (Exception e) {
				    // The first failure returns its message; later managers stay null.
				    return e.getMessage();
			    }
			}
	
			return null;
	    }

	    /**
		 * For JPEG and H.263, we know that they only work for particular
		 * sizes.  So we'll perform extra checking here to make sure they
		 * are of the right sizes.
		 */
	    Format checkForVideoSizes(Format original, Format supported) {

			// Fits the frame size to what the RTP encoder takes and returns the supported format
			// narrowed to that size; other formats come back unchanged.
			int width, height;
			Dimension size = ((VideoFormat)original).getSize();
			Format jpegFmt = new Format(VideoFormat.JPEG_RTP);
			Format h263Fmt = new Format(VideoFormat.H263_RTP);
	
			if (supported.matches(jpegFmt)) {
			    // For JPEG, make sure width and height are divisible by 8.
			    width = (size.width % 8 == 0 ? size.width : (size.width / 8) * 8);
			    // Rounds down to a multiple of 8: 350 by 270 becomes 344 by 264.
			    height = (size.height % 8 == 0 ? size.height : (size.height / 8) * 8);
			} else if (supported.matches(h263Fmt)) {
			    // For H.263, we only support some specific sizes.
			    if (size.width < 128) {
					// H.263 widths map to three fixed sizes: width 100 gives 128 by 96, width 160
					// gives 176 by 144, and width 200 or more gives 352 by 288.
					width = 128;
					height = 96;
			    } else if (size.width < 176) {
					width = 176;
					height = 144;
			    } else {
					width = 352;
					height = 288;
			    }
			} else {
			    // We don't know this particular format.  We'll just
			    // leave it alone then.
			    return supported;
			}
	
			// intersects combines the new size with the other attributes of the supported format.
			return (new VideoFormat(null,
				      new Dimension(width, height),
				      Format.NOT_SPECIFIED,
				      null,
				      Format.NOT_SPECIFIED)).intersects(supported);
	    }

	    /**
		 * Sets the quality of the JPEG encoder, if the player has one.
		 */
	    void setJPEGQuality(Player p, float val) {

			// Sets the quality on the first QualityControl whose owning codec can output JPEG, and
			// leaves everything else alone; with no such control nothing changes.
			Control cs[] = p.getControls();
			QualityControl qc = null;
			VideoFormat jpegFmt = new VideoFormat(VideoFormat.JPEG);
			// Loop through the controls to find the Quality control for
			// the JPEG encoder.
			for (int i = 0; i < cs.length; i++) {
		
			    if (cs[i] instanceof QualityControl &&
				cs[i] instanceof Owned) {
				Object owner = ((Owned)cs[i]).getOwner();
				// Check to see if the owner is a Codec.
				// Then check for the output format.
				if (owner instanceof Codec) {
				    // The codec's output formats decide whether this control belongs to a JPEG
				    // encoder.
				    Format fmts[] = ((Codec)owner).getSupportedOutputFormats(null);
				    for (int j = 0; j < fmts.length; j++) {
					    if (fmts[j].matches(jpegFmt)) {
							qc = (QualityControl)cs[i];
							qc.setQuality(val);
							System.err.println("- Setting quality to " +
									   val + " on " + qc);
							break;
					    }
				    }
				}
			    // Stops at the first control set.
			    if (qc != null)
					break;
			    }
			}
	    }

	    /****************************************************************
		 * Convenience methods to handle processor's state changes.
		 ****************************************************************/

		private Integer stateLock = new Integer(0);
		/**
		 * Set by StateListener when the processor closes during a wait; reset at the start of each
		 * wait.
		 */
		private boolean failed = false;
	
		Integer getStateLock() {
		    return stateLock;
		}
	
		void setFailed() {
		    failed = true;
		}
	
		/**
		 * Triggers configure or realize and blocks until the state is reached, the processor
		 * closes, or the thread is interrupted; returns true only for the first case.
		 */
		private synchronized boolean waitForState(Processor p, int state) {
		    // A new listener is added on each call; it wakes the waiter on every controller event.
		    p.addControllerListener(new StateListener());
		    failed = false;
	
		    // Call the required method on the processor
		    if (state == Processor.Configured) {
		    	// Asynchronous; completion is reported to the StateListener.
		    	p.configure();
		    } else if (state == Processor.Realized) {
		    	p.realize();
		    }
	
		    // Wait until we get an event that confirms the success of the
		    // method, or a failure event.
		    // See StateListener inner class
		    while (p.getState() < state && !failed) {
		        // Waiting under the same lock that notifyAll uses means an event cannot be missed
		        // between the check and the wait.
		        synchronized (getStateLock()) {
			    try {
				if (p.getState() < state && !failed) { // not reached while the lock was free
				    getStateLock().wait();
				}
			    } catch (InterruptedException ie) {
			    	// An interrupt gives up and reports failure.
			    	return false;
			    }
			}
		    }
	
		    if (failed)
			return false;
		    else
			return true;
		}

	    /****************************************************************
		 * Inner Classes
		 ****************************************************************/

		class StateListener implements ControllerListener {

		    /**
		     * A ControllerClosedEvent marks failure; every event then wakes the waiting thread so
		     * it rechecks state and the failure flag.
		     */
		    public void controllerUpdate(ControllerEvent ce) {
	
				// If there was an error during configure or
				// realize, the processor will be closed
		        if (ce instanceof ControllerClosedEvent)
		            setFailed();
		        // All controller events, send a notification
				// to the waiting thread in waitForState method.
				if (ce instanceof ControllerEvent) {
				    synchronized (getStateLock()) {
						getStateLock().notifyAll();
				    }
			    }
			}
		}

  }

    /**
     * Caches the os.name property and answers platform tests from it.
     */
    public static final class OsUtils {

    	private static String OS = null;
    	private static String AR6432 = null;
    	
        public static String getOsName() {
            if(OS == null) { OS = System.getProperty("os.name"); }
            return OS;
        }
		public static boolean isVista() {
			// getOsName() runs first in the && expression, so OS is filled before OS.contains is
			// read.
			return getOsName().startsWith("Windows") && OS.contains("Vista");
		}
		public static boolean isWindows() {
			return getOsName().startsWith("Windows");
		}
		public static boolean isUnix() {
			return getOsName().startsWith("Unix");
		}
		public static boolean isAMD64() {
			// Windows sets this variable for 32-bit processes on 64-bit systems; when unset the
			// cache holds "" and the test is false.
			if(AR6432 == null) { AR6432 = System.getenv("PROCESSOR_ARCHITEW6432"); }
			if (AR6432 == null) { AR6432 = ""; }
			return AR6432.equals("AMD64");
		}
  	    }

  /**
   * Table model over member rows in the five-element layout built by processStreamList: column 0
   * joins elements 0 and 1, columns 1 and 2 return the reply and hail icons.
   */
  public static class MemberModel extends AbstractTableModel {
      private String[] headings = { "Name", "Reply", "Hail" };

      /**
       * Replaced whole by updateData, so row indexes from an older list no longer apply.
       */
      public Vector<Object[]> data = new Vector<Object[]>();

      /**
       * Takes the given vector itself and fires a full data change; the table subclass in init
       * repaints on it.
       */
      public void updateData(Vector<Object[]> newdata) {
          data = newdata;
          this.fireTableDataChanged();
          System.err.println("col class: " + getColumnClass(0).toString() + getColumnClass(1).toString());
      }

      public void remove(int i) {
          data.remove(i);
          this.fireTableDataChanged();
      }

      public int getRowCount() {
          return data.size();
      }

      public int getColumnCount() {
          return headings.length;
      }

      // Note that null cells display black and ImageIcons paint their
      // color columns gray if the ImageIcon is null.
      public Object getValueAt(int row, int column) {
          Object[] d = data.elementAt(row);
          // Joins the two name parts with a space.
          if (column == 0) return (String)d[0] + " " + (String)d[1];
          if (column == 3) return d[2];
          return d[column+2];
      }

      public String getColumnName(int columnIndex) {
        return headings[columnIndex];
      }

      /**
       * Declaring ImageIcon for columns 1 and 2 makes JTable draw them with its icon renderer.
       */
      public Class getColumnClass(int columnIndex) {
        if ((columnIndex == 1) || (columnIndex == 2)) {
            return ImageIcon.class;
        }
        return String.class;
      }

  }

    /**
     * The recorder runs on its own thread because CommandThread waits for the process; the port is
     * recorded so destroy and resetSendScreenBtn know a relay is open.
     */
    private void SpawnScreenRecorderOnThread(String file, int screenRecorderPort) {
        System.err.println("SpawnScreenRecorderOnThread called");
        c = new CommandThread(file, screenRecorderPort);
        c.start();
        this.screenRecorderPort = screenRecorderPort;
    }

    /**
     * Stops the screen recorder: sends "q", sleeps 10 s on the calling thread, reads the exit
     * value, and interrupts the command thread if it is still alive, which makes it destroy the
     * process. The thread's end then resets the button and closes the relay.
     */
    private void StopScreenOnThread() {
        System.err.println("StopScreenOnThread called");
        int exitVal = -333333;
        // Nothing runs, so there is nothing to stop.
        if (c == null || !c.isAlive()) {
            return;
        }
        System.err.println("StopScreenOnThread: thread is not null and alive");
        // The writer is cleared after "q" so a second call sends nothing more.
        if (screenRecorderPW != null && c.isAlive()) {
            System.err.println("StopScreenOnThread: screenRecorderPW is not null");
            // tell the screen recorder to quit
            screenRecorderPW.println("q");
            System.err.println("StopScreenOnThread: q is sent by screenRecorderPW");
            screenRecorderPW = null;
        }
        try {
            System.err.println("StopScreenOnThread: Waiting for process to exit.");
            Thread.sleep(10000);
            // exitValue throws IllegalThreadStateException if the process is still running after
            // the 10 s; proc is null if exec failed, which lands in the Throwable branch.
            exitVal = proc.exitValue();
            proc = null;
        } catch (IllegalThreadStateException e) {
            System.err.println("StopScreenOnThread: IllegalThreadStateException");
            e.printStackTrace();
            System.err.println("StopScreenOnThread ExitValue: " + exitVal);
        } catch (Throwable t) {
            System.err.println("StopScreenOnThread: Exception thrown.");
            t.printStackTrace();
        }
        System.err.println("StopScreenOnThread: c.isAlive = " + c.isAlive());
        // An interrupt makes the thread's waitFor throw, and its handler destroys the process.
        if (c.isAlive()) {
            System.err.println("StopScreenOnThread: Calling interrupt.");
            c.interrupt();
        }
    }

  /**
   * Runs the screen recorder process and waits for it; when it ends, for any reason, it calls
   * resetSendScreenBtn.
   */
  class CommandThread extends Thread {

	  private String cmd[];
	  
	  public CommandThread(String file, int screenRecorderPort) {
			
		  cmd = new String[8];
		  String screenRect[];
	      // Like SpawnScreenRecorder, this needs four comma-separated screenrect values; with
	      // fewer the constructor throws in the caller.
	      screenRect = getParameter("screenrect").split(",");
	      cmd[0] = "screenShot.exe";
	      
	      // With debugms20 set, a test program path replaces screenShot.exe.
	      if (debugms20)
	    	  cmd[0] = "c:\\work\\java\\elementaryTests\\" + "testbmp";
	      
	      cmd[1] = "p" + screenRecorderPort;
	      cmd[2] = "jpg50";
	      cmd[3] = screenRect[0];
	      cmd[4] = screenRect[1];
	      cmd[5] = screenRect[2];
	      cmd[6] = screenRect[3];
	      cmd[7] = "-t1000";
	      
	  }
	  
	  public void run() {
		  int exitVal = -555555;
		  try {
	        	// Stored in the applet field so StopScreenOnThread can read the exit value.
	        	proc = Runtime.getRuntime().exec(cmd);
	            System.err.println("runtime exec called");
	            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
	            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");
	            errorGobbler.start();
	            System.err.println("errorGobbler called");
	            outputGobbler.start();
	            System.err.println("outputGobbler called");
	            OutputStream os = proc.getOutputStream();
	            // Published for StopScreenOnThread, which writes "q" through it.
	            screenRecorderPW = new PrintWriter(os, true);
	            screenRecorderPW.println("Hi");
	            Thread.sleep(2000);
	            screenRecorderPW.println("Howdy");
	            Thread.sleep(2000);
	            screenRecorderPW.println("Hello, World!");
	           
	            // wait for the process object to exit. q will create the timing.
				exitVal = proc.waitFor();
	        } catch (InterruptedException e) {
	           	 // Interrupted by StopScreenOnThread when the process did not exit in time; the
	           	 // process is then killed.
	           	 System.err.println("CommandThreadRun: InterruptedException thrown.");
	           	 e.printStackTrace();
	            if (proc != null) proc.destroy();
			} catch (Throwable t) {
	           	 System.err.println("CommandThreadRun: Exception thrown.");
	           	 t.printStackTrace();
			} 
	        System.err.println("CommandThreadRun ExitValue: " + exitVal);
		    // Runs after a normal exit, an interrupt or a failed start alike, so the button and
		    // relay are always reset.
		    resetSendScreenBtn();
	  }
  }

  /**
   * Listens on nfyPort for server notifications and passes each one to processStreamList with
   * instant true. It blocks in receive with no timeout and ends when the socket closes or any
   * processing fails.
   */
  class NotifyHandler extends Thread {
	    int nfyPort;
	    /**
	     * Null when the port could not be bound or listening was not permitted; init then never
	     * starts the thread.
	     */
	    DatagramSocket nfySocket = null;
	    /**
	     * Checked only between packets; destroy also closes the socket to end a blocked receive.
	     */
	    boolean stop = false;

	    NotifyHandler(int p) {
			nfyPort = p;
			try {
			    // Timeout 0 means receive waits forever.
			    nfySocket = new DatagramSocket(nfyPort);
			    nfySocket.setSoTimeout(0);
			} catch (SocketException e) {
			    System.err.println("nfyHandler failed to get socket: " + nfyPort + ": " + e.getMessage());
			} catch (SecurityException e) {
			    System.err.println("nfyHandler failed to get socket: " + nfyPort + ": checkListen method not allowed.");
			}
	    }
	
	    /**
	     * Each pass uses a fresh 4096-byte buffer; a longer notification is cut to that size.
	     */
	    public void run() {
			while (!stop) {
	
			    byte dummyBuf[] = new byte[4096];
			    DatagramPacket pkt = new DatagramPacket(dummyBuf, dummyBuf.length);
			    String streamList = "";
	
			    try {
					// A socket closed by destroy between packets ends the thread quietly.
					if (nfySocket.isClosed()) {
					    System.err.println("nfyHandler socket is closed: " + nfyPort);
					    return;
					}
					try {
						nfySocket.setSoTimeout(0);
						nfySocket.receive(pkt);
				} catch (SocketException e) {
					    // Exception generated by close
					    if (nfySocket.isClosed()) {
							System.err.println("nfySocket closed: Notification Handler Exiting");
							return;
					    } else {
						    System.err.println("Notification Handler Exiting");
							return;
					    }
					} catch (IOException e) {
					    System.err.println("Notification handler exiting on receive failure.");
					    return;
					}
					// The whole buffer becomes the string, and trim removes the zero bytes left in
					// its unused part along with any whitespace.
					streamList = new String(pkt.getData()).trim();
					System.err.println("raw notify packet data: " + streamList);
					// Two lines are added in front: the first is skipped as a status line and the
					// second is a dummy entry, so the packet's own first line is parsed as an
					// entry.
					streamList = "0 dummy\r\ndummy dummy dummy dummy\r\n" + streamList;
					// Runs on this thread; the method's lock orders it against list handling on
					// the applet and Swing threads.
					processStreamList(streamList, mediaFile, mediaFile2, true);
			    } catch (Exception e) {
					System.err.println(streamList + ": nfyHandler failed. " + e.getMessage());
					// Any failure while handling a notification stops notifications for good.
					nfySocket.close();
					return;
			    }
			}
			nfySocket.close();
			System.err.println("Notification Handler Exiting");
	    }
  }

	/**
	 * Puts the Send Screen button back in its idle state and asks the server to close the relay;
	 * called from CommandThread when the recorder ends.
	 */
	private void resetSendScreenBtn() {
		System.err.println("snote: resetSendScreenButton entered, the screenButtonState is " + screenButtonState);
		screenButtonState = 0;
		System.err.println("snote: resetSendScreenButton changed, the screenButtonState is " + screenButtonState);
		sendScreenBtn.setText("<html><center>Send Screen</center>");
		sendScreenBtn.setToolTipText("Start Sending Screen Images");
		// screenRecorderPort is not cleared here, so a later destroy still calls
		// StopScreenOnThread, which returns at once if the thread is gone.
		if (screenRecorderPort != 0) {
			// The recorder port is sent as the close value, so port 5000 sends "close 5000".
			String resp = closeRelay(server, screenRecorderPort);
			System.err.println("closeRelay returned: " + resp);
		}
    }

	  /**
	   * Starts or stops the local sender picked by senderAt and updates the button text and
	   * audStarted. Stopping first sleeps debugSleep ms, then closes our own echo window and sets
	   * isMyPlayer so the Bye that follows is skipped once.
	   */
	  private void ToggleAudio(Boolean start_) {
		  System.err.println("ToggleAudio: " + start_);
		  // No plain send entry has arrived, so there is no local sender to control.
		  if (senderAt == -1) {
			  System.err.println("Couldn't find the local sender");
			  audStarted = false;
			  return;
		  }
		  RTPSender at = senders.elementAt(senderAt);
		  if (start_) {
			// Starts the local sender. 
			try {
				  System.err.println("ToggleAudio: calling at.start");
		          // null means success; a reason string leaves audStarted false and the label as
		          // it was.
		          String result = at.start();
		          if (result != null) { // nothing is sent
		        	  System.err.println("ToggleAudio: " + result);
		        	  audStarted = false;
		        	  return;
		          }
		          System.err.println("Started the local sender");
		  				sendAudioBtn.setText("<html><center>Audio is on</center></html>");
		  				audStarted = true;
			  } catch (Throwable t) {
		          System.err.println("ToggleAudio: Exception thrown on start audio.");
		          t.printStackTrace();
		  	}
		  }
		  else {
			// Stops the local sender. 
		  	try {
				try {
					System.err.println("Clicked: thread is going to sleep");
					// Runs on the calling thread, usually the Swing thread, so the UI waits
					// debugSleep ms, 0 unless the parameter set it.
					Thread.sleep(debugSleep);
				     } catch (InterruptedException e1) {
				  	System.err.println("Interrupted before cleanup finished");
				     }
				  System.err.println("ToggleAudio: stopping at");
				  if (debug) System.err.println("myPlayerWindow is null: " + (myPlayerWindow == null));
				  // Only set when our echoed stream has a window, which happens when externalIp
				  // matches this host's stream.
				  if (myPlayerWindow != null) {
					  if (debug) System.err.println("isMyPlayer is " + isMyPlayer);
					  myPlayerWindow.close();
					  myPlayerWindow = null;
					  isMyPlayer = true;							
				  }
		          // Stops the processor and disposes its sessions; the next start builds them
		          // again.
		          at.stop();
		          System.err.println("Stopped the local sender");
		  				sendAudioBtn.setText("<html><center>Audio is off</center></html>");
		  				audStarted = false;
			  } catch (Throwable t) {
		          System.err.println("ToggleAudio: Exception thrown on stop audio.");
		          t.printStackTrace();
		  	}
		  }
	  }
	
	  
	  /**
	   * Starts the Windows volume mixer with "-t": sndvol.exe on Vista, sndvol32.exe on other
	   * Windows. Its button is enabled only on Windows.
	   */
	  private void startMicrophone() {
		  String cmd1= "";
		  if (OsUtils.isVista()) { System.err.println("Vista"); cmd1 = "sndvol.exe"; }
		  else if (OsUtils.isWindows()) { cmd1 = "sndvol32.exe"; }
	      // When PROCESSOR_ARCHITEW6432 is AMD64 the bare program name is used; otherwise the
	      // program is looked up in the windir system32 folder.
	      String windir = (OsUtils.isAMD64()) ? "" : System.getenv("windir") + "\\system32\\";
          if(debug) {
    	      System.err.println("startMicrophone called");
    	      System.err.println("Is Windows? " + OsUtils.isWindows());
    	      System.err.println("Is Vista? " + OsUtils.isVista());
    	      System.err.println("windir is at ***" + windir + "***");
          }
	      String cmd[] = new String[2];
	      cmd[0] = windir + cmd1;
	      cmd[1] = "-t";

	      Runtime r = Runtime.getRuntime();
	      try {
	          // The process handle is local and nothing waits for the process.
	          Process proc = r.exec(cmd);
	          System.err.println("runtime exec called");
	          StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
	          StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");
	          errorGobbler.start();
	          System.err.println("errorGobbler called");
	          outputGobbler.start();
	          System.err.println("outputGobbler called");
	          OutputStream os = proc.getOutputStream();
	          PrintWriter screenRecorderPW = new PrintWriter(os, true); // the volume tool's own; the field stays the screen recorder's
	          // The greeting lines block the calling click for about four seconds.
	          screenRecorderPW.println("Hi");
	          Thread.sleep(2000);
	          screenRecorderPW.println("Howdy");
	          Thread.sleep(2000);
	          screenRecorderPW.println("Hello, World!");
	      } catch (Throwable t) {
	          System.err.println("startMicrophone: Exception thrown.");
	          t.printStackTrace();
	      }

	      System.err.println("startMicrophone done");
	  }

}
