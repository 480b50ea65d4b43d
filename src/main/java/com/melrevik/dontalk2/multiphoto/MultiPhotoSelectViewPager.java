/*
 * ViewPager used by the multi-photo picker. It reports a width reduced by the page margin to the
 * base pager, and lets callers ask that touches not be intercepted. It also turns an
 * IllegalArgumentException thrown while deciding interception into a plain "not intercepted".
 */
package com.melrevik.dontalk2.multiphoto;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MultiPhotoSelectViewPager extends ViewPager {
  private boolean isScrollEnable = true;

  public MultiPhotoSelectViewPager(Context context) {
    super(context);
  }

  public MultiPhotoSelectViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Passing false calls requestDisallowInterceptTouchEvent(true), which stops interception for the
   * current gesture only.
   */
  public void setPagingEnabled(boolean mPagingEnabled) {
    this.requestDisallowInterceptTouchEvent(!mPagingEnabled);
  }

  @Override
  protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
    // Both widths drop by the page margin: a new width of 1080 with a margin of 40 reaches
    // ViewPager as 1040.
    super.onSizeChanged(xNew - this.getPageMargin(), yNew, xOld - this.getPageMargin(), yOld);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  public void setScrollEnable(boolean scrollEnable) {
    this.isScrollEnable = scrollEnable;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      return false;
    }
  }
}
