/*
 * Shows one chat message on its own screen, found by the room index, ckey and sender passed in the
 * launching intent. onCreate looks up the TalkInfo and closes the activity when nothing is found
 * or the message is an image. setupView builds the cell through createChatView, which fills the
 * body with setChatBox and then shows a sticon, an anicon or a "not supported" sticker. A long
 * press on the cell or its text opens a one-item Copy dialog from createLongClickMenu, and
 * clickLongClickCopy puts the message text on the clipboard.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.PungMessageActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.DontalkLinkify;
import com.melrevik.dontalk2.webp.WebpView;

public class ChatRoomMessageDetailActivity extends BaseFragmentActivity
{
	/**
	 * The message on display; it is set once in onCreate and read by view setup, the listeners and
	 * the callbacks.
	 */
	public TalkInfo mTalk;
	/**
	 * False while a copy dialog is open and set back to true by that dialog's dismiss listener, so
	 * repeated long presses never stack dialogs.
	 */
	private boolean availableLongClickPopup = true;
	/**
	 * Set in onDestroy; the long-click listener checks it so that no dialog opens on a destroyed
	 * activity.
	 */
	boolean mDestroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String roomidx = intent.getStringExtra("roomidx");
		String ckey = intent.getStringExtra("ckey");
		String sender = intent.getStringExtra("sender");
		
		mTalk = ChatRoomsManager.inst(this).findChatInChatsWithCkey(this, roomidx, ckey, sender);
		// Returning before setContentView means setupView never runs with a null mTalk or with an
		// image message.
		if(mTalk == null || "image".equals(mTalk.getType()))
		{
			finish();
			return;
		}

		setContentView(R.layout.dontalk_chatroom_message_detail);

		setupView();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mDestroyed = true;
	}
	
	void setupView()
	{

		findViewById(R.id.view_dontalk_title_bar_back).setVisibility(View.VISIBLE);
		findViewById(R.id.view_dontalk_title_bar_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChatRoomMessageDetailActivity.this.finish();
			}
		});
		
		TextView titleText = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		titleText.setText(getString(R.string.dontalk_chatroom_message_show_all));
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.ll_chatroom_message_detail_content);
		View chatView = createChatView();
		
		// setChatBox has already run by now and made msg not long-clickable, but
		// setOnLongClickListener turns long-click back on, so the text view gets the menu too.
		setLongClickMenu(chatView, mTalk);
		View myMsg = (View) chatView.findViewById(R.id.msg);
		setLongClickMenu(myMsg, mTalk);
		
		contentLayout.addView(chatView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	private View createChatView()
	{
		View v;
		// A fresh layout is inflated with no parent, so its size comes from the addView call in
		// setupView.
		View convertView = getConvertView();
		
		if(mTalk == null)
			return convertView;

		setChatBox(convertView, mTalk);
		
		// Both sticker frames are hidden first, and at most one of them is shown again below.
		View sticonFrame = (View) convertView.findViewById(R.id.cell_sticon_frame);
		if(sticonFrame != null)
			sticonFrame.setVisibility(View.GONE);
		
		View notSupportStickon = (View) convertView.findViewById(R.id.cell_not_support_sticon_frame);
		if(notSupportStickon != null)
			notSupportStickon.setVisibility(View.GONE);
		
		
		if (mTalk.getSticon() != null && sticonFrame != null)
		{
			String sticon = mTalk.getSticon();
			ImageView stipngView = (ImageView) convertView.findViewById(R.id.cell_sticon);

			// A built-in sticon maps straight to a drawable resource id.
			if (DontalkStoreService.getSticonPathHashMap(this).containsKey(sticon))
			{			
				sticonFrame.setVisibility(View.VISIBLE);
				stipngView.setImageDrawable(getResources().getDrawable(((Integer) DontalkStoreService.getSticonPathHashMap(this).get(sticon)).intValue()));
			}
			else if (mTalk.getEmoticonId() != null || DontalkStoreService.getDeletedSticonPathHashMap(this).containsKey(sticon))
			{
				sticonFrame.setVisibility(View.VISIBLE);
				
				String iconId = mTalk.getEmoticonId();
				if (iconId == null)
					iconId = (String) DontalkStoreService.getDeletedSticonPathHashMap(this).get(sticon);				
				DontalkStoreService.inst().setIconImage(this, stipngView, iconId, new DontalkStoreService.IEmoticonSetCallback()
				{
					@Override
					public void onFailure()
					{
						// If the icon cannot be set, the whole screen closes.
						ChatRoomMessageDetailActivity.this.finish();
					}
					
					@Override
					public void onSuccess() {}
					
					@Override
					public void onDownloadStart() {}
				});
			}
			else
			{
				if (mTalk.getIdx() > 0 && notSupportStickon != null)
				{
					// The fallback sticker is picked by idx % 5, so idx 12 gives
					// Global.sticker[2]. It is shown only when idx is positive.
					int rem = (int) (mTalk.getIdx() % 5);
					notSupportStickon.setVisibility(View.VISIBLE);
					((ImageView) notSupportStickon.findViewById(R.id.cell_not_support_sticon)).setImageDrawable(getResources().getDrawable(Global.sticker[rem]));
					((TextView) notSupportStickon.findViewById(R.id.cell_not_support_msg)).setText(String.format(getResources().getString(R.string.not_support_format_msg), sticon));
				}
			}
		}
		else if (mTalk.getAnicon() != null && sticonFrame != null)
		{
			String anicon = mTalk.getAnicon();
			final WebpView stipngView = (WebpView) convertView.findViewById(R.id.cell_sticon);

			if (mTalk.getEmoticonId() != null)
			{
				// The old drawable is cleared before playAnicon fills the view.
				stipngView.setImageDrawable(null);
				sticonFrame.setVisibility(View.VISIBLE);
				
				DontalkStoreService.IEmoticonSetCallback callback = new DontalkStoreService.IEmoticonSetCallback()
				{
					@Override
					public void onFailure()
					{
						ChatRoomMessageDetailActivity.this.finish();
					}
					
					@Override
					public void onSuccess() {}
					
					@Override
					public void onDownloadStart() {}
				};
				
				// The first play passes the failure callback that closes the screen; a tap replays
				// with no callback.
				ChatRoomActivity.playAnicon(this, stipngView, mTalk.getEmoticonId(), null, callback);
				
				stipngView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ChatRoomActivity.playAnicon(ChatRoomMessageDetailActivity.this, stipngView, mTalk.getEmoticonId(), null, null);
					}
				});
			}
			else
			{
				if (mTalk.getIdx() > 0 && notSupportStickon != null)
				{
					int rem = (int) (mTalk.getIdx() % 5);
					notSupportStickon.setVisibility(View.VISIBLE);
					((ImageView) notSupportStickon.findViewById(R.id.cell_not_support_sticon)).setImageDrawable(getResources().getDrawable(Global.sticker[rem]));
					((TextView) notSupportStickon.findViewById(R.id.cell_not_support_msg)).setText(String.format(getResources().getString(R.string.not_support_format_msg), anicon));
				}
			}
		}
		
		v = convertView;

		return v;	
	}
	
	/**
	 * Inflates the push-message item layout with no root view.
	 */
	public View getConvertView()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.dontalk_push_message_item, null);
		return v;
	}
	
	/**
	 * Picks the body view that matches the message type, fills it, makes it VISIBLE and returns
	 * it. It returns null for a null message or for a type not listed, and then leaves every body
	 * as the layout set it.
	 */
	public View setChatBox(View chatBox, TalkInfo info)
	{
		View itemView = null;
		
		if (info == null)
			return null;
		
		if("text".equals(info.getType()))
		{
			itemView = (TightTextView) chatBox.findViewById(R.id.msg);
			
			String str= info.getMessage();
			
			if (info.getSticon() != null)
			{
				String sticon = info.getSticon();
				// A leading sticon code is removed so only the rest is shown; sticon "X" and
				// message "Xhello" give "hello".
				if (str.startsWith(sticon))
					str = str.substring(sticon.length());
			}
			else if (info.getAnicon() != null)
			{
				String anicon = info.getAnicon();
				if (str.startsWith(anicon))
					str = str.substring(anicon.length());
			}
			
			// Only text that contains "/" goes through getSmiledText; any other text is set as it
			// is.
			if (str.indexOf("/")==-1)
				((TightTextView)itemView).setText(str);
			else 
				((TightTextView)itemView).setText(PungMessageActivity.getSmiledText(this, (TightTextView) itemView, str, true));
			
			((TightTextView)itemView).setLongClickable(false);
			((TightTextView)itemView).setTextSize(TypedValue.COMPLEX_UNIT_SP, PungMessageActivity.getChatFontSize(this));
			
			// Links are added after the text and the size are set, so they apply to the final
			// text.
			DontalkLinkify.addLinkify((TightTextView) itemView);
		}
		else if("place".equals(info.getType()))
		{
			itemView = (LinearLayout) chatBox.findViewById(R.id.place);
			if(info.getAddress() != null)
			{
				TextView tv = (TextView) itemView.findViewById(R.id.text);
				tv.setText(info.getAddress());
			}
		}
		else if("contact".equals(info.getType()))
		{
			itemView = (LinearLayout) chatBox.findViewById(R.id.contact);
			if(info.getContactName() != null && info.getContactPhone() != null)
			{
				// The name and the phone number are shown on two lines.
				String text = String.format("%s\n%s",info.getContactName(), info.getContactPhone());
				TextView tv = (TextView) itemView.findViewById(R.id.text);
				tv.setText(text);
			}
		}
		else if("video".equals(info.getType()))
		{
			itemView = (LinearLayout) chatBox.findViewById(R.id.video);
		}
		else if("audio".equals(info.getType()))
		{
			itemView = (LinearLayout) chatBox.findViewById(R.id.audio);
		}
		
		if(itemView != null)
			itemView.setVisibility(View.VISIBLE);
		
		return itemView;
	}
	
	/**
	 * Attaches the copy-menu listener to v; a null view is ignored.
	 */
	void setLongClickMenu(View v, final TalkInfo talk)
	{
		if(v == null)
			return;

		v.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Returning false leaves the long press unhandled.
				if(mDestroyed)
					return false;
				
				DontalkCustomAlertDialog dialog = createLongClickMenu(talk);
				if(dialog != null)
				{
					// The flag is cleared before show, so a second long press gets null from
					// createLongClickMenu until this dialog is dismissed.
					availableLongClickPopup = false;
					dialog.show();
					return true;
				}
				else
				{
					return false;
				}
			}
		});
	}
	
	/**
	 * Returns null for a null message, while another dialog is open, for image, video, audio and
	 * combination types, or when the message is nothing but a sticon or anicon code. Otherwise it
	 * returns a dialog with one Copy item.
	 */
	DontalkCustomAlertDialog createLongClickMenu(final TalkInfo talk)
	{
		if(talk == null)
			return null;
		
		if(!availableLongClickPopup)
			return null;
		
		String type = talk.getType();
		
		boolean isSticonOrAnicon = false;
		// A message equal to its code is only a sticker and has no text to copy.
		if ((talk.getSticon() != null && talk.getSticon().equals(talk.getMessage())) ||
			(talk.getAnicon() != null && talk.getAnicon().equals(talk.getMessage())))
			isSticonOrAnicon = true;
		
		if("image".equals(type) || "video".equals(type) || "audio".equals(type) || "combination".equals(type) || "expandCombination".equals(type)|| isSticonOrAnicon)
			return null;

		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
		
		dialog.makeType3(new CustomAlertLayoutBodyItem(getString(R.string.copy), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener()
												{
									
													@Override
													public void onClick(View textView)
													{
														if(dialog != null)
															dialog.dismiss();
														clickLongClickCopy(talk);
													}
												}));
		// Any dismissal, whether from the Copy click or the back key, allows popups again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				availableLongClickPopup = true;
			}
		});
		return dialog;
	}
	
	/**
	 * The sticon and anicon prefixes are each stripped on their own, not as else-if as in
	 * setChatBox. A place message then copies its address, and a contact copies its name and
	 * phone.
	 */
	public void clickLongClickCopy(TalkInfo talk)
	{
		if(talk == null)
			return;
		
		String copy = talk.getMessage();
		
		if (talk.getSticon() != null)
		{
			String sticon = talk.getSticon();
			if (copy.startsWith(sticon))
				copy = copy.substring(sticon.length());
		}
		if (talk.getAnicon() != null)
		{
			String anicon = talk.getAnicon();
			if (copy.startsWith(anicon))
				copy = copy.substring(anicon.length());
		}
		
		if("place".equals(talk.getType()))
		{
			copy = talk.getAddress();
		}
		else if ("contact".equals(talk.getType()))
		{
			if(talk.getContactName() != null && talk.getContactPhone() != null)
				copy = String.format("%s\n%s",talk.getContactName(), talk.getContactPhone());
		}
		

		// API level 10 and below use the older android.text ClipboardManager; newer levels set a
		// plain-text ClipData.
		if(Build.VERSION.SDK_INT <= 10)
		{
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(copy);
		}
		else
		{
			android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", copy);
			cm.setPrimaryClip(clip);
		}
	}
}
