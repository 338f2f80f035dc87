/*
 * Audio effect for 16-bit linear PCM that copies each input buffer to the output sample by sample
 * and, after a run of quiet buffers, marks the output as empty. A buffer counts as loud when its
 * largest sample exceeds the cutoff, 500 unless setCutoff changes it. A loud buffer resets a
 * quiet-buffer counter that persists across process calls. The format setters store whatever they
 * are given, and process stamps the stored output format on every output buffer.
 */
package unnamed;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Effect;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

// Silence Suppression audio effect

public class SilenceSuppression implements Effect
{

   private static String EffectName = "SilenceSuppression";

   protected Format supportedInputFormats[] = new Format[0];
   protected Format supportedOutputFormats[] = new Format[0];

   protected AudioFormat inputFormat;
   protected AudioFormat outputFormat;

   /**
    * The cutoff is compared with each buffer's peak sample; numSilent counts the buffers processed
    * since the last loud one.
    */
   protected short cutoff = 500;
   protected int numSilent = 0;

   public SilenceSuppression()
   {
      supportedInputFormats = new Format[1];
      supportedOutputFormats = new Format[1];

      // The -1 fields leave sample rate, channel count and frame rate open, so matches accepts any
      // value there, while the 16-bit size and byte-array data type stay fixed.
      supportedInputFormats[0] = new AudioFormat(AudioFormat.LINEAR, -1.0D, 16, -1, 1, 1, 16, -1.0D, Format.byteArray);
      supportedOutputFormats[0] = new AudioFormat(AudioFormat.LINEAR, -1.0D, 16, -1, 1, 1, 16, -1.0D, Format.byteArray);
      System.err.println("Silence Suppression threshhold: " + cutoff);
   }

   // PlugIn CODE

   public void open() throws ResourceUnavailableException {
   }

   public void close() {
   }

   public void reset() {
   }

   // Effect CODE

   public Object[] getControls()
   {
      return new Control[0];
   }

   public Object getControl(String controlType)
   {
      try
      {
         // getControls returns an empty array, so a class that loads still yields null; a class
         // name that cannot be loaded is caught below and also yields null.
         Class cls = Class.forName(controlType);
         Object cs[] = getControls();
         for (int i = 0; i < cs.length; i++)
            if (cls.isInstance(cs[i]))
               return cs[i];
         return null;
      }
      catch (Exception e)
      {
         // unknown control class
      }
      return null;
   }

   public Format setInputFormat(Format format)
   {
      // The argument is not checked against the supported formats here; anything that is not an
      // AudioFormat makes the cast throw.
      inputFormat = (AudioFormat) format;
      return inputFormat;
   }

   public Format setOutputFormat(Format format)
   {
      outputFormat = (AudioFormat) format;
      return outputFormat;
   }

   protected Format getInputFormat()
   {
      return inputFormat;
   }

   protected Format getOutputFormat()
   {
      return outputFormat;
   }

   public Format[] getSupportedInputFormats()
   {
      return supportedInputFormats;
   }

   public Format[] getSupportedOutputFormats(Format input)
   {
      if (!(input instanceof AudioFormat))
         return new Format[0];

      AudioFormat inputAudFormat = (AudioFormat) input;

      // Any input not matching the wildcard 16-bit byte-array format gets an empty array, meaning
      // no output is possible.
      if (!inputAudFormat.matches(supportedInputFormats[0]))
         return new Format[0];

      // determine the output formats
      AudioFormat supportedOutputs[] = new AudioFormat[1];

      // set the output to have the same SR and CHANNEL totals
      supportedOutputs[0] =
               new AudioFormat(AudioFormat.LINEAR, inputAudFormat.getSampleRate(),
                  16, inputAudFormat.getChannels(), 1, 1, 16, -1.0D, Format.byteArray);

      return supportedOutputs;
   }

   public void setCutoff(short value)
   {
      cutoff = value;
   }

   public String getName()
   {
      return EffectName;
   }

   public int process(Buffer in, Buffer out)
   {
      byte[] inBuf = (byte[]) in.getData();
      int inIndex = in.getOffset();
      int numBytes = in.getLength();

      // set up the output
      byte[] outBuf = validateByteArraySize(out, numBytes);
      int outIndex = out.getOffset();
      int outPtr = outIndex;
      int len = numBytes;
      // Samples are two bytes each, so a 1000-byte buffer holds 500 samples.
      int samples = numBytes / 2;

      // cycle through the buffer
      int i;
      short max = 0;
      for (i = 0; i < samples; i++)
      {
         // Bytes are read high byte first, so 0x01, 0xF4 gives 500 and 0xFF, 0x38 gives -200. The
         // peak starts at 0 and is only raised, so negative swings never count towards loudness.
         short value = (short) (((inBuf[inIndex++] & 0xff) << 8) | (inBuf[inIndex++] & 0xff));
         if (value > max)
            max = value;
         outBuf[outPtr++] = (byte) (value >> 8);
         outBuf[outPtr++] = (byte) (value & 0xff);
      }

      // numSilent is tested before it is incremented. After a loud buffer sets it to 0, that
      // buffer and the next four quiet ones pass through (counts 0 to 4), and the fifth quiet
      // buffer (count 5) is emitted with length 0. The same happens from the start, so the first
      // five quiet buffers pass.
      if (max > cutoff)
         numSilent = 0;

      // after several quiet buffers in a row, emit an empty buffer
      if (numSilent++ > 4)
         len = 0;

      // Even a suppressed buffer still holds the copied samples; only its length of 0 marks it as
      // empty.
      out.setFormat(outputFormat);
      out.setLength(len);
      out.setOffset(outIndex);
      return BUFFER_PROCESSED_OK;
   }

   /**
    * Returns the buffer's existing byte array when it is at least newSize long. Otherwise,
    * including when the data is null or not a byte array, it installs and returns a new zeroed
    * array of exactly newSize.
    */
   protected byte[] validateByteArraySize(Buffer buffer, int newSize)
   {
      Object objectArray = buffer.getData();
      byte[] typedArray;

      if (objectArray instanceof byte[])
      {
         typedArray = (byte[]) objectArray;
         if (typedArray.length >= newSize)
            return typedArray;
      }
      typedArray = new byte[newSize];
      buffer.setData(typedArray);
      return typedArray;
   }
}
