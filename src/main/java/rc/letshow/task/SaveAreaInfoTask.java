/*
 * Reads two parallel string arrays of region ids and names from resources and turns each pair into
 * an Area row. It then replaces the area table's contents through the content provider by deleting
 * everything and bulk-inserting the new rows.
 */
package rc.letshow.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.common.task.Task;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.database.RcProvider;
import rc.letshow.database.model.Area;
import rc.letshow.ui.R;

/**
 * Fills the area table (area id to display name, read by PersonInfo.setArea) from the app's region
 * list, replacing what it held, and marks the area info as initialised once every row is in.
 */
public class SaveAreaInfoTask extends Task {
    public static final String TAG = "SaveAreaInfoTask";

    @Override
    protected void doTask() {
        Resources res = AppApplication.getContext().getResources();
        String[] ids = res.getStringArray(R.array.region_shortcut);
        String[] names = res.getStringArray(R.array.region_name);
        // Pairs are matched by index, and the extra entries of the longer array are dropped: 200
        // ids and 199 names make 199 rows.
        ContentValues[] rows = new ContentValues[Math.min(ids.length, names.length)];
        for (int i = 0; i < rows.length; i++) {
            Area area = new Area();
            area.setAreaId(ids[i]);
            area.setAreaName(names[i]);
            rows[i] = area.getContentValues();
        }
        ContentResolver resolver = AppApplication.getContext().getContentResolver();
        int saved;
        // a second task (start-up and database upgrade both queue one) must not interleave
        synchronized (SaveAreaInfoTask.class) {
            // Deleting first clears rows from an earlier fill, so areas are not inserted twice.
            resolver.delete(RcProvider.AREA_CONTENT_URI, null, null);
            saved = resolver.bulkInsert(RcProvider.AREA_CONTENT_URI, rows);
        }
        LogUtil.d(TAG, "saved %d of %d areas", saved, rows.length);
        // A short insert leaves the flag unset, so the area info is not marked as initialised and
        // a later task can fill the table again.
        if (saved == rows.length) {
            Configure.ins().setAreaInfoInit(true);
        }
    }
}
