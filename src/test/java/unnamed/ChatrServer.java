/*
 * Shared by the tests running in one JVM. start launches Chatr.main once, on a daemon thread, and
 * polls with report requests until a reply starts with "0 ". request sends one UDP command from a
 * chosen loopback address to port 40000 and returns the single reply datagram. chatc captures what
 * Chatc.main prints, and run starts a program in a JVM of its own. Chatr tells members apart by
 * source address, so the from argument lets each test act as a different member.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: Chatr started in this JVM as its main starts it, and requests from given addresses. */
class ChatrServer {
    static final InetAddress SERVER = loopback("127.0.0.1");
    /**
     * Set only once a report request has been answered successfully; start is synchronized so that
     * callers in parallel do not launch two servers.
     */
    private static boolean started = false;

    static synchronized void start() throws Exception {
        if (started) return;
        // A daemon thread, so the server does not keep the JVM alive after the tests.
        Thread t = new Thread(() -> Chatr.main(new String[0]));
        t.setDaemon(true);
        t.start();
        // Up to 100 attempts, each waiting up to 100 ms for a reply.
        for (int i = 0; i < 100 && !started; i++) {
            try {
                started = request("127.0.0.1", "report", 100).startsWith("0 ");
            } catch (SocketTimeoutException e) {
                // not listening yet
            }
        }
    }

    /**
     * Turns the checked exception into an unchecked one so the method can initialize a static
     * field.
     */
    static InetAddress loopback(String addr) {
        try {
            return InetAddress.getByName(addr);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String request(String from, String cmd) throws Exception {
        return request(from, cmd, 5000);
    }

    static String request(String from, String cmd, int timeout) throws Exception {
        // Port 0 gives an ephemeral port; binding to the given address is what makes Chatr see the
        // request as coming from that member.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(loopback(from), 0))) {
            s.setSoTimeout(timeout);
            byte[] data = cmd.getBytes();
            s.send(new DatagramPacket(data, data.length, SERVER, 40000));
            return receive(s);
        }
    }

    static String receive(DatagramSocket s) throws Exception {
        // 65536 bytes hold any UDP datagram, so no reply is truncated.
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    /** Runs Chatc's main in this JVM (for commands that do not exit); gives what it printed. */
    static synchronized String chatc(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer; the finally block restores the real
        // stream even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Chatc.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** Runs a program's main in a process of its own; gives its exit status, then its output. */
    static String[] run(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--limit-modules", "java.se", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        p.getInputStream().transferTo(out);
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }
}
