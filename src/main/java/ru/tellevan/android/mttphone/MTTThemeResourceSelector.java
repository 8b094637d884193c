/*
 * Maps a theme value to a resource id or a group of ids by position. cases holds {1, 0}, so index
 * 0 of the supplied array serves case 1 and index 1 serves case 0. Each instance is built with
 * either single ids or groups, and only the getters for that kind have data to read.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MTTThemeResourceSelector {	
	private int[] cases = {1, 0};
	private int[] resourceIds;
	private int[][] resourceIdGroups;
	public static final int UNKNOWN_ID = -1;
	
	MTTThemeResourceSelector(int [] ids) {
		resourceIds = ids;
	}
	
	MTTThemeResourceSelector(int [][] idGroups) {
		resourceIdGroups = idGroups;
	}
	
	public int getResourceIdForCase(int aCase) {
		int r = UNKNOWN_ID;
		int l = cases.length;
		// Linear search that stops at the first match. A case that is not in cases, such as 2,
		// leaves the result at -1.
		for (int i = 0; i < l; i++) {
			if (cases[i] == aCase) {
				r = resourceIds[i];
				break;
			}
		}
		return r;
	}
	
	public int[] getResourceIdGroupForCase(int aCase) {
		int[] r = null;
		int l = cases.length;
		for (int i = 0; i < l; i++) {
			if (cases[i] == aCase) {
				r = resourceIdGroups[i];
				break;
			}
		}
		return r;
	}	
	
	public Drawable getResourceDrawableForCase(Context ctx, int aCase) {
		int id = getResourceIdForCase(aCase);
		// Only -1 counts as missing; an id of 0 is still passed to getDrawable.
		if (id == UNKNOWN_ID) {
			return null;
		} 
		return ctx.getResources().getDrawable(id);
	}
	
	public Drawable[] getResourceDrawablesForCase(Context ctx, int aCase) {
		int[] ids = getResourceIdGroupForCase(aCase);
		if (ids == null) {
			return null;
		} 
		return getDrawableForIdsArray(ctx, ids);
	}
	
	public Drawable[] getDrawableForIdsArray(Context ctx, int[] idList) {
		int l = idList.length;
		Drawable[] pics = new Drawable[l];
		for (int i = 0; i < l; i++) {
			pics[i] =  ctx.getResources().getDrawable(idList[i]);
		}
		return pics;
	}
}
