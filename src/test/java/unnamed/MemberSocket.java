/*
 * Stands for one chat member in tests: commands go through ChatrServer.request under this member's
 * address, and notifications are read from a datagram socket at port 40001 of
 * ChatrServer.loopback(addr), each receive waiting at most three seconds; close sends leave before
 * it closes that socket.
 */
package unnamed;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: a member at its own loopback address, with a socket at its notification port. */
class MemberSocket implements AutoCloseable {
    final String addr;
    final DatagramSocket nfy;

    MemberSocket(String addr) throws Exception {
        this.addr = addr;
        nfy = bind(40001);
    }

    DatagramSocket bind(int port) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(ChatrServer.loopback(addr), port));
        s.setSoTimeout(3000);
        return s;
    }

    String cmd(String command) throws Exception {
        return ChatrServer.request(addr, command);
    }

    String notification() throws Exception {
        return ChatrServer.receive(nfy);
    }

    void drain() throws Exception {
        // Reads and discards notifications until none arrives for 200 ms, then restores the
        // 3-second wait; any other exception leaves the shorter timeout set.
        nfy.setSoTimeout(200);
        try {
            while (true) ChatrServer.receive(nfy);
        } catch (SocketTimeoutException e) {
            nfy.setSoTimeout(3000);
        }
    }

    /** The ports of this member's "send" or "recv" lines in a reply or notification. */
    List<Integer> ports(String kind, String reply) {
        List<Integer> ports = new ArrayList<>();
        // Only lines that start with the kind, this member's address (quoted, so its dots match
        // literally) and a port followed by a space count.
        Matcher m = Pattern.compile("(?m)^" + kind + " " + Pattern.quote(addr) + " (\\d+) ").matcher(reply);
        while (m.find()) ports.add(Integer.valueOf(m.group(1)));
        return ports;
    }

    public void close() throws Exception {
        cmd("leave");
        nfy.close();
    }
}
