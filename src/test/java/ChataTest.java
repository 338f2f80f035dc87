/*
 * The tests start Chata through AppletViewer with fixed parameters and a flags value chosen per
 * test, then check results two ways. One way is the host's reports and printed lines, waited for
 * through ChatrHost. The other is the applet's own Swing buttons and table model. One ChatrHost
 * serves every test. start fills viewer, chata and group. leave has OTHER leave, closes the viewer
 * and then waits on the report before the next test begins. Helpers search the component tree for
 * buttons and click them on the event thread. table() flattens the model into a string that
 * polling loops compare for up to 5 s.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import appletviewer.AppletViewer;
import unnamed.ChatrHost;

/** Chata as the applet viewer starts it on a client host, against Chatr on a server host. */
class ChataTest {
    static ChatrHost host;
    AppletViewer viewer;
    Chata chata;
    String group;

    @BeforeAll
    static void startServer() throws Exception {
        host = new ChatrHost();
    }

    @AfterAll
    static void stopServer() throws Exception {
        host.close();
    }

    /** The viewer with every parameter that Chata reads, and the page's two fields. */
    static AppletViewer viewer(int flags, String sessionId) throws Exception {
        // Each parameter is a name=value string after the class name; ChataAudioTest builds its
        // viewer here too.
        return new AppletViewer(new String[] {"Chata", "width=800", "height=600", "debug=false", "debugsleep=0",
            "spawnflags=0", "flags=" + flags, "chatserver=" + ChatrHost.SERVER, "chatgroup=room", "format=JPEG",
            "file=javasound://8000/16/1", "file2=screen://0,0,640,480/.5", "jpegquality=0.5", "screenrect=0,0,640,480",
            "ctl00_bodyContentPlaceHolder_ScreenName=Ann Lee", "ctl00_bodyContentPlaceHolder_SessionId=" + sessionId});
    }

    Chata start(int flags, String sessionId) throws Exception {
        group = "room" + sessionId;
        viewer = viewer(flags, sessionId);
        chata = (Chata) viewer.start();
        // Only after the host reports Ann Lee as a member does a test go on.
        host.waitForReport(group, "Member: Ann Lee (10.99.0.1)", true);
        return chata;
    }

    @AfterEach
    void leave() throws Exception {
        host.request(ChatrHost.OTHER, "leave");
        viewer.close();
        // Waits on the same name as start but with false, the form also used after Stop Screen
        // below.
        host.waitForReport(group, "Ann Lee", false);
    }

