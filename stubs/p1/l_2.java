/*
 * Stand-in for the Flutter engine's method call handler (the engine is a host that does not run
 * here).
 */
package p1;

import c1.b_2;

import o1.j_2;

public interface l_2 {
    void g(b_2 call, j_2 result);
}
