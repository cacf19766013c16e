package com.priredor.b2b.abb.adapters;

import android.support.v4.view.PagerAdapter;

/**
 * Marks a pager of article pages; PageCoverFlow then handles swipes past its first and last pages.
 */
public abstract class ViewerAdapter extends PagerAdapter {
}
