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
	public LinkedList<HistorySource> mHistoryList = new LinkedList<HistorySource>();
	public Map<String, MakeUpSource> mSourceMap = new HashMap<String, MakeUpSource>();

	public class HistorySource {
		public Point[] outlines;

		public HistorySource(Point[] outlines) {
			this.outlines = outlines;
		}
	}

	/**1 ： open 0：close */
	public boolean checkUpSource(String packId, String position) {
		// An entry for packId is always stored. Position is matched against single ids inside each
		// group, and the first time a group matches it is marked 1 (open). Returns true when that
		// group is 1 or when position matches no group. For example, "7" matches the eye group and
		// returns true on the first call.
		MakeUpSource makeUpSource = mSourceMap.get(packId);
		boolean isDo = false;
		int check = -1;
		if (makeUpSource == null) {
			makeUpSource = new MakeUpSource();
		}

		for (int i = 0; i < mSourceIds.length; i++) {
			if (isCheckSourceItem(mSourceIds[i], position, true)) {
				if (makeUpSource.makeUpIdMap.get(mSourceIds[i]) == null) {
					makeUpSource.makeUpIdMap.put(mSourceIds[i], MAKEUP_STATUS_OPEN);
					makeUpSource.makeUpIdTagList.add(mSourceIds[i]);
				}
				check = i;
				break;
			}
		}

		mSourceMap.put(packId, makeUpSource);

		if (check > -1) {
			if (makeUpSource.makeUpIdMap.get(mSourceIds[check]) == MAKEUP_STATUS_OPEN) {
				isDo = true;
			}else {
				isDo = false;
			}
		}else {
			isDo = true;
		}

		return isDo;
	}

	public int getMakeUpCurrentStatus(String packId, String position) {
		// Here position must equal a whole group string such as "2,7,8,107,108", so "7" alone
		// returns -1. The result is also -1 when packId or the group has no status yet.
		MakeUpSource makeUpSource = mSourceMap.get(packId);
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
	private boolean isCheckSourceItem(String group, String position, boolean checkParent) {
		// With checkParent set, the group is split on commas and one id must match. Otherwise the
		// whole string must match.
		boolean res = false;
		if (checkParent) {
			String parentPositions[] = group.split(",");
			for (int i = 0; i < parentPositions.length; i++) {
				if (parentPositions[i].equals(position)) {
					res = true;
					break;
				}
			}
		} else {
			res = group.equals(position);
		}
		return res;
	}


	public void setMakeUpMapStatus(String packId, String id, int status) {
		// This uses the same whole-group match and does nothing until checkUpSource has created an
		// entry for packId.
		MakeUpSource makeUpSource = mSourceMap.get(packId);
		if (makeUpSource != null) {
			for (int i = 0; i < mSourceIds.length; i++) {
				if (isCheckSourceItem(mSourceIds[i], id, false)) {
					makeUpSource.makeUpIdMap.put(mSourceIds[i], status);
					break;
				}
			}

		}

	}

	public void addHistory(Point[] outlineStandards) {
		mHistoryList.add(new HistorySource(outlineStandards));
	}

	public void clearHistoryList() {
		if (mHistoryList != null) {
			mHistoryList.clear();
		}
	}

}
