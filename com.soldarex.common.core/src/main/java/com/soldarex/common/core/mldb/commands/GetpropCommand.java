/*
 * Reads Android-style device properties by running mldb getprop through MldbCommand.runMldb, with
 * a 15 second timeout on each run. getprop asks for one named property and returns the single line
 * captured by ReadSingleLine, trimmed. That helper rejects extra non-blank output. getpropAll runs
 * getprop with no name and parses every "[name]: [value]" line into a map. Each call builds a
 * local command subclass, sets the timeout, starts it, and only then reads the captured result.
 */
package com.soldarex.common.core.mldb.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class GetpropCommand {
    private GetpropCommand() { }
    private static final Logger logger = Logger.getLogger(GetpropCommand.class.getName());

    /**
     * Gets a single property using getprop.
     * @param propertyName The name of the property to get.
     * @return The value read from mldb getprop.
     * @throws CoreException Executing mldb failed.
     */
    public static String getprop(File mldbpath, String deviceId, String propertyName) throws CoreException {
        assert propertyName != null;

        final MldbCommand.ReadSingleLine readLine = new MldbCommand.ReadSingleLine();

        class MldbGetpropCommand extends MldbCommand {
            void start(File mldbpath) throws CoreException {
                // The lambda fills the shared readLine holder, so the value is only available
                // after start returns.
                runMldb(mldbpath, deviceId, new NullProgressMonitor(), (proc, monitor, stdout, stderr) -> readLine.handleOutput(stdout), "getprop", propertyName);
            }
        }

        MldbGetpropCommand cmd = new MldbGetpropCommand();
        cmd.setTimeout(MldbCommand.DEFAULT_MLDB_TIMEOUT);
        cmd.start(mldbpath);
        // Trimming removes whitespace around the value, so an output line "  1 " yields "1".
        return readLine.line.trim();

    }

    public static Map<String, String> getpropAll(File mldbpath, String deviceId) throws CoreException {

        class MldbGetpropAllCommand extends MldbCommand {
            Map<String, String> result = new HashMap<>();

            void start(File mldbpath) throws CoreException {
                runMldb(mldbpath, deviceId, new NullProgressMonitor(), (proc, monitor, stdout, stderr) -> handleOutput(stdout),
                        "getprop");
            }

            /**
             * Called once with the whole stdout stream and runs until end of output.
             */
            private void handleOutput(BufferedReader stdout) throws CoreException, IOException {
                // Note, could be that property value contains the both brakets, so this is a simplified regular expression
                // but should be accurate enough
                Pattern linePattern = Pattern.compile("\\[(.*)\\] *: *\\[(.*)\\]");

                // Drops leading asterisk lines printed when the server starts, so they do not
                // reach the pattern.
                skipStartServerComments(stdout);
                String line;
                do {
                    line = stdout.readLine();
                    logger.log(Level.FINEST, "stdoutline", line);
                    if (line == null) {
                        break;
                    }
                    Matcher matcher = linePattern.matcher(line);
                    if (matcher.matches()) {
                        String propName = matcher.group(1);
                        String propValue = matcher.group(2);
                        // For a repeated name the later value replaces the earlier one, and only a
                        // warning is logged.
                        if (result.containsKey(propName)) {
                            logger.log(Level.WARNING, "property exists repeatedly: " + propName);
                        }
                        result.put(propName, propValue);
                    }
                    else {
                        // Lines that do not match, such as blank lines or continuation lines of
                        // multi-line values, are skipped rather than failing the command.
                        logger.log(Level.WARNING, "ignoring line from mldb getprop: " + line);
                    }
                } while (line != null);
            }
        }

        MldbGetpropAllCommand cmd = new MldbGetpropAllCommand();
        cmd.setTimeout(MldbCommand.DEFAULT_MLDB_TIMEOUT);
        cmd.start(mldbpath);
        return cmd.result;
    }

}
