/*
 * Feeds an ExpandableListView from a list of Common.ParentItem groups. Each group row shows its
 * title in the platform's one-line expandable item, and each child row fills the title and
 * description of a TitleDescItem. Row views handed back for reuse are refilled rather than
 * inflated again. A call to setShowMoreImageInvisible hides moreImage on every child row bound
 * after it, and nothing sets the flag back.
 */
package com.lorrora.m2mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Groups show their titles; children are title_desc_list_item rows like TitleDescAdapter's.
 */
class ExpandableListViewAdapter extends BaseExpandableListAdapter
{
	private LayoutInflater mInflater;
	private List<Common.ParentItem> mGroups;
	/**
	 * Once set to true it stays true for the life of the adapter, so a recycled child view never
	 * needs its image shown again.
	 */
	private boolean mShowMoreImageInvisible = false;

	public ExpandableListViewAdapter(Context context, List<Common.ParentItem> groups)
	{
		mInflater = LayoutInflater.from(context);
		mGroups = groups;
	}

	public void setShowMoreImageInvisible()
	{
		mShowMoreImageInvisible = true;
	}

	@Override
	public int getGroupCount()
	{
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Positions index the lists directly, so a position out of range throws
		// IndexOutOfBoundsException.
		return mGroups.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return mGroups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions, so they change whenever the lists change. This matches
		// hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids repeat from one group to the next, so they are unique only inside a group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		if (view == null)
			view = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(mGroups.get(groupPosition).title);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		if (view == null)
			view = mInflater.inflate(R.layout.title_desc_list_item, parent, false);
		TitleDescItem item = mGroups.get(groupPosition).children.get(childPosition);
		((TextView)view.findViewById(R.id.itemTitleText)).setText(item.getTitle());
		((TextView)view.findViewById(R.id.itemDescrText)).setText(item.getDescription());
		// The image is only ever hidden, never shown. Rows bound before the flag was set keep the
		// visibility they had until they are bound again.
		if (mShowMoreImageInvisible)
			view.findViewById(R.id.moreImage).setVisibility(View.INVISIBLE);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
