/*
 * Holds the views of one entry in the filter strip: the layout around the thumbnail, the thumbnail
 * image and its name label. The click handler uses them to highlight the chosen entry and dim the
 * others.
 */
package com.melrevik.dontalk2.imagefilter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilterViewData {
	LinearLayout filterListLowLayout;
	ImageView imgbuttonList;
	TextView filternameTextViewList;
	public ImageView getImgbuttonList() {
		return imgbuttonList;
	}
	public void setImgbuttonList(ImageView imgbuttonList) {
		this.imgbuttonList = imgbuttonList;
	}
	public TextView getFilternameTextViewList() {
		return filternameTextViewList;
	}
	public void setFilternameTextViewList(TextView filternameTextViewList) {
		this.filternameTextViewList = filternameTextViewList;
	}
	public LinearLayout getFilterListLowLayout() {
		return filterListLowLayout;
	}
	public void setFilterListLowLayout(LinearLayout filterListLowLayout) {
		this.filterListLowLayout = filterListLowLayout;
	}
	
	
	
}
