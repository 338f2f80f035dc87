package unnamed;

import java.applet.Applet;
import java.awt.Frame;
import java.io.IOException;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.GainControl;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.Player;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.BufferControl;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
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

public class ChataSimple extends Applet {
 
    Vector<RTPReceiver> receivers = new Vector<RTPReceiver>();  //Vector to hold the RTP receivers
    Vector<RTPSender>   senders = new Vector<RTPSender>();      //Vector to hold RTP senders
    Vector<Integer> auxRecvPorts = new Vector<Integer>();       //Vectors to hold additional ports opened
    Vector<Integer> auxSendPorts = new Vector<Integer>();       //for flagged senders and receivers.
    String server = null;	 			                        //Name of the chat server currently connected to
    String serverIp = null;                                     //The chat server's IP address
    String group = null;                                        //Chat group currently joined
    String user = null;                                         //Display name of this user
    String mediaFile = null;                                    //Media locator string for the local sender
    int flags = 0;                                              //Flags used when joining the group
    int userFlags = 0;                                          //User flags
    int cmdPort = 40000;                                        //Default cmdPort (notifyPort - 1)
	int nfyPort = 40001;                                        //notify port to listen for server messages on
	NotifyHandler nfyHandler = null;                            //Notify message handler
	String externalIp = null;                                   //User's external IP address
	static boolean debug = true;				                //Global debug flag
	int senderAt = -1;                                          //Index of the local sender in senders
	
	//other stuff
	RTPReceiver.PlayerWindow myPlayerWindow;  //My receive stream player
	Boolean isMyPlayer = false;               //flag to determine whether we receive notification that my player is going to close
	long mySSRC = 0;
    
    public static void main (String[] args) {
        
   	    ChataSimple theApplet = new ChataSimple();
	    // init() and start() are called here in the order a browser calls them for an applet.
	    theApplet.init();
	    Frame frame = new Frame("Chata Simple");
	    frame.add(theApplet, java.awt.BorderLayout.CENTER);
	    frame.pack();
	    // Closing the window leaves the page as a browser does: stop(), destroy(), then exit.
	    frame.addWindowListener(new java.awt.event.WindowAdapter() {
	        public void windowClosing(java.awt.event.WindowEvent e) {
	            theApplet.stop();
	            theApplet.destroy();
	            System.exit(0);
	        }
	    });
	    frame.setVisible(true);
	    theApplet.start();
    }
    
   public void init() {
    
        String streamList = null;  //List describing users and RTP streams in session
        message("Timestamp: 2009-03-23T18:49:59Z");
        server = System.getProperty("chatasimple.server", "chat-server.example");
        serverIp = "203.0.113.10";
        user = "C. Simple";
        group = "chat3";
        mediaFile = "javasound://8000/16/1";
        
        // Only bit 0 of flags is sent to the server with the join.
        streamList = joinGroup(server, group, (flags & 1), user);
		//Now parse the (possibly null) stream list and init the session
		if (streamList != null) {
			// false here, because the receivers open their sessions later in start(), not while
			// the list is parsed.
			processStreamList(streamList, mediaFile,false);
		}
		else {
			message("Stream list is null");
		}

		// enable the notify handler to process incoming streamlists from the server 
		nfyHandler = new NotifyHandler(nfyPort);
		// As a daemon, the listener thread does not keep the JVM running on its own.
		nfyHandler.setDaemon(true);
		// nfySocket is null when nfyPort could not be bound. The handler is then never started,
		// and no server notifications are processed.
		if(nfyHandler.nfySocket != null)
			nfyHandler.start();
		else{
			message("Notify Handler NOT started.");
		}
		
		
		message("Listing codecs");
		try {
			Vector pl = 
				PlugInManager.getPlugInList(null, null, PlugInManager.CODEC);
			// Failures are caught per codec, so one codec whose formats cannot be read does not
			// stop the rest of the listing.
			for (int i = 0; i < pl.size(); i++) {
				message("Codec #" + i + ": " + (String)pl.elementAt(i));
				try {
					// Get the list of input formats supported by this plugin
					Format[] fl =  PlugInManager.getSupportedInputFormats
						((String)pl.elementAt(i), PlugInManager.CODEC);
					for (int j = 0; j < fl.length; j++) {
						message("  Input #" + j + ": " + fl[j]);
					}

					// Get the list of output formats.
					fl =  PlugInManager.getSupportedOutputFormats
						((String)pl.elementAt(i), PlugInManager.CODEC);
					for (int j = 0; j < fl.length; j++) {
						message("  Output #" + j + ": " + fl[j]);
					}
				} catch (Throwable t) {
					message("Failed to list codec's formats", t);
				}
			}
		} catch (Throwable t) {
			message("Failed to list codecs", t);
		}

   }

	/** Routine which prints a formatted error message to stderr. Each message
	 * is prefixed with the caller's stack frame, as "caller: message"
	 *
	 *@param msg - Message string to display
	 */
	public static void message(String msg)
	{
		String text = msg;

		//Throw and catch an exception just to get a stack trace,
		//which gives some info about the caller.
		try {
			throw new Exception();
		}
		catch (Exception ex) {
			try {
				// Frame 0 is this method, so index 1 is the caller, printed as
				// class.method(file:line).
				text = ex.getStackTrace()[1].toString() + ": " + msg;
			}
			catch (Throwable tt) {
				//ignore any errors here and just print the original string
			}
			System.err.println(text);
		}

	}

	/** Routine which prints a formatted error message to stderr, prepending it
	 * with a blank line, the string format of "caller: message", followed by
	 * the stack trace of the given throwable and a blank line.
	 *
	 *@param msg - Message string to display
	 *@param t - Throwable       
	 */
	public static void message(String msg, Throwable t)
	{
		String text = msg;

		//Throw and catch an exception just to get a stack trace,
		//which gives some info about the caller.
		try {
			throw new Exception();
		}
		catch (Exception ex) {
			try {
				text = ex.getStackTrace()[1].toString() + ": " + msg;
			}
			catch (Throwable tt) {
				//ignore any errors here and just print the original string
			}
			System.err.println("\n" + text);
			t.printStackTrace();
			System.err.println("");
		}
	}

   public void start() { 
	    
	    // since we use a UDP channel for listening for
	    // new joiners, the nfyHandler starts listening
	    // immediately. So we wait until the applet is started
	    // to start the RTP receivers, so the buffers can be ready.
	    
	   for (int i=0; i<receivers.size(); i++) {
	    // Receivers parsed in init are initialized only now. Receivers added later by
	    // NotifyHandler initialize themselves.
	    RTPReceiver r = receivers.elementAt(i);
	    if (r.mgr == null) // not yet, nor by a notification or an earlier start()
	    	r.initialize();
	   }
	    for (int i=0; i<senders.size(); i++) {
            //The local sender is started by ToggleAudio(true).
            if (i != senderAt){
                RTPSender s = senders.elementAt(i);
                s.start();
            }
	    }

		message(new StringBuilder().append("Initialized ").append(receivers.size()).append(" receivers and ") .append("started ").append(senderAt == -1 ? senders.size() : senders.size() - 1).append(" senders").toString());

	    // Setup a local sender, unless an earlier start() made it
	    if (senderAt == -1) {
		RTPSender mySender = new RTPSender(new MediaLocator(mediaFile), System.getProperty("chatasimple.sender", "203.0.113.43"), "40098", "172.20.194.12");
        // senderAt is set before the add, so it equals the index of the new element.
        senderAt = senders.size();
        senders.addElement(mySender);
	    }
		// The local sender did not exist during the loop above; it is started here through
		// senderAt.
		ToggleAudio(true);

 
    } //end of start()
	   
	public void destroy() {
		
 	   message( "destroy() called");
 	   //Quit Chata Session
 	   quitGroup(server, group);
       //Stop and cleanup receivers
       while (receivers.size() > 0) {
    	     RTPReceiver r = receivers.elementAt(0);
    		 r.close();
    		 receivers.removeElement(r);
       }
       //Stop and cleanup senders
       while (senders.size() > 0) {
		     RTPSender s = senders.elementAt(0);
		     s.stop();
		     senders.removeElement(s);
       }
       
 	   //Shutdown the notification handler thread
 	   nfyHandler.stop = true;
 	   // stop is checked only between packets. Closing the socket makes the blocked receive()
 	   // throw, so the thread exits without waiting for another packet.
 	   if(nfyHandler.nfySocket != null)
 	     	nfyHandler.nfySocket.close();
 	   
	   try{
	    	   	//allow socket code a chance to complete
	    	   	Thread.sleep(500);
	   } catch(InterruptedException e) {
	    		//Couldn't stall thread!
	    		message("Interrupted before cleanup finished");
	   }
	   message("Chata exiting");
	}
	
   public void stop() {
    message("stop() was called");
	//force players to be reinitialized
    myPlayerWindow = null;
    isMyPlayer = false;
   }


