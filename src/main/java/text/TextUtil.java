package text;

/** Text tests. */
public final class TextUtil {
    private TextUtil() {
    }

    /** True when text holds part. */
    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
