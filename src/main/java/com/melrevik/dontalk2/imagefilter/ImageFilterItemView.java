/*
 * A list item for one image filter. It inflates its own layout, then lets callers set the filter
 * name, the name's text color and the color behind the image, and fill the image view themselves.
 */
package com.melrevik.dontalk2.imagefilter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.R;

public class ImageFilterItemView extends LinearLayout {
	
	TextView mNameView;
	ImageView mImageView;
	View mImageBackground;

	public ImageFilterItemView(Context context) {
		super(context);
	    String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		// The layout is attached to this view, so the findViewById lookups below find its
		// children.
		li.inflate(R.layout.dontalk_image_filter_item, this, true);
		
		mNameView = (TextView) findViewById(R.id.tv_dontalk_image_filter_item_name);
		mImageView = (ImageView) findViewById(R.id.iv_dontalk_image_filter_item_image);
		mImageBackground = findViewById(R.id.ll_dontalk_image_filter_item_focus);
	}
	
	public void setFilterName(String name){
		mNameView.setText(name);
	}
	
	public void setFilterNameColor(String colorString){
		// parseColor accepts strings such as "#FF0000" or "#80FF0000" and throws
		// IllegalArgumentException on an unknown string.
		mNameView.setTextColor(Color.parseColor(colorString));
	}

	public void setFilterImageBackgroundColor(String colorString){
		// The color goes on the view around the image, not on the image itself.
		mImageBackground.setBackgroundColor(Color.parseColor(colorString));
	}
	
	public ImageView getFilterImageView(){
		return mImageView;
	}
}
