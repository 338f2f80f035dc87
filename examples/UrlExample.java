/*
 * Reading finishes and the source is disconnected before any decoding starts, so the effect sees
 * the whole download as one in-memory stream. The effect needs its input and output formats set
 * before the first process call. The one out Buffer is reused for every call, so the effect
 * allocates its array on the first call and writes into it after that. The RTP dialog opens only
 * after the count is printed.
 */
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.media.Buffer;
import javax.media.bean.playerbean.MediaPlayerRTPDialog;
import javax.media.protocol.PullSourceStream;
import javax.media.protocol.URLDataSource;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import unnamed.SilenceSuppression;

/**
 * Example of the project's javax.media pieces: reads a URL through URLDataSource, passes its
 * audio through unnamed.SilenceSuppression 20 ms at a time and counts the buffers that come out
 * emptied; with "rtp" after the URL it also asks for an RTP session with MediaPlayerRTPDialog.
 * usage: java UrlExample url [rtp]
 */
public class UrlExample {
    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is
        // opened.
        URLDataSource source = new URLDataSource(new URL(args[0]));
        source.connect();
        PullSourceStream stream = source.getStreams()[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // A read of 0 bytes ends the loop just as end of stream (-1) does.
        for (int n; (n = stream.read(buf, 0, buf.length)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        source.disconnect();
        System.out.println(args[0] + ": " + source.getContentType() + ", " + bytes.size() + " bytes");

        AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        float rate = wav.getFormat().getSampleRate();
        // Converts to 16-bit mono signed big-endian, the layout the effect's supported format
        // fixes, while keeping the source rate.
        AudioInputStream audio = AudioSystem.getAudioInputStream(new AudioFormat(rate, 16, 1, true, true), wav);
        SilenceSuppression effect = new SilenceSuppression();
        effect.setInputFormat(effect.getSupportedInputFormats()[0]);
        effect.setOutputFormat(effect.getSupportedOutputFormats(effect.getSupportedInputFormats()[0])[0]);
        // 20 ms of 16-bit mono in bytes: at 8000 Hz, 8000 / 50 = 160 samples, times 2 gives 320
        // bytes.
        int frame = 2 * (int) (rate / 50);
        int buffers = 0;
        int emptied = 0;
        Buffer in = new Buffer();
        Buffer out = new Buffer();
        // A short last read ends the loop uncounted, so a trailing part-chunk is dropped.
        for (byte[] data = new byte[frame]; audio.readNBytes(data, 0, frame) == frame; buffers++) {
            in.setData(data);
            in.setLength(frame);
            effect.process(in, out);
            // The effect empties a buffer once more than five quiet ones have run, so the sixth
            // quiet chunk from the start is the first one counted here.
            if (out.getLength() == 0) {
                emptied++;
            }
        }
        System.out.println("buffers: " + buffers + ", emptied: " + emptied);

        if (args.length > 1 && args[1].equals("rtp")) {
            // The Frame is never shown; the modal dialog only needs it as its owner.
            Frame frameWindow = new Frame();
            MediaPlayerRTPDialog dialog = new MediaPlayerRTPDialog(frameWindow);
            // Blocks until the dialog disposes itself.
            dialog.setVisible(true);
            if (dialog.getRTPAdr() != null) {
                System.out.println("rtp://" + dialog.getRTPAdr());
            }
            // Leaves no displayable window behind.
            frameWindow.dispose();
        }
    }
}
