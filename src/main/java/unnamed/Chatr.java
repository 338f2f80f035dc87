/*
 * Runs a UDP relay server in which clients join named groups, open relays and have each datagram
 * they send forwarded to the other members of their group. A command thread, CmdHandler, reads one
 * text command per datagram and changes the shared maps and vectors of groups, members and relays,
 * and each change to a group's relays or members is followed by a relay list sent to every member
 * on the notify port. New relays are not registered with the selector by the command thread: they
 * are queued in relayQueue, the selector is woken, and the main loop registers them before its
 * next select. The main loop then reads each ready channel and copies the packet through one
 * blocking channel to each address that its Target names, optionally appending it to a file and
 * counting what was sent.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Chatr {
    static Logger logger = null;

    // Data structures
    static Map<String, Member> membersByIp = Collections.synchronizedMap(new HashMap<String, Member>(200)); //for now, an IP can belong to only one chatGroup
    /**
     * Holds every group that ChatGroup.open created, under the exact name the client sent; nothing
     * in this code removes a group once it is created, even after clean empties it.
     */
    static Map<String, ChatGroup> chatGroupsByName = Collections.synchronizedMap(new HashMap<String, ChatGroup>(20));
    /**
     * Keyed by a relay's rInPort, which is what the close command receives as its argument; screen
     * relays are entered under their shared pseudo-port.
     */
    static Map<Integer, Relay> relayByInPort = Collections.synchronizedMap(new HashMap<Integer, Relay>(200));

    static PortPool portPool = null;
    /**
     * The constructor sets the command, notify and fake ports from one even base. With base 40000
     * and 400 ports, commands arrive on 40000, notifications go to members on 40001, and screen
     * pseudo-ports start at 40400.
     */
    static int cmdPort = -1; // listen for commands here
    static int nfyPort = -1; // send notifications to members here
    static int fakePort = -1; // next port handed out for screen channels
    /**
     * Opened in main before the command thread starts, because Relay.allocate calls wakeup on it
     * from that thread.
     */
    static Selector relaySelector = null;
    /**
     * Hand-off from the command thread to the selector thread: allocate appends a relay with open
     * channels here and the main loop removes each one and registers its channels.
     */
    static Vector<Relay> relayQueue = new Vector<Relay>();
    public static Vector<ChatGroup> chatGroups = new Vector<ChatGroup>();

    /**
     * When true, any relay whose flag bits 2 to 5 are not all zero becomes a per-group screen slot
     * with no sockets, and opening a plain bit-0 relay closes the group's other bit-0 relays.
     */
    final static boolean singleVideo = true;

    CmdHandler cmdHandler;

    /**
     * Base is rounded down to an even number, so 40001 becomes 40000. The pool starts at base + 2
     * and gets nPorts / 2 - 1 slots of two ports each. For 400 ports that gives 199 slots on
     * 40002..40399, which stops just below fakePort at base + nPorts.
     */
    public Chatr(int base, int nPorts) {
        logger.info("Chatr version 0.1 initializing: Timestamp: 2009-03-23T18:49:59Z");
        base = 2 * (base / 2);
        cmdPort = base;
        nfyPort = base + 1;
        portPool = new PortPool(base + 2, (nPorts / 2) - 1);
        fakePort = base + nPorts;
        cmdHandler = new CmdHandler(cmdPort);
        // Daemon status lets the JVM exit without waiting for the command thread, which blocks in
        // receive forever.
        cmdHandler.setDaemon(true);


        // The hook only logs a line; relays and sockets are not closed on shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                endChatr();
            }
        });
    }

    public void endChatr() {
        logger.info("Chatr shutting down");
    }

    /**
     * Builds the text list of a group's members and relays that is sent as notifications and
     * appended to command replies. Each line is a keyword and fields separated by single spaces,
     * ended by CRLF, in the order addr, then send lines, then recv lines, then mbr lines. Spaces
     * in member and group names become underscores so a client can split every line on whitespace.
     */
    public static String getRelayList(String mbrAddr, ChatGroup chatGroup) {
        Member mbr;
        String sendList = "";
        String recvList = "";
        String addr = "";
        String mbrList = "";
        Relay relay;

        // With a requester address, the list starts with an addr line and contains send lines for
        // that member's own relays; with null, as sendNotifications passes, only recv and mbr
        // lines are built. An address that is not a known member yields null instead of a list.
        if (mbrAddr != null) {
            if ((mbr = membersByIp.get(mbrAddr)) != null) {
                addr = "addr " + mbrAddr + " " + mbr.mbrName.replace(' ', '_') + " " + chatGroup.cgName.replace(' ', '_') + "\r\n";
            } else {
                return null;
            }
        }
        for (int i = 0; i < chatGroup.cgMembers.size(); i++) {
            mbr = chatGroup.cgMembers.elementAt(i);
            String ip = mbr.mbrAddr.getHostAddress();
            String name = mbr.mbrName.replace(' ', '_');

            mbrList += "mbr " + ip + " " + mbr.mbrFlags + " " + name + "\r\n";
            for (int j = 0; j < mbr.mbrRelays.size(); j++) {
                relay = mbr.mbrRelays.elementAt(j);

                // Only the requester's own relays produce send lines, carrying the inPort the
                // client must send to. For example, a requester with one relay at inPort 40002 and
                // outPort 40004 gets one send line with 40002 and one recv line with 40004, while
                // every other member gets only the recv line.
                if (mbrAddr != null && ip.equals(mbrAddr)) {
                    sendList += "send " + ip + " " + relay.rInPort + " " + name + " " + relay.rFlags + "\r\n";
                }
                recvList += "recv " + ip + " " + relay.rOutPort + " " + name + " " + relay.rFlags + "\r\n";
            }
        }

        // Every recv line comes before any mbr line, whatever order the members are in.
        return addr + sendList + recvList + mbrList;
    }

    /**
     * Appends the report of every group in chatGroups in creation order, then a count line. Each
     * group report also ends with the pool's available-port line, so that line appears once per
     * group.
     */
    public StringBuffer getGlobalUsageReport() {
        StringBuffer retVal = new StringBuffer();
        ChatGroup chatGroup;

        for (int i = 0; i < chatGroups.size(); i++) {
            chatGroup = chatGroups.elementAt(i);
            retVal.append(chatGroup.getUsageReport());
        }
        retVal.append("chatGroups: " + chatGroups.size());

        return retVal;
    }

    /**
     * A named set of members plus 32 screen slots. A slot index comes from flag bits 2 to 6 of an
     * open request: lastPort remembers the pseudo-port a slot was given, and screenOpen marks
     * whether a relay currently holds it.
     */
    static class ChatGroup {

        public String cgName;
        public Vector<Member> cgMembers = new Vector<Member>();
        /**
         * Indexed by the 5-bit slot value (flags >> 2) & 31; -1 means the slot has no pseudo-port
         * yet.
         */
        public int[] lastPort = new int[32];
        public boolean[] screenOpen = new boolean[32];

        ChatGroup(String n) {
            cgName = n;
        }

        /**
         * Returns the existing group of that name or creates and registers one. Creation is not
         * atomic across the two containers, so two threads opening the same new name could each
         * create a group; only the command thread calls it here. A null name returns null without
         * touching anything.
         */
        public static ChatGroup open(String n) {
            if (n == null) {
                return null;
            }
            ChatGroup retVal;
            if ((retVal = chatGroupsByName.get(n)) == null) {
                retVal = new ChatGroup(n);

                // Resets every slot to no port and closed; clean uses the same reset.
                if (singleVideo) {
                    for (int i = 0; i < 32; i++) {
                        retVal.lastPort[i] = -1;
                        retVal.screenOpen[i] = false;
                    }
                }

                chatGroups.addElement(retVal);
                chatGroupsByName.put(n, retVal);
            }

            return retVal;
        }

        /**
         * Returns 0 and closes the member only when its group has the same name as this group,
         * otherwise -1. After close the member's group and address are null, so it must not be
         * passed in again.
         */
        public int remove(Member oldMember) {
            if (oldMember != null && oldMember.mbrGroup.cgName.equals(cgName)) {
                oldMember.close();
                return 0;
            }
            return -1;
        }

        /**
         * Empties the group by closing its first member until none remain. This only ends because
         * Member.close removes the member from cgMembers. Each close sends a notification to the
         * members still left. The slots are cleared afterward, so the next screen open in a slot
         * draws a new pseudo-port from fakePort.
         */
        public void clean() {
            Member member;
            while (cgMembers.size() > 0) {
                member = cgMembers.elementAt(0);
                member.close();
            }
            for (int i = 0; i < 32; i++) {
                lastPort[i] = -1;
                screenOpen[i] = false;
            }
        }

        /**
         * One block per member with its relays and the three Stats counters of each relay, shown
         * as packets followed by zero sends, diffs and bytes.
         */
        public StringBuffer getUsageReport() {
            StringBuffer retVal = new StringBuffer();
            Member member;
            Relay relay;

            retVal.append("Version 2009-03-22T17:26:52Z" + "\n");
            retVal.append("Group: " + cgName + "\r\n");
            for (int i = 0; i < cgMembers.size(); i++) {
                member = cgMembers.elementAt(i);
                // Names stored as empty or as a single underscore are shown as Unknown; other
                // names have underscores turned back into spaces for display.
                retVal.append("  Member: " + ((member.mbrName.equals("") || member.mbrName.equals("_")) ? "Unknown" : member.mbrName.replace('_', ' ')) + " (" + member.mbrAddr.getHostAddress() + ")" + "\r\n");
                for (int j = 0; j < member.mbrRelays.size(); j++) {
                    relay = member.mbrRelays.elementAt(j);
                    retVal.append("    Relay: " + "inPort: " + relay.rInPort + " " + "outPort: " + relay.rOutPort + "  flags: " + relay.rFlags + "\r\n");
                    retVal.append("      " + "data: " + relay.rDataStats.nPackets + " (" + relay.rDataStats.nZeroSends + ", " + relay.rDataStats.nDiffs + ", " + relay.rDataStats.nBytes + ")" + "  " + "send reports: " + relay.rSenderStats.nPackets + " (" + relay.rSenderStats.nZeroSends + ", " + relay.rSenderStats.nDiffs + ", " + relay.rSenderStats.nBytes + ")" + "\r\n" + "      receiver reports: " + relay.rRecvrStats.nPackets + " (" + relay.rRecvrStats.nZeroSends + ", " + relay.rRecvrStats.nDiffs + ", " + relay.rRecvrStats.nBytes + ")" + "\r\n");
                }
            }
            // Reads the shared pool, so every group report shows the same server-wide count, not a
            // per-group one.
            retVal.append("Available ports: " + portPool.numAvail + "\r\n");

            return retVal;
        }
    }

    /**
     * A client identified by one IP address, the group it belongs to and the relays it owns.
     * mbrFlags is a free integer set by the user response command and copied into the mbr lines of
     * each relay list.
     */
    static class Member {

        public String mbrName;
        public ChatGroup mbrGroup;
        public InetAddress mbrAddr;
        public Vector<Relay> mbrRelays = new Vector<Relay>();
        public int mbrFlags;

        Member(String n, ChatGroup g) {
            mbrName = n;
            mbrGroup = g;
            mbrFlags = 0;
        }

        /**
         * Joins the member at addr to group, or returns the member already there if it is in the
         * same group, in which case name and flags are ignored. Errors are appended to sb as a
         * reply line and null is returned. When bit 0 of flags is set, one relay with flags 0 is
         * opened at once and the group is notified.
         */
        public static Member openMember(String name, ChatGroup group, String addr, int flags, StringBuffer sb) {
            Member newMember;
            // One address can belong to one group only: a second join from the same IP into a
            // different group fails with -2.
            if ((newMember = membersByIp.get(addr)) != null) {
                if (newMember.mbrGroup.cgName.equals(group.cgName)) {
                    return newMember;
                } else {
                    logger.warning("openMember failed: " + name + " in group " + newMember.mbrGroup.cgName + " attempted to join group " + group.cgName);
                    sb.append("-2 Join failed: already in another group\r\n");
                    return null;
                }
            }
            InetAddress mbrAddr;
            try {
                // addr is normally already a numeric address from getHostAddress, so this lookup
                // parses it instead of querying a name server.
                mbrAddr = InetAddress.getByName(addr);
            } catch (UnknownHostException uhe) {
                logger.warning("Could not resolve member ip: " + addr + " (" + name + ")");
                sb.append("-2 Join failed: could not resolve host address\r\n");
                return null;
            }

            // The member is added to the group and the map before the relay is allocated, because
            // allocate reaches the group through owner.mbrGroup.
            newMember = new Member(name, group);
            newMember.mbrAddr = mbrAddr;

            group.cgMembers.addElement(newMember);
            membersByIp.put(addr, newMember);

            if ((flags & 1) == 1) {
                Relay relay = Relay.allocate(0, newMember, new StringBuffer());

                if (relay != null) {
                    newMember.mbrRelays.addElement(relay);
                } else {
                    logger.warning("Could not allocate initial relay for " + name);
                    sb.append("-2 Join failed: could not allocate initial relay\r\n");
                    // Rolls back both insertions so a failed join leaves no member behind; the
                    // group itself, created by ChatGroup.open, stays.
                    group.cgMembers.removeElement(newMember);
                    membersByIp.remove(addr);
                    return null;
                }

                Relay.sendNotifications(group);
            }

            return newMember;
        }

        /**
         * Tears a member down in a fixed order: relays first, so their ports are freed and they
         * leave relayByInPort, then the address map, then the group list, and last a notification
         * to the members that remain. The group and address are then set to null, so the closed
         * member must not be used again.
         */
        public void close() {
            Relay relay;

            // Relay.close already removes the relay from this vector, so the removeElement after
            // it finds nothing; the loop ends once every relay has closed.
            while (mbrRelays.size() > 0) {
                relay = mbrRelays.elementAt(0);
                relay.close();
                mbrRelays.removeElement(relay);
            }
            membersByIp.remove(mbrAddr.getHostAddress());
            mbrGroup.cgMembers.removeElement(this);
            Relay.sendNotifications(mbrGroup);

            // Cleared only after sendNotifications, which needs mbrGroup to reach the remaining
            // members.
            mbrGroup = null;
            mbrAddr = null;
        }
    }

    /**
     * A forwarding unit owned by one member. A normal relay uses two pool slots and three sockets.
     * With inPort 40002 and outPort 40004, data arrives on 40002 and goes to members at 40004,
     * sender reports arrive on 40003 and go to members at 40005, and receiver reports arrive on
     * 40005 and go back to the owner at 40003.
     */
    static class Relay {

        public int rInPort;
        public int rOutPort;
        public int rFlags = 0;
        /**
         * Holds exactly one member until close empties it; code throughout reads elementAt(0) as
         * the owner.
         */
        public Vector<Member> rOwner = new Vector<Member>();
        public DatagramChannel rDataDC;
        public DatagramChannel rSenderDC;
        public DatagramChannel rRecvrDC;
        public Stats rDataStats = new Stats();
        public Stats rSenderStats = new Stats();
        public Stats rRecvrStats = new Stats();

        /**
         * The sockets stay null here; allocate fills them only for relays that are not screen
         * slots.
         */
        Relay(int f, Member o) {
            rFlags = f;
            rOwner.addElement(o);
            rDataDC = null;
            rSenderDC = null;
            rRecvrDC = null;
        }

        /**
         * Picks ports, applies the single-video rule, builds the relay and opens its sockets,
         * returning null with a reply line in sb on failure. Flag bit 0 chooses the mjpg log name
         * and a 512 KiB receive buffer, and bits 2 to 5 select a screen slot. The caller must add
         * the returned relay to the owner's mbrRelays; only the initial relay of openMember and
         * the open command do so.
         */
        public static Relay allocate(int flags, Member owner, StringBuffer sb) {
            int inPort = -1;
            int outPort = -1;
            int slot = -1;

            // allocate ports
            if (!singleVideo || (flags & 60) == 0) {
                // Two pool slots are taken, one for the input pair and one for the output pair.
                // From a fresh pool the first relay gets inPort 40002 and outPort 40004.
                inPort = portPool.allocate();
                outPort = portPool.allocate();
            } else {
                // For flags 12, (12 & 60) is non-zero and the slot is 3. A slot's pseudo-port is
                // kept in lastPort after its relay closes, so reopening the slot gives the same
                // port until clean resets it.
                slot = (flags >> 2) & 31;
                if (owner.mbrGroup.screenOpen[slot]) {
                    logger.warning("relay allocate failed, screen channel already open");
                    sb.append("-3 Open failed screen channel already open");
                    return null;
                }
                // The first open of a slot takes the next fakePort and advances the counter;
                // fakePort lies beyond the pool range, so free later ignores it.
                if (owner.mbrGroup.lastPort[slot] == -1) {
                    owner.mbrGroup.lastPort[slot] = fakePort++;
                }
                inPort = owner.mbrGroup.lastPort[slot];
                outPort = inPort;
            }

            // With singleVideo, a request with bit 0 set and bits 2 to 5 clear, such as flags 1 or
            // 3, closes every relay in the group whose bit 0 is set and bit 2 is clear, including
            // the owner's own. The new relay is not yet in any list, so it is never closed here.
            if (inPort != -1 && outPort != -1) {
                if (singleVideo) {
                    if ((flags & 61) == 1) {
                        ChatGroup chatGroup = owner.mbrGroup;
                        Vector<Member> mbrs = owner.mbrGroup.cgMembers;
                        Member mbr;
                        Vector<Relay> relays;
                        Relay relay;
                        boolean closedRelays = false;

                        for (int j = 0; j < mbrs.size(); j++) {
                            mbr = mbrs.elementAt(j);
                            relays = mbr.mbrRelays;
                            // Walks backward because Relay.close removes the relay from this same
                            // vector; a forward index would skip the element that moves into the
                            // freed position.
                            for (int k = relays.size() - 1; k >= 0; k--) {
                                relay = relays.elementAt(k);
                                if ((relay.rFlags & 5) == 1) {
                                    relay.close();
                                    closedRelays = true;
                                }
                            }
                        }
                        // Members are told only when something was closed; the caller sends
                        // another notification once the new relay is in place.
                        if (closedRelays) {
                            Relay.sendNotifications(owner.mbrGroup);
                        }
                    }
                }
            } else {
                logger.warning("portPool empty, could not allocate port");
                // Only one of the two allocations can have failed here. If outPort failed, inPort
                // is returned to the pool; if inPort is -1, free sees it as out of range and does
                // nothing.
                portPool.free(inPort);
                sb.append("-2 Open failed: no ports available\r\n");
                return null;
            }

            // make relay, add to structures
            Relay newRelay = new Relay(flags, owner);
            // Screen relays share one pseudo-port for input and output and get no sockets at all.
            newRelay.rInPort = inPort;
            newRelay.rOutPort = outPort;

            // open DatagramChannels
            if (!singleVideo || (flags & 60) == 0) {
                InetAddress localHost;
                try {
                    // The relay sockets bind to the address that the local host name resolves to,
                    // not to every interface.
                    localHost = InetAddress.getLocalHost();

                    newRelay.rDataDC = DatagramChannel.open();
                    newRelay.rDataDC.socket().bind(new InetSocketAddress(localHost, inPort));
                    newRelay.rDataDC.socket().setSendBufferSize(100 * 128);
                    // Relays with bit 0 set get a 512 KiB receive buffer; all others get 16 KiB.
                    // Non-blocking mode is required before the channel can be registered with a
                    // selector.
                    newRelay.rDataDC.socket().setReceiveBufferSize((flags & 1) == 1 ? 512 * 1024 : 16384);
                    newRelay.rDataDC.configureBlocking(false);

                    newRelay.rSenderDC = DatagramChannel.open();
                    // Sender reports use the odd port just above inPort; receiver reports, below,
                    // use the odd port just above outPort.
                    newRelay.rSenderDC.socket().bind(new InetSocketAddress(localHost, inPort + 1));
                    newRelay.rSenderDC.socket().setSendBufferSize(256);
                    newRelay.rSenderDC.configureBlocking(false);

                    newRelay.rRecvrDC = DatagramChannel.open();
                    newRelay.rRecvrDC.socket().bind(new InetSocketAddress(localHost, outPort + 1));
                    newRelay.rRecvrDC.socket().setSendBufferSize(256);
                    newRelay.rRecvrDC.configureBlocking(false);
                } catch (UnknownHostException uhe) {
                    logger.severe("Could not resolve server address: " + uhe.getMessage());
                    sb.append("-2 Open failed: Could not resolve server address\r\n");
                    return null;
                } catch (IOException ioe) {
                    logger.warning("IOException allocating Relay: " + ioe.getMessage());
                    sb.append("-2 Open failed: IOException setting up relay\r\n");
                    newRelay.close();
                    return null;
                }

                // The channels are registered on the selector thread, not here. wakeup makes a
                // pending select return so the main loop drains relayQueue before selecting again.
                relayQueue.addElement(newRelay);
                relaySelector.wakeup();
            } else {
                // Marks the slot taken so a second screen open in this group's slot fails until
                // this relay closes.
                owner.mbrGroup.screenOpen[slot] = true;
            }

            // Entered only after all sockets opened, so close requests can find only relays that
            // were fully set up.
            relayByInPort.put(inPort, newRelay);
            return newRelay;
        }

        /**
         * Called on the selector thread. It attaches one Target per socket, and each Target says
         * where packets read from that socket are forwarded. The data and sender-report targets
         * share the live member vector of the group, so members who join later are included; the
         * receiver-report target uses rOwner and so goes only to the owner.
         */
        public void registerDatagramChannels() {
            try {
                Member source = null;
                // For bit-0 relays the owner is recorded as source, and the main loop skips its
                // address when forwarding, so the sender does not get its own packets back. Other
                // relays pass null, and their packets are sent to every member, owner included.
                if ((rFlags & 1) == 1) {
                    source = rOwner.elementAt(0);
                }
                SelectionKey key;
                Target target;
                // Only the data target gets a log file name and tgtRelay; the main loop checks the
                // name first, so tgtRelay is read only for data targets.
                key = rDataDC.register(relaySelector, SelectionKey.OP_READ);
                target = new Target(rDataDC, source, rOwner.elementAt(0).mbrGroup.cgMembers, rOutPort, rDataStats, rOwner.elementAt(0).mbrGroup.cgName + ((rFlags & 1) == 1 ? ".mjpg" : ".gsm"));
                target.tgtRelay = this;
                key.attach(target);

                key = rSenderDC.register(relaySelector, SelectionKey.OP_READ);
                target = new Target(rSenderDC, source, rOwner.elementAt(0).mbrGroup.cgMembers, rOutPort + 1, rSenderStats, "");
                key.attach(target);

                key = rRecvrDC.register(relaySelector, SelectionKey.OP_READ);
                // Reports read on outPort + 1 go back to the owner at inPort + 1, the port its
                // sender reports came from.
                target = new Target(rRecvrDC, null, rOwner, rInPort + 1, rRecvrStats, "");
                key.attach(target);
            } catch (ClosedChannelException | ArrayIndexOutOfBoundsException cce) { // closed before it was registered
                logger.warning("registerDatagramChannels: found closed channel");
            }
        }

        /**
         * Sends the group's relay list, built without a requester and so without addr or send
         * lines, as one datagram to every member on nfyPort. A throwaway socket is opened for each
         * call. A failed send to one member is logged and the rest still get theirs.
         */
        private static void sendNotifications(ChatGroup chatGroup) {
            // The packet is built before the loop, so each member receives the same bytes in the
            // platform's default encoding.
            byte[] data = Chatr.getRelayList(null, chatGroup).getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length);
            Vector<Member> mbrs = chatGroup.cgMembers;
            Member member = null;
            DatagramSocket socket = null;

            try {
                socket = new DatagramSocket();
            } catch (IOException ioe) {
                logger.warning("IOException in Relay.sendNotifications(): Cannot allocate socket: " + ioe.getMessage());
                return;
            }
            for (int i = 0; i < mbrs.size(); i++) {
                member = mbrs.elementAt(i);
                try {
                    // The same packet object is reused and only its destination is changed for
                    // each member.
                    packet.setSocketAddress(new InetSocketAddress(member.mbrAddr, nfyPort));
                    socket.send(packet);
                } catch (IOException ioe) {
                    logger.warning("IOException in Relay.sendNotifications(): " + ioe.getMessage());
                }
            }
            socket.close();
        }

        /**
         * Releases everything a relay holds so that it can be called from several places: after a
         * failed socket open, from Member.close, from the single-video rule and from the close
         * command. Screen relays have no sockets and instead clear their slot's screenOpen flag.
         * Ports are returned to the pool and the relay removes itself from its owner's list, then
         * forgets the owner.
         */
        public void close() {
            try {
                if (rDataDC != null) {
                    rDataDC.close();
                    // Closing a channel also cancels its selection keys, which is why the main
                    // loop tolerates cancelled keys and closed channels.
                    if (rSenderDC != null) rSenderDC.close(); // null when a relay failed to open
                    if (rRecvrDC != null) rRecvrDC.close();
                }
            } catch (IOException e) {
                logger.warning("Relay close() triggered IOException");
            }

            // A screen relay's slot is recomputed from its flags, the same way allocate computed
            // it.
            if (singleVideo && (rFlags & 60) != 0) {
                int slot = (rFlags >> 2) & 31;
                rOwner.elementAt(0).mbrGroup.screenOpen[slot] = false;
            }


            relayByInPort.remove(Integer.valueOf(rInPort));

            // Screen pseudo-ports are above the pool's range, and free ignores them.
            portPool.free(rInPort);
            portPool.free(rOutPort);
            // rOwner is cleared last; after this, reading elementAt(0) on this relay throws, which
            // registerDatagramChannels catches.
            rOwner.elementAt(0).mbrRelays.removeElement(this);
            rOwner.removeAllElements();
        }
    }

    /**
     * Counters for one socket of a relay, updated only by the main loop and read by the usage
     * reports.
     */
    static class Stats {

        /**
         * nPackets counts packets read. nBytes adds the byte count of the last send of each
         * fan-out. nZeroSends counts packets whose last send returned 0 or that were sent to
         * nobody. nDiffs counts sends whose byte count differed from the previous send of the same
         * packet.
         */
        public int nPackets = 0;
        public int nBytes = 0;
        public int nZeroSends = 0;
        public int nDiffs = 0;

        public Stats() {
        }
    }

    /**
     * What the main loop needs to forward packets read from one channel: the channel, the address
     * to skip, the live list of recipients, the port to send them to, the counters to update and
     * the optional log file name.
     */
    static class Target {

        public DatagramChannel tgtDC;
        public Member tgtOwner;
        /**
         * The same Vector object as the group's cgMembers or the relay's rOwner, not a copy, so
         * membership changes are seen at once.
         */
        public Vector<Member> tgtMembers;
        public int tgtPort;
        public Stats tgtStats;
        public String tgtLogFileName;
        public Relay tgtRelay;

        /**
         * tgtRelay starts null and is set only by registerDatagramChannels on the data target.
         */
        Target(DatagramChannel dc, Member t, Vector<Member> m, int p, Stats s, String f) {
            tgtDC = dc;
            tgtOwner = t;
            tgtMembers = m;
            tgtPort = p;
            tgtStats = s;
            tgtLogFileName = f;
            tgtRelay = null;
        }
    }

    /**
     * Hands out even ports two at a time from a fixed range; slot i stands for ports poolBase + 2i
     * and poolBase + 2i + 1. ports[i] is true while the slot is free, and numAvail counts free
     * slots.
     */
    class PortPool {

        int poolBase = 0;
        int poolSize = 0;
        boolean[] ports = null;
        /**
         * Index of the slot allocated most recently; searching starts just after it, so freed
         * slots are not reused at once.
         */
        int last = -1;
        int numAvail = 0;

        /**
         * An odd base is moved up by one and a negative size becomes 200, so every port handed out
         * stays even.
         */
        public PortPool(int base, int size) {
            poolBase = base;
            poolSize = size;

            if ((poolBase % 2) != 0) {
                logger.warning("portpool base was odd, incremented base");
                poolBase++;
            }
            if (poolSize < 0) {
                logger.severe("portpool size was negative, set to 200");
                poolSize = 200;
            }

            ports = new boolean[poolSize];
            for (int i = 0; i < poolSize; i++) {
                ports[i] = true;
            }

            numAvail = poolSize;
        }

        // searches onward from 'last', the most recently allocated slot
        public int allocate() {
            // Starts one past last and wraps to 0. Only reaching last again ends a full circle;
            // with last at 1 and slots 2..n-1 and 0 taken, the scan tries 2, and so on to n - 1,
            // then 0, and returns -1 when it is back at 1.
            int i = last;
            while (true) {
                i++;
                if (i >= poolSize) {
                    i = 0; // wrap
                }
                if (i == last) {
                    return -1; // no free ports
                }
                if (ports[i]) {
                    ports[i] = false;
                    last = i;
                    numAvail--;
                    // Slot 3 of a pool based at 40002 returns 40008.
                    return poolBase + (2 * i);
                }
            }
        }

        /**
         * Accepts either port of a pair, since integer division maps both 40008 and 40009 to slot
         * 3. Ports outside the range, including -1 and screen pseudo-ports, are ignored.
         */
        public void free(int port) {
            if (port < poolBase || port >= (poolBase + (2 * poolSize))) {
                return; // port not in range
            }

            // numAvail goes up even if the slot was already free, so freeing the same port twice
            // raises the count twice.
            ports[(port - poolBase) / 2] = true;
            numAvail++;
        }
    }

    /**
     * Serves the command protocol: each datagram holds one whitespace-separated command, and the
     * reply goes back to the sender's address and port. A reply starts with a status code: 0 for
     * success, -1 for a malformed command, -2 for a refused or failed action and -3 when an
     * exception escaped.
     */
    class CmdHandler extends Thread {

        int cmdPort;
        DatagramSocket cmdSocket = null;

        CmdHandler(int port) {
            cmdPort = port;
            try {
                // A timeout of 0 makes receive block with no limit; if the socket cannot be
                // created, run exits at its first check.
                cmdSocket = new DatagramSocket(cmdPort);
                cmdSocket.setSoTimeout(0);
            } catch (Exception e) {
                logger.severe("CmdHandler failed to create socket: " + cmdPort);
            }
        }

        /**
         * Commands are handled one at a time on this thread, so only this thread and the selector
         * thread touch the shared structures.
         */
        public void run() {
            while (true) {
                byte[] inBuffer;
                byte[] outBuffer;
                String request = "";
                InetAddress senderAddr = null;
                int senderPort = 0;
                StringBuffer sb = new StringBuffer();

                // A new 8 KiB buffer for each request; longer datagrams are cut to this size by
                // receive.
                inBuffer = new byte[8192];
                DatagramPacket inPacket = new DatagramPacket(inBuffer, inBuffer.length);

                try {
                    // A closed or missing socket ends the thread instead of spinning on errors.
                    if (cmdSocket == null || cmdSocket.isClosed()) {
                        logger.severe("CmdHandler socket is closed." + cmdPort);
                        return;
                    }
                    cmdSocket.receive(inPacket);

                    senderAddr = inPacket.getAddress();
                    senderPort = inPacket.getPort();
                    // The whole buffer is decoded, not just the received length; trim strips the
                    // zero bytes left after the message, since it removes every character at or
                    // below a space.
                    request = new String(inPacket.getData()).trim();
                    logger.fine("CmdHandler received request: " + request);

                    String response = null;
                    // An empty request splits into a single empty word; charAt(0) then throws, and
                    // the catch below replies with -3.
                    String[] params = request.split("\\s+");

                    // Only the first letter, lowercased, picks the command, so "join", "J" and
                    // "jx" all run the join branch.
                    switch (params[0].toLowerCase().charAt(0)) {
                        case 'j': // join <cgName> <flags> <name>
                            // join needs exactly three words after the command: group name, flags
                            // and member name. The member's address is always the sender's IP,
                            // never an argument.
                            if (params.length != 4) {
                                response = "-1 Join command format error: needs 3 arguments\r\n";
                                break;
                            }
                            int tempFlags = -1;
                            try {
                                tempFlags = Integer.parseInt(params[2]);
                            } catch (NumberFormatException nfe) {
                                tempFlags = -1;
                            } finally {
                                // Runs in both the success and the failure path: a value that did
                                // not parse, and a literal -1, both leave -1 and end the command
                                // with a -1 reply.
                                if (tempFlags == -1) {
                                    response = "-1 Join command format error: flags not an integer\r\n";
                                    break;
                                }
                            }

                            // The group is created before openMember runs, so a name is registered
                            // even when the join itself is refused.
                            ChatGroup tempGroup = ChatGroup.open(params[1]);
                            sb.setLength(0);
                            Member tempMbr = Member.openMember(params[3], tempGroup, senderAddr.getHostAddress(), tempFlags, sb);

                            if (tempMbr != null) {
                                // The reply includes the requester's send lines, so the joining
                                // client learns at once which inPort it must send to.
                                response = "0 Successfully joined group\r\n" + Chatr.getRelayList(senderAddr.getHostAddress(), tempGroup);
                            } else {
                                response = sb.toString();
                            }
                            break;
                        case 'l': // leave
                            // leave and the commands after it act on the member found at the
                            // sender's IP, so a client can change only its own membership and
                            // relays.
                            if (params.length != 1) {
                                response = "-1 Leave command format error: needs no arguments\r\n";
                                break;
                            }
                            Member mbr;
                            if ((mbr = membersByIp.get(senderAddr.getHostAddress())) != null) {
                                mbr.close();
                                response = "0 Successfully left\r\n";
                            } else {
                                response = "-2 Leave failed: member not found\r\n";
                            }
                            break;
                        case 'o': // open <payloadType>
                            // open takes a single flags integer, which goes straight to
                            // Relay.allocate.
                            if (params.length != 2) {
                                response = "-1 Open command format error: needs one argument\r\n";
                                break;
                            }
                            tempFlags = -1;
                            try {
                                tempFlags = Integer.parseInt(params[1]);
                            } catch (NumberFormatException nfe) {
                                tempFlags = -1;
                            } finally {
                                if (tempFlags == -1) {
                                    response = "-1 Open command format error: flags not an integer\r\n";
                                    break;
                                }
                            }

                            Relay newRelay = null;
                            Member senderMbr = membersByIp.get(senderAddr.getHostAddress());
                            if (senderMbr != null) {
                                sb.setLength(0);
                                newRelay = Relay.allocate(tempFlags, senderMbr, sb);
                                if (newRelay != null) {
                                    senderMbr.mbrRelays.addElement(newRelay);
                                    // Copies the recording bit, bit 1, from the member's first
                                    // relay into the new one. For example, a first relay with
                                    // flags 3 and an open with flags 1 gives 1 & ~2 | 2 = 3. If
                                    // the new relay is the only one, it copies its own bit.
                                    newRelay.rFlags = (newRelay.rFlags & ~2) | (senderMbr.mbrRelays.elementAt(0).rFlags & 2);
                                    // Sent after the relay is in mbrRelays so the notification
                                    // already lists the new recv line.
                                    Relay.sendNotifications(senderMbr.mbrGroup);
                                    response = "0 Successfully opened relay\r\n" + Chatr.getRelayList(senderAddr.getHostAddress(), senderMbr.mbrGroup);
                                } else {
                                    response = sb.toString();
                                }
                            } else {
                                response = "-2 Open failed: member not found at your address\r\n";
                            }
                            break;
                        case 'c': // close <port>
                            // close takes the relay's inPort, the number the client saw in its
                            // send line.
                            if (params.length != 2) {
                                response = "-1 Close command format error: needs 1 argument\r\n";
                                break;
                            }
                            int port = -1;
                            try {
                                port = Integer.parseInt(params[1]);
                            } catch (NumberFormatException nfe) {
                                port = -1;
                            } finally {
                                if (port == -1) {
                                    response = "-1 Close command format error: port not an integer\r\n";
                                    break;
                                }
                            }
                            Relay oldRelay = relayByInPort.get(port); // looked up by inPort
                            if (oldRelay != null) {
                                // Only the owner's IP may close a relay; any other sender gets
                                // permission denied.
                                if (senderAddr.getHostAddress().equals(oldRelay.rOwner.elementAt(0).mbrAddr.getHostAddress())) {
                                    // The group is read before close because close empties rOwner,
                                    // after which the owner cannot be reached from the relay.
                                    ChatGroup chatGroup = oldRelay.rOwner.elementAt(0).mbrGroup;
                                    oldRelay.close();
                                    Relay.sendNotifications(chatGroup);
                                    response = "0 Successfully closed port " + port + "\r\n";
                                } else {
                                    response = "-2 Close failed: permission denied\r\n";
                                }
                            } else {
                                response = "-2 Close failed: relay not found\r\n";
                            }
                            break;
                        case 'r': // report <optionalGroupName>
                            // With a group name, that group's report is returned; with no
                            // argument, every group's report.
                            if (params.length > 2) {
                                response = "-1 Report command format error: need 1 or 0 arguments\r\n";
                                break;
                            }
                            ChatGroup chatGroup;
                            if (params.length == 2) {
                                chatGroup = chatGroupsByName.get(params[1]);
                                if (chatGroup == null) {
                                    response = "-1 Report command format error: Can't find chatGroup\r\n";
                                    break;
                                }
                                sb = chatGroup.getUsageReport();
                                sb.insert(0, "0 Successfully retrieved group report\r\n");
                            } else {
                                sb = getGlobalUsageReport();
                                sb.insert(0, "0 Successfully retrieved global report\r\n");
                            }
                            response = sb.toString();
                            break;
                        case 'e': // empty <cgName>
                            if (params.length != 2) {
                                response = "-1 Empty command format error: needs 1 argument\r\n";
                                break;
                            }

                            if ((chatGroup = chatGroupsByName.get(params[1])) == null) {
                                response = "-1 Empty command format error: Can't find chatGroup\r\n";
                                break;
                            }
                            // The sender's member, or null if the sender has none, must be in the
                            // group; contains(null) is false, so a sender not in any group is
                            // refused.
                            if (!chatGroup.cgMembers.contains(membersByIp.get(senderAddr.getHostAddress()))) { // members of the group only
                                response = "-2 Empty failed: permission denied\r\n";
                                break;
                            }
                            // Every member is closed, with a notification after each one, and the
                            // screen slots are reset; the group itself stays registered.
                            chatGroup.clean();
                            response = "0 Successfully emptied group " + params[1] + "\r\n";

                            break;
                        case 'f': // fire <addr>
                            if (params.length != 2) {
                                response = "-1 Fire command format error: needs 1 arguments\r\n";
                                break;
                            }

                            // fire takes a member's host address, the same string the mbr lines
                            // show.
                            Member member = membersByIp.get(params[1]);
                            // Only a member of the same group may remove someone; as with empty, a
                            // sender in no group gives null and is refused. A sender may also fire
                            // its own address.
                            if (member != null && !member.mbrGroup.cgMembers.contains(membersByIp.get(senderAddr.getHostAddress()))) { // members of its group only
                                response = "-2 Fire failed: permission denied\r\n";
                            } else if (member != null) {
                                member.close();
                                response = "0 Successfully left\r\n";
                            } else {
                                response = "-2 Fire failed: member not found\r\n";
                            }

                            break;
                        case 'd':
                            // This command takes one flags integer, so params has two entries.
                            if (params.length != 2) {
                                response = "-1 Record command format error: needs 2 arguments\r\n";
                                break;
                            }
                            tempFlags = -1;
                            try {
                                tempFlags = Integer.parseInt(params[1]);
                            } catch (NumberFormatException nfe) {
                                tempFlags = -1;
                            } finally {
                                if (tempFlags == -1) {
                                    response = "-1 Record command format error: flags not an integer\r\n";
                                    break;
                                }
                            }

                            member = membersByIp.get(senderAddr.getHostAddress());
                            if (member != null) {
                                Relay oneRelay;
                                for (int i = 0; i < member.mbrRelays.size(); i++) {
                                    oneRelay = member.mbrRelays.elementAt(i);
                                    // Bit 0 of the argument becomes bit 1 of every relay the
                                    // sender owns. An argument of 1 or 3 turns recording on, and 0
                                    // or 2 turns it off; other bits of the relays are kept.
                                    oneRelay.rFlags = (oneRelay.rFlags & ~2) | ((tempFlags & 1) << 1);
                                }
                                response = "0 Successfully set recording flags\r\n" + Chatr.getRelayList(senderAddr.getHostAddress(), member.mbrGroup);
                            } else {
                                response = "-2 Record failed: member not found at your address\r\n";
                            }
                            break;
                        case 'u':
                            if (params.length != 2) {
                                response = "-1 User response command format error: needs one argument\r\n";
                                break;
                            }
                            tempFlags = -1;
                            try {
                                tempFlags = Integer.parseInt(params[1]);
                            } catch (NumberFormatException nfe) {
                                tempFlags = -1;
                            } finally {
                                if (tempFlags == -1) {
                                    response = "-1 User response command format error: flags not an integer\r\n";
                                    break;
                                }
                            }

                            Member senderMember = membersByIp.get(senderAddr.getHostAddress());
                            if (senderMember != null) {
                                sb.setLength(0);
                                // The value is stored as given and shows up in the mbr line of
                                // every member's next relay list.
                                senderMember.mbrFlags = tempFlags;
                                Relay.sendNotifications(senderMember.mbrGroup);

                                response = "0 Successfully received user response\r\n";
                            } else {
                                response = "-2 User response failed: member not found at your address\r\n";
                            }
                            break;
                        // Reached for any first letter other than j, l, o, c, r, e, f, d and u.
                        default:
                            response = "-1 Command format error: no such command\r\n";
                            break;
                    }
                    // Encoded with the platform's default charset, the same as notifications.
                    outBuffer = response.getBytes();
                } catch (Exception e) {
                    // Any exception, including ones from malformed input, turns into a -3 reply
                    // that repeats the request and the exception message, and the thread keeps
                    // serving.
                    logger.warning(request + ": cmdHandler failed. " + e.getMessage());
                    String errorMessage = "-3 cmdHandler Failed " + request + ": execution failed. " + e.getMessage();
                    outBuffer = errorMessage.getBytes();
                }

                try {
                    // No reply is sent when receive itself failed, because the sender's address
                    // was never read.
                    if (senderAddr != null && senderPort != 0) {
                        DatagramPacket outPacket = new DatagramPacket(outBuffer, outBuffer.length, senderAddr, senderPort);
                        cmdSocket.send(outPacket);
                    }
                } catch (IOException ioe) {
                    logger.warning("cmdHandler error: Could not send response to command.");
                }
            }
        }
    }

    /**
     * Sets up logging, the selector and the command thread, then runs the forwarding loop forever
     * on this thread. That loop is the only place that registers channels, reads relay sockets and
     * sends forwarded packets.
     */
    public static void main(String[] argv) {
        // Local Constants
        int selectTimeOut = 60 * 1000;
        // Fixed defaults give cmdPort 40000, nfyPort 40001, pool ports 40002..40399 and screen
        // pseudo-ports from 40400.
        int base = 40000;
        int nPorts = 400;

        // Local Variables
        Target target;
        ByteBuffer bb;
        DatagramChannel sendDC = null;
        int sent = -1, lastSent = -1;
        int idleCount = 0;
        boolean firstTimeInLoop = false;
        InetAddress targetAddress = null;
        InetSocketAddress targetSocketAddress = null;
        FileOutputStream fos;

        // The logger is created before Chatr is constructed, since the constructor and PortPool
        // log through it.
        logger = Logger.getLogger("Chatr");
        try {
            // Log records go to a file named chatrdump in the working directory, in addition to
            // the logger's default handlers.
            FileHandler handler = new FileHandler("chatrdump");
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        logger.info("dumping into a file");

        try {
            // Must be open before the command thread starts, since relays allocated there call
            // wakeup on it.
            relaySelector = Selector.open();
        } catch (IOException ioe) {
            logger.severe("Chatr relaySelector could not be opened.");
        }

        // create Chatr
        Chatr chatr = new Chatr(base, nPorts);
        // Started only after the constructor has set every static port and the pool.
        chatr.cmdHandler.start();

        //open sendDC
        try {
            // One unbound channel sends every forwarded packet; the system picks its local port on
            // the first send.
            sendDC = DatagramChannel.open();
            sendDC.socket().setSendBufferSize(100 * 128);
            // Blocking sends fit here because this thread does nothing else between reads.
            sendDC.configureBlocking(true);
        } catch (IOException e) {
            logger.severe("Chatr sendDC could not be opened.");
        }

        // Loop forever
        while (true) {
            try {
                // Registration happens here, on the thread that calls select, so it never waits on
                // a select running in another thread.
                while (!relayQueue.isEmpty()) {
                    relayQueue.remove(0).registerDatagramChannels();
                }

                SelectionKey curKey;
                // Returns after up to 60 seconds, when a channel is readable or when allocate
                // calls wakeup.
                int sel = relaySelector.select(selectTimeOut);
                if (sel > 0) {
                    // for all keys with pending data
                    Iterator iterator = relaySelector.selectedKeys().iterator();

                    // Each ready key is handled once, and its packet is fully forwarded before the
                    // next key is read.
                    while (iterator.hasNext()) {
                        curKey = (SelectionKey) iterator.next();
                        boolean readyForReading = false;

                        // The key must be removed from the selected set here, otherwise the next
                        // select would report it again even with no new data.
                        iterator.remove(); // remove key from the selected set

                        try {
                            // A key whose relay closed on the command thread is cancelled and
                            // skipped.
                            readyForReading = curKey.isReadable();
                        } catch (CancelledKeyException cke) {
                            continue;
                        }
                        if (!readyForReading) {
                            continue;
                        }

                        // Every registered key carries a Target, attached in
                        // registerDatagramChannels.
                        target = (Target) curKey.attachment();

                        // A new 4 KiB buffer for each read; a datagram larger than this has its
                        // excess dropped by receive.
                        bb = ByteBuffer.allocate(4096);

                        // read from channel (non blocking)
                        try {

                            // A relay closed since select returned is skipped without reading.
                            if (!target.tgtDC.isOpen()) {
                                continue;
                            }
                            target.tgtDC.receive(bb);
                            // A non-blocking receive with no datagram waiting leaves position at
                            // 0.
                            if (bb.position() == 0) { // nothing received
                                continue;
                            }

                            // After flip, limit is the datagram length and the full packet is sent
                            // to each member below.
                            bb.flip(); //puts limit at pos, pos at 0
                            // Only data targets have a file name, so sender and receiver reports
                            // are never written to file.
                            if (!target.tgtLogFileName.equals("")) {
                                // The first 12 bytes of each packet are left out of the file, so
                                // packets of 12 bytes or fewer add nothing.
                                if (bb.limit() > 12) {
                                    // Bit 1 of the relay's flags turns recording on and off; it is
                                    // set by the record command and copied from the first relay on
                                    // open.
                                    if ((target.tgtRelay.rFlags & 2) == 2) {
                                        // group names come from clients; keep only the last path component
                                        fos = new FileOutputStream("c:\\local\\java\\chat\\files\\" + new File(target.tgtLogFileName).getName(), true);
                                        // The file is opened in append mode and closed again for
                                        // each packet. The file name is the group name plus .mjpg
                                        // or .gsm, reduced to its last path element.
                                        fos.write(bb.array(), 12, bb.limit() - 12); //arraySize == capacity
                                        fos.flush();
                                        fos.close();
                                    }
                                }
                            }

                            //iterate thru members for where to write to.
                            lastSent = -1;
                            // Both counters restart for each packet; sent stays -1 if the packet
                            // goes to nobody.
                            sent = -1;
                            firstTimeInLoop = true;
                            Member tgtMbr;
                            // Only bit-0 data and sender-report targets have an owner; for those,
                            // the owner's own address is skipped below.
                            InetAddress senderInetAddr = target.tgtOwner == null ? null : target.tgtOwner.mbrAddr;
                            String senderAddrString = senderInetAddr == null ? null : senderInetAddr.getHostAddress();

                            // Vector methods lock on the vector itself, so holding that lock stops
                            // the command thread from adding or removing members while this index
                            // loop runs.
                            synchronized (target.tgtMembers) { // a member leaving on the command thread waits for this loop
                            for (int i = 0; i < target.tgtMembers.size(); i++) {
                                tgtMbr = target.tgtMembers.elementAt(i);
                                targetAddress = tgtMbr.mbrAddr;
                                // Each member gets the packet on this target's port at its own
                                // address; members share ports because each has its own IP.
                                targetSocketAddress = new InetSocketAddress(targetAddress, target.tgtPort);

                                // Addresses are compared as strings, so every member on the
                                // sender's IP is skipped.
                                if ((senderAddrString == null) || !senderAddrString.equals(targetAddress.getHostAddress())) { // write only if addrs don't match
                                    // Each send moves the buffer's position to its limit, so the
                                    // buffer is rewound before every send.
                                    bb.rewind();
                                    sent = sendDC.send(bb, targetSocketAddress);

                                    // Counts sends whose byte count differs from the previous send
                                    // of the same packet; a blocking send of a whole datagram
                                    // normally returns the same count each time.
                                    if (!firstTimeInLoop && sent != lastSent) {
                                        target.tgtStats.nDiffs++;
                                    }
                                    firstTimeInLoop = false;
                                    lastSent = sent;
                                }
                            }
                            }

                            // update stats
                            if (target.tgtStats != null) {
                                // Counted once per packet read, not once per recipient.
                                target.tgtStats.nPackets++;
                                // Only the last send's byte count is added; when nobody received
                                // the packet, sent is -1 and counts as a zero send.
                                if (sent > 0) {
                                    target.tgtStats.nBytes += sent;
                                } else { // nothing sent
                                    target.tgtStats.nZeroSends++;
                                }
                            }
                        } catch (IOException ioe) {
                            logger.warning("IOException during Relay: " + ioe.getMessage());
                        }
                    }
                } else { // timed out
                    // Each select that returns no ready key counts once; with the 60-second
                    // timeout, ten of them make up the ten minutes in the log line.
                    idleCount++;
                    if (idleCount % 10 == 0) {
                        idleCount = 0;
                        logger.info("Ten minutes of idle time accumulated.");
                    }
                }
            } catch (IOException ioe) {
                logger.warning("IOException occurred in main relaySelector loop");
            }
        }
    }
}
