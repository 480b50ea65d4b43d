/*
 * Shows one recommended-emoticon item: its name, a price with an optional currency icon, an image
 * loaded through DontalkStoreService, a ribbon and an animation marker. setRecommendEmoticonInfo
 * stores the info and binds the views through setupViews. A configuration change inflates the
 * layout again and rebinds it from the stored info.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.RecommendEmoticonItemInfo;
import com.melrevik.dontalk2.store.DontalkStoreService;

public class RecommendEmoticonItemView extends LinearLayout {
	
	TextView itemName;
	TextView itemPrice;
	View itemPriceIcon;
	ImageView imageView;
	View ribbonView;
	View aniconPlayView;

	/**
	 * The info last given to this view; setRecommendEmoticonInfo compares against it to skip
	 * rebinding.
	 */
	RecommendEmoticonItemInfo mInfo;

	public RecommendEmoticonItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.dontalk_chatroom_recommend_emoticon_item, this, true);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Old children are removed before inflating again so the layout isn't added twice.
		// setupViews then looks up the views again, since the old references point to removed
		// children.
		removeAllViewsInLayout();
		LayoutInflater.from(getContext()).inflate(R.layout.dontalk_chatroom_recommend_emoticon_item, this, true);
		setupViews();
	}

	public void setRecommendEmoticonInfo(RecommendEmoticonItemInfo info) {
		
		// Returns early when the new info equals the current one, so the image load isn't
		// repeated.
		if (mInfo != null && mInfo.equals(info)) {
			return;
		}
		
		mInfo = info;
		// The info is stored even when it has no download URL, but then the views are left showing
		// whatever they showed before.
		if (mInfo.getEmoticonImageDownloadURL() == null) {
			return;
		}
		
		setupViews();
	}
	
	void setupViews() {
		
		// Views are looked up on every bind because onConfigurationChanged may have replaced them.
		itemName = (TextView) findViewById(R.id.tv_dontalk_chatroom_recommend_emoticon_item_name);
		itemPrice = (TextView) findViewById(R.id.tv_dontalk_chatroom_recommend_emoticon_item_price);
		itemPriceIcon = findViewById(R.id.view_dontalk_chatroom_recommend_emoticon_item_price_icon);
		imageView = (ImageView) findViewById(R.id.wpv_dontalk_chatroom_recommend_emoticon_item_image);
		ribbonView = findViewById(R.id.view_dontalk_chatroom_recommend_emoticon_item_ribbon);
		aniconPlayView = findViewById(R.id.view_dontalk_chatroom_recommend_emoticon_item_anicon);
		
		itemName.setText(mInfo.getEmoticonName());
		itemPrice.setText(mInfo.getEmoticonPrice());
		
		// Price type 1 shows the cream icon with blue text, type 3 shows the cake icon with green
		// text, and any other type hides the icon and keeps blue text.
		if (mInfo.getEmoticonPriceType() == 1) {
			itemPriceIcon.setVisibility(View.VISIBLE);
			itemPriceIcon.setBackgroundResource(R.drawable.icon_cream);
			itemPrice.setTextColor(Color.parseColor("#4cb0f3"));
		} else if (mInfo.getEmoticonPriceType() == 3) {
			itemPriceIcon.setVisibility(View.VISIBLE);
			itemPriceIcon.setBackgroundResource(R.drawable.icon_cake);
			itemPrice.setTextColor(Color.parseColor("#28c58c"));
		} else {
			itemPriceIcon.setVisibility(View.GONE);
			itemPrice.setTextColor(Color.parseColor("#4cb0f3"));
		}

		// Clears the previous image first, so it isn't shown while the new one is set. The
		// callbacks take no action on any outcome.
		imageView.setImageDrawable(null);
		String itemUrl = mInfo.getEmoticonImageDownloadURL();
		DontalkStoreService.inst().setDefaultIconImage(getContext(), imageView, mInfo.getEmoticonID(), itemUrl,
				new DontalkStoreService.IEmoticonSetCallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure() {
					}

					@Override
					public void onDownloadStart() {
					}
				});

		// Status 0 hides the ribbon, and 1, 2 and 3 pick the new, hot and best ribbons. Any other
		// value leaves the ribbon as the previous binding set it.
		if (mInfo.getRibbonStatus() == 0) {
			ribbonView.setVisibility(View.GONE);
		} else if (mInfo.getRibbonStatus() == 3) {
			ribbonView.setVisibility(View.VISIBLE);
			ribbonView.setBackgroundResource(R.drawable.icon_ribbon_best);
		} else if (mInfo.getRibbonStatus() == 2) {
			ribbonView.setVisibility(View.VISIBLE);
			ribbonView.setBackgroundResource(R.drawable.icon_ribbon_hot);
		} else if (mInfo.getRibbonStatus() == 1) {
			ribbonView.setVisibility(View.VISIBLE);
			ribbonView.setBackgroundResource(R.drawable.icon_ribbon_new);
		}

		// Only emoticon type 2 shows the animation play marker.
		if (mInfo.getEmoticonType() == 2) {
			aniconPlayView.setVisibility(View.VISIBLE);
		} else {
			aniconPlayView.setVisibility(View.GONE);
		}
	}
}
