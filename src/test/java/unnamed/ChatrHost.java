package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Test helper for the clients' tests, which run on the client host of src/test/netns/bin/java: Chatr
 * started as its main starts it on the server host, and what this JVM prints, where the page
 * stand-in and the screen recorder print.
 */
public class ChatrHost implements AutoCloseable {
    public static final String SERVER = "10.99.0.2";
    /** The client host's second address, for a second member. */
    public static final String OTHER = "10.99.0.3";
    public static final StringBuffer printed = new StringBuffer();
    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            public synchronized void flush() {
                printed.append(toString());
                out.print(toString());
                reset();
            }
        }, true));
    }

    final Process chatr;

    public ChatrHost() throws Exception {
        File dir = new File("chats");
        dir.mkdirs();
        chatr = new ProcessBuilder("ip", "netns", "exec", "chats", System.getProperty("java.home") + "/bin/java",
                "--limit-modules", "java.se", "-cp", System.getProperty("java.class.path"), "unnamed.Chatr")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "chatr.out")).start();
        for (int i = 0; i < 100; i++) {
            try {
                request(OTHER, "report", 200);
                return;
            } catch (SocketTimeoutException e) {
                // not listening yet
            }
        }
        throw new IllegalStateException("Chatr did not start");
    }

    public String request(String from, String cmd) throws Exception {
        return request(from, cmd, 5000);
    }

    String request(String from, String cmd, int timeout) throws Exception {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0))) {
            s.setSoTimeout(timeout);
            byte[] data = cmd.getBytes();
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(SERVER), 40000));
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            s.receive(p);
            return new String(p.getData(), 0, p.getLength());
        }
    }

    public String report(String group) throws Exception {
        return request(OTHER, "report " + group);
    }

    /** Waits until the group's report holds (or, with false, no longer holds) the text. */
    public String waitForReport(String group, String text, boolean holds) throws Exception {
        String report = "";
        for (int i = 0; i < 100 && (report = report(group)).contains(text) != holds; i++) Thread.sleep(50);
        if (report.contains(text) != holds) throw new AssertionError((holds ? "missing " : "still there ") + text + " in " + report);
        return report;
    }

    public static void waitForPrinted(String text) throws Exception {
        for (int i = 0; i < 300 && printed.indexOf(text) < 0; i++) Thread.sleep(50);
        if (printed.indexOf(text) < 0) throw new AssertionError("not printed: " + text);
    }

    /** A WAV of two seconds of 8 kHz 16-bit mono: a 440 Hz tone, or silence. */
    public static File wav(String name, int amplitude) throws Exception {
        byte[] data = new byte[2 * 16000];
        for (int i = 0; i < 16000; i++) {
            short v = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 8000));
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        File f = new File(name + ".wav");
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, 16000), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** Sends GSM RTP packets of two streams at once, SSRC 1 and 2, from the second address to the first. */
    public static void sendTwoStreams(int port) throws Exception {
        byte[] pkt = new byte[12 + 33];
        pkt[0] = (byte) 0x80;
        pkt[1] = 3;
        pkt[12] = (byte) 0xd0;
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(OTHER), 0))) {
            for (int i = 0; i < 100; i++) {
                pkt[3] = (byte) (i / 2);
                pkt[6] = (byte) (i / 2);
                pkt[11] = (byte) (1 + i % 2);
                s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName("10.99.0.1"), port));
                Thread.sleep(10);
            }
        }
    }

    public void close() throws Exception {
        chatr.destroy();
        chatr.waitFor();
    }
}