	/*
	 *  This routine returns the current date and time as a string
	 */
	private String getDateTime() {
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe and this is
		// called from RTP and controller event threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	
		
	/** 
	 * This routine takes as input a streamList separated into lines by "\r\n".
	 * The first line is the server's response line and is skipped; each
	 * following line is an entry of one of these forms:
	 * 
	 *   addr  ip-addr x x                        (sets the external IP address)
	 *   mbr   ip-addr flags display_name         (group member)
	 *   send  ip-addr port display_name flags
	 *   recv  ip-addr port display_name flags
	 *   dummy ...                                (ignored)
	 *   
	 * RTPReceiver and RTPSender objects are set up for new entries whose
	 * flags (masked with 0x3d) are 0. Entries with other flags are only
	 * accepted with bit 0 set. Receivers which are no longer listed are closed.
	 */
	public synchronized void processStreamList(String streamList, String mediaLocator, boolean ReceiverInit)
	{
		// Synchronized because both init and the NotifyHandler thread call it. Two lists are never
		// merged at the same time.
		RTPReceiver r;
		RTPSender   s;
		String entries[];
		String pieces[];
		Vector mbrRows = new Vector();
		int    port;
		boolean found;

		//First clear the "live" indicator for all the receivers we already
		//know about. This way, we will know at the end of processing this list
		//which connections to close.
		for (int j=0; j<receivers.size(); j++) {
			receivers.elementAt(j).liveFlag = false;
		}
		
		//Prime the notify handler port
		if(primePort(server, nfyPort) == -1) {
			message("Couldn't prime " + nfyPort);
	    }
		message("processStreamList: " + streamList);
		
		//Break the stream list into entries and answer each of them
		entries = streamList.split("\r\n");
		message("streamList entries: " + entries.length);
		// Index 0 is the server's response line and is skipped. A list holding only that line
		// closes every receiver, since none is marked live again.
		for (int i=1; i<entries.length; i++) {
			
			//Break the entry into words. This is done using the RegExp for whitespace
			pieces = entries[i].split("\\s+");
			//Check that the entry has the right number of words for its type
			if((!(pieces[0].equals("addr") ||
                 pieces[0].equals("mbr")) ||
                  pieces.length == 4) &&
               (!(pieces[0].equals("send") ||
                   pieces[0].equals("recv")) ||
                    pieces.length == 5)) {
            	  if(pieces[0].equals("dummy")) {
            		  continue;
            	  }
                  if(pieces[0].equals("addr")) {
                    externalIp = pieces[1];
                    message("externalIp set to " + externalIp);
                    continue;
                  }
                  //Convert the port string to an integer to see if it's valid
                  int intPort;
            	  try {
            	    // pieces[2] is the port for send and recv entries and the flags field for mbr
            	    // entries. A non-integer value drops the entry.
            	    intPort = Integer.valueOf(pieces[2]);
            	  }
            	  catch(NumberFormatException nfe) {
            		  message("Bad streamList entry: " + entries[i]);
            		  continue;
                  }
                  //If this is a "send" type entry, make a new RTPSender unless one
                  //already exists.
                  if(pieces[0].equals("send")) {
                	  // 0x3d keeps bits 0 and 2 to 5 and clears bit 1. For example, 0x02 becomes 0
                	  // and is handled as a normal stream, while 0x03 becomes 1 and counts as
                	  // flagged.
                	  int flags = (Integer.valueOf(pieces[4])).intValue() & 0x3d;
                	  found = false;
                	  // Flagged entries are only checked against auxSendPorts. No RTPSender is
                	  // built for them below, because that requires flags == 0.
                	  if(flags != 0) {
                		  //Flagged entries are only handled with bit 0 set
                		  if((flags & 1) != 1)
                			  continue;
                	    for (int j=0; j<auxSendPorts.size(); j++) {
                		  port = (auxSendPorts.elementAt(j)).intValue();
                		  if(port == intPort) {
                   		    found = true;
                   		    break;
                		  }
                	    }
                	    //If we found this sender's entry in the auxiliary ports,
                	    //skip to next item in the streamList.
                	    if(found)
                	      continue;
                	  }
                	  else {
                		  for (int j=0; j<senders.size(); j++) {
                			  s = senders.elementAt(j);
                			  //If there is a sender we made at this port,
                			  //then we've already set up this stream.
                              if((s.originator.equals(pieces[1])) &&
                            		 (s.portBase == intPort)) {
                            	  found = true;
                            	  break;
                              }
                		  }
                  		  //There is already a sender, so we needn't make a new
                  		  //one. Skip to next item in the streamList.
                  		  if(found)
                  		      continue;
                	  }
                      // Open the control port through NAT
                	  if((flags & 0x3c) == 0) {
                	    if(primePort(server, intPort+1) == -1) {
                		  message("Couldn't prime " + (intPort+1));
                	    }
                      }
                      // A sender sets externalIp only while it is still null. An addr entry always
                      // overwrites it, even one that comes after a send entry.
                      if(externalIp == null) {
                		  //Set approximate external IP address from the
                		  //next sender we come across
                		  externalIp = pieces[1];
                	      message("externalIp set to " + externalIp);
                      }
                      if(flags == 0) {
						  MediaLocator locator = new MediaLocator(mediaLocator);
						  if(locator == null)
							  message("locator couldn't be created for " + mediaLocator);
						  else
							  message("locator created for " + mediaLocator);
                	      s = new RTPSender(locator, server, Integer.toString(intPort),
                			                  pieces[1]);
                	      // Like the receivers: start() starts those of init's list, and those of a
                	      // later list start here. senderAt is only for the local sender.
                	      senders.addElement(s);
                	      if(ReceiverInit)
                	    	  s.start();
                      }
                  }
  		          //This is a receiver
                  else if(pieces[0].equals("recv")) {
                	  int flags = (Integer.valueOf(pieces[4])).intValue() & 0x3d;
                	  found = false;
                	  if(flags != 0) {
                		  //Flagged entries are only handled with bit 0 set
                		  if((flags & 1) != 1)
                			  continue;
                	    for (int j=0; j<auxRecvPorts.size(); j++) {
                		  port = (auxRecvPorts.elementAt(j)).intValue();
                		  if(port == intPort) {
                			found = true;
                			break;
                		  }
                	    }
                	    //If there is already one running, skip to the next
                	    //item in the list without making another one.
                    	if(found)
                	      continue;
                	  }
                	  else {
                      //Check whether the receiver is already in the Vector.
                      //If it is, mark it as found and make sure we don't close it.
                      for (int j=0; j<receivers.size(); j++) {
                    	  r = receivers.elementAt(j);
                    	  if((r.originator.equals(pieces[1])) &&
                    		  (r.recvPort == intPort)) {
                    		 found = true;
                    		 //Mark this receiver as still listed in the
                    		 //streamlist, so that we don't close it at the end.
                    		 r.liveFlag = true;
                    		 break;
                    	  }
                      }
                      //Don't need to make a new one, one's already there.
                	  if(found)continue;
                	  }
                      // Open the data and control ports through NAT
                	  if((flags & 0x3c) == 0) {
                	    // Receivers prime both the data port and the control port (+1), while
                	    // senders prime only the control port.
                	    if(primePort(server, intPort) == -1) {
                		  message("Couldn't prime " + (intPort));
                	    }
                	    if(primePort(server, intPort+1) == -1) {
                		  message("Couldn't prime " + (intPort+1));
                	    }
                	  }
                	  // Names arrive with underscores in place of spaces (see joinGroup), so they
                	  // are turned back into spaces here.
                	  String origName = pieces[3].replace('_', ' ').trim();
                	  if(flags == 0) {
                	    //Initialize a chata session with those values, and keep going.
					    r = new RTPReceiver(server, intPort, pieces[1],
								origName);
					    // A new receiver keeps liveFlag at its initial true, so the sweep at the
					    // end does not close it in the same pass.
					    receivers.addElement(r); //Save the RTPReceiver
					    if(ReceiverInit)
					    	r.initialize();
                	  }
                      message("Initialized receiver for stream from " +
                    		  pieces[1] + "(" + origName + ") at port " + intPort);
					  
                   }
				
                   else  if(pieces[0].equals("mbr")) {
					   Object mbr[] = new Object[5];
					   //Replace underscores in user name with spaces, and split
					   //it into the sortable pieces.
					   pieces[3] = pieces[3].replace('_', ' ');
					   try{
						    mbr[0] = pieces[3].substring(0, 2);  //First name
						    mbr[1] = pieces[3].substring(3);     //Last name
					   }
					   catch(Exception ex) {
						   mbr[0] = " ";
						   mbr[1] = " ";
						   message("Could not split name:" + pieces[3]);
					   }
					   mbr[2] = pieces[1];                  //External IP address
					   try{
						   Integer.valueOf(pieces[2]);      //Must be an integer
					   }
					   catch(NumberFormatException nfe)
					   {
						   message("Bad command parameter, should be integer: " + pieces[2]);
						   continue;
					   }
					   //just use a simple insertion sort
					   //skip over all the elements whose last name is less than
					   //this one
					   int row = 0;
					   // mbrRows is kept ordered by mbr[1], then mbr[0]. A new row goes before
					   // existing rows with equal keys. For example, inserting ("Al","Lee") into
					   // [("Al","Lee"),("Bo","Lee")] lands at index 0.
					   while((row < mbrRows.size()) && 
							   ((String)((Object[])mbrRows.elementAt(row))[1]).compareTo((String)mbr[1]) < 0) {
						   row++;
					   }
					   
					   //Skip over all the elements whose first name is less
					   while((row < mbrRows.size()) && 
							   (((String)((Object[])mbrRows.elementAt(row))[1]).equals((String)mbr[1])) &&
							   ((String)((Object[])mbrRows.elementAt(row))[0]).compareTo((String)mbr[0]) < 0) {
						   row++;   
					   }
					    
					   
					   mbrRows.add(row, mbr);
	           
                   } //if(pieces[0]...)
                   else {
                     message("Bad streamList entry: " + entries[i]);
                   }
            }
            else {
    		    message("Bad StreamList entry: " + entries[i]);
            }
        
		} //for every entry in the streamList

		//Now close all the RTP receivers whose liveFlag is still false. We used
		//to have a session for them, but they're not in the latest streamlist.

		//Go backwards so that removing entries doesn't skip any.
		for (int j=receivers.size()-1; j>=0; j--) {
			r = receivers.elementAt(j);
			if(r.liveFlag == false) {
			  message("processStreamList: closing connection to port " +
					  		r.recvPort + " from " + r.originator);
			  // The receiver is taken out of the vector before close(), so the vector never holds
			  // a closed receiver.
			  receivers.removeElementAt(j);
			  r.close();
			}

		}
		
   } //Process Stream List
	
	/** Routine to send a "join" message to the server.
	 * 
	 * @param serverName  name of the chat server
	 * @param groupName   name of the chat group
	 * @param flags       user flags to join called group
	 * @param displayName name to be displayed
	 * 
	 * @return           the server's reply: a response line followed by the
	 *                   stream list, lines separated by <CR><LF>; or null on failure
	 */
	private String joinGroup(String serverName, String groupName, int flags,
			                 String displayName)
	{
		Selector selector = null;
		DatagramChannel channel = null; 
		InetAddress inetAddress = null;
		int joinRetries = 5;  //Number of tries to connect to the server
		ByteBuffer statusBuf, inbuffer;
		String response = null;

		// nfyPort is primed before joining, so the server's notifications can pass NAT. From init
		// this runs before NotifyHandler exists, so primePort binds and then releases its own
		// socket at nfyPort.
		if(primePort(serverName, nfyPort) == -1) {
			message("Couldn't prime " + nfyPort);
	    }

		//Open socket for incoming UDP data
		try {
			//Open a selector
			selector = Selector.open();
			//Open a datagram channel
			channel = DatagramChannel.open();
			//Bind the just-opened channel to the channel port
			channel.socket().bind(new InetSocketAddress(cmdPort - 1));
			// Replies are read on a socket bound to cmdPort - 1, while commands go to cmdPort on
			// the server. Non-blocking mode lets select() set the 10 second wait per try.
			channel.configureBlocking(false);  //Don't let the socket lock
		}
		//Fail processing if we can't get a channel.
		catch(IOException e) {
			message("Can't join group: no channel");
			//Give up if you can't get a channel
			return null;
		}
		
		//Register the channel to read server responses
		try {
			channel.register(selector, SelectionKey.OP_READ);
		}
		catch(ClosedChannelException e) {
			message("Can't join group: channel unexpectedly closed");
			try{ channel.close(); selector.close(); } catch(IOException ex){ message("joinGroup: IOException closing network resources"); }
			return null;
		}
		
		//Get an InetAddress object for the server
		try {
			inetAddress = InetAddress.getByName(serverName);
		}
		catch(UnknownHostException e) {
			message("Can't join group: Cannot resolve server name");
			try{ channel.close(); selector.close(); } catch(IOException ex){ message("joinGroup: IOException closing network resources"); }
			return null;
		}
		
		//Buffer for the server's reply
		inbuffer = ByteBuffer.wrap(new byte[4096]);
		
		// Up to 5 tries of 10 seconds each, so a silent server holds the caller for about 50
		// seconds. A reply to an earlier try also ends the wait.
		while(joinRetries-- > 0) {
			//Send the command messages
			try {
				//User name is required, at least "_"
				if(displayName.equals("")) {
					// The server needs a name word. Spaces become underscores so the name stays a
					// single word; for example, "Ann Lee" is sent as "Ann_Lee".
					displayName = "_" ;
				}
				//Do the join command and send
		 		statusBuf = ByteBuffer.wrap(("join " + groupName + " "
						+ Integer.toString(flags) + " "
						+displayName.replace(' ', '_')).getBytes());
		 		// statusBuf is built fresh on every try, so each send starts from position 0.
		 		channel.send(statusBuf, new InetSocketAddress(inetAddress, cmdPort));
		 		message("sent: joinGroup " + groupName + " "
						+ Integer.toString(flags) + " to " + inetAddress);
		 		//Get the reply
				//Sit patiently for 10 seconds waiting for the server to get back.
			 	//If we don't get a response, fall through and try again.
			 	if(selector.select(10000) > 0) {
			 		Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while(iterator.hasNext()) {
						SelectionKey key = iterator.next();
		 				iterator.remove();
						if (key.isReadable()) {
							// One datagram is read into the 4096-byte buffer. A longer reply is
							// cut at 4096 bytes, because a datagram channel drops whatever does
							// not fit.
							channel.receive(inbuffer);
							inbuffer.flip();
							byte[] b = new byte[inbuffer.limit()];
							inbuffer.get(b);
							response = new String(b).trim();
							//we return this from within the loop, so close the socket here
							channel.close();
							selector.close();	
							// A reply starting with "-" is a refusal. Any other reply is returned
							// whole: the response line followed by the stream list.
							if(response.startsWith("-")) {
								message("Can't join group: " + response);
								return null;
							}
							return response;
					    }
					}
			 	}
			 	else {
			 		message("select in joinGroup returned 0");
			 	}
			}
			catch(IOException ex) {
				try{
				 channel.close();
				 selector.close();
				} catch(IOException e){
					message("joinGroup: IOException closing network resources");
				}
				message("Cannot join group, IOException");
				return null;
			}
		}
		try{
		  channel.close();
		  selector.close();
		} catch(IOException e){
			message("joinGroup: IOException closing network resources");
		}
		message("Cannot join group: server not contacted after 5 tries.");
		return null;
 	}
	
/** Routine to send an "open" message to the server. Functionally very
 *  similar to the joinGroup() function.
 * 
 * @param serverName  name of the chat server
 * @param flags       flags sent with the command
 * 
 * @return           the server's reply, or null on failure
 */
	private String openRelay(String serverName, int flags)
	{
		Selector selector = null;
		DatagramChannel channel = null; 
		InetAddress inetAddress = null;
		int joinRetries = 5;  //Number of tries to connect to the server
		ByteBuffer statusBuf, inbuffer;
		String response = null;

		if(primePort(serverName, nfyPort) == -1) {
			message("Couldn't prime " + nfyPort);
	    }

		//Open socket for incoming UDP data
		try {
			//Open a selector
			selector = Selector.open();
			//Open a datagram channel
			channel = DatagramChannel.open();
			//Bind the just-opened channel to the channel port
			channel.socket().bind(new InetSocketAddress(cmdPort - 1));
			channel.configureBlocking(false);  //Don't let the socket lock
		}
		//Fail processing if we can't get a channel.
		catch(IOException e) {
			message("Can't open new relay: no channel");
			//Give up if you can't get a channel
			return null;
		}
		
		//Register the channel to read server responses
		try {
			channel.register(selector, SelectionKey.OP_READ);
		}
		catch(ClosedChannelException e) {
			message("Can't open new relay: channel unexpectedly closed");
			try{ channel.close(); selector.close(); } catch(IOException ex){ message("openRelay: IOException closing network resources"); }
			return null;
		}
		
		//Get an InetAddress object for the server
		try {
			inetAddress = InetAddress.getByName(serverName);
		}
		catch(UnknownHostException e) {
			message("Can't open new relay: Cannot resolve server name");
			try{ channel.close(); selector.close(); } catch(IOException ex){ message("openRelay: IOException closing network resources"); }
			return null;
		}
		
		//Buffer for the server's reply
		inbuffer = ByteBuffer.wrap(new byte[4096]);
		
		while(joinRetries-- > 0) {
			//Send the command messages
			try {

				//Do the open command and send
		 		statusBuf = ByteBuffer.wrap(("open " + Integer.toString(flags)).getBytes());
		 		// Sends "open <flags>". The socket, retry and reply rules are the same as in
		 		// joinGroup.
		 		channel.send(statusBuf, new InetSocketAddress(inetAddress, cmdPort));
		 		message("sent: open " + Integer.toString(flags) + " to " + inetAddress);
		 		//Get the reply
				//Sit patiently for 10 seconds waiting for the server to get back.
			 	//If we don't get a response, fall through and try again.
			 	if(selector.select(10000) > 0) {
			 		Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while(iterator.hasNext()) {
						SelectionKey key = iterator.next();
		 				iterator.remove();
						if (key.isReadable()) {
							channel.receive(inbuffer);
							inbuffer.flip();
							byte[] b = new byte[inbuffer.limit()];
							inbuffer.get(b);
							response = new String(b).trim();
							//we return this from within the loop, so close the socket here
							channel.close();
							selector.close();	
							if(response.startsWith("-")) {
								message("Can't open relay: " + response);
								return null;
							}
							return response;
					    }
					}
			 	}
			 	else {
			 		message("select in openRelay returned 0");
			 	}
			}
			catch(IOException ex) {
				try{
				 channel.close();
				 selector.close();
				} catch(IOException e){
					message("openRelay: IOException closing network resources");
				}
				message("Cannot open relay, IOException");
				return null;
			}
		}
		try{
		  channel.close();
		  selector.close();
		} catch(IOException e){
			message("openRelay: IOException closing network resources");
		}
		message("Cannot open relay: server not contacted after 5 tries.");
		return null;
	}
/** Routine to send a "close" message to the server. Functionally very
 *  similar to the joinGroup() function.
 * 
 * @param serverName  name of the chat server
 * @param flags       flags sent with the command
 * 
 * @return           the server's reply, or null on failure
 */
private String closeRelay(String serverName, int flags)
{
	Selector selector = null;
	DatagramChannel channel = null; 
	InetAddress inetAddress = null;
	int joinRetries = 5;  //Number of tries to connect to the server
	ByteBuffer statusBuf, inbuffer;
	String response = null;

	if(primePort(serverName, nfyPort) == -1) {
		message("Couldn't prime " + nfyPort);
    }

	//Open socket for incoming UDP data
	try {
		//Open a selector
		selector = Selector.open();
		//Open a datagram channel
		channel = DatagramChannel.open();
		//Bind the just-opened channel to the channel port
		channel.socket().bind(new InetSocketAddress(cmdPort - 1));
		channel.configureBlocking(false);  //Don't let the socket lock
	}
	//Fail processing if we can't get a channel.
	catch(IOException e) {
		message("Can't close relay: no channel");
		//Give up if you can't get a channel
		return null;
	}
	
	//Register the channel to read server responses
	try {
		channel.register(selector, SelectionKey.OP_READ);
	}
	catch(ClosedChannelException e) {
		message("Can't close relay: channel unexpectedly closed");
		try{ channel.close(); selector.close(); } catch(IOException ex){ message("closeRelay: IOException closing network resources"); }
		return null;
	}
	
	//Get an InetAddress object for the server
	try {
		inetAddress = InetAddress.getByName(serverName);
	}
	catch(UnknownHostException e) {
		message("Can't close relay: Cannot resolve server name");
		try{ channel.close(); selector.close(); } catch(IOException ex){ message("closeRelay: IOException closing network resources"); }
		return null;
	}
	
	//Buffer for the server's reply
	inbuffer = ByteBuffer.wrap(new byte[4096]);
	
	while(joinRetries-- > 0) {
		//Send the command messages
		try {

			//Do the close command and send
	 		statusBuf = ByteBuffer.wrap(("close " + Integer.toString(flags)).getBytes());
	 		// Sends "close <flags>". The socket, retry and reply rules are the same as in
	 		// joinGroup.
	 		channel.send(statusBuf, new InetSocketAddress(inetAddress, cmdPort));
	 		message("sent: close " + Integer.toString(flags) + " to " + inetAddress);
	 		//Get the reply
			//Sit patiently for 10 seconds waiting for the server to get back.
		 	//If we don't get a response, fall through and try again.
		 	if(selector.select(10000) > 0) {
		 		Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
				while(iterator.hasNext()) {
					SelectionKey key = iterator.next();
	 				iterator.remove();
					if (key.isReadable()) {
						channel.receive(inbuffer);
						inbuffer.flip();
						byte[] b = new byte[inbuffer.limit()];
						inbuffer.get(b);
						response = new String(b).trim();
						//we return this from within the loop, so close the socket here
						channel.close();
						selector.close();	
						if(response.startsWith("-")) {
							message("Can't close relay: " + response);
							return null;
						}
						return response;
				    }
				}
		 	}
		 	else {
		 		message("select in closeRelay returned 0");
		 	}
		}
		catch(IOException ex) {
			try{
			 channel.close();
			 selector.close();
			} catch(IOException e){
				message("closeRelay: IOException closing network resources");
			}
			message("Cannot close relay, IOException");
			return null;
		}
	}
	try{
	  channel.close();
	  selector.close();
	} catch(IOException e){
		message("closeRelay: IOException closing network resources");
	}
	message("Cannot close relay: server not contacted after 5 tries.");
	return null;
 	}

	/** Routine to send a "leave" message to the server.
	 * 
	 * 
	 * @return           0 on successful leave, -1 on any failure.
	 */
	private int quitGroup(String serverName, String groupName)
	{
		Selector selector = null;
		DatagramChannel channel = null; 
		InetAddress inetAddress = null;
		int joinRetries = 5;  //Number of tries to connect to the server
		ByteBuffer statusBuf, inbuffer;
		String response = null;


		//Open socket for incoming UDP data
		try {
			//Open a selector
			selector = Selector.open();
			//Open a datagram channel
			channel = DatagramChannel.open();
			//Bind the just-opened channel to the channel port
			channel.socket().bind(new InetSocketAddress(cmdPort));
			// Unlike the other commands, the reply socket here is bound to cmdPort itself, not
			// cmdPort - 1.
			channel.configureBlocking(false);  //Don't let the socket lock
		}
		//Fail processing if we can't get a channel.
		catch(IOException e) {
			message("Can't leave group: no channel");
			//Give up if you can't get a channel
			return -1;
		}
		
		//Register the channel to read server responses
		try {
			channel.register(selector, SelectionKey.OP_READ);
		}
		catch(ClosedChannelException e) {
			message("Can't leave group: channel closed");
			try{ channel.close(); selector.close(); } catch(IOException ex){ message("quitGroup: IOException closing network resources"); }
			return -1;
		}
		
		//Get an InetAddress object for the server
		try {
			inetAddress = InetAddress.getByName(serverName);
		}
		catch(UnknownHostException e) {
			message("Cannot resolve server name");
			try{ channel.close(); selector.close(); } catch(IOException ex){ message("quitGroup: IOException closing network resources"); }
			return -1;
		}
	
		//Now we should have a valid socket connection, and a server address
		//so send it a leave and wait for a response
		statusBuf = ByteBuffer.wrap(("leave").getBytes());
		inbuffer = ByteBuffer.wrap(new byte[4096]);
		// 5 tries of 2 seconds each. A try that gets no reply simply sends the command again.
		while(joinRetries-- > 0) {
			//Send the command messages
			try {
				//Send the whole command on every try
				statusBuf.rewind();
		 		channel.send(statusBuf, new InetSocketAddress(inetAddress, cmdPort));
		 		
		 		//Get the reply
		 		//Sit patiently for 2 seconds waiting for the server to get back.
			 	//If we don't get a response, fall through and try again.
			 	if(selector.select(2000) > 0) {
			 		Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while(iterator.hasNext()) {
						SelectionKey key = iterator.next();
		 				iterator.remove();
						if (key.isReadable()) {
							channel.receive(inbuffer);
						  	//Display the response
							inbuffer.flip();
							byte[] b = new byte[inbuffer.limit()];
							inbuffer.get(b);
							response = new String(b).trim();
								channel.close();
								selector.close();	
								// Only a reply starting with "0 " counts as having left the group.
								// Any other reply returns -1, and so does no reply after all
								// tries.
								if(response.startsWith("0 ")) {
									//Success
									message("left chat group");
									return 0;
								}
								else {
									message("Can't leave group: " + response);
									return -1;
								}
					    }
					}
			 	}
			}
			catch(IOException ex) {
				try{
				 channel.close();
				 selector.close();
				} catch(IOException e){
					message("quitGroup: IOException closing network resources");
				}
				message("Cannot leave chat group, IOException");
				return -1;
			}
		}
		try{
		  channel.close();
		  selector.close();
		} catch(IOException e){
			message("quitGroup: IOException closing network resources");
		}
		message("Can't leave group: can't contact server");
		return -1;
	}

/** routine to Prime a port to the given hostname.
 * Primes a port by sending a small udp packet from the port
 * specified to the same port on the host. Useful for opening up
 * NAT ports to receive UDP packets from a specific host. 
 * @param host      host name to send to
 * @param port      port to send from and to
 * @return a 0 if sending went well, and -1 if not
 */   
int primePort(String host, int port)
 {
 	byte[] data = ("Hello, World").getBytes();
 	DatagramPacket p;
	DatagramSocket s = null;
	InetAddress server;
	int pr = 0;
 	
 	try{
 		server = InetAddress.getByName(host);
 	}
 	catch (UnknownHostException e) {
 		message("primePort: Cannot resolve server name");
 		return -1;
 	}
 	// The packet goes to the same port number on the server that it is sent from. The NAT mapping
 	// it opens therefore matches the port the server will send to.
 	p = new DatagramPacket(data, data.length, server, port);

 	//If trying to prime using the notifyPort, use the
 	//existing socket. (do not create a second socket at
 	//this port.
 	if(nfyHandler != null && port == nfyPort) {
 		try {
 			nfyHandler.nfySocket.send(p);
 		}
 		catch(IOException ex){
 	 		message("primePort: cannot send packet: " + ex.getMessage());
 	 		pr = -1;
 	    }
 	}
 	else {
		//Open a new socket at the port specified
		try{
			s = new DatagramSocket(port);
		} catch(SocketException e) {
			message("primePort: cannot create socket at " + port);
			return -1;
		}
		
		try {
			s.send(p);
		}
		catch(IOException ex){
			message("primePort: cannot send packet: " + ex.getMessage());
			pr = -1;
		} 
		
		// The socket is closed right after the send, so the RTP session or listener that binds
		// this port next can get it.
		s.close();

		message("primePort: sent packet to " + host + " at " + port);
		
		return pr;
 	}
 	return pr;
}

/** This method starts or stops the local sender.
 * 
 *
 */
	private void ToggleAudio(Boolean enable)
	{
		message("ToggleAudio: " + enable);

		// senderAt is -1 until a local sender is registered. enable must not be null, since it is
		// unboxed.
		if(senderAt == -1) {
			message("Couldn't find the local sender");
			return;
		}
		//If audio enabled, start the sender.
		if(enable) {
			String result = senders.elementAt(senderAt).start();
			if (result != null)
				message("Couldn't start the local sender: " + result);

		}
		//else not enabled
		else {
			senders.elementAt(senderAt).stop();
		}
	} //ToggleAudio ends
	
 // ----- Inner Classes -----//
	
	//Here is a class for the RTPSenders. RTPSender is used to take
	//sound from the media locator and send it to the network
	
public class RTPSender implements ControllerListener {
		//Declarations	 
		private MediaLocator	locator;	 //Media locator, probably describes the mic
		private String			ipAddress;    //ip address to send to
		public int 				portBase;
		private String          originator = null;
		private Processor       processor = null;    //Processes the outgoing data
		private RTPManager      rtpMgrs[];          //Manages outgoing data
		private DataSource 		dataOutput = null;
		
		/**
		 * RTPSender constructor for this class
		 * @param locator - media locator
		 * @param ipAddress - ip address to send to
		 * @param pb - port base
		 * @param originator - originator
		 */
		public RTPSender(MediaLocator locator, String ipAddress, String pb, String originator) {
		
			this.locator = locator;
			this.ipAddress = ipAddress;
			this.originator = originator;
			// Integer.valueOf throws NumberFormatException on non-numeric text; it never returns
			// null. A bad pb makes the constructor throw.
			Integer integer = Integer.valueOf(pb);
			if (integer != null) {
			   portBase = integer.intValue();
			}
		}

	    //This starts the processor for the RTPSender class 
		public synchronized String start() {
			String result;

			if (processor != null) // already sending
				return null;
			// Create a processor for the specified media locator
			// and program it to output rtp packets.
			
			result = createProcessor();
			if (result != null) {
				if (processor != null) { // made, but not configured or realized
					processor.close();
					processor = null;
				}
				return result;
			}
			result = createTransmitter();
			if (result != null) {
				processor.close();
				processor = null;
				for (int i = 0; i < rtpMgrs.length; i++) {
					if (rtpMgrs[i] != null)
						rtpMgrs[i].dispose();
				}
				return result;
			}
			processor.start();
			return null;
		}

		public void stop() {
			// Does nothing unless the processor is set, so a second call does nothing.
			synchronized (this) {
				if (processor != null) {
					processor.stop();
					processor.close();
					processor = null;
					for (int i = 0; i < rtpMgrs.length; i++) {
						// removeTargets sends the reason with the RTCP BYE before the manager is
						// disposed.
						rtpMgrs[i].removeTargets( "Session ended.");
						rtpMgrs[i].dispose();
					}
				}
			}
		}	

    	/*
    	 *  This is a routine which creates the processor for this sender.
    	 */
		private String createProcessor() {
			message("createProcessor");
			if (locator == null)
			   return "Locator is null";
			message("locator = " + locator.toString());

			DataSource ds;

			try {
				ds = javax.media.Manager.createDataSource(locator);
			} catch (Exception e) {
				return "Couldn't create DataSource";
			}
			message("ds.getContentType() = " + ds.getContentType());
			//Small debug section to list the formats supported by this datasource
			try{
				// The cast fails for sources that are not capture devices. The catch turns that
				// into a log line, and processor creation continues.
				CaptureDevice cd = (CaptureDevice) ds;
				message("ds.getCaptureDeviceInfo() = " + cd.getCaptureDeviceInfo());
				
				FormatControl fc[] = cd.getFormatControls();
				message("ds.getFormatControls(): ");
				for(int i = 0; i < fc.length; i++) {
					message("  #" + i + " supported formats: ");
					Format fs[] = fc[i].getSupportedFormats();
					 for(int j = 0; j < fs.length; j++) {
					     message("    #" + j + ": " + fs[j]);
					 }
				 }
			}
			catch(Throwable t) {
				message("Just a test", t);
			}
			// Try to create a processor to handle the input media locator
			try {
				processor = javax.media.Manager.createProcessor(ds);
			} catch (NoProcessorException npe) {
				return "Couldn't create processor";
			} catch (IOException ioe) {
				return "IOException creating processor";
			}

			// Wait for it to configure
			processor.addControllerListener(this);

			// Blocks until Configured. Track controls and their formats are only read and set from
			// that state on.
			if (waitForState(processor, Processor.Configured) == false)
				return "Couldn't configure processor";

			int i;
			ContentDescriptor supported[] = processor.getSupportedContentDescriptors();
			for(i = 0; i<supported.length; i++) {
				message("ContentDescriptor #" + i + ": " +supported[i].getContentType());
			}
			// Get the tracks from the processor
			TrackControl[] tracks = processor.getTrackControls();
			// Do we have atleast one track?
			if (tracks == null || tracks.length < 1)
				return "Couldn't find tracks in processor";

			// Set the output content descriptor to RAW_RTP
			// This will limit the supported formats reported from
			// Track.getSupportedFormats to only valid RTP formats.
			ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW_RTP);
			processor.setContentDescriptor(cd);

				Format chosenFormat = null;
				
				// Only formats matching gsm/rtp are accepted for transmission.
				Format formatRTPGSM = new Format("gsm/rtp");
				for (i = 0; i < tracks.length; i++) {
					Format fs[] = tracks[i].getSupportedFormats();
					//The last matching format is used
					for(int j = 0; j < fs.length; j++) {
						if(fs[j].matches(formatRTPGSM)) {
							chosenFormat = fs[j];
							message("Could choose Track#" + i + 
									" Format #" + j + " = " + chosenFormat);
						}
					} 
					// If no gsm/rtp format has been found yet, the track is disabled and the whole
					// sender fails.
					if(chosenFormat == null) {
						message("Track " + i + " has no supported formats");
						tracks[i].setEnabled(false);
						return "Couldn't set any of the tracks to a valid RTP format";
					}
					else {
						// Set the output format.
						tracks[i].setFormat(chosenFormat);
						message("Track " + i + " is set to transmit as: " + chosenFormat);
					}
				}

			// Realize the processor. This will internally create a flow
			// graph and attempt to create an output datasource for RTP
			// frames.
			if (waitForState(processor, processor.Realized) == false)
				return "Couldn't realize processor";

			// Get the output data source of the processor
			dataOutput = processor.getDataOutput();

			// At this point, the processor has been realized, but not started
			
			return null;
			
		} //createProcessor ends

	    

		public void controllerUpdate(ControllerEvent evt) {

			Processor processor = (Processor) evt.getSourceController();
			//Loop the media when it ends
			if (evt instanceof EndOfMediaEvent) {
				// Rewinding to time 0 and restarting makes a finite media source loop for as long
				// as the sender runs.
				processor.setMediaTime(new javax.media.Time(0));
				processor.start();
				return;
			}

			return;
		}

		 // Initialize an RTP session for this sender
		private void initSession(RTPManager rMgr, int iPort)
		{
			 //Bind to the local address matching externalIp, if one is known;
			 //otherwise use the local host address.
			 
			 InetAddress ipAddr = null;
			 try {
				 //Try the InetAddress.getLocalHost() method first
				 ipAddr = InetAddress.getLocalHost();
				 //look for the external ip among the local addresses
				 InetAddress ipAddrArray[] = InetAddress.getAllByName(ipAddr.getCanonicalHostName());
				 // Without externalIp, or when no local address matches it, the session binds to
				 // the getLocalHost() address.
				 if (externalIp != null) {
					 for (int j = 0; (j < ipAddrArray.length); j++) {
						 //If we've found the extIP, set it in ipAddr and break
						 if (ipAddrArray[j].getHostAddress().equals(externalIp)) {
							 ipAddr = ipAddrArray[j];
							 break;
						 }
					 }
				 }

				 SessionAddress localAddr[] = new SessionAddress[1];
				 localAddr[0] = new SessionAddress( ipAddr, iPort);
				 SourceDescription srcDesList[];
				 SourceDescription userDes = null;
				 SourceDescription codecDes = null;

				 srcDesList = new SourceDescription[2] ;
				 String userName;

				 try{
					 // getProperty throws SecurityException inside an applet sandbox. A fixed name
					 // is then used in the CNAME.
					 userName = System.getProperty("user.name");
				 }
				 catch(SecurityException ex){
					 //We can't tell what the user name is, 
					 userName = "chata-user";
				 }


				 // The CNAME takes the form user@host, using the canonical name of the bound
				 // address.
				 userDes = new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,
						 userName + '@' + ipAddr.getCanonicalHostName(), 
						 1,
						 false);

				 codecDes = new SourceDescription(SourceDescription.SOURCE_DESC_TOOL,
						 "Chata v0.1",
						 1,
						 false);

				 // In the initialize call below, 0.05 gives RTCP 5% of the session bandwidth, and
				 // 0.25 gives senders 25% of that RTCP share.
				 srcDesList[0] = userDes;
				 srcDesList[1] = codecDes;

				 // Initialize the session
				 rMgr.initialize(localAddr,
						 srcDesList, 
						 0.05, 
						 0.25,
						 null);
			 }
			 catch (Exception exception) {
				 message("Error initializing Send RTP Manager at port " +
						 	 iPort + ": " + exception.getMessage());
			 }
		}

