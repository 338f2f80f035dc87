/*
 * The tests start Chata through ChataTest.viewer against one ChatrHost shared by the whole class.
 * Outgoing audio is checked by counting GSM RTP packets at the relay port a second member receives
 * on. Incoming audio is checked by how much the speaker file grows. The sound.speaker and
 * sound.microphone properties are set before the host is created, and each test that needs a given
 * microphone file sets it again before start. start sets viewer, chata and group, and leave uses
 * them after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.Controller;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import appletviewer.AppletViewer;
import unnamed.ChatrHost;

/** Chata's audio through the sound device stand-in, against Chatr on a server host. */
class ChataAudioTest {
    static ChatrHost host;
    static File tone;
    static File silence;
    static File speaker;
    AppletViewer viewer;
    Chata chata;
    String group;

    @BeforeAll
    static void startServer() throws Exception {
        tone = ChatrHost.wav("tone", 8000);
        silence = ChatrHost.wav("silence", 0);
        speaker = new File("speaker.raw");
        // Clears a leftover file from an earlier run; delete's false result when the file is
        // absent is ignored.
        speaker.delete();
        System.setProperty("sound.speaker", speaker.getPath());
        System.setProperty("sound.microphone", tone.getPath());
        host = new ChatrHost();
    }

    @AfterAll
    static void stopServer() throws Exception {
        host.close();
    }

    void start(String sessionId) throws Exception {
        group = "room" + sessionId;
        viewer = ChataTest.viewer(1, sessionId);
        chata = (Chata) viewer.start();
        // Returns only once the host reports Ann Lee as a member, so the test never acts before
        // the join.
        host.waitForReport(group, "Member: Ann Lee (10.99.0.1)", true);
    }

    @AfterEach
    void leave() throws Exception {
        // Sent after every test, including ones where OTHER never joined.
        host.request(ChatrHost.OTHER, "leave");
        viewer.close();
    }

    /** The relay port of an address's first recv line in the group's member list. */
    int recvPort(String addr, String list) {
        Matcher m = Pattern.compile("recv " + Pattern.quote(addr) + " (\\d+) ").matcher(list);
        assertTrue(m.find(), list);
        return Integer.parseInt(m.group(1));
    }

    /** Locks the audio on and presses Send Audio, as a user does: ToggleAudio(true). */
    void sendAudio(boolean on) throws Exception {
        // Both steps run on the event thread through invokeAndWait, which waits until the click's
        // listeners have finished.
        if (on) SwingUtilities.invokeAndWait(() -> chata.audCb.setSelected(true));
        SwingUtilities.invokeAndWait(chata.sendAudioBtn::doClick);
    }

