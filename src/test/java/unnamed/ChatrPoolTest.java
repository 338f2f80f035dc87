package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** In a JVM of its own: the ports of a full pool are freed but stay bound until Chatr's next select. */
class ChatrPoolTest {
    @Test
    void openFailsWhenThePoolIsEmpty() throws Exception {
        ChatrServer.start();
        try (MemberSocket a = new MemberSocket("127.0.0.20")) {
            a.cmd("join pool 0 a");
            String reply;
            int opened = 0;
            while ((reply = a.cmd("open 0")).startsWith("0 ") && opened < 200) opened++;
            assertEquals(99, opened);
            assertEquals("-2 Open failed: no ports available\r\n", reply);
        }
    }
}
