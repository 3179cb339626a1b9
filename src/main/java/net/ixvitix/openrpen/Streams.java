/*
 * Static stream helpers: read drains a stream and closes it, transfer copies in 64 KiB chunks, and
 * skip advances exactly the requested number of bytes.
 */
package net.ixvitix.openrpen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Streams {
    /**
     * Closes the stream passed in, through try-with-resources.
     */
    static byte[] read(InputStream inputStream) throws IOException {
        try (InputStream input = inputStream;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            transfer(input, output);
            return output.toByteArray();
        }
    }

    /**
     * Neither stream is closed; copying stops at end of input.
     */
    static void transfer(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    /**
     * skip may return 0 before end of stream, so one byte is read to tell the cases apart.
     * Reaching end first throws IOException, and a count of zero or less does nothing.
     */
    static void skip(InputStream inputStream, long bytes) throws IOException {
        long left = bytes;
        while (left > 0) {
            long skipped = inputStream.skip(left);
            if (skipped == 0) {
                if (inputStream.read() == -1) {
                    throw new IOException("Patch offset");
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }
}
