/*
 * The local-config entry: one "id,base64"
 * line of the file that LocalConfigData loads and saves.
 */
package rc.letshow.api.model.config;

public class ConfigItemData {
    public int id;
    public String data;

    public ConfigItemData() {
    }

    public ConfigItemData(int id, String data) {
        this.id = id;
        this.data = data;
    }
}
