/*
 * Stand-in for a sound card, which this machine has not: a Java Sound mixer whose microphone
 * (a TargetDataLine) reads the WAV file named by the system property sound.microphone in a loop,
 * converted to the format the line is opened with and paced in real time, and whose speaker (a
 * SourceDataLine) appends what it is written to the file named by sound.speaker. Without
 * sound.microphone there is no mixer, so a machine with a sound card keeps its own.
 */
package sounddevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileSoundProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("File sound", "stand-in", "WAV file microphone, file speaker", "1") { };
    static final AudioFormat[] ANY_PCM = {pcm(AudioFormat.Encoding.PCM_SIGNED, 16, true),
        pcm(AudioFormat.Encoding.PCM_SIGNED, 16, false), pcm(AudioFormat.Encoding.PCM_UNSIGNED, 8, false)};
    static final DataLine.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, ANY_PCM,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, ANY_PCM,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static AudioFormat pcm(AudioFormat.Encoding encoding, int bits, boolean bigEndian) {
        return new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, bits, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, bigEndian);
    }

    public Mixer.Info[] getMixerInfo() {
        return System.getProperty("sound.microphone") == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO || getMixerInfo().length == 0) {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return new FileMixer();
    }

    /** The mixer: one microphone and one speaker line each time one is asked for. */
    static class FileMixer extends FileLine implements Mixer {
        FileMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SPEAKER};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {MICROPHONE};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) && info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) && info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return SPEAKER.getLineClass().isAssignableFrom(info.getLineClass()) && info.matches(SPEAKER)
                    || info.getLineClass().isAssignableFrom(TargetDataLine.class) && info.matches(MICROPHONE);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return info.matches(MICROPHONE) ? new Microphone() : new Speaker();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty here, even while lines from this mixer are open, whereas a Java Sound mixer
         * returns its open source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** What every line and the mixer share: open state, no controls. */
    static class FileLine implements Line {
        final Line.Info info;
        boolean open = false;

        FileLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() throws LineUnavailableException {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP LineEvent reaches them, unlike
         * Java Sound lines, which notify every registered listener.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** A data line's format, buffer, running state and position in frames. */
    abstract static class FileDataLine extends FileLine implements DataLine {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, true);
        int bufferSize = 8000;
        boolean running = false;
        long bytes = 0;

        FileDataLine(Line.Info info) {
            super(info);
        }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() * format.getFrameSize() / 2);
            bytes = 0;
            open();
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        /**
         * Returns at once here, while Java Sound's DataLine.drain blocks until the line's buffer
         * is empty; Speaker.write keeps no buffer and writes straight to the file.
         */
        public void drain() {
        }

        /**
         * Discards nothing here, while Java Sound's DataLine.flush drops the data still queued in
         * the line.
         */
        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getLongFramePosition() {
            return bytes / format.getFrameSize();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** The microphone: the WAV file of sound.microphone, looped, in real time from start(). */
    static class Microphone extends FileDataLine implements TargetDataLine {
        AudioInputStream wav = null;
        long startedAt = 0;
        long startBytes = 0;

        Microphone() {
            super(MICROPHONE);
        }

        public void start() {
            startedAt = System.nanoTime();
            startBytes = bytes;
            super.start();
        }

        /** Bytes that real time has brought in since start() and are not read yet. */
        public int available() {
            if (!running) {
                return 0;
            }
            double seconds = (System.nanoTime() - startedAt) / 1e9;
            long due = startBytes + (long) (seconds * format.getFrameRate()) * format.getFrameSize();
            return (int) Math.min(bufferSize, Math.max(0, due - bytes));
        }

        public int read(byte[] b, int off, int len) {
            len -= len % format.getFrameSize();
            int done = 0;
            try {
                while (done < len && running && open) {
                    int n = Math.min(available(), len - done);
                    if (n == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    n = fill(b, off + done, n - n % format.getFrameSize());
                    done += n;
                    bytes += n;
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("microphone: " + e, e);
            }
            return done;
        }

        private int fill(byte[] b, int off, int len) throws IOException {
            int done = 0;
            while (done < len) {
                if (wav == null) {
                    try {
                        File file = new File(System.getProperty("sound.microphone"));
                        wav = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file));
                    } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
                        throw new IOException(e);
                    }
                }
                int n = wav.read(b, off + done, len - done);
                if (n <= 0) {
                    wav.close();
                    wav = null; // loop
                } else {
                    done += n;
                }
            }
            return done;
        }

        public void close() {
            super.close();
            running = false;
            try {
                if (wav != null) {
                    wav.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
            wav = null;
        }
    }

    /** The speaker: what is written is appended to the file of sound.speaker. */
    static class Speaker extends FileDataLine implements SourceDataLine {
        Speaker() {
            super(SPEAKER);
        }

        /**
         * Always reports the whole buffer as free, whereas a Java Sound SourceDataLine reports the
         * free space left, which shrinks as data is written.
         */
        public int available() {
            return bufferSize;
        }

        public int write(byte[] b, int off, int len) {
            String file = System.getProperty("sound.speaker");
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write(b, off, len);
                } catch (IOException e) {
                    throw new IllegalStateException("speaker: " + e, e);
                }
            }
            bytes += len;
            return len;
        }
    }
}
