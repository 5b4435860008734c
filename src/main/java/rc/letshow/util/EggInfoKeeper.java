/*
 * Keeps one process-wide EggInfo built from JSON. updateViaJson replaces it, or clears it on null,
 * and gc calls the held object's gc before dropping it.
 */
package rc.letshow.util;

import org.json.JSONObject;

import rc.letshow.ui.model.EggInfo;

public class EggInfoKeeper {
	public static EggInfoKeeper instance;
	private EggInfo eggInfo;

	public static EggInfoKeeper getInstance() {
		if (EggInfoKeeper.instance == null) {
			synchronized (EggInfoKeeper.class) {
				if (EggInfoKeeper.instance == null) {
					EggInfoKeeper.instance = new EggInfoKeeper();
				}
			}
		}

		return EggInfoKeeper.instance;
	}

	private EggInfoKeeper() {
		super();
	}

	public void gc() {
		if (eggInfo != null) {
			eggInfo.gc();
			eggInfo = null;
		}
	}

	public void updateViaJson(JSONObject json) {
		if (json == null) {
			eggInfo = null;
		} else {
			this.eggInfo = new EggInfo(json);
		}
	}

	public EggInfo getEggInfo() {
		return eggInfo;
	}

}
