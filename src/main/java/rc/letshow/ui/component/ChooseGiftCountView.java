/*
 * Offers a ListView of gift quantities built from two parallel resource arrays, display strings
 * and numeric values, and tracks which entry is selected. mDisplayCounts and mCounts are kept
 * index-aligned, and the adapter shows mDisplayCounts, so list edits appear after
 * notifyDataSetChanged. setAllInCount keeps at most one extra "all in" entry after the countSize
 * base entries. A click and setSelectIdx both update mSelectIdx and mSelect, and both report the
 * index, the value and the value's text to the listener.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import rc.letshow.ui.R;

public class ChooseGiftCountView implements AdapterView.OnItemClickListener {
  private ListView mListView;
  private ArrayAdapter mAdapter;
  private ArrayList<String> mDisplayCounts = new ArrayList<String>();
  private ArrayList<Integer> mCounts = new ArrayList<Integer>();
  private Context mContext;
  private int mSelect;
  private int mSelectIdx;
  /**
   * Number of base entries from resources; index countSize is the slot for the optional extra
   * entry.
   */
  public int  countSize;

  public interface OnSelectChangeListener {
    public void onSelectChange(int idx, int num, String str);
  }

  private OnSelectChangeListener mSelectChangeListener;

  public ChooseGiftCountView(Context context) {
    mContext = context;

    mDisplayCounts.addAll(Arrays.asList(context.getResources().getStringArray(R.array.gift_combination)));
    for (int num : context.getResources().getIntArray(R.array.gift_combination_value)) {
      mCounts.add(num);
    }

    mListView = (ListView) LayoutInflater.from(context).inflate(R.layout.list_gift_choose_count, null);
    mListView.setOnItemClickListener(this);
    updateView();

    // Selection starts at the first entry, so the value array must not be empty.
    mSelectIdx = 0;
    mSelect = mCounts.get(mSelectIdx);
    countSize = mCounts.size();
  }

  public void setAllInCount(int count) {
    try {
      // Trims anything beyond the single extra entry.
      while(mCounts.size() > countSize + 1) {
        mCounts.remove(mCounts.size() - 1);
        mDisplayCounts.remove(mCounts.size() - 1);
      }

      if(mCounts.size() == countSize + 1) {
        // A count of 1 or less drops the extra entry: with 5 base entries, setAllInCount(30)
        // appends 30 at index 5, and a later setAllInCount(1) removes it and moves the selection
        // to 0 if index 5 was selected.
        if(count <= 1) {
          mCounts.remove(countSize);
          mDisplayCounts.remove(countSize);
          if (mSelectIdx >= mCounts.size()) {
            setSelectIdx(0);
          }
        } else {
          mCounts.set(countSize, count);
          mDisplayCounts.set(countSize, mContext.getString(R.string.send_gift_all_in, count));
        }
      } else {
        if(count <= 1) {
          return;
        } else {
          mCounts.add(count);
          mDisplayCounts.add(mContext.getString(R.string.send_gift_all_in, count));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();

      // On any failure, both lists are rebuilt from resources so they stay aligned, and the extra
      // entry is lost.
      if(mContext != null) {
        mDisplayCounts.clear();
        mCounts.clear();
        mDisplayCounts.addAll(Arrays.asList(mContext.getResources().getStringArray(R.array.gift_combination)));
        for (int num : mContext.getResources().getIntArray(R.array.gift_combination_value)) {
          mCounts.add(num);
        }
      }
    } finally {
      // This runs on every path, including the early return, so the list redraws after each call.
      mAdapter.notifyDataSetChanged();
    }
  }

  private void updateView() {
    mAdapter = new ArrayAdapter(mContext, R.layout.listitem_gift_choose_count, R.id.tv_count, mDisplayCounts);
    mListView.setAdapter(mAdapter);
  }

  public String getStringByPosition(int index) {
    // Returns the numeric value, not the display text.
    return "" + String.valueOf(mCounts.get(index));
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
    // Only the upper bound is checked; an index that is too large falls back to the first entry
    // and still notifies the listener.
    if (select >= mDisplayCounts.size()) {
      select = 0; // 如果传入一个非法的数字，设置为第一个
    }

    mSelectIdx = select;
    mSelect = mCounts.get(mSelectIdx);
    if (null != mSelectChangeListener) {
      mSelectChangeListener.onSelectChange(mSelectIdx, mSelect, getStringByPosition(mSelectIdx));
    }
  }

  public String getSelectText() {
    return mDisplayCounts.get(mSelectIdx);
  }

  public void setSelectChangeListener(OnSelectChangeListener listener) {
    this.mSelectChangeListener = listener;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    mSelectIdx = position;
    mSelect = mCounts.get(mSelectIdx);
    if (null != mSelectChangeListener) {
      mSelectChangeListener.onSelectChange(mSelectIdx, mSelect, getStringByPosition(mSelectIdx));
    }
  }
}
