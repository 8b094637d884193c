package ru.tellevan.android.mttcontact.util;

import java.util.List;

/**
 * Alphabet index of a grouped list, read by IndexScrollerNew. The number of sections shown is
 * limited to what fits in the index bar.
 */
public interface SectionLengthIndexerNew {
	public List<String> getSections();

	/**
	 * Group position of the first item of the section, or -1 when there is none.
	 */
	public int getPositionForSection(int section);

	public void setMaxRightScrollLength(int max);
}
