package com.melrevik.dontalk2.tools;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the images shown by the ImageViews of a view tree (called when an activity is destroyed).
 */
public class ImageViewRecycle {

	/**
	 * Removes the drawables (and their bitmaps) from every ImageView under root.
	 * The bitmaps are not recycled: they may be shared with the image cache or the resources,
	 * dropping the references is what lets them be freed.
	 */
	public static void recycle(View root) {
		if (root == null)
			return;

		if (root instanceof ImageView) {
			ImageView imageView = (ImageView) root;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			imageView.setImageDrawable(null);
		}

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				recycle(group.getChildAt(i));
			}
		}
	}
}
