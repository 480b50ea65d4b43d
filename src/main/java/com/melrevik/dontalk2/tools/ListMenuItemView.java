/*
 * Inflates a menu-row layout into this LinearLayout and exposes setters for its subtitle, message
 * and arrow. Each constructor runs init, so the child references are set before any setter is
 * called.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.R;

public class ListMenuItemView extends LinearLayout {

	TextView subTitle;
	TextView message;
	View arrow;
	
	public ListMenuItemView(Context context) {
		super(context);
		init(context);
	}

	public ListMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ListMenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	void init(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.dontalk_list_menu_item, this, true);
		subTitle = (TextView) view.findViewById(R.id.tv_dontalk_list_menu_item_sub_title);
		message = (TextView) view.findViewById(R.id.tv_dontalk_list_menu_item_message);
		arrow = view.findViewById(R.id.view_dontalk_list_menu_item_arrow);
	}
	
	public void setSubTitle(String string) {
		subTitle.setText(string);
		// A null subtitle is hidden with GONE, so it takes no space in the row; any other value,
		// including an empty string, keeps it visible.
		if (string != null) {
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);
		}		
	}
	
	public void setMessage(String string) {
		message.setText(string);
	}
	
	/**
	 * A string longer than threshold is cut and gets "..." added. For example, "abcdefgh" with
	 * threshold 5 becomes "abcde...", which is 8 characters. A null string throws
	 * NullPointerException on length().
	 */
	public void setMessage(String string, int threshold) {
		String resultStr = string;
		if (string.length() > threshold) {
			resultStr = string.substring(0, threshold);
			resultStr += "...";
		} 
		message.setText(resultStr);
	}
	
	public void setArrowVisibility(int visibility) {
		arrow.setVisibility(visibility);
	}
}
