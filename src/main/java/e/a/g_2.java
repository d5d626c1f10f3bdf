/*
 * Empty generic interface with Upstream and Downstream type parameters and no methods.
 */
package e.a;

public interface g_2<Upstream, Downstream> {
}
