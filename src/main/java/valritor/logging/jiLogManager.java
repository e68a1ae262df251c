package valritor.logging;

import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Holds the trace flags and routes log output either to registered
 * jiLogWriters or to the console.
 */
public class jiLogManager {
    /**
     * Logging datestamp format.
     */
    private static LoggingDateFormat dateFormat;

    public static final int TRACE_FOCUS = 0;
    public static final int TRACE_QUICK = 1;
    public static final int TRACE_SHUTDOWN_DIALOG = 2;
    public static final int TRACE_BURN = 3;
    public static final int TRACE_APPLET_LIFECYCLE = 4;
    public static final int TRACE_EXCEPTION = 5;
    public static final int TRACE_ANNOTATION_MANAGEMENT = 6;
    public static final int TRACE_PERFORMANCE = 7;
    public static final int TRACE_SCROLLBAR = 8;
    public static final int TRACE_EXTENDED_CACHE = 9;
    public static final int TRACE_LOAD = 10;
    public static final int TRACE = 11;
    public static final int TRACE_ANNOT = 12;
    public static final int TRACE_PDF_COMMANDS = 13;
    public static final int TRACE_HTML = 14;
    public static final int TRACE_SEARCH = 15;
    public static final int TRACE_SEARCH_RESULTS = 16;
    public static final int TRACE_FILTER_PDF_FILETEST = 17;
    public static final int TRACE_DECOMP = 18;
    public static final int TRACE_SOURCE = 19;
    public static final int TRACE_DISABLEDDIALOGS = 20;
    public static final int TRACE_CACHE = 21;
    public static final int TRACE_FILE = 22;
    public static final int TRACE_RENDER = 23;
    public static final int TRACE_NET = 24;
    public static final int TRACE_PREFETCH = 25;
    public static final int TRACE_PAINT = 26;
    public static final int TRACE_IMAGE_ADJUSTMENT = 27;
    public static final int TRACE_FN_SECURITY = 28;
    public static final int TRACE_DIR = 29;
    public static final int TRACE_FILTER = 30;
    public static final int TRACE_JAVASCRIPT = 31;
    public static final int TRACE_KEYS = 32;
    public static final int TRACE_SYNCHRONIZED = 33;
    public static final int TRACE_PRO = 34;
    public static final int TRACE_PRINT = 35;
    public static final int TRACE_STREAMER = 36;
    public static final int TRACE_REP = 37;
    public static final int TRACE_CLOSE = 38;
    public static final int TRACE_TIME = 39;
    public static final int TRACE_OFFICE = 40;
    public static final int TRACE_NATIVE = 41;
    public static final int TRACE_SERVER_RESPONSE = 42;
    public static final int TRACE_SERVER_EVENTS = 43;
    public static final int TRACE_PA_DEBUG = 44;
    public static final int TRACE_ACTION = 45;
    public static final int TRACE_ZIPHEADERS = 46;
    public static final int TRACE_CLASSLOADER = 47;
    /**
     * Must stay equal to the highest trace id, because the flag array is sized TRACE_COUNTER + 1
     * and every range check compares against it. A new level needs a new id, a raise here and a
     * case in getTraceName.
     */
    public static final int TRACE_COUNTER = 47;

    /**
     * which trace levels are currently enabled
     */
    public static boolean[] trace = new boolean[TRACE_COUNTER + 1];

    /**
     * Lock trace options.
     */
    public static boolean blockTrace = false;

    /**
     * A logging flag to show finalize tracing.
     */
    public static boolean booShowTraceFinalize = false;

    /**
     * A logging flag to turn on applet method logging.
     */
    public static boolean showAppletMethods = false;

    /**
     * A logging flag to show the applet's close()
     */
    public static boolean showClose = false;

    /**
     * A logging flag to write out applet synchronization messages.
     */
    public static boolean showAppletSynchronize = false;

    /**
     * A logging flag to show when the applet session is started up.
     */
    public static final boolean showStart = false;

