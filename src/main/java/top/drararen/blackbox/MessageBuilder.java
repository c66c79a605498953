package top.drararen.blackbox;

/**
 * Helper class for building messages via StringBuilder
 */
public abstract class MessageBuilder {
    /**
     * Build a message by concatenating three strings
     * 
     * @param base Base string
     * @param message Text appended to the base
     * @param insertPosition Text appended last
     * @return StringBuilder holding the concatenated message
     */
    public static StringBuilder buildMessage(String base, String message, String insertPosition) {
        // Order is base, message, insertPosition. A null later argument appends "null", while a
        // null base throws.
        return new StringBuilder(base)
            .append(message)
            .append(insertPosition);
    }
}
