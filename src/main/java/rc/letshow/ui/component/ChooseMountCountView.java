/*
 * Shows a ListView of mount quantities taken from two fixed resource arrays, display strings and
 * numeric values, and tracks the selected entry. Unlike the gift list, its entries never change
 * after construction. A click or setSelectIdx sets mSelectIdx and mSelect, then reports the index,
 * the value and the display string to the listener.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import rc.letshow.ui.R;

public class ChooseMountCountView implements AdapterView.OnItemClickListener {
  private ListView mListView;
  private ArrayAdapter mAdapter;
  /**
   * Read with the same index as mCounts, so the two resource arrays are expected to have equal
   * length.
   */
  private String[] mDisplayCounts;
  private int[] mCounts;
  private Context mContext;
  private int mSelect;
  private int mSelectIdx;

  public interface OnSelectChangeListener {
    void onSelectChange(int idx, int num, String str);
  }

  private OnSelectChangeListener mSelectChangeListener;

  public ChooseMountCountView(Context context) {
    mContext = context;
    mCounts = context.getResources().getIntArray(R.array.mount_combination_value);
    mDisplayCounts = context.getResources().getStringArray(R.array.mount_combinations);

    mListView = (ListView) LayoutInflater.from(context).inflate(R.layout.list_gift_choose_count, null);
    mListView.setOnItemClickListener(this);
    updateView();

    mSelectIdx = 0;
    mSelect = mCounts[mSelectIdx];
  }

  /**
   * Returns null instead of throwing for an index outside the array.
   */
  public String getDisplayName(int index) {
    int length = mDisplayCounts.length;
    if (index >= 0 && index < length) {
      return mDisplayCounts[index];
    }

    return null;
  }

  private void updateView() {
    mAdapter = new ArrayAdapter<>(mContext, R.layout.listitem_gift_choose_count, R.id.tv_count, mDisplayCounts);
    mListView.setAdapter(mAdapter);
  }

  public ListView getListView() {
    return mListView;
  }

  public int getSelect() {
    return mSelect;
  }

  public int getSelectIdx() {
    return mSelectIdx;
  }

  public void setSelectIdx(int select) {
    // An index that is too large selects the first entry, and mSelect is always read from mCounts
    // at the final index.
    if (select >= mCounts.length) {
      select = 0; // 如果传入一个非法的数字，设置为第一个
    }

    mSelectIdx = select;
    mSelect = mCounts[mSelectIdx];
    if (null != mSelectChangeListener) {
      mSelectChangeListener.onSelectChange(mSelectIdx, mSelect, mDisplayCounts[mSelectIdx]);
    }
  }

  public void setSelectChangeListener(OnSelectChangeListener listener) {
    this.mSelectChangeListener = listener;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position comes from the list, which shows mDisplayCounts, so it indexes mCounts only as
    // far as both arrays line up.
    mSelectIdx = position;
    mSelect = mCounts[mSelectIdx];
    if (null != mSelectChangeListener) {
      mSelectChangeListener.onSelectChange(mSelectIdx, mSelect, mDisplayCounts[mSelectIdx]);
    }
  }
}
