/*
 * Generic interface, contravariant in P1 and covariant in R, that adds nothing to kotlin.a_2<R>.
 */
package kotlin.d.a

public interface b_2<in P1, out R> : kotlin.a_2<R>
