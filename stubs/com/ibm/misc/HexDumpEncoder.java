// Stand-in for the runtime's hex dump encoder, which can't be had here:
// only the members that CipherAdapter calls, writing 16 bytes a line.
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Both overloads read all input into an array, then write ASCII lines: a four-digit hex offset, a
 * colon, space-separated hex bytes.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    private static final HexFormat FORMAT = HexFormat.ofDelimiter(" ");

    /**
     * Writes a dump of every byte of the stream.
     */
    public void encodeBuffer(InputStream in, OutputStream out)
            throws IOException {
        dump(in.readAllBytes(), out);
    }

    /**
     * Writes a dump of the buffer's remaining bytes, reading them.
     */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out)
            throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        dump(data, out);
    }

    private static void dump(byte[] data, OutputStream out) throws IOException {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, data.length);
            dump.append(String.format("%04X: ", offset))
                .append(FORMAT.formatHex(data, offset, end))
                .append(System.lineSeparator());
        }
        out.write(dump.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
