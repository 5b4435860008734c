/*
 * A named, typed category that groups a list of prop items.
 */
package rc.letshow.api.model.gift;

import java.util.ArrayList;
import java.util.List;

public class ClassifiedInfo {

	public Integer type;
	public String name;
	public List<PropItemInfo> list = new ArrayList<>();

}