    /**
     * A logging flag to monitor wait loops.
     */
    public static boolean monitorWaitLoops = false;

    // Whether at least one trace level is enabled.
    private static boolean traceEnabled = false;

    /**
     * When we last logged something - used to work out time deltas.
     */
    private static long lastLogTime = 0;

    /**
     * When we started tracing.
     */
    private static long startTime = 0;

    /**
     * Applet start time; cleared along with the other log times.
     */
    private static long appletStartTime = 0;

    /**
     * Last applet log time; cleared along with the other log times.
     */
    private static long lastAppletTime = 0;

    /**
     * A flag for writing log messages to a file.
     */
    public static boolean logToFile = false;

    /**
     * No log priority is specified (applies to legacy calls).
     */
    public static final int PRIORITY_NONE = -1;

    /**
     * Provides low indication of importance for log priority to
     * the message's processor.
     */
    public static final int PRIORITY_LOW = 0;

    /**
     * Provides medium indication of importance for log priority to
     * the message's processor.
     */
    public static final int PRIORITY_MEDIUM = 1;

    /**
     * Provides high indication of importance for log priority to
     * the message's processor.
     */
    public static final int PRIORITY_HIGH = 2;

    /**
     * Provides critical indication of importance for log priority to
     * the message's processor.  A critical message is more important
     * than high.
     */
    public static final int PRIORITY_CRITICAL = 3;

    /**
     * Flag to indicate that terminal message logging to "System.out"
     * should be supressed.  jiLogWriters can still continue to log
     * their message information.  If consoleSuppressed is "true",
     * messages will not be written to "System.out".
     */
    private static boolean consoleSuppressed = false;

    /**
     * Flag to indicate that jiLogWriters are in use.
     */
    private static boolean hasLogWriters = false;

    /**
     * The hashtable of currently registered jiLogWriters.
     */
    private static Hashtable logWriters;

    /**
     * Return a hashtable containing the jiLogWriters.
     * @return a hashtable containing the currently defined
     * jiLogWriters.
     */
    private synchronized static Hashtable getLogWriters() {
        // Created on demand; setLogWriter discards it again once it empties.
        if (logWriters == null) {
            logWriters = new Hashtable();
        }
        return logWriters;
    }

    /**
     * Indicate whether the jiLogWriter Hashtable is null.
     * @return  'true' if the jiLogWriter Hashtable is null.
     */
    private synchronized static boolean isWriterTableNull() {
        return (logWriters == null);
    }

    /**
     * Register a jiLogWriter for a specific identifier, replacing any
     * writer already registered for it.  A null writer removes the
     * registration.
     * @param aLogIdentifier - the identifier for the log group
     * for that jiLogWriter.
     * @param aLogWriter - the jiLogWriter associated with the logID
     * for the log.
     */
    public synchronized static void setLogWriter(final String aLogIdentifier,
                                                 final jiLogWriter aLogWriter) {
        // Hashtable rejects null keys, so a null identifier is ignored rather than registered.
        if (aLogIdentifier == null) {
            return;
        }
        if (aLogWriter != null) {
            if (hasLogWriters == false) {
                hasLogWriters = true;
            }
            getLogWriters().put(aLogIdentifier, aLogWriter);
        } else if (isWriterTableNull() == false) {
            getLogWriters().remove(aLogIdentifier);
            // Dropping the emptied table and clearing hasLogWriters puts logText back on the
            // direct console path.
            if (getLogWriters().isEmpty()) {
                hasLogWriters = false;
                logWriters = null;
            }
        } else {
            // Removing from a table that was never created only resets the flag.
            hasLogWriters = false;
        }
    }

