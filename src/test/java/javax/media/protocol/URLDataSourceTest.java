/*
 * Writes 10000 patterned bytes to a temporary file, opens the file through URLDataSource by its
 * file URL, and reads the first stream in 3000-byte chunks. The test then checks the reported
 * content type and that the bytes read match the file exactly.
 */
package javax.media.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class URLDataSourceTest {
    @Test
    void readsTheContentTypeAndAllTheBytesOfAFileUrl() throws Exception {
        byte[] content = new byte[10000];
        // i * 7 cut to a byte varies from byte to byte, so chunks joined out of order or with gaps
        // would fail the comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        Path file = Files.createTempFile("urldatasource", ".txt");
        Files.write(file, content);

        URLDataSource source = new URLDataSource(file.toUri().toURL());
        source.connect();
        // The .txt suffix is reported as text.plain, with a dot where a MIME type has a slash.
        assertEquals("text.plain", source.getContentType());
        PullSourceStream stream = source.getStreams()[0];
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[3000];
        // The loop stops at the first read that gives zero or less, so end of stream (-1) ends it;
        // 10000 bytes take at least four reads.
        for (int n; (n = stream.read(buf, 0, buf.length)) > 0; ) read.write(buf, 0, n);
        assertArrayEquals(content, read.toByteArray());
        source.disconnect();
    }
}
