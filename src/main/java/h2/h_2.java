package h2;

/** Null-safe equality. */
public final class h_2 {
    private h_2() {
    }

    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
