package com.cydelor.engine;

import android.graphics.Point;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Globe history data souces
 *
 */
public class HistoryDataSource {

	public static final String FACEPART_EYE = "2,7,8,107,108";
	public static final String FACEPART_EYEBROW = "9,10";
	public static final String FACEPART_BLUSH = "101";
	public static final String FACEPART_MOUTH = "5";
	public static final String FACEPART_FACE_CHARTLET = "3,28,103,78,104,105";
	public static final String FACEPART_TOTAL_CHARTLET = "75,106,109,110,111";

	public static final int MAKEUP_STATUS_OPEN = 1;
	public static final int MAKEUP_STATUS_CLOSE = 0;

	/**
	 * Order matters, because the lookups stop at the first group that matches.
	 */
	String[] mSourceIds = new String[]{FACEPART_EYE, FACEPART_EYEBROW, FACEPART_BLUSH, FACEPART_MOUTH, FACEPART_FACE_CHARTLET, FACEPART_TOTAL_CHARTLET};
	/** 保存在图片上的一些参数、点 **/
	public LinkedList<HistorySource> mHistoreList = new LinkedList<HistorySource>();
	public Map<String, MakeUpSource> mSourceMap = new HashMap<String, MakeUpSource>();

	public class HistorySource {
		public Point[] outlines;

		public HistorySource(Point[] outlines) {
			this.outlines = outlines;
		}
	}

	/**1 ： open 0：close */
	public boolean checkUpSource(String path, String position) {
		// An entry for path is always stored. Position is matched against single ids inside each
		// group, and the first time a group matches it is marked 1 (open). Returns true when that
		// group is 1 or when position matches no group. For example, "7" matches the eye group and
		// returns true on the first call.
		MakeUpSource makeUpSource = mSourceMap.get(path);
		boolean isDo = false;
		int check = -1;
		if (makeUpSource == null) {
			makeUpSource = new MakeUpSource();
		}

		for (int i = 0; i < mSourceIds.length; i++) {
			if (isCheckSourceItem(mSourceIds[i], position, true)) {
				if (makeUpSource.makeUpIdMap.get(mSourceIds[i]) == null) {
					makeUpSource.makeUpIdMap.put(mSourceIds[i], 1);
					makeUpSource.makeUpIdTagList.add(mSourceIds[i]);
				}
				check = i;
				break;
			}
		}

		mSourceMap.put(path, makeUpSource);

		if (check > -1) {
			if (makeUpSource.makeUpIdMap.get(mSourceIds[check]) == 1) {
				isDo = true;
			}else {
				isDo = false;
			}
		}else {
			isDo = true;
		}

		return isDo;
	}

	public int getMakeUpCurrentStatus(String path, String position) {
		// Here position must equal a whole group string such as "2,7,8,107,108", so "7" alone
		// returns -1. The result is also -1 when path or the group has no status yet.
		MakeUpSource makeUpSource = mSourceMap.get(path);
		if (makeUpSource != null) {
			for (int i = 0; i < mSourceIds.length; i++) {
				if (isCheckSourceItem(mSourceIds[i], position, false)) {
					if (makeUpSource.makeUpIdMap.get(mSourceIds[i]) != null) {
						return makeUpSource.makeUpIdMap.get(mSourceIds[i]);
					}
					break;
				}
			}
		}
		return -1;
	}

	// --------- 根据控件 判断是否使用状态 -----------------//
	private boolean isCheckSourceItem(String mSourceIds, String position, boolean checkParent) {
		// With checkParent set, the group is split on commas and one id must match. Otherwise the
		// whole string must match.
		boolean res = false;
		if (checkParent) {
			String parentPositions[] = mSourceIds.split(",");
			for (int i = 0; i < parentPositions.length; i++) {
				if (parentPositions[i].equals(position)) {
					res = true;
					break;
				}
			}
		} else {
			res = mSourceIds.equals(position);
		}
		return res;
	}


	public void setMakeUpMapStatus(String path, String id, int status) {
		// This uses the same whole-group match and does nothing until checkUpSource has created an
		// entry for path.
		MakeUpSource makeUpSource = mSourceMap.get(path);
		if (makeUpSource != null) {
			for (int i = 0; i < mSourceIds.length; i++) {
				if (isCheckSourceItem(mSourceIds[i], id, false)) {
					makeUpSource.makeUpIdMap.put(mSourceIds[i], status);
					break;
				}
			}

		}

	}

	public void setHistoreList(Point[] outlineStandards) {
		HistorySource entity = new HistorySource(outlineStandards);
		mHistoreList.add(entity);
	}

	public void clearHistoreList() {
		if (mHistoreList != null) {
			mHistoreList.clear();
		}
	}

}
