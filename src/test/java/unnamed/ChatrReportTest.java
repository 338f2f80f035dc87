/*
 * Starts Chatr in this JVM and runs Chatc in a separate process to ask it for a report; the exit
 * status must be 0, and the global report must show zero groups.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatrReportTest {
    @Test
    void chatcGetsTheGlobalReportFromAStartedServer() throws Exception {
        ChatrServer.start();
        String[] r = ChatrServer.run("unnamed.Chatc", "127.0.0.1", "report");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("sent request: report\n0 Successfully retrieved global report"), r[1]);
        assertTrue(r[1].contains("chatGroups: 0"), r[1]);
    }
}
