/*
 * Groups the eggs on offer with two refresh settings, refreshDuration and refreshCost, parsed from
 * a JSON object or restored from a Parcel. The eggs list is built from Egg objects and stays null
 * when the source has no eggs array.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EggInfo implements Parcelable {

    private int refreshDuration;
    private int refreshCost;
    private List<Egg> eggs;


    public EggInfo(JSONObject object) {
        if (object == null)
            return;
        refreshDuration = object.optInt("refreshDuration");
        refreshCost = object.optInt("refreshCost");
        // Array entries that are not JSON objects are skipped, so eggs can be shorter than the
        // array; without an eggs array the list stays null.
        JSONArray eggJsonArray = object.optJSONArray("eggs");
        if (eggJsonArray != null) {
            if (eggs == null)
                eggs = new ArrayList<>();
            else
                eggs.clear();
            for (int i = 0; i < eggJsonArray.length(); i++) {
                JSONObject eggJson = eggJsonArray.optJSONObject(i);
                if (eggJson == null)
                    continue;
                eggs.add(new Egg(eggJson));
            }
        }
    }

    /**
     * Empties the list before dropping it, so any caller still holding the list from getEggs sees
     * it empty too; getEggs returns null afterwards.
     */
    public void gc() {
        if (eggs != null) {
            eggs.clear();
            eggs = null;
        }
    }


    public EggInfo() {

    }

    /**
     * Reads refreshDuration, refreshCost, then the typed egg list, the same order writeToParcel
     * uses.
     */
    protected EggInfo(Parcel in) {
        this.refreshDuration = in.readInt();
        this.refreshCost = in.readInt();
        this.eggs = in.createTypedArrayList(Egg.CREATOR);
    }

    public int getRefreshDuration() {
        return refreshDuration;
    }

    public void setRefreshDuration(int refreshDuration) {
        this.refreshDuration = refreshDuration;
    }

    public int getRefreshCost() {
        return refreshCost;
    }

    public void setRefreshCost(int refreshCost) {
        this.refreshCost = refreshCost;
    }

    public List<Egg> getEggs() {
        return eggs;
    }

    public void setEggs(List<Egg> eggs) {
        this.eggs = eggs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.refreshDuration);
        dest.writeInt(this.refreshCost);
        dest.writeTypedList(this.eggs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EggInfo> CREATOR = new Creator<EggInfo>() {
        @Override
        public EggInfo createFromParcel(Parcel source) {
            return new EggInfo(source);
        }

        @Override
        public EggInfo[] newArray(int size) {
            return new EggInfo[size];
        }
    };
}