		private String createTransmitter() {

			// The cast holds because the output content descriptor was set to RAW_RTP. One RTP
			// manager is made per output stream.
			PushBufferDataSource pbds = (PushBufferDataSource) dataOutput;
			PushBufferStream pbss[] = pbds.getStreams();

			rtpMgrs =  new RTPManager[pbss.length];
			
			for (int i = 0; i < pbss.length; i++) {
				try {
					rtpMgrs[i] = RTPManager.newInstance();
										
					// Stream i uses port portBase + 2*i both locally and at the destination,
					// leaving the odd port above it for RTCP. With portBase 5000, streams 0 and 1
					// use 5000 and 5002.
					initSession(rtpMgrs[i], portBase + 2*i);
					
					SessionAddress destAddr = new SessionAddress(InetAddress.getByName(ipAddress), portBase + 2*i);
										
					rtpMgrs[i].addTarget(destAddr);

					message("Created RTP send session: " + ipAddress + " " + (portBase + 2*i));

					SendStream sendStream = rtpMgrs[i].createSendStream(dataOutput, i);

					sendStream.start();	

				} catch (Exception e) {
					message("During RTP create: " + e.getMessage());
					// The first stream that fails stops the loop; start() disposes the managers
					// made so far.
					return e.getMessage();
				}
			}
			// return null on success, or some sort of message on failure.
			return null;
		}

