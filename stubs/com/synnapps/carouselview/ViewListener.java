/*
 * Small stand-in for ViewListener of the CarouselView library (com.synnapps:carouselview), which
 * is not served; written from the app's callers.
 */
package com.synnapps.carouselview;

import android.view.View;

/**
 * Builds the view of one carousel page.
 */
public interface ViewListener {

    View setViewForPosition(int position);
}
