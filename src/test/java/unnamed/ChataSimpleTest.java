/*
 * Starts ChataSimple as its main starts it, against a Chatr process launched through ChatrHost.
 * System properties point the client at a WAV file used as its microphone, at the server, and at
 * the address it sends to. The static fields keep the server, the socket where the sent GSM
 * arrives, and the client's frame and panel for all the tests. The tests build on the client state
 * left by earlier ones, so @Order fixes their sequence; the last one closes the window.
 * waitForData polls the group report until a relay shows nonzero data, and waitForReceivers polls
 * the client's receiver list.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.regex.Pattern;

import javax.media.Controller;
import javax.media.MediaLocator;
import javax.media.rtp.SessionManager;
import javax.media.rtp.event.ByeEvent;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** ChataSimple as its main starts it on a client host, against Chatr on a server host. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChataSimpleTest {
    static ChatrHost host;
    /**
     * Bound at the address the client is told to send to, so the test can read the client's
     * outgoing packets.
     */
    static DatagramSocket senderTarget;
    static Frame frame;
    static ChataSimple simple;
    /**
     * In-port of the relay created by the join made before the client starts.
     */
    static int ownRelay;

    @BeforeAll
    static void startServerAndClient() throws Exception {
        host = new ChatrHost();
        // C. Simple's address still holds a relay, as after a restart, so its join gets a send entry
        ownRelay = sendPort(host.request("10.99.0.1", "join chat3 1 C._Simple"), 0);
        // The microphone is read from a two-second 440 Hz tone at amplitude 8000.
        System.setProperty("sound.microphone", ChatrHost.wav("simple-tone", 8000).getPath());
        System.setProperty("chatasimple.server", ChatrHost.SERVER);
        System.setProperty("chatasimple.sender", ChatrHost.OTHER);
        // Bound before main runs, so the first packets the client sends are not lost.
        senderTarget = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), 40098));
        ChataSimple.main(new String[0]);
        // The client's frame is found by its title; its first component is the ChataSimple panel.
        for (Frame f : Frame.getFrames()) if (f.getTitle().equals("Chata Simple")) frame = f;
        simple = (ChataSimple) frame.getComponent(0);
    }

    @AfterAll
    static void stopServer() throws Exception {
        senderTarget.close();
        host.close();
    }

    static int sendPort(String reply, int n) {
        // Splitting on the send prefix leaves the text after the (n+1)th send entry in piece n+1,
        // and its first word is the port; for example "send … 40002 C._Simple 0" with n = 0 gives
        // 40002.
        return Integer.parseInt(reply.split("send 10.99.0.1 ")[n + 1].split(" ")[0]);
    }

    /** Waits until Chatr has relayed data that came in at the port. */
    static void waitForData(int in) throws Exception {
        // Matches a relay line with this in-port and flags 0, followed on the next line by a data
        // count that starts with a nonzero digit.
        Pattern relayed = Pattern.compile("inPort: " + in + " outPort: \\d+  flags: 0\r\n      data: [1-9]");
        String report = "";
        // Polls up to 100 times, 50 ms apart, about five seconds; the last report is kept for the
        // failure message.
        for (int i = 0; i < 100 && !relayed.matcher(report = host.report("chat3")).find(); i++) Thread.sleep(50);
        assertTrue(relayed.matcher(report).find(), report);
    }

    static void waitForReceivers(int n) throws Exception {
        for (int i = 0; i < 100 && simple.receivers.size() != n; i++) Thread.sleep(50);
        assertEquals(n, simple.receivers.size());
    }

    @Test
    @Order(1)
    void startJoinsChat3AndSendsGsmToTheSettingsAddress() throws Exception {
        host.waitForReport("chat3", "Member: C. Simple (10.99.0.1)", true);
        int gsm = 0;
        senderTarget.setSoTimeout(3000);
        for (int i = 0; i < 20; i++) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            senderTarget.receive(p);
            // Counts RTP version 2 packets (top two bits 10) whose payload type, the low 7 bits of
            // the second byte, is 3, which is GSM.
            if ((p.getData()[0] & 0xc0) == 0x80 && (p.getData()[1] & 0x7f) == 3) gsm++;
        }
        // At least 10 of the 20 packets received must be GSM.
        assertTrue(gsm >= 10, "GSM packets: " + gsm);
        waitForData(ownRelay); // the sender of the join's send entry
    }

    @Test
    @Order(2)
    void notificationsFromTheServerMakeAndCloseReceivers() throws Exception {
        // A second member joins from the other address with flags 1, so the reply carries its recv
        // entry; that port is what the client's new receiver must use.
        String reply = host.request(ChatrHost.OTHER, "join chat3 1 Bo_Smith");
        int out = Integer.parseInt(reply.split("recv 10.99.0.3 ")[1].split(" ")[0]);
        waitForReceivers(2);
        // The receiver for the new member is the second one, after the one the client already had.
        assertEquals(out, simple.receivers.elementAt(1).recvPort);
        assertTrue(simple.receivers.elementAt(1).mgr != null); // initialized

        // The fake member list is sent from the other address to the client's notification port,
        // not from the server, so the receiver count must stay at 2.
        byte[] fake = "mbr 10.99.0.3 0 Bo_Smith\r\n".getBytes(); // no recv entry, but not from the server
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), 0))) {
            s.send(new DatagramPacket(fake, fake.length, InetAddress.getByName("10.99.0.1"), 40001));
        }
        // Nothing signals that the datagram was ignored, so a fixed pause gives the client time
        // before the check.
        Thread.sleep(500);
        assertEquals(2, simple.receivers.size());

        // When the second member leaves, the server's notification drops it and its receiver
        // closes.
        host.request(ChatrHost.OTHER, "leave");
        waitForReceivers(1);
    }

    @Test
    @Order(3)
    void aSendEntryInALaterListStartsItsSender() throws Exception {
        // Opens another audio relay for the client's address; the reply lists two send entries,
        // and the one at index 1 is the new relay.
        String reply = host.request("10.99.0.1", "open 0");
        // Passing this reply with true must start a sender for the new send entry, which
        // waitForData then confirms.
        simple.processStreamList(reply, "javasound://8000/16/1", true);
        waitForData(sendPort(reply, 1));
    }

    @Test
    @Order(4)
    void aReceiverPlaysOneOfTwoStreamsThatComeAtOnceAndSkipsAByeWithoutAStream() throws Exception {
        // A receiver built directly on port 40360 for the other address, outside the server's
        // notifications.
        ChataSimple.RTPReceiver r = simple.new RTPReceiver(ChatrHost.OTHER, 40360, ChatrHost.OTHER, "Bo Smith");
        assertTrue(r.initialize());
        // Two SSRCs arrive interleaved; just one player window may result, and its player must
        // reach Started.
        ChatrHost.sendTwoStreams(40360);
        for (int i = 0; i < 100 && (r.playerWindows.size() != 1 || r.playerWindows.elementAt(0).player.getState() != Controller.Started); i++) Thread.sleep(50);
        assertEquals(1, r.playerWindows.size());
        assertEquals(Controller.Started, r.playerWindows.elementAt(0).player.getState());
        // A bye with no stream must neither throw nor change the player windows.
        assertDoesNotThrow(() -> r.update(new ByeEvent((SessionManager) r.mgr, null, null, "bye", true)));
        assertEquals(1, r.playerWindows.size());
        r.close();
    }

    @Test
    @Order(5)
    void aSenderThatCannotSendGsmFailsAndStopsCleanly() throws Exception {
        File wav = new File("simple-24bit.wav"); // 24-bit samples: no format becomes gsm/rtp
        // 24000 zero bytes at 3 bytes per sample make 8000 frames, one second at 8 kHz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), new AudioFormat(8000f, 24, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, wav);
        ChataSimple.RTPSender s = simple.new RTPSender(new MediaLocator(wav.toURI().toURL()), ChatrHost.OTHER, "40370", "10.99.0.1");
        // start reports failure by returning the message instead of throwing, and stop must still
        // run cleanly afterwards.
        assertEquals("Couldn't set any of the tracks to a valid RTP format", s.start());
        assertDoesNotThrow(s::stop);
    }

    @Test
    @Order(6)
    void processStreamListTakesAddrAndOnlyUnflaggedEntriesAndSkipsMalformedOnes() throws Exception {
        // The addr entry sets externalIp. Recv entries with flags 1 and 4 are skipped, as are the
        // one whose port is not a number and the one without flags. The mbr line adds no receiver.
        simple.processStreamList("0 ok\r\naddr 10.99.0.1 C._Simple chat3\r\nrecv 10.99.0.8 40310 A_B 1\r\n"
                + "recv 10.99.0.8 40312 A_B 2\r\nrecv 10.99.0.8 40314 A_B 4\r\nrecv 10.99.0.8 nan A_B 0\r\n"
                + "recv 10.99.0.8 40316 A_B\r\nrecv 10.99.0.8 40318 A_B 0\r\nmbr 10.99.0.8 0\r\n", "javasound://8000/16/1", false);
        assertEquals("10.99.0.1", simple.externalIp);
        assertEquals(2, simple.receivers.size());
        assertEquals(40312, simple.receivers.elementAt(0).recvPort); // bit 1 is not a flag here
        assertEquals(40318, simple.receivers.elementAt(1).recvPort);
        // A later list replaces the receivers: one that is no longer listed is closed, and an
        // empty list closes them all.
        simple.processStreamList("0 ok\r\nrecv 10.99.0.8 40318 A_B 0\r\n", "javasound://8000/16/1", false);
        assertEquals(1, simple.receivers.size());
        simple.processStreamList("0 ok\r\n", "javasound://8000/16/1", false);
        assertEquals(0, simple.receivers.size());
    }

    @Test
    @Order(7)
    void closingTheWindowLeavesTheGroup() throws Exception {
        // Allows every permission except exit, so the System.exit that follows the window close
        // throws inside the event handler instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status + " kept from the test JVM");
            }
        });
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                } catch (SecurityException e) {
                    // the exit that follows destroy()
                }
            });
        } finally {
            // Removed in finally, so nothing later in the JVM is kept from exiting.
            System.setSecurityManager(null);
        }
        // The member's name must leave the group report, and the client's notification socket must
        // be closed.
        host.waitForReport("chat3", "C. Simple", false);
        assertTrue(simple.nfyHandler.nfySocket.isClosed());
    }
}
