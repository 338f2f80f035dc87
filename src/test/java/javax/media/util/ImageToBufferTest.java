/*
 * Builds a 32 by 24 image of all-zero pixels in memory and checks that ImageToBuffer.createBuffer,
 * at 15 frames per second, gives a buffer whose VideoFormat has that width and height.
 */
package javax.media.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

import org.junit.jupiter.api.Test;

class ImageToBufferTest {
    @Test
    void createBufferGivesABufferOfTheImagesSize() {
        Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(32, 24, new int[32 * 24], 0, 32));
        Buffer buffer = ImageToBuffer.createBuffer(image, 15f);
        VideoFormat format = (VideoFormat) buffer.getFormat();
        assertEquals(32, format.getSize().width);
        assertEquals(24, format.getSize().height);
    }
}
