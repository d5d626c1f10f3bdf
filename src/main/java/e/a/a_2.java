/*
 * Builds an instance of this abstract type from a given Throwable via a static factory.
 */
package e.a;

public abstract class a_2 implements b_2 {

    public static a_2 a(Throwable error) {
        e.a.s.b.b_2.a(error, "error is null");
        return e.a.v.a_2.a(new e.a.s.e.a.a_2(error));
    }

}
