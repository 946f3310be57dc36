package g2;

/** An initializer: computes a value. */
public interface a_2 {
    Object c();
}