    /**
     * Retrieve the jiLogWriter for a specified logID.
     * @param aLogIdentifier - the unique identifier for the log whose
     * jiLogWriter is being retrieved.
     * @return the jiLogWriter associated with the specified
     * identifier.
     */
    private static jiLogWriter getLogWriter(final String aLogIdentifier) {
        if (aLogIdentifier == null) {
            return null;
        }
        // Return log writer for the log identifier - may be null
        // if no jiLogWriter is specified for the log group.
        return (jiLogWriter) getLogWriters().get(aLogIdentifier);
    }

    /**
     * Retrieve the priority string for a specific integer priority.
     * @param aPriority - the priority for the message as
     * defined by the PRIORITY constants.
     * @param aGetSpaceFlag - if true, " : " is appended to a non-empty
     * priority string.
     * @return the string representation of the given priority
     */
    public static String getPriorityString(final int aPriority,
                                           final boolean aGetSpaceFlag) {

        String priorityString = null;

        switch (aPriority) {
            case PRIORITY_LOW:
                priorityString = "LOW";
                break;
            case PRIORITY_MEDIUM:
                priorityString = "MEDIUM";
                break;
            case PRIORITY_HIGH:
                priorityString = "HIGH";
                break;
            case PRIORITY_CRITICAL:
                priorityString = "CRITICAL";
                break;
            // PRIORITY_NONE and any other unlisted value map to an empty string.
            default:
                priorityString = "";
        }

        // The separator is added only to a real label. For example, PRIORITY_HIGH gives "HIGH : "
        // while PRIORITY_NONE stays empty, so legacy messages carry no priority label.
        if (aGetSpaceFlag == true && priorityString.length() > 0) {
            priorityString = priorityString + " : ";
        }

        return priorityString;
    }

    /**
     * This method sets "System.err" and "System.out" to their current
     * streams.
     */
    public static void resetRedirectToConsole() {
        System.setErr(System.err);
        System.setOut(System.out);
    }

    /**
     * Display the passed in values (our version of System.out).
     * @param logId - the unique identifier for the log set.
     * @param aStringToWrite - the text to write to the log.
     * @param aPriority - the priority of the message as defined
     * for PRIORITY_MEDIUM above.
     */
    public final static void logText(final String logId,
                                           final String aStringToWrite,
                                           final int aPriority) {
        final String formattedText = formatMessage(logId, aStringToWrite, aPriority);

        // With no writers registered, the table lookup is skipped and the message goes straight to
        // the console. A writer registered for one identifier does not capture messages logged
        // under others.
        if (hasLogWriters == false) {
            printToConsole(formattedText);
        } else {
            jiLogWriter logWriter1 = getLogWriter(logId);
            if (logWriter1 == null) {
                printToConsole(formattedText);
            } else {
                // Ask the jiLogWriter which form of the message it wants.
                if (logWriter1.createFormattedMessage() == true) {
                    // A writer answering true gets only the identifier and text, without thread,
                    // date, timings or priority. formatMessage has still run and moved the delta
                    // clock.
                    logWriter1.logText(logId + "> " + aStringToWrite);
                }
                else {
                    logWriter1.logText(formattedText);
                }
            }
        }
    }

    /**
     * Write the message to "System.out" if writing to that location
     * has not been stopped.
     * @param aString - the message text to be written.
     */
    private static void printToConsole(final String aString) {
        if (consoleSuppressed == false) {
            System.out.println(aString);
        }
    }

    public final static void logAnnotText(final String aID,
                                          final String aText) {
        if (isTrace(TRACE_ANNOT) == true) {
            logText(aID, aText);
        }
    }

    public final static void logJavascriptText(final String aID,
                                               final String aText) {
        if (isTrace(TRACE_JAVASCRIPT) == true) {
            logText(aID, aText);
        }
    }

    public final static void logFilterText(final String aID,
                                           final String aText) {
        if (isTrace(TRACE_FILTER) == true) {
            logText(aID, aText);
        }
    }

    public final static void logText(final String aID,
                                     final String aText) {

        logText(aID, aText, PRIORITY_NONE);
    }

