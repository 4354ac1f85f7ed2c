/*
 * Tests whether an integer id satisfies some condition.
 */
package unnamed;

public interface IdMatcher {
    boolean matches(int myId);
}
