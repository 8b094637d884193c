/*
 * Builds the index sections for an alphabetic list: runs of equal neighbouring header strings
 * become one section each, with its start position and run length. The section count can then be
 * capped by repeatedly dropping the section with the fewest items. An optional list of indices
 * restricts which items are counted, and every setter recomputes everything from scratch.
 */
package ru.tellevan.android.mttcontact.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlphaBeticalSection<A extends HeaderElementString> {

	private List<String> Sections = new ArrayList<String>();
	private List<Integer> SectionRepeats = new ArrayList<Integer>();
	private List<Integer> SectionPositions = new ArrayList<Integer>();
	/**
	 * Kept as the full list of section starts, so isHeader still marks starts of sections that the
	 * cap later removed.
	 */
	private List<Integer> SectionPositionsForHeaders = new ArrayList<Integer>();
	private List<A> contactList;
	/**
	 * An empty list means no filter; otherwise it holds indices into contactList, in the order
	 * they should be read.
	 */
	private List<Integer> contactListFiltered = new ArrayList<Integer>();

	private int maxSectionLength;

	public void setMaxSectionLength(int max) {
		maxSectionLength = max;
		calculate();
	}

	public void setSections(List<A> list) {
		contactList = list;
		contactListFiltered.clear();
		calculate();
	}

	/**
	 * Because empty means unfiltered, a filter that matches nothing counts every item again.
	 */
	private int getContactListSize() {
		return contactListFiltered.isEmpty() ? contactList.size()
				: contactListFiltered.size();
	}

	private String getContactListItem(int pos) {
		return contactListFiltered.isEmpty() ? contactList.get(pos)
				.getHeaderString() : contactList.get(
				contactListFiltered.get(pos)).getHeaderString();
	}

	private void calculate() {
		Sections.clear();
		SectionPositions.clear();
		SectionRepeats.clear();
		SectionPositionsForHeaders.clear();

		if (contactList != null) {
			calculateSections();
			calculateSectionsWithMax();
		}
	}

	/**
	 * Only neighbouring items are compared, so the list is expected to be sorted by header string.
	 * Example headers A,A,B,B,B give Sections [A,B], SectionPositions [0,2] and SectionRepeats
	 * [2,3].
	 */
	private void calculateSections() {

		int repeat = 0;

		for (int i = 0; i < getContactListSize(); i++) {

			if (i == 0) {
				Sections.add(getContactListItem(i));
				SectionPositions.add(i);

				repeat++;
			} else if (getContactListItem(i).equals(getContactListItem(i - 1))) {

				repeat++;

				if (i == getContactListSize() - 1) {

					SectionRepeats.add(repeat);
				}
			} else {

				SectionRepeats.add(repeat);

				repeat = 1;

				Sections.add(getContactListItem(i));

				SectionPositions.add(i);
			}
		}
		SectionPositionsForHeaders.addAll(SectionPositions);
	}

	/**
	 * Removes the section with the smallest run, taking the first one on ties, until at most
	 * maxSectionLength remain; a max of 0 or less means no cap. With the example above and max 1,
	 * A (2 items) is dropped, leaving [B] at position 2.
	 */
	private void calculateSectionsWithMax() {
		if (maxSectionLength > 0 && maxSectionLength < Sections.size()) {
			while (maxSectionLength < Sections.size()) {
				int minIndex = SectionRepeats.indexOf(Collections.min(SectionRepeats));
				Sections.remove(minIndex);
				SectionPositions.remove(minIndex);
				SectionRepeats.remove(minIndex);
			}
		}
	}

	/**
	 * A null argument is ignored and keeps the current filter; the list is stored by reference,
	 * not copied.
	 */
	public void setFiltered(List<Integer> filt) {
		if (filt != null) {
			contactListFiltered = filt;
			calculate();
		}
	}

	public List<String> getSections() {
		return Sections;
	}

	public int getPositionForSection(int section) {
		return SectionPositions.get(section);
	}

	public boolean isHeader(int pos) {
		return SectionPositionsForHeaders.contains((Integer) pos);
	}

}