    public final static void logTime(final String aID,
                                     final String aText) {
        // Not gated by any trace level, unlike the other helpers here.
        logText(aID, aText, PRIORITY_NONE);
    }

    public final static void logTraceStackTrace(final String aLogId, final Throwable aThrowable) {
        // Routed the same way as logText, but the trace is not formatted and does not move the
        // timing clocks.
        if (hasLogWriters == false) {
            printConsoleStackTrace(aThrowable);
        } else {
            jiLogWriter logWriter = getLogWriter(aLogId);
            if (logWriter == null) {
                printConsoleStackTrace(aThrowable);
            } else {
                logWriter.logStackTrace(aThrowable);
            }
        }
    }

    private static void printConsoleStackTrace(final Throwable aThrowable) {
        if (consoleSuppressed == false) {
            // printStackTrace writes to System.err, yet it is still governed by the console
            // suppression flag.
            aThrowable.printStackTrace();
        }
    }

    public final static void logTraceText(final String aID,
                                          final String aText) {

        if (isTrace(TRACE) == true) {
            logText(aID, aText, PRIORITY_NONE);
        }
    }

    public final static void logTraceText(final String aID,
                                          final String aText,
                                          final int aPriority) {

        if (isTrace(TRACE) == true) {
            logText(aID, aText, aPriority);
        }
    }

    /**
     * Reset the various timing variables involved in
     * outputting log messages.
     */
    public final static void resetLogTimes(final String logId) {
        // Clearing lastLogTime makes the next formatMessage restart both clocks. The notice below
        // is logged after the reset, so it reads 000000000/000000000.
        jiLogManager.appletStartTime = 0;
        jiLogManager.lastAppletTime = 0;
        jiLogManager.lastLogTime = 0;
        jiLogManager.startTime = 0;

        if (isTrace(TRACE_NET) == true || isTrace(TRACE) == true) {
            jiLogManager.logText(logId, "Start of applet session: Log times cleared.", PRIORITY_NONE);
        }
    }

    /**
     * Format the Log Message
     * @param logId - the unique identifier for the log set.
     * @param aMessage - the text to write to the log.
     * @param aPriority - the priority of the message as defined
     * for PRIORITY_MEDIUM above.
     * @return formatted string
     */
    private final static String formatMessage(final String logId, final String aMessage, final int aPriority) {
        // A zero lastLogTime marks the first message since class load or since resetLogTimes. Both
        // clocks restart here, so that message shows 000000000/000000000.
        if (lastLogTime <= 0) {
            jiLogManager.lastLogTime = System.currentTimeMillis();
            jiLogManager.startTime = System.currentTimeMillis();
        }

        // Start time is message time minus when started up.
        // Delta time is this message time minus last message.
        String startTime = "000000000" + (System.currentTimeMillis() - jiLogManager.startTime);
        // Both values are zero-padded to nine digits by keeping the last nine characters, e.g.
        // 1234 ms becomes "000001234". A span above 999999999 ms keeps only its lowest nine
        // digits.
        String deltaTime = "000000000" + (System.currentTimeMillis() - jiLogManager.lastLogTime);

        // Updated on every logText call, including those whose writer ignores the formatted text.
        // The delta therefore always counts from the previous message to any destination.
        jiLogManager.lastLogTime = System.currentTimeMillis();

        String priorityString = getPriorityString(aPriority, true);

        final String aStringToWrite = logId + "> " +
                                      Thread.currentThread().getName() +
                                      " " +
                                      formatCurrentDate() +
                                      " (" +
                                      startTime.substring(startTime.length() - 9, startTime.length()) +
                                      "/" +
                                      deltaTime.substring(deltaTime.length() - 9, deltaTime.length()) +
                                      "): " +
                                      priorityString +
                                      aMessage;

        return aStringToWrite;
    }

