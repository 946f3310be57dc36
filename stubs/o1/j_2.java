/*
 * Stand-in for the Flutter engine's method channel reply (the engine is a host that does not run
 * here): whoever plays the Dart side implements it.
 */
package o1;

public interface j_2 {
    /** Success, with the result. */
    void a(Object result);

    /** The method is not implemented. */
    void b();
}
