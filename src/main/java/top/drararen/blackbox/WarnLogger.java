package top.drararen.blackbox;

import top.drararen.blackbox.utils.Slog;

/**
 * Helper class for logging warnings
 */
public abstract class WarnLogger {
    /**
     * Log a warning message followed by the exception's message
     * 
     * @param e Exception to log
     * @param errorMessage StringBuilder with warning message
     * @param tag Log tag
     */
    public static void logWarning(Exception e, StringBuilder errorMessage, String tag) {
        // Appends to the caller's builder, so reusing it repeats earlier text. A null message
        // appends "null".
        Slog.w(tag, errorMessage.append(e.getMessage()).toString());
    }
}