    /**
     * Enables or disables the given trace level
     *
     * @param traceLevel the trace level
     * @param value      a boolean which enables or disables the trace level specified
     */
    public final static void setTrace(final int traceLevel, final boolean value) {
        if (value == true) {
            enableTrace(traceLevel);
        } else {
            disableTrace(traceLevel);
        }
    }

    /**
     * Enables a specific trace.
     *
     * @param traceLevel the Trace to enable.
     */
    private static void enableTrace(final int traceLevel) {
        // Levels above TRACE_COUNTER are ignored. A negative level is not checked here and throws
        // from the array store.
        if (trace == null || traceLevel > jiLogManager.TRACE_COUNTER) {
            return;
        }

        trace[traceLevel] = true;
        traceEnabled = true;

    }

    /**
     * Disables a specific trace.
     *
     * @param traceLevel the Trace to disable.
     */
    private static void disableTrace(final int traceLevel) {
        // With no flag array nothing can be on, so only the summary flag is reset.
        if (trace == null) {
            traceEnabled = false;
            return;
        }

        if (traceLevel <= jiLogManager.TRACE_COUNTER) {
            trace[traceLevel] = false;
        }

        // The rescan runs only when something was on, so traceEnabled drops to false as soon as
        // the last level is switched off.
        if (traceEnabled) {
            boolean isCompletelyDisabled = true;

            for (int i = 0; i <= TRACE_COUNTER; i++) {
                if (trace[i] == true) {
                    isCompletelyDisabled = false;
                    break;
                }
            }

            if (isCompletelyDisabled) {
                traceEnabled = false;
            }

            return;
        }
    }

    /**
     * Answer with the state of a given trace level
     *
     * @param traceLevel the trace to check
     * @return true if the trace is enabled, false otherwise.
     */
    public final static boolean isTrace(final int traceLevel) {
        // Fast exit for the common case. traceEnabled is kept in step only by setTrace and
        // clearAllTrace, so a flag written straight into the public array is not seen while
        // traceEnabled is false.
        if (!traceEnabled) {
            return false;
        }

        if (trace == null) {
            traceEnabled = false;
            return false;
        }

        // Levels above TRACE_COUNTER read as off. Callers must pass a level of zero or more: once
        // any level is on, a negative one reaches the array and throws
        // ArrayIndexOutOfBoundsException.
        if (traceLevel <= jiLogManager.TRACE_COUNTER) {
            return jiLogManager.trace[traceLevel];
        } else {
            return false;
        }
    }

    /**
     * Get list of trace values in a String.
     *
     * @return a String showing the trace values.
     */
    public final static String getTraceValues() {
        StringBuffer theTraceValues = new StringBuffer();
        if (trace == null) {
            return theTraceValues.toString();
        }
        // Run through the trace state information and create the string.
        for (int i = 0; i < trace.length; i++) {
            // Produces one "name = true" line per enabled level, and an empty string when none is
            // on. dumpTraceValues relies on the newline separators.
            if (isTrace(i) == true) {
                theTraceValues.append(getTraceName(i));
                theTraceValues.append(" = true\n");
            }
        }
        return theTraceValues.toString();
    }

    public final static String traceFriendlyName(final int traceId) {
        return getTraceName(traceId);
    }


