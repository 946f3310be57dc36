package errors;

/** Raises failures. */
public final class Failures {
    private Failures() {
    }

    /** Throws an IllegalArgumentException with the message. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
