/*
 * Unit tests of NDAdvancedAdapter over String items, with a comparator using natural order, a
 * filter that rejects empty strings, and a row format that does nothing. They show that the rows
 * the adapter exposes are sorted and filtered, while getList keeps every item, and how appending,
 * filtering, removing and modifying change each of the two.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list rules of the ND* screens: sorted rows, the filter, and changes made through the adapter. */
@RunWith(RobolectricTestRunner.class)
public class NDAdvancedAdapterTest {

	/**
	 * Built but never created, so the activity serves only as a Context.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();
	private final AdapterFormat<String> format = new AdapterFormat<String>() {
		// Does nothing because the tests compare items, not row views.
		public void setData(String item, View view) {
		}
	};
	private final Comparator<String> byText = new Comparator<String>() {
		public int compare(String a, String b) {
			return a.compareTo(b);
		}
	};
	private final Filter<String> noEmpty = new Filter<String>() {
		public boolean isOk(String item) {
			return item.length() > 0;
		}
	};

	private NDAdvancedAdapter<String> adapter(String... items) {
		return new NDAdvancedAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList(items), format, noEmpty, byText);
	}

	private static String shown(NDAdvancedAdapter<String> adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			s.append(adapter.getItem(i)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void rowsAreSortedAndFilteredWhileTheListKeepsEveryItem() {
		NDAdvancedAdapter<String> adapter = adapter("c", "", "a", "b");
		assertEquals("a b c", shown(adapter));
		assertEquals(4, adapter.getList().size());
		// Of the four items only "a", "b" and "c" are shown, so position 3 has no item.
		assertNull(adapter.getItem(3));

		// The new filter replaces the constructor's filter: after filter(null) the count is 4,
		// which includes the empty string.
		adapter.filter(new Filter<String>() {
			public boolean isOk(String item) {
				return !item.equals("b");
			}
		});
		assertEquals("a c", shown(adapter));
		adapter.filter(null);
		assertEquals(4, adapter.getCount());
	}

	@Test
	public void newItemsAreAppendedUntilSortedAgain() {
		NDAdvancedAdapter<String> adapter = adapter("b", "c");
		adapter.addNewItem("a");
		adapter.addNewItem("");
		// Appended items go to the end in the order added until sortAndFilter runs again.
		assertEquals("b c a", shown(adapter));
		adapter.sortAndFilter();
		assertEquals("a b c", shown(adapter));
		adapter.clear();
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void modifyItemsMayRemoveTheItemsItVisits() {
		NDAdvancedAdapter<String> adapter = adapter("a", "bb", "c", "dd");
		adapter.modifyItems(new Filter<String>() {
			public boolean isOk(String item) {
				return item.length() == 2;
			}
		}, new ItemTransformer<String>() {
			public void modifyItem(List<String> list, String item) {
				// The transformer removes each two-letter item from the list it is handed while
				// the adapter is visiting it.
				list.remove(item);
			}
		});
		assertEquals("a c", shown(adapter));
		adapter.removeItem("a");
		assertEquals("c", shown(adapter));
		// removeItem drops "a" from both the shown rows and the full list.
		assertEquals(1, adapter.getList().size());
	}
}