    /**
     * Depth-first in component order, and the first match wins. A button that does not match is
     * still searched as a container. Returns null when nothing matches.
     */
    static AbstractButton button(Container c, Predicate<AbstractButton> which) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof AbstractButton && which.test((AbstractButton) comp)) return (AbstractButton) comp;
            if (comp instanceof Container) {
                AbstractButton b = button((Container) comp, which);
                if (b != null) return b;
            }
        }
        return null;
    }

    static void click(Container in, Predicate<AbstractButton> which) throws Exception {
        AbstractButton b = button(in, which);
        assertNotNull(b);
        // invokeAndWait returns after the click's listeners have run on the event thread.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    void click(String label) throws Exception {
        // Matches by substring and skips buttons without text, so the first button in tree order
        // containing the label is clicked.
        click(chata, b -> b.getText() != null && b.getText().contains(label));
    }

    void clickIcon(Object icon) throws Exception {
        // Compares icons by identity, so only the exact shared icon object matches.
        click(chata, b -> b.getIcon() == icon);
    }

    /** The table's rows as "name reply hail;", reply as Y, N or -, hail as H or -. */
    String table() {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < chata.model.getRowCount(); row++) {
            Object reply = chata.model.getValueAt(row, 1);
            // Column 0 is the name, 1 the reply icon and 2 the hail icon; a row with iconNo and
            // iconHand reads "Bo Smith NH;".
            sb.append(chata.model.getValueAt(row, 0)).append(' ')
                    .append(reply == Chata.iconYes ? "Y" : reply == Chata.iconNo ? "N" : "-")
                    .append(chata.model.getValueAt(row, 2) == Chata.iconHand ? "H" : "-").append(';');
        }
        return sb.toString();
    }

    void waitForTable(String expected) throws Exception {
        // Up to 100 × 50 ms = 5 s, then one final strict comparison.
        for (int i = 0; i < 100 && !table().equals(expected); i++) Thread.sleep(50);
        assertEquals(expected, table());
    }

    @Test
    void initJoinsWithThePageFieldsAndNotificationsUpdateTheTable() throws Exception {
        start(1, "1");
        assertEquals("An  Lee --;", table());
        host.request(ChatrHost.OTHER, "join room1 1 Bo_Smith");
        waitForTable("An  Lee --;Bo Smith --;");
        // OTHER's "u 6" must turn Bo Smith's row to No with the hand up.
        host.request(ChatrHost.OTHER, "u 6");
        waitForTable("An  Lee --;Bo Smith NH;");
    }

    @Test
    void yesNoAndHailSendTheirUserResponsesAndTheTableShowsTheServersAnswer() throws Exception {
        start(0, "2");
        // Each pair is the icon clicked and the expected reply and hail. A second yes clears Y to
        // "--". The hand toggles H on and off. A no while the hand is up keeps H.
        String[][] steps = {{"yes", "Y-"}, {"yes", "--"}, {"no", "N-"}, {"yes", "Y-"}, {"hand", "YH"}, {"no", "NH"}, {"hand", "N-"}};
        for (String[] step : steps) {
            clickIcon(step[0].equals("yes") ? Chata.iconYes : step[0].equals("no") ? Chata.iconNo : Chata.iconHand);
            waitForTable("An  Lee " + step[1] + ";");
        }
    }

    @Test
    void recordTurnsTheServersRecordingOnAndOffAndItsLabelFollows() throws Exception {
        start(1, "3");
        // Record must set the group's flags to 2 and relabel the button PauseR; PauseR sets 0 and
        // relabels it ResumeR.
        click("Record");
        host.waitForReport(group, "flags: 2", true);
        assertNotNull(button(chata, b -> "PauseR".equals(b.getText())));
        click("PauseR");
        host.waitForReport(group, "flags: 0", true);
        assertNotNull(button(chata, b -> "ResumeR".equals(b.getText())));
    }

    @Test
    void videoSendOpensARelayAndDrivesThePagesTransmitter() throws Exception {
        start(3, "4");
        // "Send</center>" matches the end of an HTML button label.
        click("Send</center>");
        // Report lines end in \r and have two spaces before flags; group 1 is inPort and group 2
        // outPort.
        Matcher m = Pattern.compile("inPort: (\\d+) outPort: (\\d+)  flags: 1\r").matcher(host.waitForReport(group, "flags: 1\r", true));
        m.find();
        // The transmitter calls are seen as printed lines. The screen source from file2 is sent to
        // inPort, and a udp listener is set up on outPort.
        ChatrHost.waitForPrinted("vlcStart [screen://0,0,640,480/.5, 10.99.0.2, " + m.group(1) + ", 1]");
        ChatrHost.waitForPrinted("vlcStart [udp://@:" + m.group(2) + ", 10.99.0.2, " + m.group(2) + ", 0]");
        click("Pause");
        ChatrHost.waitForPrinted("vlctStop [0]");
        click("Resume");
        ChatrHost.waitForPrinted("vlctRestart [0]");
    }

    @Test
    void sendScreenRunsTheRecorderOnAChannelAndStopClosesIt() throws Exception {
        start(5, "5");
        click("Send Screen");
        String report = host.waitForReport(group, "flags: 5", true);
        Matcher m = Pattern.compile("inPort: (\\d+) outPort: \\d+  flags: 5").matcher(report);
        m.find();
        // The recorder's command line must carry the inPort from the report and the screenrect
        // values.
        ChatrHost.waitForPrinted("OUTPUT>screenShot.exe p" + m.group(1) + " jpg50 0 0 640 480 -t1000");
        ChatrHost.waitForPrinted("OUTPUT>Hi");
        click("Stop Screen");
        ChatrHost.waitForPrinted("OUTPUT>q");
        // After Stop Screen the report must no longer show flags: 5.
        host.waitForReport(group, "flags: 5", false);
        assertNotNull(button(chata, b -> b.getText().contains("Send Screen")));
    }

    @Test
    void anotherMembersScreenChannelIsOfferedAndFetched() throws Exception {
        start(5, "6");
        host.request(ChatrHost.OTHER, "join room6 0 Bo_Smith");
        // OTHER opens channel 9, and the recv line in the reply gives the port the image fetch
        // must start on.
        String reply = host.request(ChatrHost.OTHER, "open 9");
        Matcher m = Pattern.compile("recv 10.99.0.3 (\\d+) Bo_Smith 9").matcher(reply);
        m.find();
        ChatrHost.waitForPrinted("startImageFetch [" + m.group(1) + "]");
        assertEquals("2", chata.recvChannelCB.getItemAt(0));
        host.request(ChatrHost.OTHER, "open 5");
        // The second offer appears asynchronously, so the test waits up to 5 s for two items.
        for (int i = 0; i < 100 && chata.recvChannelCB.getItemCount() < 2; i++) Thread.sleep(50);
        assertEquals("1", chata.recvChannelCB.getItemAt(0));
        assertEquals("2", chata.recvChannelCB.getItemAt(1));
    }

    @Test
    void processStreamListSkipsMalformedEntriesSortsMembersAndClosesUnlistedReceivers() throws Exception {
        start(1, "7");
        assertEquals(1, chata.receivers.size());
        // The malformed lines are a non-numeric port, an mbr with too few fields, a nan port, a
        // recv missing its last field, and an unknown keyword. Bo_Smith's line has the bad port,
        // so Bo Smith never reaches the table.
        chata.processStreamList("0 ok\r\nmbr 10.99.0.9 x Bo_Smith\r\nmbr 10.99.0.7\r\nrecv 10.99.0.7 nan Di_Fox 0\r\n"
                + "recv 10.99.0.7 40300 Di_Fox\r\nrecv 10.99.0.7 40300 Di_Fox 0\r\nmbr 10.99.0.7 0 Di_Fox\r\n"
                + "mbr 10.99.0.6 0 Al_Fox\r\nmbr 10.99.0.5 0 Zo_Adams\r\nbogus 1 2 3\r\n", "javasound://8000/16/1", "", true);
        // The order sorts by the part after the underscore, then the part before it: Adams first,
        // then Fox with Al before Di.
        assertEquals("Zo Adams --;Al Fox --;Di Fox --;", table());
        assertEquals(1, chata.receivers.size());
        // One receiver remains, now the listed port 40300, so the one from start was closed.
        assertEquals(40300, chata.receivers.elementAt(0).recvPort);
    }

    @Test
    void aCommandWithNoAnswerIsSentAgainWholeAndTheAnswerToTheRetryIsTaken() throws Exception {
        start(1, "8");
        // The socket binds OTHER port 40000 and so receives Chata's commands there.
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ChatrHost.OTHER), 40000))) {
            server.setSoTimeout(15000);
            String[] requests = new String[2];
            // Both copies of the request are read, and only the second gets an answer, so Chata
            // has to resend.
            Thread ignoreFirst = new Thread(() -> {
                try {
                    DatagramPacket p = null;
                    for (int i = 0; i < 2; i++) {
                        p = new DatagramPacket(new byte[100], 100);
                        server.receive(p);
                        requests[i] = new String(p.getData(), 0, p.getLength());
                    }
                    server.send(new DatagramPacket("0 ok".getBytes(), 4, p.getSocketAddress()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            ignoreFirst.start();
            // userResponse is private, so it is called by reflection.
            Method userResponse = Chata.class.getDeclaredMethod("userResponse", String.class, int.class);
            userResponse.setAccessible(true);
            assertEquals(0, userResponse.invoke(chata, ChatrHost.OTHER, 2));
            ignoreFirst.join();
            assertEquals("u 2", requests[0]);
            // Both requests must be the whole command, "u 2".
            assertEquals("u 2", requests[1]);
        }
    }
}
