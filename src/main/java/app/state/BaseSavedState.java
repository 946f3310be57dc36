/*
 * Base for saved state that carries a parent's state through a Parcel. EMPTY_STATE marks a missing
 * parent: the constructor stores it as null, and a null read from a parcel becomes EMPTY_STATE, so
 * reading a parcel back never gives a null superState.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import errors.Failures;
import parcelables.StateCreator;

public abstract class BaseSavedState implements Parcelable {
    public static final EmptyState EMPTY_STATE = new EmptyState();
    public static final Parcelable.Creator<BaseSavedState> CREATOR = new StateCreator(1);
    public final Parcelable superState;

    public BaseSavedState(Parcelable superState) {
        if (superState == null) {
            Failures.fail("superState must not be null");
            throw null;
        }
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    public BaseSavedState() {
        this.superState = null;
    }

    public BaseSavedState(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        // A parcel written with superState null reads back as EMPTY_STATE, not null.
        this.superState = superState == null ? EMPTY_STATE : superState;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A missing parent is written as null, which the parcel constructor turns back into
        // EMPTY_STATE.
        out.writeParcelable(this.superState, flags);
    }
}
