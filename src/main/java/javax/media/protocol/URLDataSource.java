/*
 * Public URL data source that takes all its behaviour from the superclass. It adds only
 * constructors that pass through to it and an inner stream that wraps a URLConnection's input
 * stream with a content type.
 */
package javax.media.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * <code>DataSource</code> for URLs
 */
public class URLDataSource extends net.sf.fmj.media.protocol.URLDataSource {

    public URLDataSource() {
        super();
    }

    public URLDataSource(URL url) {
        super(url);
    }

    class URLSourceStream extends InputSourceStream {
        protected URLConnection conn;

        public URLSourceStream(URLConnection conn, ContentDescriptor type) throws IOException {
            // The connection's input stream is opened here, so an IOException from the connection
            // reaches the caller before the stream exists.
            super(conn.getInputStream(), type);
            this.conn = conn;
        }

        public long getContentLength() {
            long len = conn.getContentLength();
            // URLConnection reports -1 for an unknown length; that value is mapped to the
            // SourceStream constant LENGTH_UNKNOWN.
            len = (len == -1 ? LENGTH_UNKNOWN : len);
            return len;
        }
    }
}
