/*
 * Loads emoji definitions from an asset file and cmoji strings from a string-array resource, then
 * splits both into fixed-size FacePage objects for a paged picker. loadConfigFile must run before
 * any getter. It calls reset first, so a reload replaces all the lists. Emoji pages come first in
 * the combined page list and cmoji pages follow, so a combined index below getEmojiPageCount() is
 * an emoji page. The two lookup methods search only the emoji entries.
 */
package rc.letshow.api.model.face;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import rc.letshow.ui.R;
import rc.letshow.util.ExceptionLogUtil;

public class FaceList {

	/**
	 * Slots per emoji page, including the delete slot. It must stay above 1, because
	 * loadConfigFile divides by this value minus one.
	 */
	public int emojiCountPerPage = 21;
	/**
	 * Strings per cmoji page. It must be positive, because loadConfigFile divides by it.
	 */
	public int cmojiCountPerPage = 8;
	
	private int emojiPageCount;
	private List<FaceInfo> emojiInfos = new ArrayList<FaceInfo>();
	private List<FacePage> emojiPages = new ArrayList<FacePage>();
	
	private int cmojiPageCount;
	private List<FacePage> cmojiPages = new ArrayList<FacePage>();
	
	private int pageCount;
	private List<FacePage> pages = new ArrayList<FacePage>();

	public FaceList() {

	}

	/**
	 * Empties the entry and page lists but leaves the page counts as they are; loadConfigFile sets
	 * the counts again.
	 */
	public void reset() {
		emojiInfos.clear();
		pages.clear();
		emojiPages.clear();
		cmojiPages.clear();
	}

	/**
	 * Logs the error and returns false if anything throws, such as a missing asset, a non-numeric
	 * id or a file name with no dot.
	 */
	public boolean loadConfigFile(Context context, String strFileName) {
		try {
			reset();

			InputStream fis = context.getResources().getAssets()
					.open(strFileName);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					fis, "UTF-8"));
			
			//load emoji config
			String strLine;
			while ((strLine = bReader.readLine()) != null) {
				// Each line is id,tip,fileName. Lines with any other field count are skipped, so a
				// tip that contains a comma drops its whole line.
				String[] strElement = strLine.split(",");
				if (strElement.length != 3) {
					continue;
				}

				FaceInfo faceInfo = new FaceInfo();
				faceInfo.m_nId = Integer.parseInt(strElement[0]);
				faceInfo.m_strFileName = strElement[2];
				faceInfo.m_strTip = strElement[1];

				// Strips the extension to get the drawable name, so "smile.png" gives "smile".
				// getIdentifier returns 0 when no drawable of that name exists.
				String strFaceName = faceInfo.m_strFileName.substring(0,
						faceInfo.m_strFileName.lastIndexOf("."));
				faceInfo.m_nResId = context.getResources().getIdentifier(
						strFaceName, "drawable", context.getPackageName());

				emojiInfos.add(faceInfo);
			}

			//emoji count, one slot per page is kept for the delete button
			int perPageCount = emojiCountPerPage - 1;
			//计算emoji总页数
			if (emojiInfos.size() % perPageCount == 0) {
				// An exact multiple gives only full pages, e.g. 40 entries at 20 per page give 2
				// pages. Zero entries give zero pages.
				emojiPageCount = emojiInfos.size() / perPageCount;
			} else {
				// Ceiling division: 45 entries at 20 per page give 45 / 20 = 2, plus one partial
				// page, for 3 pages holding 20, 20 and 5 emoji.
				emojiPageCount = emojiInfos.size() / perPageCount + 1;
			}
			
			// One shared delete entry, with id -1 and the delete drawable, is appended to the end
			// of every emoji page, so a page holds at most emojiCountPerPage entries.
			FaceInfo faceInfoDelete = new FaceInfo();
			faceInfoDelete.m_nId = -1;
			faceInfoDelete.m_strFileName = "";
			faceInfoDelete.m_strTip = "";
			faceInfoDelete.m_nResId = R.drawable.delete_button_drawable;
			