    /**
     * Get a trace name based on a given number
     *
     * @param traceId the trace to get the name for.
     */
    private final static String getTraceName(final int traceId) {

        String value = null;

        switch (traceId) {
            case TRACE_FOCUS:
                value = "traceFocus";
                break;
            case TRACE_QUICK:
                value = "traceQuick";
                break;
            case TRACE_SHUTDOWN_DIALOG:
                value = "traceShutdownDialog";
                break;
            case TRACE_BURN:
                value = "traceBurn";
                break;
            case TRACE_APPLET_LIFECYCLE:
                value = "traceAppletLifeCycle";
                break;
            case TRACE_EXCEPTION:
                value = "traceException";
                break;
            case TRACE_ANNOTATION_MANAGEMENT:
                value = "traceAnnotationManagement";
                break;
            case TRACE_PERFORMANCE:
                value = "tracePerformance";
                break;
            case TRACE_SCROLLBAR:
                value = "traceScrollbar";
                break;
            case TRACE_EXTENDED_CACHE:
                value = "traceExtendedCache";
                break;
            case TRACE_LOAD:
                value = "traceLoad";
                break;
            case TRACE:
                value = "trace";
                break;
            case TRACE_ANNOT:
                value = "traceAnnotation";
                break;
            case TRACE_PDF_COMMANDS:
                value = "tracePDFCommands";
                break;
            case TRACE_HTML:
                value = "traceHTML";
                break;
            case TRACE_SEARCH:
                value = "traceSearch";
                break;
            case TRACE_SEARCH_RESULTS:
                value = "traceSearchResults";
                break;
            case TRACE_FILTER_PDF_FILETEST:
                value = "traceFilterPDFFileTest";
                break;
            case TRACE_DECOMP:
                value = "traceDecomp";
                break;
            case TRACE_SOURCE:
                value = "traceSource";
                break;
            case TRACE_DISABLEDDIALOGS:
                value = "traceDisabledDialogs";
                break;
            case TRACE_CACHE:
                value = "traceCache";
                break;
            case TRACE_FILE:
                value = "traceFile";
                break;
            case TRACE_RENDER:
                value = "traceRender";
                break;
            case TRACE_NET:
                value = "traceNet";
                break;
            case TRACE_PREFETCH:
                value = "tracePrefetch";
                break;
            case TRACE_PAINT:
                value = "tracePaint";
                break;
            case TRACE_IMAGE_ADJUSTMENT:
                value = "traceImageAdjustment";
                break;
            case TRACE_FN_SECURITY:
                value = "traceFNSecurity";
                break;
            case TRACE_DIR:
                value = "traceDir";
                break;
            case TRACE_FILTER:
                value = "traceFilter";
                break;
            case TRACE_JAVASCRIPT:
                value = "traceJavascript";
                break;
            case TRACE_KEYS:
                value = "traceKeys";
                break;
            case TRACE_SYNCHRONIZED:
                value = "traceSynchronized";
                break;
            case TRACE_PRO:
                value = "tracePro";
                break;
            case TRACE_PRINT:
                value = "tracePrint";
                break;
            case TRACE_STREAMER:
                value = "traceStreamer";
                break;
            case TRACE_REP:
                value = "traceRep";
                break;
            case TRACE_CLOSE:
                value = "traceClose";
                break;
            case TRACE_TIME:
                value = "traceTime";
                break;
            case TRACE_OFFICE:
                value = "traceOffice";
                break;
            case TRACE_NATIVE:
                value = "traceNative";
                break;
            case TRACE_SERVER_RESPONSE:
                value = "traceServerResponse";
                break;
            case TRACE_SERVER_EVENTS:
                value = "traceServerEvents";
                break;
            case TRACE_PA_DEBUG:
                value = "printAcceleratorDebug";
                break;
            case TRACE_ACTION:
                value = "traceAction";
                break;
            case TRACE_ZIPHEADERS:
                value = "traceZipheaders";
                break;
            case TRACE_CLASSLOADER:
                value = "traceClassloader";
                break;
        }

        // Null for ids outside 0 to TRACE_COUNTER.
        return value;
    }

    /**
     * Create a string from the currentDate
     *
     * @return string version of the current date.
     */
    private final static String formatCurrentDate() {

        // Create a date object.
        Date date = new Date();

        // The formatter is created on first use and kept for every later message.
        if (jiLogManager.dateFormat == null) {
            // Create the date formatter for the date by passing the
            // pattern to the date format factory.
            jiLogManager.dateFormat = LoggingDateFormatFactory.get("d MMM yyyy, kk:mm:ss, z");
        }

        return jiLogManager.dateFormat.format(date);
    }

