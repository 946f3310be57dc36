package parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import app.state.BaseSavedState;

/**
 * Creator picked by kind: 1 reads BaseSavedState.CREATOR's parcels. BaseSavedState is abstract, so
 * only a parcel with no parent state can come back, as EMPTY_STATE.
 */
public final class StateCreator implements Parcelable.ClassLoaderCreator<BaseSavedState> {
    public final int kind;

    public StateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public BaseSavedState createFromParcel(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        if (superState != null) {
            throw new IllegalStateException("superState must be null");
        }
        return BaseSavedState.EMPTY_STATE;
    }

    @Override
    public BaseSavedState createFromParcel(Parcel source) {
        return createFromParcel(source, null);
    }

    @Override
    public BaseSavedState[] newArray(int size) {
        return new BaseSavedState[size];
    }
}
