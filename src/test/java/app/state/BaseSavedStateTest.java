/*
 * Round-trips saved states through a Parcel to check BaseSavedState's rules: a subclass keeps its
 * parent state and its own field, a state with no parent comes back as the shared EMPTY_STATE
 * instance, and a null parent is refused at construction. CounterState plays a view's saved state
 * with one int of its own.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSavedStateTest {

    /** A view's saved state as a subclass keeps it: one value of its own on top of the parent's. */
    public static class CounterState extends BaseSavedState {
        /**
         * readParcelable rebuilds CounterState through this static CREATOR, found from the class
         * name written with the state.
         */
        public static final Parcelable.ClassLoaderCreator<CounterState> CREATOR =
                new Parcelable.ClassLoaderCreator<CounterState>() {
                    @Override
                    public CounterState createFromParcel(Parcel source, ClassLoader loader) {
                        return new CounterState(source, loader);
                    }

                    @Override
                    public CounterState createFromParcel(Parcel source) {
                        return new CounterState(source, null);
                    }

                    @Override
                    public CounterState[] newArray(int size) {
                        return new CounterState[size];
                    }
                };
        final int count;

        CounterState(Parcelable superState, int count) {
            super(superState);
            this.count = count;
        }

        CounterState(Parcel source, ClassLoader loader) {
            // The parent state is read first and count after it, the same order writeToParcel
            // writes them; changing one side alone would misread the parcel.
            super(source, loader);
            count = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(count);
        }
    }

    private static Parcelable roundTrip(Parcelable state) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable stores the class name before the contents, and reading with the
            // test's class loader lets that name resolve to CounterState.
            parcel.writeParcelable(state, 0);
            // Rewinding to 0 is needed before reading back what was just written.
            parcel.setDataPosition(0);
            return parcel.readParcelable(BaseSavedStateTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void subclassWithParentStateRoundTrips() {
        Bundle parent = new Bundle();
        parent.putString("text", "hello");
        CounterState back = (CounterState) roundTrip(new CounterState(parent, 7));
        assertEquals(7, back.count);
        assertEquals("hello", ((Bundle) back.superState).getString("text"));
    }

    @Test
    public void emptyParentComesBackAsEmptyState() {
        // EMPTY_STATE must come back as the same instance, both on its own and as a subclass's
        // parent.
        assertSame(BaseSavedState.EMPTY_STATE, roundTrip(BaseSavedState.EMPTY_STATE));
        CounterState back = (CounterState) roundTrip(new CounterState(BaseSavedState.EMPTY_STATE, 1));
        assertSame(BaseSavedState.EMPTY_STATE, back.superState);
    }

    @Test
    public void nullParentIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new CounterState((Parcelable) null, 0));
        assertEquals("superState must not be null", e.getMessage());
    }
}
