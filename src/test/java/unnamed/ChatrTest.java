/*
 * Exercises Chatr's commands against the one server shared by the JVM. Each test uses its own
 * loopback addresses and group names, so its members and groups do not mix with other tests'. A
 * MemberSocket sends commands from its address and receives notifications there, and the helpers
 * bind sockets at member addresses to send or receive relayed datagrams. The assertions rely on a
 * relay's out-port being its in-port plus 2, with reports on the next port up from each.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chatr's jobs, each member on its own loopback address; Chatr runs as its main starts it. */
class ChatrTest {
    @BeforeAll
    static void startServer() throws Exception {
        ChatrServer.start();
    }

    /**
     * Reads the free-port count from a group report, so tests can count the ports that relays take
     * and give back.
     */
    private static int availablePorts(String group) throws Exception {
        Matcher m = Pattern.compile("Available ports: (\\d+)").matcher(ChatrServer.request("127.0.0.1", "report " + group));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static void send(MemberSocket from, int port, byte[] data) throws Exception {
        // Sending from an ephemeral port at the member's address lets the server attribute the
        // datagram to that member.
        try (DatagramSocket s = from.bind(0)) {
            s.send(new DatagramPacket(data, data.length, ChatrServer.SERVER, port));
        }
    }

    private static byte[] receive(DatagramSocket s) throws Exception {
        // The copy trims the buffer to the received length, so byte arrays compare exactly.
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        s.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    void joinWithAndWithoutAnInitialRelay() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.2"); MemberSocket b = new MemberSocket("127.0.0.3")) {
            // Joining with flags 0 gives addr and mbr lines but no relay entries.
            assertEquals("0 Successfully joined group\r\naddr 127.0.0.2 alice ja\r\nmbr 127.0.0.2 0 alice\r\n",
                    a.cmd("join ja 0 alice"));
            String reply = b.cmd("join ja 1 bob");
            // Flags 1 creates a relay: its send entry gives the in-port, and its recv entry is in
            // + 2.
            int in = b.ports("send", reply).get(0);
            assertEquals("0 Successfully joined group\r\naddr 127.0.0.3 bob ja\r\nsend 127.0.0.3 " + in + " bob 0\r\n"
                    + "recv 127.0.0.3 " + (in + 2) + " bob 0\r\nmbr 127.0.0.2 0 alice\r\nmbr 127.0.0.3 0 bob\r\n", reply);
            // The existing member is notified with the newcomer's recv entry and the member list,
            // without any send entry.
            assertEquals("recv 127.0.0.3 " + (in + 2) + " bob 0\r\nmbr 127.0.0.2 0 alice\r\nmbr 127.0.0.3 0 bob\r\n",
                    a.notification());
            // A member can belong to only one group at a time.
            assertEquals("-2 Join failed: already in another group\r\n", b.cmd("join jb 0 bob"));
        }
    }

    @Test
    void chatcJoinTurnsTheNamesSpacesIntoUnderscores() throws Exception {
        // The words after the flags are joined with underscores, and the group report shows them
        // with spaces.
        String out = ChatrServer.chatc("127.0.0.1", "join", "jc", "1", "big", "blue");
        assertTrue(out.startsWith("sent request: join jc 1 big_blue\n0 Successfully joined group"), out);
        assertTrue(out.contains("mbr 127.0.0.1 0 big_blue"), out);
        assertTrue(ChatrServer.request("127.0.0.1", "report jc").contains("Member: big blue (127.0.0.1)"));
        // Leaving frees that address for other requests made from it.
        assertEquals("sent request: leave\n0 Successfully left\n", ChatrServer.chatc("127.0.0.1", "leave"));
    }

    @Test
    void leaveFireAndEmptyRemoveTheMemberAndFreeItsPorts() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.4"); MemberSocket b = new MemberSocket("127.0.0.5")) {
            a.cmd("join lf 0 a");
            int free = availablePorts("lf");
            a.cmd("open 0");
            b.cmd("join lf 1 b");
            // a's open and b's joining relay take four ports from the pool, two for each relay.
            assertEquals(free - 4, availablePorts("lf"));

            // only a member of the group may fire one of its members or empty it
            assertEquals("-2 Fire failed: permission denied\r\n", ChatrServer.request("127.0.0.21", "fire 127.0.0.5"));
            assertEquals("-2 Empty failed: permission denied\r\n", ChatrServer.request("127.0.0.21", "empty lf"));
            // The denied requests left the port count unchanged.
            assertEquals(free - 4, availablePorts("lf"));