	    /* This is our implementation for controller state transition. */
		private Integer stateLock = new Integer(0);
		private boolean failed = false;

		Integer getStateLock() {
			return stateLock;
		}

		void setFailed() {
			failed = true;
		}

		/**
		 * Drives p to Configured or Realized and blocks until it gets there, or until a
		 * ControllerClosedEvent sets failed. No other target state is driven here. An interrupt
		 * returns false.
		 */
		private synchronized boolean waitForState(Processor p, int state) {
			p.addControllerListener(new StateListener());
			failed = false;

			// Call the required method on the processor
			if (state == p.Configured) {
				p.configure();
			} else if (state == p.Realized) {
				p.realize();
			}

			// Wait until we get an event that confirms the
			// success of the method, or a failure event.
			// See StateListener inner class
			while (p.getState() < state && !failed) {
				synchronized (getStateLock()) {
					try {
						if (p.getState() < state && !failed) // not reached while the lock was free
							getStateLock().wait();
					} catch (InterruptedException ie) {
						return false;
					}
				}
			}

			if (failed)
				return false;
			else
				return true;
		}
		
		/**
		 * Controller listener which wakes up the thread waiting in
		 * waitForState().
		 */	
		class StateListener implements ControllerListener {

			public void controllerUpdate(ControllerEvent ce) {

				// If there was an error during configure or
				// realize, the processor will be closed
				if (ce instanceof ControllerClosedEvent)
					setFailed();

				// All controller events, send a notification
				// to the waiting thread to check its state.
				if (ce instanceof ControllerEvent) {
					synchronized (getStateLock()) {
						getStateLock().notifyAll();
					}
				}
			}
			
		} //StateListener inner class ends
	}//inner class RTPSender ends
	
	/**
	 * RTPReceiver Class
	 *
	 */
	 public class RTPReceiver implements ReceiveStreamListener, SessionListener, ControllerListener {
		 
		 //declarations of fields
		String serverAddress;   		//Address of a connected chat server
		String originator;              //Address that is expected to be sending data to us
		String user; 					//Display name of the sending user
		int    recvPort; 				//RTP port this receives from
		RTPManager  mgr = null; 
		Vector<PlayerWindow> playerWindows = new Vector<PlayerWindow>();
		Player p; 						//Player created for the latest new stream
		ReceiveStream stream;
		boolean liveFlag = true; 		// Determines if communication is live or dead.
		boolean dataReceived = false;
		Object dataSync = new Object();
		List<Long> byelist = new ArrayList<Long>();  //SSRCs whose bye arrived before their player window
		Hashtable<Player, ReceiveStream> realizing = new Hashtable<Player, ReceiveStream>();  //Stream of each player until it is realized
		 
		 
		 //Constructor
		 public RTPReceiver(String serverAddress, int recvPort, String originator,String user)
		 {
			 this.serverAddress = serverAddress;
			 this.recvPort = recvPort;
			 this.originator = originator;
			 this.user = user.trim();
		 }
		 
		 /**
		  * Initialize an RTP session for this receiver
		  * @param rMgr
		  * @param iPort
		  */
			private void initSession(RTPManager rMgr, int iPort)
			{
				//Bind to the local address matching externalIp, if one is known;
				//otherwise use the local host address.
				InetAddress ipAddr = null;
				try {
					//Try the InetAddress.getLocalHost() method first
					ipAddr = InetAddress.getLocalHost();
					//look for the external ip among the local addresses
					InetAddress ipAddrArray[] = InetAddress.getAllByName(ipAddr.getCanonicalHostName());
					if (externalIp != null) {
						for (int j = 0; (j < ipAddrArray.length); j++) {
							//If we've found the extIP, set it in ipAddr and break
							if (ipAddrArray[j].getHostAddress().equals(externalIp)) {
								ipAddr = ipAddrArray[j];
								break;
							}
						}
					}

        SessionAddress localAddr[] = new SessionAddress[1];
        localAddr[0] = new SessionAddress( ipAddr, iPort);
        SourceDescription srcDesList[];
        SourceDescription userDes = null;
        SourceDescription codecDes = null;

        srcDesList = new SourceDescription[2] ;
        String userName;

        try{
            userName = System.getProperty("user.name");
        }
        catch(SecurityException ex){
        	//We can't tell what the user name is, 
            userName = "chata-user";
        }


        userDes = new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,
                                        userName + '@' + ipAddr.getCanonicalHostName(), 
                                        1,
                                        false);

        codecDes = new SourceDescription(SourceDescription.SOURCE_DESC_TOOL,
                                        "Chata v0.1",
                                        1,
                                        false);

        srcDesList[0] = userDes;
        srcDesList[1] = codecDes;

        // Initialize the session
        rMgr.initialize(localAddr,
						srcDesList, 
						0.05, 
						0.25,
						null);
    }
    catch (Exception exception) {
			message("Error initializing Receive RTP Manager at port " + iPort + ": " + exception.getMessage());
    }
}//method initSession ends
		 
