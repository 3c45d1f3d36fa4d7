/*
 * Supplies the five fixed tab pages of the main activity's ViewPager, inflating each page's layout
 * when the pager asks for it and then passing the layout id to
 * MainActivity.HandlePagerInstantiateItem. setup must run first; until then getCount is zero and
 * every title is empty.
 */
package com.lorrora.m2mobile;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MainPagerAdapter extends PagerAdapter
{

	private MainActivity mMainActivity = null;
	
	/**
	 * Parallel lists indexed by page position: the layout id at index i goes with the title string
	 * id at index i.
	 */
	private ArrayList<Integer> mPageViewIds = new ArrayList<Integer>();
	private ArrayList<Integer> mPageTitleIds = new ArrayList<Integer>();

    @Override
    public int getCount()
    {
        return mPageViewIds.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
    	LayoutInflater inflater =  (LayoutInflater)mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View view = null;
    	// A position past the list returns null and adds nothing. The view is inflated without a
    	// parent, then inserted at index 0 of the container before the activity is told.
    	if (position < mPageViewIds.size())
    	{
    		view = inflater.inflate(mPageViewIds.get(position), null);    		    		    		
    		collection.addView(view,0);

    		mMainActivity.HandlePagerInstantiateItem(mPageViewIds.get(position));
    	}

    	return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Each page object is the inflated view itself, so identity comparison is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        collection.removeView((View) view);
    }
    
    @Override
    public CharSequence getPageTitle(int position)
    {
  	    return (mMainActivity != null && position < mPageTitleIds.size() ? mMainActivity.getString(mPageTitleIds.get(position)) : "");
    }
    
    /**
     * Clearing first means repeated calls still leave exactly five entries, at positions 0 to 4 in
     * the order added below.
     */
    public void setup(MainActivity activity)
    {
    	mMainActivity = activity;
		
    	// Empty the page and view id lists
    	if (mPageViewIds.size() > 0)
    	{
    		mPageViewIds.clear();
    		mPageTitleIds.clear();
    	}
    	
    	// Re-populate the page and view id lists
    	mPageViewIds.add(R.layout.settings_tab);
		mPageTitleIds.add(R.string.SETTINGS);
		mPageViewIds.add(R.layout.info_tab);
		mPageTitleIds.add(R.string.INFO_PAGE);
		mPageViewIds.add(R.layout.r2t_tab);
		mPageTitleIds.add(R.string.TRAVELS);
        mPageViewIds.add(R.layout.attachments_tab);
        mPageTitleIds.add(R.string.ATTACHMENTS);
		mPageViewIds.add(R.layout.m2blue_tab);
		mPageTitleIds.add(R.string.M2_BLUE);
    }
    
    /**
     * Uses ArrayList.get, so a position outside 0 to getCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public int getViewId(int position)
    {
    	return mPageViewIds.get(position);
    }
}
