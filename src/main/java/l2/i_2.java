package l2;

/** String checks. */
public final class i_2 {
    private i_2() {
    }

    /** True for an empty or whitespace-only string. */
    public static boolean c0(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
