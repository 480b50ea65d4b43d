/*
 * Builds an alert panel inside this LinearLayout from one inflated layout, in fixed shapes picked
 * by the TYPE_ constants: radio item lists, item lists with sub text, message and image popups,
 * two-button popups, and message popups with a see-again checkbox. The makeType methods and header
 * setters only store text, items, button descriptors and listeners in fields. setView then reads
 * those fields to fill the header, body and footer views. Taps come back through four shared
 * listeners that switch on mType and forward to item listeners, the positive or footer listener,
 * or the cancel callback; a ticked checkbox first writes a flag to the "dontalk" preferences.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrevik.dontalk2.CropImageView;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;

import java.util.ArrayList;

/**
 * All make methods, setters and setView change this one instance, and fields keep their values
 * between calls, so a second makeType call mixes with what an earlier one stored.
 */
public class CustomAlertLayout extends LinearLayout implements CustomAlertViewInterface {
	private static final String TAG = "CustomAlertLayout";

	/**
	 * Shape ids held in mType and switched on by setBodyLayout, setFooterLayout and the click
	 * listeners; each makeTypeN overload sets the matching TYPE_N.
	 */
	public static final int TYPE_1 = 0;	// Item 선택 형태.
	public static final int TYPE_2 = 1;	// Item 선택 형태 + Footer Button.
	public static final int TYPE_3 = 2;	// Item 선택 형태 (with Sub Text).
	public static final int TYPE_4 = 3;
	public static final int TYPE_5 = 4; // Message & Image Type.

	public static final int TYPE_6 = 5; // 긍정/부정 Button Type.
	public static final int TYPE_7 = 6;

	public static final int TYPE_8 = 7;// Message Type (with SeeAgain Layout).

	public static final int TYPE_9 = 8; // Message Type (with SeeAgain Layout) + 긍정/부정 Button.

	/**
	 * makeType8 and makeType9 take one of these as their prefKey argument and store it in
	 * mSubType; it picks the checkbox text and the preference key, and SUB_TYPE_NONE keeps the
	 * checkbox row hidden.
	 */
	public static final int SUB_TYPE_NONE = -1;
	public static final int SUB_TYPE_GIF_SEND = 0;
	public static final int SUB_TYPE_EDIT_ORIGINAL_SIZE_IMAGE = 1;

	/**
	 * Written as true into the "dontalk" SharedPreferences when the see-again box is ticked and a
	 * TYPE_8 or TYPE_9 footer button is tapped.
	 */
	public static final String PREF_GIF_ALERT_KEY = "gif_alert_popup_open";
	public static final String PREF_EDIT_ORIGINAL_SIZE_IMAGE_ALERT_KEY = "edit_original_size_image_alert_popup_open";

	// constant field.
	public static final int BUTTON_NEGATIVE = -2;
	/**
	 * Footer button kinds, stored in FooterButtonObject.button_type and set as each button's tag
	 * so footerItemClickListener can tell them apart; makeType2 uses 0, which matches none of
	 * them.
	 */
	public static final int BUTTON_NEUTRAL = -3;
	public static final int BUTTON_POSITIVE = -1;

	/**
	 * Every setup and make method returns early when this is null, leaving the view empty.
	 */
	private Context mContext = null;

	/**
	 * Defaults to TYPE_1, so a view with no makeType call still takes the list branches.
	 */
	private int mType = TYPE_1;

	private int mSubType = SUB_TYPE_NONE;

	/**
	 * Assigned only by setBodySeeAgainSubTypeLayout during setView; footerItemClickListener writes
	 * under this key, so setView must run before a footer tap.
	 */
	private String mPrefKey = null;

	/*
	 * Header Body Footer Field.
	 */
	private String mTitle = null;
	/**
	 * Both flags are applied only when true; false leaves the title's inflated settings as they
	 * are rather than resetting them.
	 */
	private boolean mSingleLine = false;
	private boolean mEllipsize = false;

	/**
	 * A plain string wins over its spannable twin: setBodyLayout shows mMessage when non-null and
	 * falls back to mSpannableMessage only otherwise, and the sub message works the same way.
	 */
	private String mMessage = null;
	private String mSubMessage = null;

	// text with little style.
	private SpannableStringBuilder mSpannableMessage = null;
	private SpannableStringBuilder mSpannableSubMessage = null;

	/**
	 * Image sources for TYPE_5 and TYPE_6, tried in this order: a content Uri, then a ready
	 * Bitmap, then a URL loaded asynchronously; only the first non-null one is used.
	 */
	private Uri mImageData = null;

	private Bitmap mImageBitmap = null;

	private String mImageUrl = null;

	/**
	 * Footer buttons from left to right; a null or empty list collapses the footer to a thin strip
	 * instead of drawing buttons.
	 */
	private ArrayList<FooterButtonObject> mFooterButtonNames = null;

	/**
	 * Body rows in display order; a row's list index becomes its view tag, which
	 * bodyItemClickListener parses back to find the item. Make methods drop null entries and
	 * append without clearing, so repeated calls add up.
	 */
	private ArrayList<CustomAlertLayoutBodyItem> mBodyButtonItems = null;

	/**
	 * Set when the view leaves the window and never reset; the URL image callback checks it before
	 * resizing.
	 */
	private boolean mDetached = false;

	// Confirmation window See again layout show checkbox field.
	private boolean mBoxChecked = false;

	/**
	 * onCancel is the shared close path for outside taps, footer buttons with no more specific
	 * listener, and a failed image decode; the other two listeners come from whichever makeType
	 * overload was called.
	 */
	private IOnCustomAlertViewCallback mCallback = null;
	private IOnPositiveButtonClickListener mPositiveButtonClickListener = null;
	private IOnFooterButtonClickListener mFooterButtonClickListener = null;

