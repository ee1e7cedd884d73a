/*
 * Speaks a framed protocol to an mldb server on the loopback interface. A caller first calls
 * connect(service), which opens the socket, sends the service name prefixed with its length as
 * four hex digits and reads a four-byte OKAY or FAIL reply. Only then may it read the payload with
 * readHex4String or readAsString. The socket and its two streams are shared fields, set together
 * on connect and cleared together on close, and connect refuses to run while a socket is held.
 */
package com.soldarex.common.core.mldb.server;

import com.soldarex.common.core.StatusHelpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class MldbServerConnection implements AutoCloseable {
    private static final Logger logger = Logger.getLogger(MldbServerConnection.class.getName());

    private Socket socket;
    private BufferedInputStream input;
    private OutputStream output;

    private static final String CHANNEL_ENCODING = "UTF-8";

    /** Environment variable that overrides the mldb server port. */
    public static final String MLDB_SERVER_PORT_ENVVAR = "MLDB_SERVER_PORT";

    /**
     * Uses MLDB_SERVER_PORT only when it parses as an integer strictly between 1024 and 65536. A
     * value such as "80" or "70000" falls back to the default without logging, while non-numeric
     * text is logged before falling back.
     */
    private int getMldbServerPort() {
        String portStr = System.getenv(MLDB_SERVER_PORT_ENVVAR);
        if (portStr != null) {
            try {
                int port = Integer.parseInt(portStr);
                if (port > 1024 && port < 65536) {
                    return port;
                }
            } catch (NumberFormatException ne) {
                String msg = MessageFormat.format(
                        "Failed to value of {0} environment: {1}", MLDB_SERVER_PORT_ENVVAR, portStr);
                logger.log(Level.SEVERE, msg, ne);
            }
        }

        return MLDB_DEFAULT_SERVER_PORT;
    }

    private static final int MLDB_DEFAULT_SERVER_PORT = 5038;

    private void connect() throws CoreException {
        logger.finer("connect");
        if (socket != null)
            StatusHelpers.fail("Already connected");
        try {
            socket = new Socket("127.0.0.1", getMldbServerPort());
            input = new BufferedInputStream(socket.getInputStream());
            output = socket.getOutputStream();
        } catch (IOException ex) {
            logger.log(Level.FINE, "connect failed", ex);

            // Closes quietly, so a close error is only logged and the connect failure is reported
            // next.
            close(true);
            StatusHelpers.fail("Failed to connect to mldb server", ex);
        }
    }

    public void connect(String service) throws CoreException {
        try {
            connect();
            sendCommand(service);
        } catch (CoreException ex) {
            close();
            throw ex;
        }
    }

    private void sendCommand(String command) throws CoreException {
        logger.finer("sendCommand");
        try {
            byte[] bytes = command.getBytes(CHANNEL_ENCODING);
            // The length must fit in four hex digits, so commands of 65536 bytes or more are
            // rejected.
            if (bytes.length >= 0x10000)
                StatusHelpers.fail("command too long");

            // For "host:version" (12 bytes) the prefix is "000c", giving the frame
            // "000chost:version".
            String hexlen = String.format("%04x", bytes.length);
            byte[] hexlenBytes = hexlen.getBytes(CHANNEL_ENCODING);
            if (hexlenBytes.length != 4)
                StatusHelpers.fail("internal error");

            // Prefix and body are copied into one array so they go out in a single write.
            byte[] full = new byte[bytes.length + 4];
            System.arraycopy(hexlenBytes, 0, full, 0, 4);
            System.arraycopy(bytes, 0, full, 4, bytes.length);
            try {
                output.write(full);
            } catch (IOException ex) {
                logger.log(Level.FINE, "sendCommand failed", ex);

                StatusHelpers.fail("Failed to send server command", ex);
            }
            // The command must be acknowledged before its payload can be read.
            ensureOkayResponse();

        } catch (UnsupportedEncodingException e) {
            StatusHelpers.fail("Unexpected encoding failure", e);
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked. End of stream before size
     * bytes arrive becomes an IOException rather than a short array.
     */
    private byte[] readExactly(int size) throws IOException {
        if (input == null) throw new IOException("Not connected");
        if (size == 0)
            return new byte[0];

        byte[] buffer = new byte[size];
        int write_pos = 0;
        do {
            int bytes_read = input.read(buffer, write_pos, size - write_pos);
            if (bytes_read <= 0) {
                throw new IOException("not enough data to read");
            }
            write_pos += bytes_read;
        } while (write_pos < size);

        return buffer;
    }

    /**
     * Four ASCII hex digits give the payload length, for example "001a" is 26 bytes. Text that
     * does not parse becomes an IOException.
     */
    private int readHex4Size() throws IOException {
        byte[] hexSize = readExactly(4);
        String hexStr = new String(hexSize, CHANNEL_ENCODING);
        try {
            return Integer.parseInt(hexStr, 16);
        } catch (NumberFormatException e) {
            throw new IOException("invalid hex string", e);
        }
    }

    public String readHex4String() throws CoreException {
        try {
            byte[] bytes = readExactly(readHex4Size());
            return new String(bytes, CHANNEL_ENCODING);
        } catch (IOException ex) {
            throw new CoreException(StatusHelpers.createErrorStatus("Failed to read from server", ex));
        }
    }

    /**
     * Reads to end of stream and rejoins the lines with "\n", so line endings are normalized and a
     * trailing newline is dropped.
     */
    public String readAsString() throws CoreException {
        try {
            return new BufferedReader(new InputStreamReader(input, CHANNEL_ENCODING))
                    .lines()
                    .collect(Collectors.joining("\n"));
        } catch (IOException ex) {
            throw new CoreException(StatusHelpers.createErrorStatus("Failed to read from server", ex));
        }
    }

    private static final byte[] RESP_OKAY = "OKAY".getBytes();
    private static final byte[] RESP_FAIL = "FAIL".getBytes();

    /**
     * Consumes exactly four bytes, and reports FAIL and any other word with different messages.
     */
    private void ensureOkayResponse() throws CoreException {
        try {
            byte[] res = readExactly(4);
            if (Arrays.equals(res, RESP_OKAY))
                return;

            if (Arrays.equals(res, RESP_FAIL))
                StatusHelpers.fail("Received FAIL response from server");

            StatusHelpers.fail("Received unexpected response from server: " +
                        new String(res, CHANNEL_ENCODING));
        } catch (IOException ex) {
            logger.log(Level.FINE, "sendCommand failed", ex);
            StatusHelpers.fail("Failed to receive server response", ex);
        }
    }

    @Override
    public void close() throws CoreException {
        close(false);
    }

    /**
     * Each field is cleared even if closing it fails, so later calls see a closed connection. With
     * suppressExceptions false, a single failure is rethrown as is and several are combined into
     * one MultiStatus. With it true they are only logged.
     */
    private void close(boolean suppressExceptions) throws CoreException {
        List<CoreException> failures = new ArrayList<>();

        doClose(socket, failures);
        socket = null;
        doClose(input, failures);
        input = null;
        doClose(output, failures);
        output = null;
        if (!failures.isEmpty()) {
            if (!suppressExceptions) {
                // There will be at lest one failure if we get here.
                if (failures.size() == 1) {
                    throw failures.get(0);
                } else {

                    IStatus[] failuresArr = failures.stream().map(CoreException::getStatus).toArray(IStatus[]::new);
                    IStatus multiStatus = new MultiStatus(
                            StatusHelpers.BUNDLE_ID, IStatus.OK, failuresArr,
                            "Failed to close", null);
                    throw new CoreException(multiStatus);
                }

            } else {
                logger.log(Level.FINE, "ignoring failures while closing", failures);
            }
        }
    }

    /**
     * Skips nulls, which lets close run on a connection that never fully opened, and collects
     * IOExceptions instead of stopping the remaining closes.
     */
    private void doClose(Closeable closeable, List<CoreException> failures) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            IStatus status = StatusHelpers.createErrorStatus("close failed", e);
            failures.add(new CoreException(status));
        }
    }
}
