/*
 * Immutable pair of two strings, first and second, set by the constructor.
 */
package api.model;

public class NamePair {
    private String first;
    private String second;

    public NamePair(String n1, String n2) {
        first = n1;
        second = n2;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
