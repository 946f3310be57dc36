package app.state;

/** The saved state with no parent: BaseSavedState.EMPTY_STATE. */
public final class EmptyState extends BaseSavedState {
    EmptyState() {
        super();
    }
}