    /** Counts the GSM RTP packets (payload type 3) that reach the socket within the time. */
    static int gsmPackets(DatagramSocket s, long millis) throws Exception {
        int n = 0;
        long end = System.currentTimeMillis() + millis;
        // The 100 ms timeout lets the loop check the clock while no packet arrives, so a window
        // can run about 100 ms past its length.
        s.setSoTimeout(100);
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                s.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // A first byte of 0x80 under mask 0xc0 means RTP version 2; the low seven bits of the
            // second byte are the payload type, with the marker bit masked off.
            if ((p.getData()[0] & 0xc0) == 0x80 && (p.getData()[1] & 0x7f) == 3) n++;
        }
        return n;
    }

    @Test
    void sendAudioSendsGsmToTheRelayUntilItIsTurnedOff() throws Exception {
        System.setProperty("sound.microphone", tone.getPath());
        start("a1");
        // OTHER joins as Bo_Smith, and the reply's recv line for Ann Lee's address gives the port
        // that OTHER's socket binds below.
        int out = recvPort("10.99.0.1", host.request(ChatrHost.OTHER, "join rooma1 0 Bo_Smith"));
        try (DatagramSocket other = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), out))) {
            sendAudio(true);
            assertTrue(gsmPackets(other, 2000) >= 10);
            assertTrue(gsmPackets(other, 2000) >= 10); // a tone keeps them flowing
            sendAudio(false);
            // Drains the packets still in flight after turning audio off; the count is not
            // checked.
            gsmPackets(other, 500);
            assertEquals(0, gsmPackets(other, 1000));
        }
        // [1-9]\d* requires a data count above zero.
        assertTrue(Pattern.compile("data: [1-9]\\d* ").matcher(host.report(group)).find());
    }

    @Test
    void silenceStopsThePacketsAfterTheQuietBuffers() throws Exception {
        System.setProperty("sound.microphone", silence.getPath());
        start("a2");
        int out = recvPort("10.99.0.1", host.request(ChatrHost.OTHER, "join rooma2 0 Bo_Smith"));
        try (DatagramSocket other = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), out))) {
            sendAudio(true);
            int first = gsmPackets(other, 1500);
            // Some packets pass before the cut, at most 20 in 1.5 s; the next window must then be
            // empty.
            assertTrue(first > 0 && first <= 20, "packets before the cut: " + first);
            assertEquals(0, gsmPackets(other, 1500));
            sendAudio(false);
        }
    }

    @Test
    void aReceiverPlaysTheGsmPacketsOfAnotherMember() throws Exception {
        start("a3");
        int in = Integer.parseInt(host.request(ChatrHost.OTHER, "join rooma3 1 Bo_Smith").split("send 10.99.0.3 ")[1].split(" ")[0]);
        // Polls for up to 100 × 50 ms = 5 s until the second receiver exists.
        for (int i = 0; i < 100 && chata.receivers.size() < 2; i++) Thread.sleep(50);
        assertEquals(2, chata.receivers.size());
        long before = speaker.length();
        // A 12-byte RTP header followed by four 33-byte GSM frames, each frame's first byte
        // carrying the 0xD signature nibble.
        byte[] pkt = new byte[12 + 4 * 33];
        pkt[0] = (byte) 0x80;
        pkt[1] = 3;
        pkt[11] = 7;
        for (int f = 0; f < 4; f++) pkt[12 + 33 * f] = (byte) 0xd0;
        // Port 0 takes any free port; binding to OTHER makes the packets come from that address.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), 0))) {
            for (int i = 0; i < 50; i++) {
                pkt[3] = (byte) i;
                // Each packet holds four 160-sample GSM frames, so the timestamp steps 640 and the
                // 80 ms sleep matches the audio one packet carries.
                int ts = i * 640;
                pkt[4] = (byte) (ts >> 24);
                pkt[5] = (byte) (ts >> 16);
                pkt[6] = (byte) (ts >> 8);
                pkt[7] = (byte) ts;
                s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(ChatrHost.SERVER), in));
                Thread.sleep(80);
            }
        }
        assertTrue(speaker.length() > before + 8000, "speaker grew by " + (speaker.length() - before));
    }

    @Test
    void aReceiverPlaysOneOfTwoStreamsThatComeAtOnce() throws Exception {
        start("a4");
        // This receiver listens on OTHER port 40360 directly, and initialize must run before the
        // streams are sent.
        Chata.RTPReceiver r = chata.new RTPReceiver(ChatrHost.OTHER, 40360, ChatrHost.OTHER, "Bo Smith");
        r.initialize();
        ChatrHost.sendTwoStreams(40360);
        // Waits up to 5 s for exactly one player window whose player has reached Started.
        for (int i = 0; i < 100 && (r.playerWindows.size() != 1 || ((Chata.RTPReceiver.PlayerWindow) r.playerWindows.elementAt(0)).player.getState() != Controller.Started); i++) Thread.sleep(50);
        assertEquals(1, r.playerWindows.size());
        assertEquals(Controller.Started, ((Chata.RTPReceiver.PlayerWindow) r.playerWindows.elementAt(0)).player.getState());
        // The test created this receiver, so the test closes it.
        r.close();
    }
}
