/*
 * Tests the result helpers: Lazy runs its initializer on the first getValue and keeps the outcome,
 * while Pair and Failure define equality and hash codes by what they hold.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ResultTest {

    @Test
    public void lazyComputesOnceKeepsNullAndDoesNotForceInToString() {
        int[] calls = {0};
        Lazy lazy = new Lazy(() -> {
            calls[0]++;
            return null;
        });
        // toString reports the uninitialized state without running the initializer, so calls is
        // still 0.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, calls[0]);
        assertNull(lazy.getValue());
        // A null result still counts as computed: the second getValue does not call the
        // initializer again.
        assertNull(lazy.getValue());
        assertEquals(1, calls[0]);
        assertEquals("null", lazy.toString());
    }

    @Test
    public void lazyRetriesAfterItsInitializerThrows() {
        int[] calls = {0};
        Lazy lazy = new Lazy(() -> {
            if (++calls[0] == 1) {
                throw new IllegalStateException("first");
            }
            return "value";
        });
        // A throwing initializer leaves the value uncomputed, so the next call runs it again and
        // the third call uses the kept value.
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertEquals("value", lazy.getValue());
        assertEquals("value", lazy.getValue());
        assertEquals(2, calls[0]);
    }

    @Test
    public void pairComparesBothSidesAndHashesNullAsZero() {
        assertEquals(new Pair("a", null), new Pair("a", null));
        assertNotEquals(new Pair("a", 1), new Pair("a", 2));
        assertNotEquals(new Pair("a", 1), new Pair("b", 1));
        assertNotEquals(new Pair("a", 1), "a");
        // The hash is first's hash times 31 plus second's hash, with null counted as 0: "a" hashes
        // to 97, so 97 * 31 + 0 = 3007.
        assertEquals(3007, new Pair("a", null).hashCode());
        assertEquals(97 * 31 + 98, new Pair("a", "b").hashCode());
    }

    @Test
    public void failureComparesAndHashesItsException() {
        IllegalStateException e = new IllegalStateException("x");
        assertEquals(new Failure(e), new Failure(e));
        // An equal message is not enough: two distinct exceptions make unequal Failures.
        assertNotEquals(new Failure(e), new Failure(new IllegalStateException("x")));
        assertNotEquals(new Failure(e), e);
        assertEquals(e.hashCode(), new Failure(e).hashCode());
    }
}
