/*
 * Checks two SilenceSuppression effects for the same behaviour: a buffer passes through unchanged
 * until enough quiet buffers have come in a row, and after that its output length is zero. process
 * packs ints as big-endian 16-bit samples into a Buffer, runs one effect on it, and returns the
 * output length. Whenever the output is not empty, process also asserts that its bytes equal the
 * input. Each test loops over its own instances, so the quiet count built up by one instance's
 * buffers stays with that instance.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import org.junit.jupiter.api.Test;

/** Both SilenceSuppression effects: the client's (default package) and unnamed's. */
class SilenceSuppressionTest {
    static List<Effect> effects() {
        // Gives new instances on each call, so every test starts each effect with no quiet buffers
        // counted.
        return Arrays.asList(new SilenceSuppression(), new unnamed.SilenceSuppression());
    }

    /** Runs one buffer of big-endian samples through the effect; gives the output's length. */
    static int process(Effect effect, int... samples) {
        // Two bytes per sample, for example 500 becomes 0x01, 0xF4.
        byte[] data = new byte[2 * samples.length];
        for (int i = 0; i < samples.length; i++) {
            // The high byte comes first, which is the big-endian order the effects accept; the
            // casts keep the low 8 bits, so -2000 becomes 0xF8, 0x30.
            data[2 * i] = (byte) (samples[i] >> 8);
            data[2 * i + 1] = (byte) samples[i];
        }
        Buffer in = new Buffer();
        in.setData(data);
        in.setLength(data.length);
        Buffer out = new Buffer();
        effect.process(in, out);
        // The copy is trimmed or zero-padded to the input length, so a larger output array still
        // compares on just the bytes that were fed in.
        byte[] copied = Arrays.copyOf((byte[]) out.getData(), data.length);
        // A suppressed buffer's data is not compared, since its length is zero.
        if (out.getLength() > 0) assertEquals(Arrays.toString(data), Arrays.toString(copied));
        return out.getLength();
    }

    @Test
    void theOutputIsEmptiedAfterFiveQuietBuffersOrFourAfterALoudOne() {
        for (Effect e : effects()) {
            // A peak of 500 sits at the default cutoff and counts as quiet, yet the first five
            // such buffers still pass with all 4 bytes.
            for (int i = 0; i < 5; i++) assertEquals(4, process(e, 0, 500), e + " quiet buffer " + i);
            // The sixth quiet buffer in a row is the first to be emptied.
            assertEquals(0, process(e, 0, 500));
            // The output stays empty even though the magnitude of -2000 is far above the cutoff.
            assertEquals(0, process(e, -2000, 300)); // negative samples never count
            // 501 is one above the cutoff, so it passes and restarts the quiet count.
            assertEquals(4, process(e, 501, 0)); // above the cutoff is loud
            // After a loud buffer, four quiet ones pass and the fifth is emptied, one fewer than
            // from a fresh start.
            for (int i = 0; i < 4; i++) assertEquals(4, process(e, 100, 0));
            assertEquals(0, process(e, 100, 0));
        }
    }

    @Test
    void theCutoffCanBeRaised() {
        SilenceSuppression client = new SilenceSuppression();
        unnamed.SilenceSuppression simple = new unnamed.SilenceSuppression();
        // Once the cutoff is raised, 2000 counts as quiet and 2001 as loud; a single sample gives
        // an output length of 2.
        client.setCutoff((short) 2000);
        simple.setCutoff((short) 2000);
        for (Effect e : Arrays.<Effect>asList(client, simple)) {
            for (int i = 0; i < 5; i++) process(e, 2000);
            assertEquals(0, process(e, 2000));
            assertEquals(2, process(e, 2001));
        }
    }

    @Test
    void acceptsOnlySigned16BitBigEndianLinearAudioAndKeepsItsRateAndChannels() {
        // Stereo, 8 kHz, signed, big-endian, 16-bit linear input: it must give exactly one output
        // format, keeping the rate, channels, size and byte order.
        AudioFormat in = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 2, AudioFormat.BIG_ENDIAN, AudioFormat.SIGNED);
        for (Effect e : effects()) {
            Format[] out = e.getSupportedOutputFormats(in);
            assertEquals(1, out.length);
            assertEquals(8000.0, ((AudioFormat) out[0]).getSampleRate());
            assertEquals(2, ((AudioFormat) out[0]).getChannels());
            assertEquals(16, ((AudioFormat) out[0]).getSampleSizeInBits());
            assertEquals(AudioFormat.BIG_ENDIAN, ((AudioFormat) out[0]).getEndian());
            // Little-endian, 8-bit, GSM and video inputs must each give no output format at all.
            assertEquals(0, e.getSupportedOutputFormats(new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
                    AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED)).length);
            assertEquals(0, e.getSupportedOutputFormats(new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1)).length);
            assertEquals(0, e.getSupportedOutputFormats(new AudioFormat(AudioFormat.GSM, 8000, 16, 1)).length);
            assertEquals(0, e.getSupportedOutputFormats(new VideoFormat(VideoFormat.JPEG)).length);
            assertEquals(1, e.getSupportedInputFormats().length);
        }
    }
}