            assertEquals("0 Successfully left\r\n", a.cmd("fire 127.0.0.5"));
            assertEquals("-2 Fire failed: member not found\r\n", a.cmd("fire 127.0.0.5"));
            assertFalse(ChatrServer.request("127.0.0.1", "report lf").contains("127.0.0.5"));
            // Firing b gives back the two ports of its relay.
            assertEquals(free - 2, availablePorts("lf"));

            assertEquals("0 Successfully left\r\n", a.cmd("leave"));
            assertEquals("-2 Leave failed: member not found\r\n", a.cmd("leave"));
            assertFalse(ChatrServer.request("127.0.0.1", "report lf").contains("127.0.0.4"));
            assertEquals(free, availablePorts("lf"));

            // Rejoining gives the group a relay and two members again, so empty has something to
            // remove; afterwards the count is back to free.
            a.cmd("join lf 1 a");
            b.cmd("join lf 0 b");
            assertEquals("0 Successfully emptied group lf\r\n", a.cmd("empty lf"));
            assertFalse(ChatrServer.request("127.0.0.1", "report lf").contains("Member:"));
            assertEquals(free, availablePorts("lf"));
        }
    }

    @Test
    void openAudioVideoAndScreenRelays() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.6"); MemberSocket b = new MemberSocket("127.0.0.7")) {
            a.cmd("join op 0 a");
            b.cmd("join op 0 b");
            b.drain();
            String reply = a.cmd("open 0");
            // The reply starts with the addr line and then the send entry of the new audio relay.
            assertTrue(reply.startsWith("0 Successfully opened relay\r\naddr 127.0.0.6 a op\r\nsend 127.0.0.6 "), reply);
            int audio = a.ports("send", reply).get(0);
            // b's notification carries the same recv ports as a's reply.
            assertEquals(a.ports("recv", reply), a.ports("recv", b.notification()));

            // a second video relay in the group closes the first
            int video = a.ports("send", a.cmd("open 1")).get(1);
            String report = b.cmd("report op");
            // The video relay is reported with flags 1 and an out-port of in + 2.
            assertTrue(report.contains("inPort: " + video + " outPort: " + (video + 2) + "  flags: 1"), report);
            // b's video relay replaces a's, while a's audio relay stays.
            int video2 = b.ports("send", b.cmd("open 1")).get(0);
            report = b.cmd("report op");
            assertFalse(report.contains("inPort: " + video + " "), report);
            assertTrue(report.contains("inPort: " + video2 + " ") && report.contains("inPort: " + audio + " "), report);

            // screen channel 1 (flags 5): refused while open, its port reused when opened again
            reply = a.cmd("open 5");
            // a's video relay is gone, so the screen relay is a's second send entry.
            int screen = a.ports("send", reply).get(1);
            assertTrue(reply.contains("recv 127.0.0.6 " + screen + " a 5"), reply);
            assertEquals("-3 Open failed screen channel already open", b.cmd("open 5"));
            // Opening with flags 9 while channel 1 is open gives a port other than channel 1's.
            assertNotEquals(screen, a.ports("send", a.cmd("open 9")).get(2));
            a.cmd("close " + screen);
            // After the close, b's screen relay gets the same port; b's send entries are its video
            // relay, then the screen relay.
            assertEquals(Arrays.asList(video2, screen), b.ports("send", b.cmd("open 5")));

            // An address with no member cannot open a relay.
            assertEquals("-2 Open failed: member not found at your address\r\n", ChatrServer.request("127.0.0.8", "open 0"));
        }
    }

    @Test
    void closeByOwnerOtherMemberAndUnknownPort() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.9"); MemberSocket b = new MemberSocket("127.0.0.10")) {
            int port = a.ports("send", a.cmd("join cl 1 a")).get(0);
            b.cmd("join cl 0 b");
            b.drain();
            // Only the relay's owner may close it.
            assertEquals("-2 Close failed: permission denied\r\n", b.cmd("close " + port));
            assertEquals("-2 Close failed: relay not found\r\n", a.cmd("close 1"));
            assertEquals("0 Successfully closed port " + port + "\r\n", a.cmd("close " + port));
            // After the close, b is sent a member list with no recv entry.
            assertEquals("mbr 127.0.0.9 0 a\r\nmbr 127.0.0.10 0 b\r\n", b.notification());
        }
    }

    @Test
    void reportGlobalOneGroupAndAnUnknownGroup() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.11")) {
            a.cmd("join rg 1 Ann_Lee");
            String global = a.cmd("report");
            assertTrue(global.startsWith("0 Successfully retrieved global report\r\n"), global);
            // The underscore in the joined name shows as a space, followed by the member's relay
            // lines.
            assertTrue(global.contains("Group: rg\r\n  Member: Ann Lee (127.0.0.11)\r\n    Relay: inPort: "), global);
            // (?s) lets . match across line breaks; the report ends with the group count and no
            // trailing CRLF.
            assertTrue(global.matches("(?s).*Available ports: \\d+\r\nchatGroups: \\d+"), global);
            String group = a.cmd("report rg");
            // The version line ends with a bare \n, unlike the CRLF lines around it.
            assertTrue(group.startsWith("0 Successfully retrieved group report\r\nVersion 2009-03-22T17:26:52Z\nGroup: rg\r\n"), group);
            // A relay that has carried nothing shows every counter at zero.
            assertTrue(group.contains("data: 0 (0, 0, 0)  send reports: 0 (0, 0, 0)\r\n      receiver reports: 0 (0, 0, 0)"), group);
            assertEquals("-1 Report command format error: Can't find chatGroup\r\n", a.cmd("report nosuch"));
        }
    }

    @Test
    void dumpAppendsRelayedPayloadsToTheGroupFilesWhileOn() throws Exception {
        // The dump files are named by these fixed paths; on systems whose separator is not a
        // backslash, each whole string is one file name in the working directory. Deleting them
        // first makes the contents depend on this test alone.
        File gsm = new File("c:\\local\\java\\chat\\files\\dmp.gsm");
        File mjpg = new File("c:\\local\\java\\chat\\files\\dmp.mjpg");
        gsm.delete();
        mjpg.delete();
        try (MemberSocket a = new MemberSocket("127.0.0.12"); MemberSocket b = new MemberSocket("127.0.0.13")) {
            int audio = a.ports("send", a.cmd("join dmp 1 a")).get(0);
            b.cmd("join dmp 0 b");
            // Recording is turned on with d 1, and a's send entry now carries flags 2.
            String reply = a.cmd("d 1");
            assertTrue(reply.startsWith("0 Successfully set recording flags\r\n"), reply);
            assertTrue(reply.contains("send 127.0.0.12 " + audio + " a 2"), reply);
            int video = a.ports("send", a.cmd("open 1")).get(1);
            // b binds both out-ports so the test can wait for each relayed copy; the files are
            // read only after those copies arrive.
            try (DatagramSocket audioOut = b.bind(audio + 2); DatagramSocket videoOut = b.bind(video + 2)) {
                // The first 12 bytes fill an RTP header, and only what follows is appended, so the
                // third packet, which is header only, adds nothing.
                send(a, audio, "123456789012payload".getBytes());
                send(a, video, "123456789012frame".getBytes());
                send(a, audio, "123456789012".getBytes());
                for (int i = 0; i < 2; i++) receive(audioOut);
                receive(videoOut);
                assertEquals("payload", Files.readString(gsm.toPath()));
                assertEquals("frame", Files.readString(mjpg.toPath()));

                // Once recording is off, the next packet is still relayed but not written.
                a.cmd("d 0");
                send(a, audio, "123456789012more".getBytes());
                receive(audioOut);
                assertEquals("payload", Files.readString(gsm.toPath()));
            }
        }
    }

    @Test
    void userResponseChangesTheMembersFlags() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.14"); MemberSocket b = new MemberSocket("127.0.0.15")) {
            a.cmd("join ur 0 a");
            b.cmd("join ur 0 b");
            b.drain();
            // u 4 sets a's flags to 4, which b's next member list shows.
            assertEquals("0 Successfully received user response\r\n", a.cmd("u 4"));
            assertEquals("mbr 127.0.0.14 4 a\r\nmbr 127.0.0.15 0 b\r\n", b.notification());
            assertEquals("-2 User response failed: member not found at your address\r\n", ChatrServer.request("127.0.0.16", "u 1"));
        }
    }

    @Test
    void relaysDataAndReportsToTheOtherMembersAndCountsThem() throws Exception {
        try (MemberSocket a = new MemberSocket("127.0.0.17"); MemberSocket b = new MemberSocket("127.0.0.18")) {
            int in = a.ports("send", a.cmd("join rl 1 a")).get(0);
            int out = in + 2;
            b.cmd("join rl 0 b");
            // Both members bind the out-port on their own addresses; b listens one above for
            // sender reports, and a one above its in-port for receiver reports.
            try (DatagramSocket aData = a.bind(out); DatagramSocket bData = b.bind(out);
                    DatagramSocket bSenderReports = b.bind(out + 1); DatagramSocket aReceiverReports = a.bind(in + 1)) {
                byte[] data = "rtp-header..audio".getBytes();
                send(a, in, data);
                assertArrayEquals(data, receive(bData));
                assertArrayEquals(data, receive(aData)); // audio goes back to its sender too
                // Sender reports sent to in + 1 are relayed to the other members at out + 1.
                send(a, in + 1, "SR".getBytes());
                assertArrayEquals("SR".getBytes(), receive(bSenderReports));
                // Receiver reports sent to out + 1 go back to the relay's owner at in + 1.
                send(b, out + 1, "RR".getBytes());
                assertArrayEquals("RR".getBytes(), receive(aReceiverReports));
                String report = a.cmd("report rl");
                // Each counter shows one packet; the last figure in each is the byte count: 17 for
                // the data and 2 for each report.
                assertTrue(report.contains("data: 1 (0, 0, 17)  send reports: 1 (0, 0, 2)\r\n      receiver reports: 1 (0, 0, 2)"), report);

                int video = a.ports("send", a.cmd("open 1")).get(1);
                try (DatagramSocket aVideo = a.bind(video + 2); DatagramSocket bVideo = b.bind(video + 2)) {
                    send(a, video, data);
                    assertArrayEquals(data, receive(bVideo));
                    aVideo.setSoTimeout(300);
                    // Unlike audio, video is not sent back to its sender, so a's read times out.
                    assertThrows(SocketTimeoutException.class, () -> receive(aVideo));
                }
            }
        }
    }

    @Test
    void aSecondServerWhoseCommandPortIsTakenSaysSoOnceAndDoesNotSpin() throws Exception {
        // A second Chatr starts in a temporary directory while the shared server already holds
        // command port 40000.
        File dir = Files.createTempDirectory("chatr").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.se", "-cp",
                System.getProperty("java.class.path"), "unnamed.Chatr").directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        // Runs for 1.5 seconds before being stopped; its output must report the bind failure and
        // must not contain the lowercase message, of which only the first 1000 characters are
        // shown on failure.
        Thread.sleep(1500);
        p.destroy();
        p.waitFor();
        String out = Files.readString(new File(dir, "out").toPath());
        assertTrue(out.contains("CmdHandler failed to create socket: 40000"), out);
        assertFalse(out.contains("cmdHandler failed"), out.substring(0, Math.min(1000, out.length())));
    }

    @Test
    void aVideoRelayClosedBeforeTheLoopRegistersItIsSkipped() {
        // A video relay (flags 1) whose owner list has been emptied must be skipped without
        // throwing when its channels are registered.
        Chatr.Relay relay = new Chatr.Relay(1, new Chatr.Member("a", null));
        relay.rOwner.removeAllElements(); // as Relay.close() leaves it
        assertDoesNotThrow(relay::registerDatagramChannels);
    }

    @Test
    void errorReplies() throws Exception {
        // Each malformed request is paired with its error reply; all of them are sent from an
        // address that holds no member.
        String[][] cases = {
            {"join g 1", "-1 Join command format error: needs 3 arguments"},
            {"join g x n", "-1 Join command format error: flags not an integer"},
            {"leave now", "-1 Leave command format error: needs no arguments"},
            {"open", "-1 Open command format error: needs one argument"},
            {"open x", "-1 Open command format error: flags not an integer"},
            {"close", "-1 Close command format error: needs 1 argument"},
            {"close x", "-1 Close command format error: port not an integer"},
            {"report a b", "-1 Report command format error: need 1 or 0 arguments"},
            {"empty", "-1 Empty command format error: needs 1 argument"},
            {"empty nosuch", "-1 Empty command format error: Can't find chatGroup"},
            {"fire", "-1 Fire command format error: needs 1 arguments"},
            {"d", "-1 Record command format error: needs 2 arguments"},
            {"d x", "-1 Record command format error: flags not an integer"},
            {"u", "-1 User response command format error: needs one argument"},
            {"u x", "-1 User response command format error: flags not an integer"},
            {"xyzzy", "-1 Command format error: no such command"},
        };
        for (String[] c : cases) {
            // Every reply ends in CRLF, and the request is used as the failure message.
            assertEquals(c[1] + "\r\n", ChatrServer.request("127.0.0.19", c[0]), c[0]);
        }
    }
}
