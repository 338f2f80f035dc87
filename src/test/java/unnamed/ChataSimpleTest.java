package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;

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
    static DatagramSocket senderTarget;
    static Frame frame;
    static ChataSimple simple;

    @BeforeAll
    static void startServerAndClient() throws Exception {
        host = new ChatrHost();
        System.setProperty("sound.microphone", ChatrHost.wav("simple-tone", 8000).getPath());
        System.setProperty("chatasimple.server", ChatrHost.SERVER);
        System.setProperty("chatasimple.sender", ChatrHost.OTHER);
        senderTarget = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), 40098));
        ChataSimple.main(new String[0]);
        for (Frame f : Frame.getFrames()) if (f.getTitle().equals("Chata Simple")) frame = f;
        simple = (ChataSimple) frame.getComponent(0);
    }

    @AfterAll
    static void stopServer() throws Exception {
        senderTarget.close();
        host.close();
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
            if ((p.getData()[0] & 0xc0) == 0x80 && (p.getData()[1] & 0x7f) == 3) gsm++;
        }
        assertTrue(gsm >= 10, "GSM packets: " + gsm);
    }

    @Test
    @Order(2)
    void notificationsFromTheServerMakeAndCloseReceivers() throws Exception {
        String reply = host.request(ChatrHost.OTHER, "join chat3 1 Bo_Smith");
        int out = Integer.parseInt(reply.split("recv 10.99.0.3 ")[1].split(" ")[0]);
        waitForReceivers(1);
        assertEquals(out, simple.receivers.elementAt(0).recvPort);
        assertTrue(simple.receivers.elementAt(0).mgr != null); // initialized

        byte[] fake = "mbr 10.99.0.3 0 Bo_Smith\r\n".getBytes(); // no recv entry, but not from the server
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), 0))) {
            s.send(new DatagramPacket(fake, fake.length, InetAddress.getByName("10.99.0.1"), 40001));
        }
        Thread.sleep(500);
        assertEquals(1, simple.receivers.size());

        host.request(ChatrHost.OTHER, "leave");
        waitForReceivers(0);
    }

    @Test
    @Order(3)
    void processStreamListTakesAddrAndOnlyUnflaggedEntriesAndSkipsMalformedOnes() throws Exception {
        simple.processStreamList("0 ok\r\naddr 10.99.0.1 C._Simple chat3\r\nrecv 10.99.0.8 40310 A_B 1\r\n"
                + "recv 10.99.0.8 40312 A_B 2\r\nrecv 10.99.0.8 40314 A_B 4\r\nrecv 10.99.0.8 nan A_B 0\r\n"
                + "recv 10.99.0.8 40316 A_B\r\nrecv 10.99.0.8 40318 A_B 0\r\nmbr 10.99.0.8 0\r\n", "javasound://8000/16/1", false);
        assertEquals("10.99.0.1", simple.externalIp);
        assertEquals(2, simple.receivers.size());
        assertEquals(40312, simple.receivers.elementAt(0).recvPort); // bit 1 is not a flag here
        assertEquals(40318, simple.receivers.elementAt(1).recvPort);
        simple.processStreamList("0 ok\r\nrecv 10.99.0.8 40318 A_B 0\r\n", "javasound://8000/16/1", false);
        assertEquals(1, simple.receivers.size());
        simple.processStreamList("0 ok\r\n", "javasound://8000/16/1", false);
        assertEquals(0, simple.receivers.size());
    }

    @Test
    @Order(4)
    void closingTheWindowLeavesTheGroup() throws Exception {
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
            System.setSecurityManager(null);
        }
        host.waitForReport("chat3", "C. Simple", false);
        assertTrue(simple.nfyHandler.nfySocket.isClosed());
    }
}
