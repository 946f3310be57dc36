package app.result;

/** Lazy's marker for a value that is not computed yet. */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