/**
 * Opens the RTP receive session.
 * @return true on success or false on failure.
 */
protected boolean initialize() {

    try {
    	message("Open RTP receiver session for: addr: " + serverAddress + 
             " port: " + recvPort);
             
        //Create an RTPManager for this receiver just like we did
        //for senders.
        	mgr = RTPManager.newInstance();
            
    	   // Add ourselves as a listener for both session and receive
    	   // stream events.
           mgr.addSessionListener(this);
           // Both listeners are registered before the session is initialized, so events from the
           // start of the session reach this receiver.
           mgr.addReceiveStreamListener(this);

		  // Initialize the session
           initSession(mgr, recvPort);
           
        // Set the RTP receive buffer length for the session to 350 ms
        BufferControl bc = (BufferControl)mgr.getControl("javax.media.control.BufferControl");
        if(bc != null) {
            // 350 ms of incoming audio is buffered before playback. It is only set when the
            // manager offers a BufferControl.
            bc.setBufferLength(350);
        }

        // Add the server as the target for this session
        mgr.addTarget(new SessionAddress(InetAddress.getByName(serverAddress), recvPort));
           
    } catch (Exception e) {
        // Any failure, including an unresolvable server name for the target, leaves the receiver
        // without a target and returns false.
        message("Cannot create the RTP Session: " + e.getMessage());
        return false;
    }

    return true;

} //method initialize ends

		         /**
		          * Returns true if there are no player windows left
		          * @return boolean
		          */
		         public boolean isDone() {
		        	// Windows leave playerWindows through PlayerWindow.close(), so this becomes
		        	// true once every window has been closed.
		        	return playerWindows.size() == 0;
		         }
		         
		        /**
		         * This method closes the RTPReceiver
		         */
				protected void close() {
					for (int i = playerWindows.size() - 1; i >= 0; i--) { // backwards, as each window leaves the list
						try {
							PlayerWindow pw = playerWindows.elementAt(i);
							if (pw != null) {
								playerWindows.removeElement(pw);
								pw.close();
							}
						} catch (Exception e) {
							message("Failed to close player window #" + i);
						}
					}
					// The list is cleared even when closing some window threw.
					playerWindows.removeAllElements();

					if (mgr != null) {
						mgr.removeTargets( "Closing session from RTPReceiver");
						mgr.dispose();
						mgr = null;
					}
				}

				public PlayerWindow find(Player p) {
					for (int i = 0; i < playerWindows.size(); i++) {
						PlayerWindow pw = playerWindows.elementAt(i);
						if (pw.player == p) {
							return pw;
						}
					}
					return null;
				}

				public PlayerWindow find(ReceiveStream strm) {
					for (int i = 0; i < playerWindows.size(); i++) {
						PlayerWindow pw = playerWindows.elementAt(i);
						if (pw.stream == strm)
							return pw;
					}
					return null;
				}
				
				//search for a receivestream (PlayerWindow) by SSRC
				//for late bye event
				public PlayerWindow find(long ssrc){
					for (int i=0; i < playerWindows.size(); i++){
						PlayerWindow pw = playerWindows.elementAt(i);
						if(pw.stream.getSSRC() == ssrc)
						{
							return pw;
						}
					}
					return null;
				}
				//Close the player windows whose originator is the given address
				public void  closeAllPw(String ip)
				{
					message("in closeAllPw");
					PlayerWindow pw;

					for (int i=playerWindows.size()-1; i >= 0; i--) { // backwards, as close() takes the window out
						pw = playerWindows.elementAt(i);
						message("closeAllPw: PW originator " + pw.origIp);
						// Every window of this receiver is built with this receiver's originator
						// string, so passing originator matches all of them.
						if(pw.origIp == ip){
							message("closeAllPw: Found player from this ip");
							pw.close();
						}
					}
				}
				
				//Close the player windows whose stream comes from the given participant
				public void closeAllPw(Participant p)
				{
					message("in closeAllPw");
					PlayerWindow pw;

					for (int i=playerWindows.size()-1; i >= 0; i--) { // backwards, as close() takes the window out
						pw = playerWindows.elementAt(i);
						ReceiveStream strm = pw.stream;
						Participant p2 = strm.getParticipant();
						message("closeAllPw: participant " + (p2 != null ? p2.getCNAME() : null));
						// Participants are compared by identity, and windows whose stream has no
						// participant never match.
						if(p2 != null && p2 == p){
							message("closeAllPw: Found player from this participant");
							pw.close();
						}
					}
				}
				//Report new participants joining the session
				public synchronized void update( SessionEvent se ) {
					if( se instanceof NewParticipantEvent ) {
		    			Participant p = ((NewParticipantEvent)se).getParticipant();
		    			if (p != null)
		    				message( "  - A new participant had just joined: " + p.getCNAME());
		    		}
				}
				
