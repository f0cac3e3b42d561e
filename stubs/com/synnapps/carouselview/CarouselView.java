/*
 * Small stand-in for CarouselView of the CarouselView library (com.synnapps:carouselview), which
 * is not served; written from the app's callers.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages come from a ViewListener. All pages stay attached, and the pager's
 * children are kept in page order, so getContainerViewPager().getChildAt(position) is the page at
 * that position once the pager has been laid out in a window.
 */
public class CarouselView extends FrameLayout {

    // High enough that no page is ever detached; small enough that ViewPager's own arithmetic on
    // it (2 * limit + 1, current + limit) cannot overflow.
    private static final int OFFSCREEN_PAGE_LIMIT = 1000;

    private final ViewPager mViewPager;
    private final PageAdapter mAdapter = new PageAdapter();
    private ViewListener mViewListener;
    private int mPageCount;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes effect at the next setPageCount, which rebuilds every page.
     */
    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    /**
     * Drops all pages and builds them again from the current ViewListener.
     */
    public void setPageCount(int pageCount) {
        if (pageCount > 0 && mViewListener == null) {
            throw new IllegalStateException("setViewListener must be called before setPageCount");
        }
        mPageCount = Math.max(0, pageCount);
        if (mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }

    public ViewPager getContainerViewPager() {
        return mViewPager;
    }

    private class PageAdapter extends PagerAdapter {

        // Attached pages by position; SparseArray keeps its keys sorted.
        private final SparseArray<View> mPages = new SparseArray<>();

        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = mViewListener.setViewForPosition(position);
            // ViewPager creates the current page first and then its neighbours, so the page is
            // inserted after every attached page with a lower position.
            int index = 0;
            while (index < mPages.size() && mPages.keyAt(index) < position) {
                index++;
            }
            mPages.put(position, page);
            container.addView(page, index);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (mPages.get(position) == object) {
                mPages.remove(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt when the data set changes.
            return POSITION_NONE;
        }
    }
}
