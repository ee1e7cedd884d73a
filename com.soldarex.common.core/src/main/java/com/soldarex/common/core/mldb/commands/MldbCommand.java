package com.soldarex.common.core.mldb.commands;

import com.soldarex.common.core.StatusHelpers;
import com.soldarex.common.core.mldb.DeviceInfo;
import com.soldarex.common.core.mldb.server.MldbServerCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * 	Delegates running mldb executable processes.
 */
public abstract class MldbCommand {

    private static final Logger logger = Logger.getLogger(MldbCommand.class.getName());

    /**
     * Receives both streams of a running mldb process. An IOException thrown here makes runMldb
     * collect leftover stderr and stdout for the error report.
     */
    public interface IHandleOutput {
        void handleOutput(Process proc, IProgressMonitor monitor, BufferedReader stdout, BufferedReader stderr)
                throws CoreException, IOException;
    }

    /**
     * Read mldb output until eof.
     */
    public static final IHandleOutput WaitOutput = (proc, monitor, stdout, stderr) -> {
        String line;
        do {
            line = stdout.readLine();
            logger.log(Level.FINEST, "stdoutline", line);
        } while (line != null);
    };

    /**
     * Peeks one char via mark(1): a line starting with '*' is consumed with readLine, anything
     * else, end of stream included, is pushed back so the caller sees the full first data line.
     */
    protected static void skipStartServerComments(BufferedReader reader) throws IOException {
        // mldb start-server outputs comments in several lines starting with an asterisk.
        // These lines are skipped until a line without the asterisk turns into data.
        while (true) {
            reader.mark(1);
            int ch = reader.read();
            if (ch != '*') {
                reader.reset();
                return;
            }
            String line = reader.readLine();
            if (line == null) {
                return;
            }
        }

    }

    /** Default timeout to be observed when running mldb **/
    final static Duration DEFAULT_MLDB_TIMEOUT = Duration.ofSeconds(15);

    /** To be used instead of no device id to run on non targeting commands */
    final static String NoDevice = "";

    /**
     * E.g. 15 s gives 15000 ms and "15.0 sec".
     */
    private static String durationToString(Duration duration) {
        double seconds = duration.toMillis() * 0.001d;
        return seconds + " sec";
    }

    /**
     * Runs mldb with the given arguments and passes its output to the handler.
     * @param arguments Arguments to be used.
     */
    protected void runMldb(File mldbPath, String deviceId, IProgressMonitor monitor, IHandleOutput handler,
                           String... arguments)
            throws CoreException {
        assert deviceId != null;

        try {
            List<String> args = buildArgumentList(mldbPath, deviceId, arguments);
            ProcessBuilder pb = new ProcessBuilder(args);
            Process proc;
            try {
                proc = pb.start();
            } catch (IOException e) {
                IStatus status = StatusHelpers.createErrorStatus(
                		MessageFormat.format("Failed to start mldb: {0} \nReason: {1}", args, e.getMessage()), e);
                throw new CoreException(status);
            }

            // Started only after the process exists, so the timeout job can kill that process.
            startMldbTimeoutMonitoring(proc);

            try (BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                try (BufferedReader stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
                    try {
                        handler.handleOutput(proc, monitor, stdout, stderr);
                    } catch (IOException handlerError) {
                        // Reading a live process to end of stream could block, so only buffered
                        // data is taken; a finished process lets readAll reach end of stream.
                        boolean readAvailable = proc.isAlive(); // in case of timeout process will be destroyed already
                        // collect and show all remarks delivered by mldb
                        String stderrText = readToString(stderr, readAvailable);
                        String stdoutText = readToString(stdout, readAvailable);

                        if (!stderrText.isEmpty()) {
                            logger.log(Level.INFO, "Available stderr: " + stderrText);
                        }
                        if (!stdoutText.isEmpty()) {
                            logger.log(Level.INFO, "Available stdout: " + stdoutText);
                        }
                        logger.log(Level.FINER, "Exception from executing mldb " + args.toString(),
                                handlerError);
                        // stderr text, when present, becomes the message and the handler error is
                        // kept as cause.
                        if(!stderrText.isEmpty()) {
                            throw new IOException("mldb stderr: " + stderrText, handlerError);
                        }
                        throw handlerError;
                    } finally {
                        // Runs on success too: a process still alive after the handler returns is
                        // killed, so waitFor below cannot block, and its nonzero exit code then
                        // fails unless the monitor was cancelled.
                        if (proc.isAlive()) {
                            proc.destroyForcibly();
                        }
                    }

                    // Only error if the monitor was not cancelled, because mldb might be terminated in that case
                    int exitcode = proc.waitFor();
                    if (exitcode != 0 && !monitor.isCanceled()) {
                        throw new IOException("mldb exited with " + exitcode);
                    }

                }
            }
        } catch (IOException | InterruptedException e) {
            // Set by the timeout job before its forced kill, so the error names the timeout rather
            // than a disconnected device.
            if (killedInTimeoutHandler) {
                StatusHelpers.fail("mldb stopped due to timeout of " + durationToString(timeout), e);
            }
            // Asks the server for its device list to tell a vanished or offline device from other
            // errors; if that query fails, the empty list makes the device count as disconnected.
            DeviceInfo[] deviceList = null;
            try {
                deviceList = MldbServerCommand.getMldbServerDevices();
            } catch (CoreException ex) {
                logger.log(Level.FINE, "Failed to retrive device list", ex);
                deviceList = new DeviceInfo[0];
            }
            DeviceInfo foundDevice = DeviceInfo.findDevice(deviceList, deviceId);
            // If we didn't find it on the device list
            // or its state has changed to "offline"
            // It's considered disconnected.
            if (foundDevice == null || "offline".equals(foundDevice.state)) {
                logger.log(Level.FINE, "Failure detail of disconnected device", e);
                StatusHelpers.fail("Device " + deviceId + " disconnected");
            }
            StatusHelpers.fail("Failed to read in data from mldb", e);
        } finally {
            // Always runs, so the timeout job is cancelled and the interrupt flag cleared even
            // after a failure.
            mldbStopped();
        }
    }

