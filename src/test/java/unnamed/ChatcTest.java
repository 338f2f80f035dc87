/*
 * Runs Chatc in processes of its own for the paths that exit, checking the exit status and the
 * printed usage. Commands that return are run in this JVM through ChatrServer.chatc, which checks
 * the request line echoed and the server's reply. An exit code of -1 shows as process status 255.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatcTest {
    @Test
    void tooFewArgumentsPrintTheUsageAndExitZero() throws Exception {
        String[] r = ChatrServer.run("unnamed.Chatc", "127.0.0.1");
        assertEquals("0", r[0]);
        assertTrue(r[1].startsWith("usage: java Chatc server cmd\n  where cmd:\n    close port\n"), r[1]);
    }

    @Test
    void aBadCommandOrArgumentCountOrServerNameExitsWithMinusOne() throws Exception {
        // An unknown command, open without its port, and join with too few arguments.
        for (String[] args : new String[][] {{"127.0.0.1", "xyzzy"}, {"127.0.0.1", "open"}, {"127.0.0.1", "join", "g", "1"}}) {
            String[] r = ChatrServer.run("unnamed.Chatc", args);
            assertEquals("255", r[0]);
            assertTrue(r[1].startsWith("usage: java Chatc server cmd"), r[1]);
        }
        String[] r = ChatrServer.run("unnamed.Chatc", "no-such-host.invalid", "report");
        assertEquals("255", r[0]);
        assertEquals("server name could not be resolved\n", r[1]);
    }

    @Test
    void eachCommandSendsItsRequestLine() throws Exception {
        ChatrServer.start();
        // Each case holds the request line, the expected reply, and then Chatc's arguments after
        // the server; "o" is accepted for open. Every reply is a failure, because the requesting
        // address holds no member and no group g exists.
        String[][] cases = {
            {"open 0", "-2 Open failed: member not found at your address", "o", "0"},
            {"close 40002", "-2 Close failed: relay not found", "close", "40002"},
            {"report g", "-1 Report command format error: Can't find chatGroup", "report", "g"},
            {"fire 127.0.0.9", "-2 Fire failed: member not found", "fire", "127.0.0.9"},
            {"empty g", "-1 Empty command format error: Can't find chatGroup", "empty", "g"},
            {"leave", "-2 Leave failed: member not found", "leave"},
        };
        for (String[] c : cases) {
            // The server address comes first, followed by c[2] onward, so args needs one slot
            // fewer than c.
            String[] args = new String[c.length - 1];
            args[0] = "127.0.0.1";
            System.arraycopy(c, 2, args, 1, c.length - 2);
            assertEquals("sent request: " + c[0] + "\n" + c[1] + "\n", ChatrServer.chatc(args));
        }
    }
}
