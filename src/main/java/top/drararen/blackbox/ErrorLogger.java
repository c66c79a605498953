package top.drararen.blackbox;

import top.drararen.blackbox.utils.Slog;

/**
 * Helper class for logging errors
 */
public abstract class ErrorLogger {
    /**
     * Log an error message followed by the exception's message
     * 
     * @param e Exception to log
     * @param errorMessage StringBuilder with error message
     * @param tag Log tag
     */
    public static void logError(Exception e, StringBuilder errorMessage, String tag) {
        // Appends to the caller's builder, so reusing it repeats earlier text. A null message
        // appends "null".
        Slog.e(tag, errorMessage.append(e.getMessage()).toString());
    }
}