    private volatile boolean killedInTimeoutHandler;
    private Duration timeout;
    private Job timeoutJob;

    /**
     * After the timeout the job interrupts the calling thread every 10 ms to break blocking reads
     * and waitFor; on the 100th pass (about 1 s) it kills the process if still alive. Interrupts
     * go on until mldbStopped cancels the job.
     */
    private void startMldbTimeoutMonitoring(Process proc) {
        killedInTimeoutHandler = false;
        if (timeout != null) {
            // One running process per instance: a second start keeps the first job and runs
            // without a timeout of its own.
            if (timeoutJob != null) {
                logger.severe("Multiple concurrent launches per MldbCommand not supported");
                return;
            }
            // Captured here because the job runs on another thread and must interrupt the thread
            // running mldb.
            Thread mainThread = Thread.currentThread();
            timeoutJob = new Job("CheckTimeout") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    if (monitor.isCanceled()) {
                        return Status.OK_STATUS;
                    }
                    logger.info("Stopping mldb due to timeout of " + timeout);
                    int cnt = 0;
                    while (true) {
                        if (monitor.isCanceled()) {
                            return Status.OK_STATUS;
                        }
                        mainThread.interrupt();
                        try {
                            // additional: give main thread some time (10ms) to take over the interrupt flag
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {
                            logger.log(Level.WARNING, "ignoring interrupted exception", e);
                        }
                        if (cnt == 100 && proc.isAlive()) {
                            logger.info("Killing mldb forcefully due to timeout");
                            killedInTimeoutHandler = true;
                            proc.destroyForcibly();
                            return Status.OK_STATUS;
                        }
                        ++cnt;
                    }
                }
            };
            // A system job is hidden from the progress UI.
            timeoutJob.setSystem(true);
            timeoutJob.schedule(timeout.toMillis());
        }
    }


    private void mldbStopped() {
        if (timeoutJob != null) {
            logger.fine("mldbStopped.cancel");
            timeoutJob.cancel();
            timeoutJob = null;
            // Clear an interrupt flag that the timeout job may have set on this thread
            Thread.interrupted();
        }
        else {
            logger.fine("mldbStopped with no timeout job");
        }
    }

    /**
     * Reads only the char data currently available. Use this when mldb was killed due to a timeout.
     */
    protected static String readAvailable(Reader source) {
        StringBuilder full = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            while (source.ready()) {
                int readCount = source.read(buffer);
                if (readCount > 0) {
                    full.append(buffer, 0, readCount);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Ignoring unexpected exception while reading availalbe data", e);
        }
        return full.toString();
    }

    /**
     * Reads the char data from source until eof is returned. Use this when mldb has finished by itself.
     */
    protected static String readAll(Reader source) {
        StringBuilder full = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            while (true) {
                int readCount = source.read(buffer);
                if (readCount == -1) {
                    break;
                }
                if (readCount > 0) {
                    full.append(buffer, 0, readCount);
                }
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "Ignoring unexpected exception while reading data into string", e);
        }
        return full.toString();
    }

    /**
     * Reads either only the currently available data or all data until eof.
     */
    protected static String readToString(Reader source, boolean onlyAvailable) {
        if (onlyAvailable) {
            return readAvailable(source);
        }
        return readAll(source);
    }

    /**
     * Builds the argument list.
     * The mldb device selection is omitted if no device serialno is provided.
     *
     * @param arguments the command string
     * @return the list of arguments
     */
    protected List<String> buildArgumentList(File mldbPath, String deviceId, String... arguments) throws CoreException {
        if (mldbPath.toString().isEmpty()) {
            StatusHelpers.fail("no mldb binary");
        }

        List<String> args = new ArrayList<String>();
        args.add(mldbPath.getAbsolutePath());
        if (deviceId != null && !deviceId.isEmpty()) {
            args.add("-s");
            args.add(deviceId);
        }
        args.addAll(Arrays.asList(arguments));
        return args;
    }

    /**
     *  A timeout to kill the mldb process.
     * @param timeout null is interpreted as no timeout, otherwise the time of mldb to run.
     */
    public void setTimeout(Duration timeout) {
        if (timeout != null && timeout.isNegative()) {
            throw new IllegalArgumentException("negative timeout");
        }
        this.timeout = timeout;
    }


    /**
     * Accepts one data line after the start-server comments; the stored line is not trimmed.
     * Further blank lines are allowed, any other line goes to StatusHelpers.fail.
     */
    static class ReadSingleLine {
        String line;

        void handleOutput(BufferedReader stdout) throws CoreException, IOException {
            skipStartServerComments(stdout);
            line = stdout.readLine();
            logger.log(Level.FINEST, "stdoutline", line);
            if (line == null) {
                StatusHelpers.fail("No output received");
                return;
            }
            while (true) {
                String secondLine = stdout.readLine();
                logger.log(Level.FINEST, "stdoutline", secondLine);
                if (secondLine == null) {
                    return;
                }
                if (secondLine.trim().isEmpty()) {
                    continue;
                }
                StatusHelpers.fail("Unexpected output: " + secondLine);
            }
        }
    }


}
