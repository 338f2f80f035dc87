/*
 * Command-line client that builds a one-line text request from its arguments, sends it in a single
 * UDP datagram to port 40000 on the named server, and prints the reply. The command's first
 * letter, in any case, selects the request form and the number of arguments that form needs. A
 * wrong count or an unknown letter prints the usage text and exits. After sending, the client
 * waits for one reply datagram and prints its text.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/** The Chat command client */
public class Chatc {
   private static void usage()
   {
      System.out.println("usage: java Chatc server cmd");
      System.out.println("  where cmd:");
      System.out.println("    close port");
      System.out.println("    empty group");
      System.out.println("    fire ipAddr");
      System.out.println("    join group flags name");
      System.out.println("    open flags");
      System.out.println("    leave");
      System.out.println("    report [group]");
   }

   public static void main(String args[]) throws IOException
   {
      DatagramSocket socket = null;

      // With fewer than a server and a command, usage is printed and the exit status is 0, unlike
      // the later argument errors, which exit with -1.
      if (args.length < 2)
      {
         usage();
         System.exit(0);
      }

      // get name of the server
      String thehost = args[0];

      // get command from args list
      String command = args[1];

      // create up command string
      String request = null;

      // resolve the server address
      InetAddress chathost = null;
      try {
         chathost = InetAddress.getByName(thehost);
      } catch (UnknownHostException e) {
         System.err.println("server name could not be resolved");
         System.exit(-1);
      } catch (java.lang.SecurityException e) {
         System.err.println("gethostbyname not allowed");
         System.exit(-1);
      }

      // Only the first character is tested, so "o", "open" and "Other" all select the open
      // request, and the rest of the word is ignored.
      switch (command.toLowerCase().charAt(0))
      {
         case 'o':
            if (args.length != 3)
            {
               usage();
               System.exit(-1);
            }
            request = "open " + args[2];
            break;
         case 'c':
            if (args.length != 3)
            {
               usage();
               System.exit(-1);
            }
            request = "close " + args[2];
            break;
         // Report takes an optional group, so two or three arguments are accepted; with three, the
         // group is appended after a space.
         case 'r':
            if (args.length > 3)
            {
               usage();
               System.exit(-1);
            }
            request = "report";
            if (args.length == 3)
               request = request + " " + args[2];
            break;
         case 'f':
            if (args.length != 3)
            {
               usage();
               System.exit(-1);
            }
            request = "fire " + args[2];
            break;
         case 'e':
            if (args.length != 3)
            {
               usage();
               System.exit(-1);
            }
            request = "empty " + args[2];
            break;
         case 'l':
            if (args.length != 2)
            {
               usage();
               System.exit(-1);
            }
            request = "leave";
            break;
         case 'j':
            if (args.length < 5)
            {
               usage();
               System.exit(-1);
            }
            // Every argument from the fifth on forms the display name. For example, "srv join g1 3
            // Ann Lee" sends "join g1 3 Ann_Lee", because spaces become underscores and the name
            // stays a single token in the request.
            StringBuffer name = new StringBuffer(args[4]);
            for (int j = 5; j < args.length; j++)
               name.append(" " + args[j]);
            request = "join " + args[2] + " " + args[3] + " " + name.toString().replace(' ', '_');
            break;
         default:
            usage();
            System.exit(-1);
      }
      // The request is encoded with the platform default charset.
      byte data[] = request.getBytes();

      DatagramPacket packet = new DatagramPacket(data, data.length, chathost, cmdPort);

      try {
         socket = new DatagramSocket();
      } catch (SocketException e) {
         System.err.println("Chatc: cannot create Datagram socket");
         System.exit(-1);
      }

      socket.send(packet);

      // Replies longer than 4096 bytes are cut to the buffer size by receive.
      byte buf[] = new byte[4096];
      DatagramPacket replypacket = new DatagramPacket(buf, buf.length);

      System.out.println("sent request: " + request);

      // Waits up to 10 seconds for the reply; without one, receive throws and the client exits
      // with an error.
      socket.setSoTimeout(10000);
      socket.receive(replypacket);
      // The whole buffer is decoded, not just the received length; trim strips the unused zero
      // bytes after the reply, since it removes characters at or below space.
      System.out.println(new String(replypacket.getData()).trim());

      socket.close();
   }

   /**
    * Fixed UDP port of the server's command listener; the client's own socket uses any free local
    * port.
    */
   private static final int cmdPort = 40000;
}
