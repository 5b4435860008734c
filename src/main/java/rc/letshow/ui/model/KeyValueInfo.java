/*
 * The key/value entity: one row of a user's
 * KEY_VALUE_INFO_<uid> table (KeyValueInfoDao), as KeyValueManager stores it.
 */
package rc.letshow.ui.model;

public class KeyValueInfo {
    /**
     * key has no setter, so only value can change after construction.
     */
    private String key;
    private String value;

    public KeyValueInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