/**
 * Handles receive stream events from the RTP manager.
 * @param event
 */		         
				public synchronized void update(ReceiveStreamEvent event ) {

					RTPManager mgr = (RTPManager)event.getSource();
					Participant participant = event.getParticipant();
					// The stream field is overwritten by every event, and may be set to null.
					// controllerUpdate therefore takes the stream of a realized player from
					// realizing.
					stream = event.getReceiveStream();  // could be null.
					
							
					//if there is a payload change occurred while receiving the data
					if( event instanceof RemotePayloadChangeEvent) {

						message( "  - Received an RTP PayloadChangeEvent.");
						message( "Sorry, cannot handle payload change." );
						// A payload change ends the whole program, not just this stream.
						System.exit(0);

					}//if the RTPmanager reports a new stream for receiving
					else if( event instanceof NewReceiveStreamEvent ) {

						try {
							
							stream = ((NewReceiveStreamEvent)event).getReceiveStream();
							message( "New ReceiveStream  SSRC: " + stream.getSSRC());

							//get the data source of the stream
							DataSource ds = stream.getDataSource();

							//Find out the format
							RTPControl ctl = (RTPControl)ds.getControl("javax.media.rtp.RTPControl");
							if( ctl!=null ){
								message( "  - Received new RTP stream: " + ctl.getFormat());
							} else
								message( "  - Received new RTP stream");

							if( participant == null )
								message( "      The sender of this stream had yet to be identified.");
							else
								message( "      The stream comes from: " + participant.getCNAME());

							//create a player by passing datasource to the Media Manager
							p = javax.media.Manager.createPlayer(ds);
							if(debug) message("NewReceiveStreamEvent: createPlayer at " + getDateTime());
							if( p == null  )
							{
								if(debug) message("NewReceiveStreamEvent: player is null");
								return;
							}

							//Listen for the player's realize event
							realizing.put(p, stream);
							p.addControllerListener( this );
							// realize() returns at once. The window is made only when
							// controllerUpdate sees RealizeCompleteEvent for this player.
							p.realize();

						} catch( Exception e ) {
							message("NewReceiveStreamEvent exception " + e.getMessage());
							return;
						}
					}//a previously unidentified stream has been mapped to a participant
					else if( event instanceof StreamMappedEvent ) {

						if(debug) message( "StreamMappedEvent: at " + getDateTime());
						
						ReceiveStream smStream = (((StreamMappedEvent)event).getReceiveStream());
						message("StreamMappedEvent  SSRC: " + smStream.getSSRC());
						
						if(debug) message("StreamMappedEvent's  and stream's SSRC's are the same?: "
							+ (smStream.getSSRC() == stream.getSSRC()));			
						if (stream != null && stream.getDataSource() != null) {
							//Find the pertinent characteristics of the stream
							RTPControl ctl = (RTPControl)stream.getDataSource().getControl("javax.media.rtp.RTPControl");
							message( "  - The previously unidentified stream ");
							if( ctl!=null && participant!= null){
								message( "      " + ctl.getFormat());
								message( "      has now been identified as sent by: " + participant.getCNAME());
							}
						}
					}
					//bye event received or timeout received
					else if( event instanceof ByeEvent || event instanceof TimeoutEvent) {

						if(participant != null){
							message( "  - Got \"bye\" from: " + participant.getCNAME());}
						if(stream == null) //A participant without a stream has no player to close
							return;
						
						ReceiveStream byeStream;
						if(debug) {
							if(event instanceof ByeEvent)
							{
								byeStream = ((ByeEvent)event).getReceiveStream();
							}
							else //TimeoutEvent
						    {
								byeStream = ((TimeoutEvent)event).getReceiveStream();
							}		
							message("Bye/Timeout Event  SSRC: " + byeStream.getSSRC());
							message("ByeEvent  and streamLoc's SSRC's are the same?: "
									+ (byeStream.getSSRC() == stream.getSSRC()));

							isMyPlayer = false;
							}//debug
						
						message("-------- Stream ByeEvent, new Runnable: at " + getDateTime());
						message("-------- ByeEvent Runnable stream  SSRC: " + stream.getSSRC());
						
						// At a bye or timeout, stream is the event's own stream, set at the top of
						// this method, and not null.
						Participant par = stream.getParticipant();
						DataSource ds = stream.getDataSource();
						
						if(par != null)	
						    message("-------- ByeEvent Runnable stream participant: " + par.getCNAME());
					
						ReceiveStream strm;
						PlayerWindow pw;
						for (int i=0; i < playerWindows.size(); i++) {
								pw = playerWindows.elementAt(i);
								strm = pw.stream;
								Participant p2 = strm.getParticipant();
								DataSource ds2 = strm.getDataSource();
								message("-------- ByeEvent Runnable pwstream  SSRC: " + strm.getSSRC());
								message("ByeEvent Runnable compare  PlayerWindow and stream: ");
								message("        SSRC's are the same?: "
								+ (strm.getSSRC() == stream.getSSRC()));
								if(p2 != null) {
								message("-------- ByeEvent Runnable pwstream participant: " + p2.getCNAME());	
								message("        Participant's are the same?: " + (par == p2));
								}
								message("        DataSource's are the same?: " + (ds == ds2));

							}//for

						//If this is my close, ignore it and reset the flag
						if(isMyPlayer){
							isMyPlayer = !isMyPlayer;
							return;
						}

						// Find the PlayerWindow that this ByeEvent corresponds to
						pw = find( stream );  
						if ( (pw != null) ) {
						  //Close the stream with the bye event
							pw.close();
						}
						else {
							if(debug) message( "Stream ByeEvent, PlayerWindow not found");
							//check by ssrc,
							PlayerWindow found = find( stream.getSSRC() );
							if(debug) message( "Stream ByeEvent, PlayerWindow is found by SSRC? " + (found != null ));
							if(found != null){
								found.close();
							}
							else {
							//The player window doesn't exist yet; remember the SSRC
							//so the player is dropped once it is realized.
								if(debug) message( "Stream ByeEvent, adding SSRC to byelist");
								byelist.add(stream.getSSRC());
								
								if(debug) {
									message("byelist content: ");
									for(int i = 0; i < byelist.size(); i ++) {
										message("----- " + byelist.get(i));
									}
								}
							
							}
						}
					}//bye event
				}//update()
		         
		         /**
		          * Responds to controller events of the players: creates a
		          * PlayerWindow and starts playing on RealizeCompleteEvent, and
		          * closes the player on ControllerErrorEvent.
		          *@param ce
		          */
				public synchronized void controllerUpdate( ControllerEvent ce ) {
					Player player = (Player)ce.getSourceController();

					if( player == null )
						return;

					// Place the player on its own player window
					if( ce instanceof RealizeCompleteEvent )
					{
						//This player and its own stream; the fields hold the latest event's
						ReceiveStream stream = realizing.remove(player);
						Player p = player;
						//If the stream is in the late bye list, close any old
						//player window with the stream, remove the stream from
						//the list and don't create a new player window.
						
						long strmssrc = stream.getSSRC();
						
						message("Player RealizeCompleteEvent: at " + getDateTime());
						message("Player RealizeCompleteEvent: stream's SSRC is " + strmssrc 
								+ " and is in byelist? " + (byelist.contains(strmssrc)));
						
						// A bye that arrived before this player finished realizing left its SSRC
						// in byelist. The player is closed here instead of getting a window. The
						// entry is consumed, so a later stream with the same SSRC plays normally.
						if(byelist.contains(strmssrc)) {
							//if exists old playerwindow, clean it
							message("Player RealizeCompleteEvent: old Player exists");
							  
							PlayerWindow oldPW = find(strmssrc);
							if(oldPW != null) {
								oldPW.close();
							}
							//remove the stream from byelist
							byelist.remove(strmssrc);
							p.close();
							return;
						}
				
						// Closing the originator's older windows first leaves at most one window
						// per originator.
						closeAllPw(originator);
					
						PlayerWindow pw = new PlayerWindow(p, stream, originator);
						playerWindows.addElement(pw);						

						pw.initialize();
	
					  //If the stream comes from our own external IP address,
                      //this is our own player, so mute it
						if(externalIp != null && externalIp.equals(originator)) {
							myPlayerWindow = pw;	
							mySSRC = stream.getSSRC();
							GainControl gainControl = p.getGainControl();
							if (null != gainControl) {
								gainControl.setMute(true);
								message("Player muted");
							}
						}

						p.start();

					}//controller update realizeCompleteEvent		
					
					//The controller ran into a problem, so close and remove the associated
                    //player window
					if( ce instanceof ControllerErrorEvent ) {

						// The listener is removed first, so the failed player sends no further
						// events here.
						player.removeControllerListener( this );
						PlayerWindow pw = find( player );
						if( pw != null ) {
							pw.close();
							playerWindows.removeElement( pw );
						}
						message("RTPReceiver internal error: " + ce );
					}
				}

		         public class PlayerWindow {
		        	   	public void initialize() {
		        	   										
							player.start();
		        	   	}
		        	   	
		        	   	public void close() {
		        	   		message("PlayerWindow, calling player close at: " + getDateTime());
		        	   		// Removing itself keeps playerWindows and isDone() in step with the
		        	   		// players that are still open.
		        	   		playerWindows.removeElement(this);
		        	   		player.close();					
		        	   	}

		        	   	Player player;
		        	   	ReceiveStream stream;
		        	   	String origIp = "";
		        	   	RTPReceiver receiver;

		        	   	PlayerWindow(Player p, ReceiveStream strm, String ip)
		        	   	{
		        	   		player = p;
		        	   		stream = strm;
		        	   		origIp = ip;
		        	   	}
		        	   	
		        	   	PlayerWindow(Player p, ReceiveStream strm)
		        	   	{
		        	   		player = p;
		        	   		stream = strm;

		        	   	}
		         }
		         
		 }//RTPReceiver Inner class ends
		 
		
    
	class NotifyHandler extends Thread
	{
		//Declarations
		int    nfyPort;
		/**
		 * Stays null when the port could not be bound; init then does not start the thread.
		 */
		DatagramSocket nfySocket = null;
		boolean stop = false;
	  
		/** Constructor: create a Datagram Socket that Listens for UDP data on the
		 * specified port so the server can send status messages to the applet.
		 *
		 * @param nfyPort   UDP Port to use to send data into the applet from the server
		 */
		NotifyHandler(int nfyPort) {
			
			this.nfyPort = nfyPort;

			try {
				nfySocket = new DatagramSocket(this.nfyPort);
				// A timeout of 0 makes receive() wait with no time limit.
				nfySocket.setSoTimeout(0);  //block until some data comes in
			} catch (java.net.SocketException e) {
				message("nfyHandler failed to get socket: " + this.nfyPort + ": " + e.getMessage());
			} catch (SecurityException ex){
				message("nfyHandler failed to get socket: " + this.nfyPort + 
								 ": checkListen method not allowed.");
			}
		}
	  
		public void run() {
	  
			DatagramPacket packet;
			byte buf[];
			String origstr = "";
			InetAddress srcaddress;
	  
			while (!stop) { // Loop only while you aren't told to exit
	  
				//get a datagram packet to receive incoming data
				buf = new byte[4096];
				origstr = "";
				srcaddress = null;
				packet = new DatagramPacket(buf, buf.length);
				try {
					if(nfySocket.isClosed()) {
						message("nfyHandler socket is closed: " + nfyPort);
						return;
					}
					try{
						//Block until data arrives; receive() throws when close()
						//is called on the socket.
						nfySocket.setSoTimeout(0);  
						// destroy() ends this wait by closing the socket. receive() then throws
						// SocketException, and the thread returns.
						nfySocket.receive(packet);
	  				} catch (SocketException e) {
	  					if(nfySocket.isClosed()){
	  						message("nfySocket closed: Notification Handler Exiting");
	  						
	  					}
	  					else {
	  						message("Notification Handler Exiting");
	  					}
	  					return;
	  				} 
	  				catch (IOException i) {
	  					message("Notification handler exiting on receive failure.");
	  					return;
	  				}
	  
	  				srcaddress = packet.getAddress();
	  				// Only packets from the chat server are processed. Others are dropped, and the
	  				// loop waits for the next packet.
	  				if(!isFromServer(srcaddress)) {
	  					message("Ignoring notify packet from " + srcaddress);
	  					continue;
	  				}
	  				// getData() returns the whole 4096-byte buffer. trim() also strips the
	  				// trailing zero bytes, since it removes every char up to U+0020. A fresh buf
	  				// per packet keeps data from an earlier, longer packet out.
	  				origstr = new String(packet.getData()).trim();
	  				message("raw notify packet data: " + origstr);
	  				//wrap the data as a stream list: a dummy response line
	  				//and a dummy entry
	  				origstr = "0 dummy\r\n" + "dummy dummy dummy dummy\r\n" + origstr;
	  				processStreamList(origstr, mediaFile, true);
	  			} catch (Exception e) {
	  				message(origstr + ": nfyHandler failed. " + e.getMessage());
	  				// Any failure while processing a notification closes the socket and ends the
	  				// handler, so no later notifications are handled.
	  				nfySocket.close();
	  				return;
	  			}
			}  /* while(!stop) */
		 
			nfySocket.close();
			message("Notification Handler Exiting");
		} /* run */

		/** Returns true if the given address belongs to the chat server. */
		private boolean isFromServer(InetAddress addr) {
			if(addr == null)
				return false;
			// The textual IP is compared first, so a match needs no DNS lookup. Otherwise every
			// address the server name resolves to is tried.
			if(serverIp != null && serverIp.equals(addr.getHostAddress()))
				return true;
			if(server == null)
				return false;
			try {
				for(InetAddress a : InetAddress.getAllByName(server)) {
					if(a.equals(addr))
						return true;
				}
			} catch (UnknownHostException e) {
				message("nfyHandler: Cannot resolve server name");
			}
			return false;
		}
	}/*NotificationHandler*/
}//Main Class ChataSimple ends
