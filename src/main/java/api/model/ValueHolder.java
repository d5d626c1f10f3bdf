/*
 * Immutable holder for one string value, set by the constructor.
 */
package api.model;

public class ValueHolder {
    private String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
