/*
 * Immutable pair of a string key and a string value, set by the constructor.
 */
package api.model;

public class KeyValue {
    private String key;
    private String value;

    public KeyValue(String k, String v) {
        key = k;
        value = v;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