	/**
	 * Implemented by the host to react to a cancel; the layout only calls it and does not remove
	 * itself.
	 */
	public interface IOnCustomAlertViewCallback {
		void onCancel();
	}

	/**
	 * Each constructor stores the context before init, because init inflates with mContext and
	 * returns early when it is null.
	 */
	public CustomAlertLayout(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public CustomAlertLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public CustomAlertLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.mContext = context;
		init();
	}

	/**
	 * Can be set before or after setView, since every listener reads mCallback at tap time.
	 */
	public void setIOnCustomAlertViewCallback(IOnCustomAlertViewCallback callback) {
		this.mCallback = callback;
	}

	/**
	 * Child views cached once by init and reused by setView and the listeners.
	 */
	private View mViewOutside = null;
	private LinearLayout mLayoutInside = null;
	private TextView mHeaderTitle = null;
	private View mHeaderDivider = null;
	private TextView mBodyMessage = null;
	private TextView mBodySubMessage = null;
	private LinearLayout mLayoutBodyCheckBox = null;
	private TextView mBodyCheckBoxMessage = null;
	private View mBodyCheckBox = null;
	private LinearLayout mLayoutBody = null;
	private LinearLayout mLayoutFooter = null;
	private View mFooterDivider = null;

	/**
	 * Without a context nothing is inflated and every cached view stays null; the other setup
	 * methods carry the same null-context guard.
	 */
	private void init() {
		if (mContext == null) return;

		// With this as root, inflate attaches the layout to this view and returns it, so the
		// lookups below search the newly attached children.
		View view = inflate(mContext, R.layout.dontalk_custom_alert_view, this);

		// Outside.
		mViewOutside = view.findViewById(R.id.view_dontalk_custom_alert_view_outside);
		// Inside.
		mLayoutInside = (LinearLayout) view.findViewById(R.id.ll_dontalk_custom_alert_view_inside);
		// Header.
		mHeaderTitle = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_header_title);
		mHeaderDivider = view.findViewById(R.id.view_dontalk_custom_alert_view_header_divider);
		// Body.
		// body text type.
		mBodyMessage = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_body_message);
		mBodySubMessage = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_body_sub_message);
		// body see again type.
		mLayoutBodyCheckBox = (LinearLayout) view.findViewById(R.id.ll_dontalk_custom_alert_view_body_check_box_layout);
		mBodyCheckBoxMessage = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_body_check_box_message);
		mBodyCheckBox = view.findViewById(R.id.view_dontalk_custom_alert_view_body_check_box);
		// body list type.
		mLayoutBody = (LinearLayout) view.findViewById(R.id.ll_dontalk_custom_alert_view_body_layout);
		// Footer.
		mLayoutFooter = (LinearLayout) view.findViewById(R.id.ll_dontalk_custom_alert_view_footer_layout);
		mFooterDivider = view.findViewById(R.id.view_dontalk_custom_alert_view_footer_divider);

		// The outside view catches taps around the panel and sends them to outsideClickListener.
		mViewOutside.setOnClickListener(outsideClickListener);
		// On Android, setting even a null click listener marks the panel clickable, so taps on the
		// panel are consumed there and never count as outside taps.
		mLayoutInside.setOnClickListener(null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Read by the asynchronous success callback in setImageWithUrl.
		mDetached = true;
	}

	/**
	 * Call after a makeType method and any header setter, since it only reads stored fields. Body
	 * rows and footer buttons are appended to their containers, so a second call adds a second
	 * copy of them.
	 */
	public void setView() {
			/*
			 * Set Header Body Footer Layout Fields.
			 */
		setHeaderLayout();
		setBodyLayout();
		setFooterLayout();
	}

	public int getType() {
		return mType;
	}

	private void setHeaderLayout() {
		if (mContext == null) return;

		// With a title, the title and its divider are shown. Without one, the title view stays
		// visible but is shrunk to Global.getPixels(mContext, 2) in height and the divider is
		// hidden, leaving only a thin strip.
		if (mTitle != null) {
			mHeaderTitle.setText(mTitle);
			if (mSingleLine) {
				mHeaderTitle.setSingleLine(true);
			}
			if (mEllipsize) {
				mHeaderTitle.setEllipsize(TextUtils.TruncateAt.END);
			}
			mHeaderTitle.setVisibility(View.VISIBLE);
			mHeaderDivider.setVisibility(View.VISIBLE);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderTitle.getLayoutParams();
			params.height = Global.getPixels(mContext, 2);
			mHeaderTitle.setLayoutParams(params);

			mHeaderTitle.setVisibility(View.VISIBLE);
			mHeaderDivider.setVisibility(View.GONE);
		}
	}

	private void setBodyLayout() {
		if (mContext == null) return;

		// Only the cases below draw a body; any other mType leaves the body views as inflated.
		switch (mType) {
			case TYPE_1:
			case TYPE_2: {
				// An empty or null list returns before mLayoutBody is touched, so it keeps its
				// inflated visibility.
				if (mBodyButtonItems == null || mBodyButtonItems.size() <= 0) return;

				for (int i = 0; i < mBodyButtonItems.size(); i ++) {
					if (mBodyButtonItems.get(i) == null) continue;

					// Inflated with a null root, so the row's own root layout params are dropped
					// and addView gives it mLayoutBody's defaults.
					View view = inflate(mContext, R.layout.dontalk_custom_alert_view_body_item, null);

					View rl = view.findViewById(R.id.rl_dontalk_custom_alert_view_body_item_radio);
					TextView text = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_body_item_radio_text);
					RadioButton radio = (RadioButton) view.findViewById(R.id.rb_dontalk_custom_alert_view_body_item_radio_button);
					View divider = view.findViewById(R.id.view_dontalk_custom_alert_view_body_item_divider);

					rl.setVisibility(View.VISIBLE);

					text.setText(mBodyButtonItems.get(i).name);

					// Only rows whose item has a listener get the index tag and click handler;
					// rows without one cannot be tapped and never move the radio selection.
					if (mBodyButtonItems.get(i).listener != null) {
						rl.setTag(i);
						rl.setOnClickListener(bodyItemClickListener);
					}

					// Start state comes from each item, so several rows may begin checked;
					// toggleRadio later leaves exactly the tapped row checked.
					if (mBodyButtonItems.get(i).checked) {
						radio.setChecked(true);
					} else {
						radio.setChecked(false);
					}

					// Only the last row hides its divider, so lines sit between rows: with three
					// items, rows 0 and 1 show one and row 2 does not.
					if (i == mBodyButtonItems.size() - 1) {
						divider.setVisibility(View.GONE);
					} else {
						divider.setVisibility(View.VISIBLE);
					}

                    if (i == mBodyButtonItems.size() - 2 && mBodyButtonItems.get(mBodyButtonItems.size() - 1) == null) {
						divider.setVisibility(View.GONE);
					}

					// Visibility is set per row, so the container is shown only once a row is
					// actually added.
					mLayoutBody.setVisibility(View.VISIBLE);
					mLayoutBody.addView(view);
				}
				break;
			}
			// TYPE_3 rows use the plain-text part of the same item layout. Unlike TYPE_1 and
			// TYPE_2, every row gets the tag and click handler whether or not its item has a
			// listener; the handler checks the listener itself.
			case TYPE_3: {
				if (mBodyButtonItems == null || mBodyButtonItems.size() <= 0) return;

				for (int i = 0; i < mBodyButtonItems.size(); i ++) {
					View view = inflate(mContext, R.layout.dontalk_custom_alert_view_body_item, null);

					View ll = view.findViewById(R.id.ll_dontalk_custom_alert_view_body_item_normal);
					TextView text = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_body_item_normal_text);
					TextView subText = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_body_item_normal_sub_text);
					View divider = view.findViewById(R.id.view_dontalk_custom_alert_view_body_item_divider);

					// A null entry is skipped and its inflated view is never added.
					if (mBodyButtonItems.get(i) == null) {
						divider.setVisibility(View.GONE);
						continue;
					}

					ll.setVisibility(View.VISIBLE);

					text.setText(mBodyButtonItems.get(i).name);

					// Sub text is shown only when non-null and non-empty; otherwise the view keeps
					// its inflated visibility.
					if (mBodyButtonItems.get(i).subName != null && !mBodyButtonItems.get(i).subName.isEmpty()) {
						subText.setVisibility(View.VISIBLE);
						subText.setText(mBodyButtonItems.get(i).subName);
					}

					ll.setTag(i);
					ll.setOnClickListener(bodyItemClickListener);

					// The divider shows for every row but the last: with 2 items, index 0 gives 1
					// > 0 and shows it, index 1 gives 1 > 1, false, and hides it.
					if (mBodyButtonItems.size() - 1 > i) {
						divider.setVisibility(View.VISIBLE);
					} else {
						divider.setVisibility(View.GONE);
					}

					mLayoutBody.setVisibility(View.VISIBLE);
					mLayoutBody.addView(view);
				}
				break;
			}
			// Each of the two text views shows its plain string if set, else the spannable one,
			// else is hidden.
			case TYPE_5:
			case TYPE_6: {
				if (mMessage != null) {
					mBodyMessage.setVisibility(View.VISIBLE);
					mBodyMessage.setText(mMessage);
				} else if (mSpannableMessage != null) {
					mBodyMessage.setVisibility(View.VISIBLE);
					mBodyMessage.setText(mSpannableMessage);
				} else {
					mBodyMessage.setVisibility(View.GONE);
				}

				if (mSubMessage != null) {
					mBodySubMessage.setVisibility(View.VISIBLE);
					mBodySubMessage.setText(mSubMessage);
				} else if (mSpannableSubMessage != null) {
					mBodySubMessage.setVisibility(View.VISIBLE);
					mBodySubMessage.setText(mSpannableSubMessage);
				} else {
					mBodySubMessage.setVisibility(View.GONE);
				}

				// Sources are checked Uri, then Bitmap, then URL; with none set, the image view
				// keeps its inflated state.
				if (mImageData != null) {
					// Check and set.
					processSetImage(mLayoutBody);
				} else if (mImageBitmap != null) {
					// Set.
					setImageWithBitmap(mLayoutBody, mImageBitmap);
				} else if (mImageUrl != null) {
					// Set.
					setImageWithUrl(mLayoutBody, mImageUrl);
				}
				break;
			}
			// Same message and sub message rules as TYPE_5 and TYPE_6, followed by the see-again
			// row.
			case TYPE_8:
			case TYPE_9: {
				if (mMessage != null) {
					mBodyMessage.setVisibility(View.VISIBLE);
					mBodyMessage.setText(mMessage);
				} else if (mSpannableMessage != null) {
					mBodyMessage.setVisibility(View.VISIBLE);
					mBodyMessage.setText(mSpannableMessage);
				} else {
					mBodyMessage.setVisibility(View.GONE);
				}

				if (mSubMessage != null) {
					mBodySubMessage.setVisibility(View.VISIBLE);
					mBodySubMessage.setText(mSubMessage);
				} else if (mSpannableSubMessage != null) {
					mBodySubMessage.setVisibility(View.VISIBLE);
					mBodySubMessage.setText(mSpannableSubMessage);
				} else {
					mBodySubMessage.setVisibility(View.GONE);
				}
				setBodySeeAgainSubTypeLayout();
				break;
			}
		}
	}

	/**
	 * Shows the checkbox row and binds the preference key that a footer tap will write. Both known
	 * sub types use the same text and differ only in mPrefKey.
	 */
	private void setBodySeeAgainSubTypeLayout() {
		if (mContext == null) return;

		if (mSubType == SUB_TYPE_NONE) return;

		mLayoutBodyCheckBox.setVisibility(View.VISIBLE);

		switch (mSubType) {
			case SUB_TYPE_GIF_SEND: {
				mBodyCheckBoxMessage.setText(mContext.getString(R.string.dontalk_capsule_keyword_tip_no_re_show));

				mPrefKey = PREF_GIF_ALERT_KEY;

				// The whole row is the click target; its tag, not a field, holds the checked state
				// between taps.
				mLayoutBodyCheckBox.setOnClickListener(btnSeeAgainCheckBoxClickListener);
				break;
			}
			case SUB_TYPE_EDIT_ORIGINAL_SIZE_IMAGE: {
                mBodyCheckBoxMessage.setText(mContext.getString(R.string.dontalk_capsule_keyword_tip_no_re_show));

				mPrefKey = PREF_EDIT_ORIGINAL_SIZE_IMAGE_ALERT_KEY;

				mLayoutBodyCheckBox.setOnClickListener(btnSeeAgainCheckBoxClickListener);
				break;
			}
		}
	}

	/**
	 * makeType1 leaves an empty footer list and makeType3 none, so both arrive here.
	 */
	private void setFooterLayout() {
		if (mContext == null) return;

		if (mFooterButtonNames == null || mFooterButtonNames.size() == 0) {
			// With no buttons, the footer shrinks to Global.getPixels(mContext, 2) in height,
			// switches to the bg_popup_bottom2 background and hides its divider.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLayoutFooter.getLayoutParams();
			params.height = Global.getPixels(mContext, 2);
			mLayoutFooter.setLayoutParams(params);

			mLayoutFooter.setBackgroundResource(R.drawable.bg_popup_bottom2);
			mFooterDivider.setVisibility(View.GONE);
			return;
		}

		// Only TYPE_2, TYPE_5/TYPE_6 and TYPE_8/TYPE_9 draw buttons.
		switch (mType) {
			case TYPE_2: {
				if (mFooterButtonNames == null || mFooterButtonNames.size() <= 0) return;

				mFooterDivider.setVisibility(View.VISIBLE);

				// Each button is tagged with its button_type so footerItemClickListener can branch
				// on it. Every button is width 0 with weight 1, so n buttons split the footer
				// equally: two buttons take half each.
				for (int i = 0; i < mFooterButtonNames.size(); i ++) {
					View view = inflate(mContext, R.layout.dontalk_custom_alert_view_footer_item, null);

					TextView button = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_footer_item_button);
					View divider = view.findViewById(R.id.view_dontalk_custom_alert_view_footer_item_divider);

					button.setText(mFooterButtonNames.get(i).button_name);
					button.setTag(mFooterButtonNames.get(i).button_type);
					button.setOnClickListener(footerItemClickListener);

					// Only the last button hides its separator; the others keep the visibility
					// from the item layout, while the TYPE_5/TYPE_6 branch sets both states
					// explicitly.
					if (i == mFooterButtonNames.size() - 1) {
						divider.setVisibility(View.GONE);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					params.weight = 1.0f;
					mLayoutFooter.addView(view, params);
				}
				break;
			}
			case TYPE_5:
			case TYPE_6: {
				if (mFooterButtonNames == null || mFooterButtonNames.size() <= 0) return;

				mFooterDivider.setVisibility(View.VISIBLE);

				for (int i = 0; i < mFooterButtonNames.size(); i ++) {
					View view = inflate(mContext, R.layout.dontalk_custom_alert_view_footer_item, null);

					TextView button = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_footer_item_button);
					View divider = view.findViewById(R.id.view_dontalk_custom_alert_view_footer_item_divider);

					button.setText(mFooterButtonNames.get(i).button_name);
					button.setTag(mFooterButtonNames.get(i).button_type);
					button.setOnClickListener(footerItemClickListener);

					if (i == mFooterButtonNames.size() - 1) {
						divider.setVisibility(View.GONE);
					} else {
						divider.setVisibility(View.VISIBLE);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					params.weight = 1.0f;
					mLayoutFooter.addView(view, params);
				}
				break;
			}
			case TYPE_8:
			case TYPE_9: {
				if (mFooterButtonNames == null || mFooterButtonNames.size() <= 0) return;

				mFooterDivider.setVisibility(View.VISIBLE);

				for (int i = 0; i < mFooterButtonNames.size(); i ++) {
					View view = inflate(mContext, R.layout.dontalk_custom_alert_view_footer_item, null);

					TextView button = (TextView) view.findViewById(R.id.tv_dontalk_custom_alert_view_footer_item_button);
					View divider = view.findViewById(R.id.view_dontalk_custom_alert_view_footer_item_divider);

					button.setText(mFooterButtonNames.get(i).button_name);
					button.setTag(mFooterButtonNames.get(i).button_type);
					button.setOnClickListener(footerItemClickListener);

					if (i == mFooterButtonNames.size() - 1) {
						divider.setVisibility(View.GONE);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					params.weight = 1.0f;
					mLayoutFooter.addView(view, params);
				}
				break;
			}
		}
	}

	/**
	 * Only stores the title; it takes effect at the next setView.
	 */
	@Override
	public void setHeaderTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * singleLine and ellipsize are applied only when true, so passing false later does not undo an
	 * earlier true on the same view.
	 */
	@Override
	public void setHeaderTitle(String title, boolean singleLine, boolean ellipsize) {
		this.mTitle = title;
		this.mSingleLine = singleLine;
		this.mEllipsize = ellipsize;
	}

	/**
	 * Toggle Radio Group Button
	 */
	void toggleRadio(View target) {
		// Unchecks the radio in every ViewGroup child of mLayoutBody that has one, then checks the
		// radio inside the tapped row, giving one selection across all rows. The click listener
		// calls it for TYPE_1 and TYPE_2 rows, whose target contains the radio id.
		if (target == null) return;

		for (int i = 0; i < mLayoutBody.getChildCount(); i ++) {
			View view = mLayoutBody.getChildAt(i);

			if (!(view instanceof ViewGroup)) continue;

			RadioButton radio = (RadioButton) view.findViewById(R.id.rb_dontalk_custom_alert_view_body_item_radio_button);

			if (radio == null) continue;

			radio.setChecked(false);
		}

		RadioButton radio = (RadioButton) target.findViewById(R.id.rb_dontalk_custom_alert_view_body_item_radio_button);
		radio.setChecked(true);
	}

	/**
	 * Decodes mImageData and hands the result to setImageWithBitmap. Picasa-style URIs go through
	 * ImageUtils.getPicasaImageBitmap. For others, the file path comes from the content resolver's
	 * "_data" column when the query works, else from the Uri path; that path supplies the rotation
	 * and picks the decoder. A null decode calls onCancel, and any exception is only printed, so
	 * this method shows no image.
	 */
	private void processSetImage(View layout) {
		Bitmap bitmap = null;

		if (ImageUtils.IsPicasaImage(mImageData)) {
			// 구글 앨범 이미지 일 경우, 임시 파일을 하나 만들어서 그 내용으로 변경
			bitmap = ImageUtils.getPicasaImageBitmap(mContext, "temp.jpg", mImageData);
		} else {
			String originalPath = mImageData.getPath();

			try {
				// Any failure, including in the query itself, is swallowed so the Uri path stays
				// as the fallback.
				Cursor cursor = mContext.getContentResolver().query(Uri.parse(mImageData.toString()), null, null, null, null);
				if (cursor.moveToNext()) {
					originalPath = cursor.getString(cursor.getColumnIndex("_data"));
				}
				cursor.close();
			} catch (Exception e) {
				// Keep the path taken from the uri.
			}

			try {
				int orientation = ImageUtils.getOrientation(originalPath);

				// originalPath 가 http로 시작할 경우는 MediaStore 에서 바로 읽는다.
				if (originalPath.indexOf("http") == 0) {
					bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), mImageData);
				} else {
					bitmap = CropImageView.getBitmapFromUri(mContext, mImageData, true);
				}

				// 이미지 회전 유무를 파악하고 회전 시킨다.
				if (bitmap != null) {
					// The orientation was read from originalPath before decoding and is applied
					// here.
					bitmap = ImageUtils.rotateBitmap(bitmap, orientation);
				} else {
					// Lets the host react to a failed decode through the shared cancel path.
					if (mCallback != null) {
						mCallback.onCancel();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 이미지 사이즈 재조정 로직
		if (bitmap != null) {
			setImageWithBitmap(layout, bitmap);
		}
	}

	/**
	 * Sizes the image view height to the bitmap's aspect ratio against a width of
	 * Global.getPixels(mContext, 290), capped at the image_confirm_popup_max_height dimension.
	 * Example: a 1000×500 bitmap gets half that width value in height; a 500×2000 bitmap gets four
	 * times it, which is then cut to the cap. The height is changed on the existing layout params
	 * before the bitmap is set.
	 */
	void setImageWithBitmap(final View layout, Bitmap bitmap) {
		final ImageView imageView = (ImageView) layout.findViewById(R.id.iv_dontalk_custom_alert_view_body_image);
		imageView.setVisibility(View.VISIBLE);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The division is done in double, then the int cast truncates toward zero.
		int imageHeight = (int) (Global.getPixels(mContext, 290) * height / (double) width);
		int maxImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_confirm_popup_max_height);

		if (imageHeight > maxImageHeight)
			imageHeight = maxImageHeight;

		imageView.getLayoutParams().height = imageHeight;
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Shows the image view at once and starts an ImageFetcher load; onSuccess sizes the height
	 * with the same ratio and cap as setImageWithBitmap. Cache misses and failures leave the
	 * height unchanged.
	 */
	void setImageWithUrl(final View layout, final String imageUrl) {
		final ImageView imageView = (ImageView) layout.findViewById(R.id.iv_dontalk_custom_alert_view_body_image);
		imageView.setVisibility(View.VISIBLE);

		ImageFetcher.loadImageWithUrl(imageView, imageUrl, 0, 0, false, new ImageWorker.IDownloadDrawableCallback() {
			@Override
			public void onSuccess(BitmapDrawable d, boolean isFromCache) {
				// The download can finish after the popup is gone; a detached view skips the
				// resize and the drawable update.
				if (mDetached) return;

				int width = d.getBitmap().getWidth();
				int height = d.getBitmap().getHeight();

				int imageHeight = (int) (Global.getPixels(mContext, 290) * height / (double) width);
				int maxImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_confirm_popup_max_height);

				if (imageHeight > maxImageHeight)
					imageHeight = maxImageHeight;

				imageView.getLayoutParams().height = imageHeight;
				imageView.setImageDrawable(d);
			}

			@Override
			public void onCacheHitFailed() {
			}

			@Override
			public void onFailure(int errorCode) {
			}
		});
	}

	/**
	 * PUBLIC MAKE TYPE
	 */
	@Override
	public void makeType1(CustomAlertLayoutBodyItem... bodyItems) {
		// Null items are dropped and the rest appended to any earlier items. With no arguments and
		// no earlier items the list stays null and the method returns before the footer and type
		// are set; the context check only comes after the loop.
		for (CustomAlertLayoutBodyItem obj: bodyItems) {
			if (mBodyButtonItems == null) mBodyButtonItems = new ArrayList<CustomAlertLayoutBodyItem>();
			if (obj != null) mBodyButtonItems.add(obj);
		}

		if (mBodyButtonItems == null) return;

		if (mContext == null) return;

		// An empty footer list makes setFooterLayout collapse the footer.
		if (mFooterButtonNames == null) mFooterButtonNames = new ArrayList<FooterButtonObject>();

		this.mType = TYPE_1;
	}

	/**
	 * A null list or context returns early; unlike the varargs form no footer list is created,
	 * which setFooterLayout treats like an empty one.
	 */
	@Override
	public void makeType1(ArrayList<CustomAlertLayoutBodyItem> bodyItems) {
		if (mContext == null) return;

		if (bodyItems == null) return;

		for (CustomAlertLayoutBodyItem obj: bodyItems) {
			if (mBodyButtonItems == null) mBodyButtonItems = new ArrayList<CustomAlertLayoutBodyItem>();
			if (obj != null) mBodyButtonItems.add(obj);
		}

		this.mType = TYPE_1;
	}

	/**
	 * Replaces any footer with a single OK button of type 0; TYPE_2 footer taps call onCancel
	 * whatever the type.
	 */
	@Override
	public void makeType2(CustomAlertLayoutBodyItem... bodyItems) {
		if (mContext == null) return;

		for (CustomAlertLayoutBodyItem obj: bodyItems) {
			if (mBodyButtonItems == null) mBodyButtonItems = new ArrayList<CustomAlertLayoutBodyItem>();
			if (obj != null) mBodyButtonItems.add(obj);
		}

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		mFooterButtonNames.add(new FooterButtonObject(0, mContext.getString(R.string.ok)));

		this.mType = TYPE_2;
	}

	/**
	 * As the varargs form, but a null list returns before the footer or type is set.
	 */
	@Override
	public void makeType2(ArrayList<CustomAlertLayoutBodyItem> bodyItems) {
		if (mContext == null) return;

		if (bodyItems == null) return;

		for (CustomAlertLayoutBodyItem obj: bodyItems) {
			if (mBodyButtonItems == null) mBodyButtonItems = new ArrayList<CustomAlertLayoutBodyItem>();
			if (obj != null) mBodyButtonItems.add(obj);
		}

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		mFooterButtonNames.add(new FooterButtonObject(0, mContext.getString(R.string.ok)));

		this.mType = TYPE_2;
	}

	/**
	 * TYPE_3 rows carry their own listeners and add no footer; mFooterButtonNames is left as it
	 * was.
	 */
	@Override
	public void makeType3(CustomAlertLayoutBodyItem... bodyItems) {
		if (mContext == null) return;

		for (CustomAlertLayoutBodyItem obj: bodyItems) {
			if (mBodyButtonItems == null) mBodyButtonItems = new ArrayList<CustomAlertLayoutBodyItem>();
			if (obj != null) mBodyButtonItems.add(obj);
		}

		this.mType = TYPE_3;
	}

	@Override
	public void makeType3(ArrayList<CustomAlertLayoutBodyItem> bodyItems) {
		if (mContext == null) return;

		if (bodyItems == null) return;

		for (CustomAlertLayoutBodyItem obj: bodyItems) {
			if (mBodyButtonItems == null) mBodyButtonItems = new ArrayList<CustomAlertLayoutBodyItem>();
			if (obj != null) mBodyButtonItems.add(obj);
		}

		this.mType = TYPE_3;
	}

	/**
	 * The image title + message + function type.
	 *
	 * @param message
	 * @param subMessage
	 */
	@Override
	public void makeType5(String message, String subMessage, String defaultButtonName) {
		// One neutral button, labelled defaultButtonName when non-empty, else the ok string. With
		// no positive listener, a tap on it calls onCancel.
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, mContext.getString(R.string.ok)));
		}

		this.mType = TYPE_5;
	}

	/**
	 * With a positive listener, footerItemClickListener calls it instead of onCancel for the
	 * TYPE_5 button, even though the button's type is neutral.
	 */
	@Override
	public void makeType5(String message, String subMessage, String defaultButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_5;
	}

	/**
	 * mMessage is left untouched, and setBodyLayout prefers a non-null mMessage, so this text
	 * shows only if no plain message was stored earlier.
	 */
	@Override
	public void makeType5(SpannableStringBuilder spannableMessage, String defaultButtonName) {
		if (mContext == null) return;

		mSpannableMessage = spannableMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, mContext.getString(R.string.ok)));
		}

		this.mType = TYPE_5;
	}

	@Override
	public void makeType5(SpannableStringBuilder spannableMessage, String defaultButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		mSpannableMessage = spannableMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEUTRAL, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_5;
	}

	/**
	 * Negative is added first, so it sits on the left; empty names fall back to the cancel and ok
	 * strings. A positive tap calls the positive listener, and a negative tap goes to onCancel
	 * unless an earlier call stored a footer listener.
	 */
	@Override
	public void makeType6(String message, String subMessage, String negativeButtonName, String positiveButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_6;
	}

	/**
	 * Positive taps call onPositiveClicked and negative taps onNegativeClicked instead of
	 * onCancel; a positive listener stored by an earlier call is kept and fires too.
	 */
	@Override
	public void makeType6(String message, String subMessage, String negativeButtonName, String positiveButtonName, IOnFooterButtonClickListener footerButtonClickListener) {
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mFooterButtonClickListener = footerButtonClickListener;

		this.mType = TYPE_6;
	}

	/**
	 * No sub message argument: mSubMessage keeps any earlier value and otherwise stays null,
	 * hiding the sub text.
	 */
	@Override
	public void makeType6(SpannableStringBuilder spannableMessage, String negativeButtonName, String positiveButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mSpannableMessage = spannableMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_6;
	}

	/**
	 * Spannable message and plain sub message are read separately by setBodyLayout, so both can
	 * show.
	 */
	@Override
	public void makeType6(SpannableStringBuilder spannableMessage, String subMessage, String negativeButtonName, String positiveButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mSpannableMessage = spannableMessage;
		this.mSubMessage = subMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_6;
	}

	@Override
	public void makeType6(SpannableStringBuilder spannableMessage, String subMessage, String negativeButtonName, String positiveButtonName, IOnFooterButtonClickListener footerButtonClickListener) {
		if (mContext == null) return;

		this.mSpannableMessage = spannableMessage;
		this.mSubMessage = subMessage;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mFooterButtonClickListener = footerButtonClickListener;

		this.mType = TYPE_6;
	}

	/**
	 * 메시지와 체크 박스 타입.
	 *
	 * @param defaultButtonName -> NO SetPositiveButton Listener.
	 */
	@Override
	public void makeType8(String message, String subMessage, int prefKey, String defaultButtonName) {
		// prefKey is a sub type constant such as SUB_TYPE_GIF_SEND, not a preference string;
		// setBodySeeAgainSubTypeLayout maps it to the key. The single button is typed positive,
		// but TYPE_8 taps ignore the type.
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;
		this.mSubType = prefKey;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		this.mType = TYPE_8;
	}

	/**
	 * With a listener, a tap saves the checkbox choice first and then calls it instead of
	 * onCancel.
	 */
	@Override
	public void makeType8(String message, String subMessage, int prefKey, String defaultButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;
		this.mSubType = prefKey;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_8;
	}

	/**
	 * 메시지와 체크 박스 타입.
	 *
	 * @param defaultButtonName -> NO SetPositiveButton Listener.
	 */
	@Override
	public void makeType8(SpannableStringBuilder spannableMessage, int prefKey, String defaultButtonName) {
		// As with TYPE_5, a plain mMessage stored earlier would be shown instead of this text.
		if (mContext == null) return;

		this.mSpannableMessage = spannableMessage;
		this.mSubType = prefKey;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		this.mType = TYPE_8;
	}

	@Override
	public void makeType8(SpannableStringBuilder spannableMessage, int prefKey, String defaultButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mSpannableMessage = spannableMessage;
		this.mSubType = prefKey;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (defaultButtonName != null && ! defaultButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, defaultButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_8;
	}

	/**
	 * Two buttons as in TYPE_6 plus the see-again row. The checkbox choice is saved on either
	 * button before the type is checked, so cancelling with the box ticked still stores it.
	 */
	@Override
	public void makeType9(String message, String subMessage, int prefKey, String negativeButtonName, String positiveButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mMessage = message;
		this.mSubMessage = subMessage;
		this.mSubType = prefKey;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_9;
	}

	@Override
	public void makeType9(SpannableStringBuilder spannableMessage, int prefKey, String negativeButtonName, String positiveButtonName, IOnPositiveButtonClickListener positiveButtonClickListener) {
		if (mContext == null) return;

		this.mSpannableMessage = spannableMessage;
		this.mSubType = prefKey;

		mFooterButtonNames = new ArrayList<FooterButtonObject>();

		if (negativeButtonName != null && ! negativeButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, negativeButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_NEGATIVE, mContext.getString(R.string.cancel)));
		}

		if (positiveButtonName != null && ! positiveButtonName.isEmpty()) {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, positiveButtonName));
		} else {
			mFooterButtonNames.add(new FooterButtonObject(BUTTON_POSITIVE, mContext.getString(R.string.ok)));
		}

		mPositiveButtonClickListener = positiveButtonClickListener;

		this.mType = TYPE_9;
	}

	/**
	 * Body Item Click Listener.
	 */
	View.OnClickListener bodyItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Returns early when Global.canClick() is false. The tag is the row index set in
			// setBodyLayout; it is bounds-checked against mBodyButtonItems before the item's
			// listener runs. TYPE_1 and TYPE_2 then move the radio to the tapped row; TYPE_3 rows
			// have no radio.
			if (Global.canClick() == false) return;

			if (v.getTag() == null) return;

			// The Integer tag goes through its string form back to the index, e.g. 2 → "2" → 2.
			int position = Integer.valueOf(v.getTag().toString());

			switch (mType) {
				case TYPE_1: {
					if (mBodyButtonItems != null && mBodyButtonItems.size() > 0 && position >= 0 && position < mBodyButtonItems.size()) {
						if (mBodyButtonItems.get(position).listener != null) {
							mBodyButtonItems.get(position).listener.onClick(v);
						}
					}

					toggleRadio(v);
					break;
				}
				case TYPE_2: {
					if (mBodyButtonItems != null && mBodyButtonItems.size() > 0 && position >= 0 && position < mBodyButtonItems.size()) {
						if (mBodyButtonItems.get(position).listener != null) {
							mBodyButtonItems.get(position).listener.onClick(v);
						}
					}

					toggleRadio(v);
					break;
				}
				case TYPE_3: {
					if (mBodyButtonItems != null && mBodyButtonItems.size() > 0 && position >= 0 && position < mBodyButtonItems.size()) {
						if (mBodyButtonItems.get(position).listener != null) {
							mBodyButtonItems.get(position).listener.onClick(v);
						}
					}
					break;
				}
			}
		}
	};

	View.OnClickListener footerItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Global.canClick() == false) return;

			if (v.getTag() == null) return;

			// The tag is the button_type, e.g. BUTTON_POSITIVE -1 → "-1" → -1. TYPE_2 ignores it
			// and cancels, TYPE_5 and TYPE_8 use the positive listener if set and cancel
			// otherwise, and TYPE_6 and TYPE_9 branch on it.
			int type = Integer.valueOf(v.getTag().toString());

			switch (mType) {
				case TYPE_2: {
					if (mCallback != null) {
						mCallback.onCancel();
					}
					break;
				}
				case TYPE_5: {
					if (mPositiveButtonClickListener != null) {
						mPositiveButtonClickListener.onClick(v);
					} else {
						if (mCallback != null) {
							mCallback.onCancel();
						}
					}
					break;
				}
				case TYPE_6: {
					// Both may fire on one positive tap: the positive listener first, then
					// onPositiveClicked.
					if (type == BUTTON_POSITIVE) {
						if (mPositiveButtonClickListener != null) {
							mPositiveButtonClickListener.onClick(v);
						}

						if (mFooterButtonClickListener != null) {
							mFooterButtonClickListener.onPositiveClicked();
						}

					} else if (type == BUTTON_NEGATIVE) {
						// The footer listener replaces onCancel for the negative button; without
						// one the cancel callback runs.
						if (mFooterButtonClickListener != null) {
							mFooterButtonClickListener.onNegativeClicked();
						} else {
							if (mCallback != null) {
								mCallback.onCancel();
							}
						}
					}
					break;
				}
				case TYPE_8: {
					// commit writes synchronously, so the flag is stored under mPrefKey before the
					// listener or callback runs.
					if (mBoxChecked) {
						SharedPreferences.Editor editor = mContext.getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
						editor.putBoolean(mPrefKey, true);
						editor.commit();
					}

					if (mPositiveButtonClickListener != null) {
						mPositiveButtonClickListener.onClick(v);
					} else {
						if (mCallback != null) {
							mCallback.onCancel();
						}
					}

					break;
				}
				case TYPE_9: {
					if (mBoxChecked) {
						SharedPreferences.Editor editor = mContext.getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
						editor.putBoolean(mPrefKey, true);
						editor.commit();
					}

					// A positive tap with no listener does nothing more; a negative tap always
					// goes to onCancel.
					if (type == BUTTON_POSITIVE) {
						if (mPositiveButtonClickListener != null) {
							mPositiveButtonClickListener.onClick(v);
						}
					} else if (type == BUTTON_NEGATIVE) {
						if (mCallback != null) {
							mCallback.onCancel();
						}
					}

					break;
				}
			}
		}
	};

	View.OnClickListener outsideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only to close dialog.
			switch (mType) {
				// Outside taps cancel only for TYPE_1, TYPE_2, TYPE_3, TYPE_6 and TYPE_9, with no
				// canClick check; for TYPE_5 and TYPE_8 nothing is called, so only a footer button
				// reaches the callback.
				case TYPE_1: {
					if (mCallback != null) {
						mCallback.onCancel();
					}
					break;
				}
				case TYPE_2: {
					if (mCallback != null) {
						mCallback.onCancel();
					}
					break;
				}
				case TYPE_3: {
					if (mCallback != null) {
						mCallback.onCancel();
					}
					break;
				}
				case TYPE_6: {
					if (mCallback != null) {
						mCallback.onCancel();
					}
					break;
				}
				case TYPE_9: {
					if (mCallback != null) {
						mCallback.onCancel();
					}
					break;
				}
			}
		}
	};

	/**
	 * See again button click listener method.
	 */
	OnClickListener btnSeeAgainCheckBoxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's tag holds the state. First tap: the tag is null, so it becomes true. Later
			// taps parse the Boolean tag through its string, so true flips to false and back.
			// mBoxChecked mirrors the tag for the footer handler, and the checkbox background
			// shows the state.
			if (Global.canClick() == false) return;

			if (v.getTag() != null) {
				mBoxChecked = !Boolean.valueOf(String.valueOf(v.getTag()));

				v.setTag(mBoxChecked);
			} else {
				mBoxChecked = true;

				v.setTag(mBoxChecked);
			}

			if (mBoxChecked) {
				mBodyCheckBox.setBackgroundResource(R.drawable.popup_over_checkbox2);
			} else {
				mBodyCheckBox.setBackgroundResource(R.drawable.popup_over_checkbox1);
			}
		}
	};

	/**
	 * Label and type for one footer button; the type becomes the button view's tag, which
	 * footerItemClickListener switches on.
	 */
	private class FooterButtonObject {
		// 기본적으로 할당된 값은 NEUTRAL.
		int button_type = BUTTON_NEUTRAL;
		String button_name;

		public FooterButtonObject(int type, String name) {
			this.button_type = type;
			this.button_name = name;
		}
	}

}
