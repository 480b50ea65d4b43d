package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrevik.dontalk2.R;

/**
 * Blocking progress overlay. All three constructors repeat the same inflate and listener setup, so
 * a change must be made in each.
 */
public class CustomProgressBar2 extends LinearLayout {

	public CustomProgressBar2(Context context) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.dontalk_custom_progressbar2, this, true);
		
		// Even an empty listener sets the view clickable, which keeps taps from reaching the views
		// underneath.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing. 그 아래쪽 게 못누르게 하기 위함
			}
		});

	}
	public CustomProgressBar2(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.dontalk_custom_progressbar2, this, true);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing. 그 아래쪽 게 못누르게 하기 위함
			}
		});
	}
	
	public CustomProgressBar2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(R.layout.dontalk_custom_progressbar2, this, true);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing. 그 아래쪽 게 못누르게 하기 위함
			}
		});
	}
}
