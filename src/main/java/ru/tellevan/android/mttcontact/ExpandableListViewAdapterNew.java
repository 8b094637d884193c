/*
 * Adapts the loaded contact list to an animated expandable list: each contact is a group row with
 * avatar, highlighted name, status icon and an optional letter header, and its phones are the
 * child rows. Group positions go through filtered, a list of indices into listContacts, so
 * filtering never copies contacts. setData and filter(Filter) both rebuild that list and hand it
 * to mAlphaBeticalSection, which also answers the section queries for the fast-scroll bar. setData
 * must run before any group is read, since getGroupCount is zero until then.
 */
package ru.tellevan.android.mttcontact;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttcontact.activities.ContactFragment;
import ru.tellevan.android.mttcontact.util.AlphaBeticalSection;
import ru.tellevan.android.mttcontact.util.BeamPhone;
import ru.tellevan.android.mttcontact.util.Filter;
import ru.tellevan.android.mttcontact.util.SectionLengthIndexerNew;
import ru.tellevan.android.mttcontact.widget.AnimatedExpandableListView;
import ru.tellevan.android.mttphone.MTTThemeResourceManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.SupportForContactAPIClass;

public class ExpandableListViewAdapterNew extends
		AnimatedExpandableListView.AnimatedExpandableListAdapter implements SectionLengthIndexerNew {

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Indices into listContacts of the contacts that pass the current filter, in list order; group
	 * position n maps to listContacts.get(filtered.get(n)).
	 */
	private List<Integer> filtered;
	private List<BeamContact> listContacts;
	/**
	 * Search text passed to the name highlighter; null while the clear filter is active.
	 */
	private String requestStr = null;
	private int highlightColor;
	private AlphaBeticalSection<BeamContact> mAlphaBeticalSection;

	public ExpandableListViewAdapterNew(Context context) {
		super();
		mContext = context;
		inflater = LayoutInflater.from(context);
		mAlphaBeticalSection = new AlphaBeticalSection<BeamContact>();
		// The theme highlight colour is brightened by adding 0.2 to its HSV value, so a value of
		// 0.5 becomes 0.7 while hue and saturation stay the same.
		int highlight = MTTThemeResourceManager.getColorByAttributeName(context, R.attr.highlight);
		float[] hsv = new float[3];
		Color.colorToHSV(highlight, hsv);
		hsv[2] += 0.2F;
		highlightColor = Color.HSVToColor(hsv);
	}

	public void setData(List<BeamContact> items) {
		listContacts = items;
		// Sections are rebuilt from the full list before filtering, and filter() then tells them
		// which indices are visible.
		mAlphaBeticalSection.setSections(items);
		filter();
		notifyDataSetChanged();
	}

	@Override
	public BeamPhone getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getPhones().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only the position within the group, unlike group ids, which are contact
		// ids.
		return childPosition;
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = inflater.inflate(R.layout.dialog_list_view_item,
					parent, false);
			holder.textViewName = (TextView) convertView
					.findViewById(R.id.dialogItemName);
			holder.textViewPhone = (TextView) convertView
					.findViewById(R.id.dialogItemPhoneNumber);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		holder.textViewName.setText(getChild(groupPosition, childPosition)
				.getType());
		holder.textViewPhone.setText(getChild(groupPosition, childPosition)
				.getPhone());
		return convertView;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getPhones().size();
	}

	@Override
	public BeamContact getGroup(int groupPosition) {
		return listContacts.get(filtered.get(groupPosition));
	}

	@Override
	public int getGroupCount() {
		return filtered == null ? 0 : filtered.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getGroup(groupPosition).getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;

		if (convertView == null) {
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.contact_entry, parent,
					false);
			holder.headerText = (TextView) convertView
					.findViewById(R.id.header_text);
			holder.headerLine = (FrameLayout) convertView
					.findViewById(R.id.header_line);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.contactImage);
			holder.imageStatusView = (ImageView) convertView
					.findViewById(R.id.contactStatusImage);
			holder.name = (TextView) convertView
					.findViewById(R.id.contactEntryText);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// Headers are decided by mAlphaBeticalSection, and a recycled view must set both header
		// views back to GONE when its row is not a header.
		if (mAlphaBeticalSection.isHeader(groupPosition)) {
			holder.headerText.setVisibility(View.VISIBLE);
			holder.headerText.setText(getGroup(groupPosition)
					.getHeaderString());
			holder.headerLine.setVisibility(View.VISIBLE);
		} else {
			holder.headerText.setVisibility(View.GONE);
			holder.headerLine.setVisibility(View.GONE);
		}

		Uri contactUri = ContactsContract.Contacts.getLookupUri(getGroup(
				groupPosition).getId(),
				getGroup(groupPosition).getLookUpKey());

		// Picasso loads the avatar from the contact lookup URI and shows the default picture while
		// loading.
		Picasso.with(mContext).load(contactUri)
				.placeholder(R.drawable.nd_userlist_default_picture)
				.into(holder.avatar);
		holder.name.setText(SupportForContactAPIClass.changeBackgroungFiltText(
				getGroup(groupPosition).getDisplayName(), requestStr,
				highlightColor));
		// Status 1 is refined at bind time and becomes 2 when ContactFragment reports the contact
		// online; other values, such as 0 and 3, are used directly as the icon's image level.
		int status = getGroup(groupPosition).getStatus();
		if (status == 1) {
			boolean isOnline = ContactFragment.getContactStatus(getGroup(
					groupPosition).getId());
			if (isOnline)
				status = 2;
			else
				status = 1;
		}
		holder.imageStatusView.setImageLevel(status);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Group ids come from contact ids rather than positions, so they follow a contact across
		// filtering.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private List<Integer> getFiltered(List<BeamContact> list,
			Filter<BeamContact> filter) {
		List<Integer> filtered = new ArrayList<Integer>();
		// A null list yields an empty index list rather than failing.
		int l = list == null ? 0 : list.size();
		for (int i = 0; i < l; ++i) {
			if (filter.isOk(list.get(i))) {
				filtered.add(i);
			}
		}
		return filtered;
	}

	/**
	 * Accepts every contact and gives no search text; it is used as the default and whenever the
	 * filter field is null.
	 */
	private final Filter<BeamContact> clearFilter = new Filter<BeamContact>() {

		@Override
		public boolean isOk(BeamContact item) {
			return true;
		}

		@Override
		public String getRequestStr() {
			return null;
		}

	};

	private Filter<BeamContact> filter = clearFilter;

	public void filter() {
		if (filter == null) {
			filtered = getFiltered(listContacts, clearFilter);
		} else {
			filtered = getFiltered(listContacts, filter);
		}
		mAlphaBeticalSection.setFiltered(filtered);
	}

	/**
	 * The new filter's request string becomes the highlight text before the indices are
	 * recomputed, so visible names show the match.
	 */
	public void filter(Filter<BeamContact> filter) {
		this.filter = filter;
		requestStr = filter.getRequestStr();
		filter();
		notifyDataSetChanged();
	}

	public void clear() {
		// Clearing goes through setData, so sections and filtered indices are reset along with the
		// list.
		setData(new ArrayList<BeamContact>());
	}

	@Override
	public List<String> getSections() {
		return mAlphaBeticalSection.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mAlphaBeticalSection.getPositionForSection(section);
	}

	@Override
	public void setMaxRightScrollLength(int max) {
		mAlphaBeticalSection.setMaxSectionLength(max);
	}

	private static class ChildHolder {
		TextView textViewName;
		TextView textViewPhone;
	}

	private static class GroupHolder {
		FrameLayout headerLine;
		ImageView imageStatusView;
		TextView headerText;
		ImageView avatar;
		TextView name;
	}

}
