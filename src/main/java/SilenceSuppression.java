import javax.media.Buffer;
import javax.media.Control;
import javax.media.Effect;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * <p>Title: D-Vine Audio Conference</p>
 * <p>Description: Implementation for Silence Suppression: buffers are passed
 * on empty once the signal has stayed below the cutoff for a while.
 * </p>
 */
public class SilenceSuppression implements Effect {

  private static String EffectName = "SilenceSuppression";
  protected AudioFormat inputFormat;
  protected AudioFormat outputFormat;
  protected Format supportedInputFormats[] = new Format[0];
  protected Format supportedOutputFormats[] = new Format[0];
  protected short cutoff = 500;
  protected int numSilent = 0;

  /**
   * Creates a normal SilenceSuppression effect object.
   */
  public SilenceSuppression() {
    /* set supported inputs and outputs */
    supportedInputFormats = new Format[] {
        new AudioFormat(AudioFormat.LINEAR, AudioFormat.NOT_SPECIFIED, 16,
                        AudioFormat.NOT_SPECIFIED, AudioFormat.BIG_ENDIAN,
                        AudioFormat.SIGNED, 16, AudioFormat.NOT_SPECIFIED,
                        Format.byteArray)
    };
    supportedOutputFormats = new Format[] {
        new AudioFormat(AudioFormat.LINEAR, AudioFormat.NOT_SPECIFIED, 16,
                        AudioFormat.NOT_SPECIFIED, AudioFormat.BIG_ENDIAN,
                        AudioFormat.SIGNED, 16, AudioFormat.NOT_SPECIFIED,
                        Format.byteArray)
    };
    System.err.println("Silence Suppression threshhold: " + cutoff);
  }

  /**
   * Methods from PlugIn.
   */
  public void open() throws ResourceUnavailableException {}

  public void close() {}

  public void reset() {}

  /**
   * Get the list of the controls
   */
  public java.lang.Object[] getControls() {
    return (java.lang.Object[]) new Control[0];
  }

  /**
   * Get the control associated with the named class
   * */
  public Object getControl(String className) {
    Class cls;
    Object cs[];

    try {
      cls = Class.forName(className);
      // This class's getControls returns no controls, and an unknown class name lands in the
      // catch, so both paths give null.
      cs = getControls();
      for (int i = 0; i < cs.length; i++) {
        if (cls.isInstance(cs[i])) {
          return cs[i];
        }
      }
      return null;
    }
    catch (Exception e) { //no such controlClass or such control
      return null;
    }
  }

  /**
   * Set the input format
   */
  public Format setInputFormat(Format format) {
    // A non-audio format throws ClassCastException; the format is not checked against the
    // supported ones.
    inputFormat = (AudioFormat) format;
    return (Format) inputFormat;
  }

  /**
   * Set the output format
   */
  public Format setOutputFormat(Format format) {
    outputFormat = (AudioFormat) format;
    return (Format) outputFormat;
  }

  /**
   * Return the inputFormat.
   * @return Format
   */
  protected Format getInputFormat() {
    return this.inputFormat;
  }

  /**
   * Return the outputFormat.
   * @return Format
   */
  protected Format getOutputFormat() {
    return this.outputFormat;
  }

  public Format[] getSupportedInputFormats() {
    return supportedInputFormats;
  }

  public Format[] getSupportedOutputFormats(Format in) {
    AudioFormat input;
    AudioFormat output;

    if (!(in instanceof AudioFormat)) {
      return new Format[0];
    }
    input = (AudioFormat) in;
    // Only the first supported format is checked; the output keeps the input's sample rate and
    // channel count.
    if (input.matches(supportedInputFormats[0]) == false) {
      return new Format[0];
    }
    output = new AudioFormat(AudioFormat.LINEAR, input.getSampleRate(), 16,
                             input.getChannels(),
                             AudioFormat.BIG_ENDIAN,
                             AudioFormat.SIGNED, 16, AudioFormat.NOT_SPECIFIED,
                             Format.byteArray);
    return new Format[] {
        output};
  }

  public void setCutoff(short cutoff) {
    this.cutoff = cutoff;
  }

  public String getName() {
    return EffectName;
  }

  public int process(Buffer inBuffer, Buffer outBuffer) {
    int inLength;
    int outLength;
    int inOffset;
    int outOffset;
    byte[] inData;
    byte[] outData;
    short temp;
    short max = 0;

    inData = (byte[])inBuffer.getData();
    inLength = inBuffer.getLength();
    inOffset = inBuffer.getOffset();
    outData = validateByteArraySize(outBuffer, inLength);
    outOffset = outBuffer.getOffset();

    // The full input length is kept unless the silence count cuts it; a loud buffer leaves the
    // count at 1, so the fifth quiet buffer in a row is the first to be cut.
    outLength = inLength;

    int outIndex = outOffset;

    // copy the big-endian samples and track the highest sample value
    for (int outI = 0; outI < (inLength / 2); outI++) {
      // Two bytes form one signed big-endian sample; masking with 0xFF keeps the low byte's sign
      // out of the high bits, so 0x01, 0xF4 gives 500.
      temp = (short) (((inData[inOffset++] & 0xFF) << 8) | (inData[inOffset++] & 0xFF));        if (temp > max)
        max = temp;
      outData[outIndex++] = (byte)(temp >> 8);
      outData[outIndex++] = (byte)(temp & 0xFF);
    }
    // Only positive samples raise the peak, and a peak equal to the cutoff still counts as quiet;
    // with cutoff 500, a buffer ranging from -2000 to 300 is quiet.
    if (max > cutoff)
      numSilent = 0;
    // after more than five quiet buffers in a row the output is emptied
    if (numSilent++ > 4)
      outLength = 0;

    outBuffer.setFormat(outputFormat);
    outBuffer.setLength(outLength);
    outBuffer.setOffset(outBuffer.getOffset());
    return BUFFER_PROCESSED_OK;
  }

  /**
   * Reuses the buffer's own array if it is a byte array of at least newSize bytes; otherwise a new
   * array of exactly newSize bytes replaces the buffer's data.
   */
  protected byte[] validateByteArraySize(Buffer buffer, int newSize) {
    Object objectArray = buffer.getData();
    byte[] typedArray;

    if (objectArray instanceof byte[]) { // is correct type AND not null
      typedArray = (byte[]) objectArray;
      if (typedArray.length >= newSize) { // is sufficiently large
        return typedArray;
      }
    }
    typedArray = new byte[newSize];
    buffer.setData(typedArray);
    return typedArray;
  }
}