    /**
     * Log the stack trace of the given exception if stack tracing is enabled.
     *
     * @param aThrowable The exception in question that we are trying to print the stack trace for.
     */
    public final static void handleException(final String aID, final Throwable aThrowable) {
        // Logs only when TRACE, TRACE_EXCEPTION or TRACE_APPLET_LIFECYCLE is on. A null throwable
        // is dropped.
        if (isStackTrace() == true && aThrowable != null) {
            logTraceStackTrace(aID, aThrowable);
        }
    }

    /**
     * Display the trace options methods to the out stream.
     */
    public final static void logTraceOptions(final String aID) {
        dumpTraceValues(aID, null);
    }

    /**
     * Display the trace options either to the given logger or to the
     * log for the given identifier.
     *
     * @param aLogIdentifier - the log identifier used when no logger is given.
     * @param aLogger - the logger the messages should go to, or null.
     */
    private final static void dumpTraceValues(final String aLogIdentifier,
                                              final jiLoggingLogger aLogger) {
        // With neither a logger nor an identifier there is nowhere to write, so nothing is
        // computed.
        if (aLogIdentifier == null && aLogger == null) {
            return;
        }
        String traceValues = jiLogManager.getTraceValues();
        if (traceValues == null || traceValues.length() == 0) {
            logMessage("Trace Values: NONE", aLogIdentifier, aLogger);
        } else {
            logMessage("Trace Values:", aLogIdentifier, aLogger);
            // Splits the lines built by getTraceValues and indents each by four spaces.
            StringTokenizer st = new StringTokenizer(traceValues, "\n");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                logMessage("    " + token, aLogIdentifier, aLogger);
            }
        }
    }

    /**
     * This method determines the current state of the stackTrace.
     * If it is true, then at least one of the stackTrace codes is on.
     * If this method returns false, then all of the stackTrace codes
     * are off.
     *
     * @return - boolean indicating whether or not a stack trace has been set.
     * It returns true if a stack trace has been set, false otherwise.
     */
    public final static boolean isStackTrace() {
        // Check to see if the one used set has been set.
        boolean isStack = isTrace(TRACE)
                || isTrace(TRACE_EXCEPTION)
                || isTrace(TRACE_APPLET_LIFECYCLE);

        return isStack;
    }

    /**
     * Initialise the trace values.
     *
     * @param parameterProvider object which supplies the trace parameters.
     */
    public static void initTrace(final String logId,
                                 final jiTraceParameterProvider parameterProvider) {

        initTraceWith(logId, parameterProvider, null);
    }

    /**
     * Initialise the trace values.
     *
     * @param parameterProvider object which supplies the trace parameters.
     */
    public static void initTrace(final jiTraceParameterProvider parameterProvider,
                                 final jiLoggingLogger aLogger) {

        initTraceWith(null, parameterProvider, aLogger);
    }

    /**
     * This method turns trace on and off.
     *
     * @param parameterProvider object which supplies the trace parameters.
     */
    private static void initTraceWith(final String logId,
                                      final jiTraceParameterProvider parameterProvider,
                                      final jiLoggingLogger aLogger) {

        // Starts at 1, so TRACE_FOCUS is never read from the parameters. The names from
        // getTraceName are the parameter keys, so renaming one changes which parameter controls
        // that level.
        for (int i = 1; i <= TRACE_COUNTER; i++) {
            loadTraceParameter(i, getTraceName(i), parameterProvider);
        }

        // Second names for two levels, read after the main ones. Since loadTraceParameter skips
        // levels already on, either name can turn the level on, but neither can turn off what the
        // other turned on.
        loadTraceParameter(TRACE_ANNOT, "annotationTrace", parameterProvider);
        loadTraceParameter(TRACE_REP, "traceRepository", parameterProvider);

        // Lists the levels only when loading left at least one of them on.
        if (jiLogManager.traceEnabled) {
            dumpTraceValues(logId, aLogger); // Only display the trace values if they're enabled.
        }
    }

    /**
     * Deal with the given log message - either passing it to the given
     * logger or writing it to the log for the identifier.
     *
     * @param aMessage - the message to be logged.
     * @param aLogIdentifier - this is the log identifier for the log
     * set being used; only used when no logger is given.
     * @param aLogger - the logger to write the message to, or null.
     */
    private final static void logMessage(final String aMessage,
                                         final String aLogIdentifier,
                                         final jiLoggingLogger aLogger) {
        // A given logger always takes precedence over the identifier. With neither, the message is
        // dropped.
        if (aLogger == null) {
            if (aLogIdentifier != null) {
                jiLogManager.logText(aLogIdentifier, aMessage);
            }
        } else {
            aLogger.log(aMessage);
        }
    }

    /**
     * Set a trace level from its parameter, unless the level is already on.
     *
     * @param traceInteger      the ID of the trace level
     * @param traceString       the trace name.
     * @param parameterProvider this is the data source indicating trace has been defined.
     */
    private final static void loadTraceParameter(final int traceInteger,
                                                 final String traceString,
                                                 final jiTraceParameterProvider parameterProvider) {
        try {
            // Default trace to be off.
            String value = parameterProvider.getParameterWithDefault(traceString, null);
            // Only levels that are currently off are touched, so parameters never switch a level
            // off. An unrecognised value parses as false and leaves the level off.
            if (isEmptyString(value) == false && isTrace(traceInteger) == false) {
                setTrace(traceInteger, parseBooleanParam(value, false));
            }
        } catch (Exception e) {
            // A failing provider is reported under an empty identifier, and the loop goes on with
            // the next level.
            jiLogManager.logTraceStackTrace("", e);
        }
    }

    /**
     * Convert string parameter into boolean.  If is null or blank pass back a default.
     * "true" and "false" are recognised regardless of case.
     *
     * @param parameter the parameters to examine.
     * @param defaultValue the default value to use if the parameter isn't set.
     * @return the parsed value, otherwise the default value.
     */
    private final static boolean parseBooleanParam(final String parameter,
                                                   final boolean defaultValue) {
        if (parameter == null) {
            return defaultValue;
        }

        if (parameter.equals("")) {
            return defaultValue;
        }

        // Matches "true" and "false" in any case, e.g. "TRUE" or "False". Everything else,
        // including "yes" or "1", gives the default.
        if (parameter.toLowerCase().equals("true")) {
            return true;
        }

        if (parameter.toLowerCase().equals("false")) {
            return false;
        }

        return defaultValue;
    }

    private final static boolean isEmptyString(final String s) {
        return (s == null) || (s.length() <= 0);
    }

    /**
     * Clear all traces.
     */
    public static void clearAllTrace() {
        if (trace != null) {
            for (int i = 0; i <= TRACE_COUNTER; i++) {
                trace[i] = false;
            }
        }
        traceEnabled = false;
    }

    /**
     * Answer with the state of any trace.
     *
     * @return true if any trace is enabled, false otherwise.
     */
    public static boolean isTrace() {
        return traceEnabled;
    }

    public final static boolean isTraceException() {
        // True whenever any level is on, not just TRACE_EXCEPTION, since isTrace answers false
        // while traceEnabled is false.
        return traceEnabled || isTrace(TRACE_EXCEPTION);
    }

    public final static boolean isTraceNet() {
        return isTrace(TRACE_NET);
    }

    public final static boolean isTraceTime() {
        return isTrace(TRACE_TIME);
    }

    public final static boolean isTracePaint() {
        return isTrace(TRACE_PAINT);
    }

    public final static boolean isTracePrefetch() {
        return isTrace(TRACE_PREFETCH);
    }

    public final static boolean isTraceFinalize() {
        return booShowTraceFinalize;
    }

    public final static void setTraceFinalize(boolean _in) {
        booShowTraceFinalize = _in;
    }
}