			FacePage facePage = null;
			int nCurPageIndex = 0;
			//build paged data
			for (int i = 0; i < emojiPageCount; i++) {
				facePage = new FacePage();
				// With the default 21 slots, seven columns give three full rows.
				facePage.columns = 7;
				for (int j = 0; j < perPageCount; j++) {
					nCurPageIndex = i * perPageCount + j;
					// Stops early on the last page, which then holds only the remaining entries
					// before the delete entry.
					if (nCurPageIndex >= emojiInfos.size()) {
						break;
					}
					facePage.add(emojiInfos.get(nCurPageIndex));
				}
				
				//add delete
				facePage.add(faceInfoDelete);
				
				emojiPages.add(facePage);
				// The same page object sits in both the emoji list and the combined list, so a
				// change made through one is seen through the other.
				pages.add(facePage);
			}
			
			/*************************cmoji********************************/
			String cmojiStrArray[] = context.getResources().getStringArray(R.array.cmoji);
			//页数
			if (cmojiStrArray.length % cmojiCountPerPage == 0) {
				cmojiPageCount = cmojiStrArray.length / cmojiCountPerPage;
			} else {
				// Same ceiling division as for emoji: 17 strings give 3 pages holding 8, 8 and 1.
				// Cmoji pages get no delete entry.
				cmojiPageCount = cmojiStrArray.length / cmojiCountPerPage + 1;
			}
			
			//show per cmoji
			for (int i=0; i<cmojiPageCount; ++i) {
				facePage = new FacePage();
				facePage.columns = 2;
				
				for (int j=0; j<cmojiCountPerPage; ++j) {
					nCurPageIndex = i * cmojiCountPerPage + j;
					if (nCurPageIndex >= cmojiStrArray.length) {
						break;
					}
					
					FaceInfo temp = new FaceInfo();
					// Cmoji entries use id -123 and resource id 0, and carry the raw string as
					// both file name and tip. They are not added to emojiInfos, so the lookups
					// never return them.
					temp.m_nId = -123;
					temp.m_strFileName = cmojiStrArray[nCurPageIndex];
					temp.m_strTip = cmojiStrArray[nCurPageIndex];
					temp.m_nResId = 0;
					facePage.add(temp);
				}
				
				cmojiPages.add(facePage);
				pages.add(facePage);
			}
			
			// When loading completes, this total equals the size of the combined page list.
			pageCount = cmojiPageCount + emojiPageCount;

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionLogUtil.logException(e);
			return false;
		}
	}

	/**
	 * Linear scan of the emoji entries that returns the first match, or null. The delete entry's
	 * id -1 is never found, because that entry is not in this list.
	 */
	public FaceInfo getFaceInfoById(int id) {
		for (int i = 0; i < emojiInfos.size(); ++i) {
			FaceInfo faceInfo = emojiInfos.get(i);
			if (faceInfo != null && faceInfo.m_nId == id)
				return faceInfo;
		}

		return null;
	}

	/**
	 * Matches the tip text exactly. QQUtils uses this to turn smile tags into face ids.
	 */
	public FaceInfo getFaceInfoByInfo(String info) {
		for (int i = 0; i < emojiInfos.size(); ++i) {
			FaceInfo faceInfo = emojiInfos.get(i);
			if (faceInfo != null && faceInfo.m_strTip.equals(info))
				return faceInfo;
		}

		return null;
	}
	
	//Emoji
	//get page count for emoji
	public int getEmojiPageCount() {
		return emojiPageCount;
	}
	
	//get emoji page data by index
	public FacePage getEmojiPage(int pageIndex) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getEmojiPageCount() - 1.
		return emojiPages.get(pageIndex);
	}
	
	//Cmoji
	//get page count for cmoji
	public int getCmojiPageCount() {
		return cmojiPageCount;
	}
	
	//get cmoji page data by index
	public FacePage getCmojiPage(int pageIndex) {
		return cmojiPages.get(pageIndex);
	}
	
	//all page count
	public int getPageCount() {
		return pageCount;
	}
	
	/**
	 * The index covers the emoji pages first, then the cmoji pages.
	 */
	public FacePage getPage(int index) {
		return pages.get(index);
	}

	/**
	 * One picker page: its entries in display order and the number of columns to lay them out in.
	 */
	public static class FacePage {
		public List<FaceInfo> faceInfos = new ArrayList<FaceInfo>();
		public int columns;

		public void clear() {
			faceInfos.clear();
			columns = 0;
		}
		
		public void add(FaceInfo info) {
			faceInfos.add(info);
		}
	}

}
