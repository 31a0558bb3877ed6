/*
 * Scans an uploaded file by streaming it to a ClamAV daemon over TCP and turning the daemon's
 * reply into a ScanResult. scan opens the socket with the configured host, port and timeouts,
 * sends the INSTREAM command, pushes the file through transferChunks, ends the stream, and then
 * reads and classifies the single reply line. Any I/O failure along the way becomes an UNAVAILABLE
 * result rather than an exception.
 */
package com.dorlefen.finance.shared.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

final class ClamAvFileScanner implements FileScanner {

    /**
     * The leading "z" asks the daemon for NUL-terminated commands and replies, which is why
     * readResponse also stops at a zero byte.
     */
    private static final byte[] INSTREAM_COMMAND =
        "zINSTREAM\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Caps how much of the reply is buffered, so a misbehaving peer cannot grow the buffer without
     * bound.
     */
    private static final int MAX_RESPONSE_BYTES = 4096;
    private final FileScannerProperties properties;

    ClamAvFileScanner(FileScannerProperties properties) {
        this.properties = properties;
    }

    @Override
    public ScanResult scan(Path file) {
        try (Socket socket = new Socket()) {
            socket.connect(
                new InetSocketAddress(properties.host(), properties.port()),
                properties.connectTimeoutMillis()
            );
            // The read timeout applies to each blocking read on the socket, including the wait for
            // the verdict after the whole file has been sent.
            socket.setSoTimeout(properties.readTimeoutMillis());
            try (InputStream input = Files.newInputStream(file);
                InputStream response = socket.getInputStream();
                OutputStream output = socket.getOutputStream()) {
                output.write(INSTREAM_COMMAND);
                transferChunks(input, output);
                // 长度为 0 的块表示数据流结束
                output.write(new byte[4]);
                output.flush();
                return parseResponse(readResponse(response));
            }
        } catch (IOException exception) {
            return ScanResult.unavailable("本地病毒扫描服务不可用");
        }
    }

    /**
     * Each chunk is a 4-byte big-endian length (ByteBuffer's default order) followed by that many
     * bytes, so a 70000-byte file with 65536-byte chunks is sent as length 65536 plus data, then
     * length 4464 plus data.
     */
    private void transferChunks(InputStream input, OutputStream output)
        throws IOException {
        byte[] buffer = new byte[properties.chunkBytes()];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // A zero-length chunk is the end-of-stream marker, so forwarding an empty read would
            // end the scan early.
            if (read == 0) {
                continue;
            }
            output.write(ByteBuffer.allocate(Integer.BYTES).putInt(read).array());
            output.write(buffer, 0, read);
        }
    }

    /**
     * Reading stops at the size cap, end of stream, the NUL terminator or a newline, whichever
     * comes first.
     */
    private String readResponse(InputStream input) throws IOException {
        var response = new ByteArrayOutputStream();
        int value;
        while (response.size() < MAX_RESPONSE_BYTES
            && (value = input.read()) >= 0
            && value != 0
            && value != '\n') {
            response.write(value);
        }
        return response.toString(StandardCharsets.UTF_8).trim();
    }

    private ScanResult parseResponse(String response) {
        // Locale.ROOT keeps the upper-casing independent of the server's default locale.
        String normalized = response.toUpperCase(Locale.ROOT);
        // A typical reply such as "stream: OK" ends with " OK". This check runs before the FOUND
        // check.
        if (normalized.endsWith(" OK")) {
            return ScanResult.clean("ClamAV: OK");
        }
        if (normalized.contains(" FOUND")) {
            // The detail keeps the daemon's original casing.
            return ScanResult.infected(limitDetail(response));
        }
        return ScanResult.unavailable("本地病毒扫描服务返回异常");
    }

    private String limitDetail(String detail) {
        // A 620-character reply is cut to its first 500 characters.
        return detail.length() <= 500 ? detail : detail.substring(0, 500);
    }
}
