/*
 * A RelativeLayout that inflates the progress layout into itself and registers an empty click
 * listener, so it consumes its own taps.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melrevik.dontalk2.R;

public class CustomProgressBar extends RelativeLayout{

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.dontalk_custom_progressbar, this);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing. 그 아래쪽 게 못누르게 하기 위함
			}
		});
	}
	public CustomProgressBar(Context context, AttributeSet attrs) {
		// Delegates with a defStyle of 0 to reuse the three-argument setup; the one-argument
		// constructor repeats that setup itself.
		this(context, attrs, 0);

	}
	public CustomProgressBar(Context context) {
		super(context);
		inflate(context, R.layout.dontalk_custom_progressbar, this);
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing. 그 아래쪽 게 못누르게 하기 위함
			}
		});
	}
}
