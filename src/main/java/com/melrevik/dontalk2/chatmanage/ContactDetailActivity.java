/*
 * Shows the contacts parsed from a vCard string passed in the launching intent, in one of three
 * modes. onCreate binds the views, parse fills vCardList, and update builds one row per phone and
 * e-mail entry; the listeners later read the same vCardList and the two selection lists. In
 * preview mode every row starts checked, taps toggle index strings in the selection lists, and the
 * title bar button writes a new vCard from the checked rows and returns it as the activity result.
 * In the other modes, rows open the dialer or a mail composer, and the footer button opens the
 * system screen for inserting a new contact.
 */
package com.melrevik.dontalk2.chatmanage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.vcard.VCard;
import com.melrevik.dontalk2.vcard.VCardLine;
import com.melrevik.dontalk2.vcard.VCardReader;
import com.melrevik.dontalk2.vcard.VCardWriter;

import java.util.ArrayList;

/**
 * Screen state lives in instance fields shared by update, createVCardString and the click
 * listeners, so these fields must be filled before any listener runs.
 */
public class ContactDetailActivity extends BaseFragmentActivity {
	

	/**
	 * Intent extra holding the raw vCard text; onCreate reads it once and hands it to parse.
	 */
	public static final String TAG_VCARD = "vcard_data";
	/**
	 * Intent extra selecting the mode; when it is absent, onCreate falls back to PREVIEW_MODE.
	 */
	public static final String TAG_VIEW_MODE = "view_mode";
	public static final int PREVIEW_MODE = 0;
	public static final int MESSAGE_MODE = 1;
	/**
	 * update sends every value other than PREVIEW_MODE down the same branch; CAPSULE_MODE differs
	 * only in showing the close button in place of the back button.
	 */
	public static final int CAPSULE_MODE = 2;

	private static final String TAG = "ContactDetailActivity";

	/**
	 * Stays null when the vCard extra is missing or empty; update then returns at once, and the
	 * listeners check for null before reading it.
	 */
	ArrayList<VCard> vCardList;
	/**
	 * Holds the incoming text at first; createVCardString later overwrites it with the newly
	 * written vCard, which the OK listener returns.
	 */
	String vCardString;
	
	// indices (as strings) of the tel / email entries currently selected
	ArrayList<String> selectedTelIndexList = new ArrayList<String>();
	/**
	 * The strings are per-card row indices such as "0" and "1". With several cards, the same
	 * string stands for that position in every card, because createVCardString tests each card
	 * against these same two lists.
	 */
	ArrayList<String> selectedEmailIndexList = new ArrayList<String>();
	
	int mode = PREVIEW_MODE;

	public static final int KEY_INDEX = 0;
	public static final int KEY_SELECTED = 1;

	/*
	 * UI
	 */
	TextView tvTitle;
	TextView tvNameTitle;
	TextView tvName;
	TextView tvTelTitle;
	LinearLayout layoutTelList;
	TextView tvEmailTitle;
	LinearLayout layoutEmailList;

	View btnCancel;
	View btnRightCancel;
	TextView btnOk;
	
	View dividerNameTitle;
	View dividerTelTitle;
	View dividerEmailTitle;

	View dividerName;
	View dividerTel;
	View dividerEmail;

	LinearLayout layoutFooterButtons;
	View dividerFooterButtons;
	TextView btnSave;

	/**
	 * Row n gives the label strings for phone androidType n, and there are 21 rows for types 0 to
	 * 20. getTelTypeText joins a row's strings with spaces, so type 4 yields the work string, a
	 * space, then the fax string. Row 0 is empty because type 0 entries take their label from the
	 * card instead.
	 */
	static final int telResIds[][] = {
			new int[] {},
			new int[] { R.string.dontalk_home }, 					// VCardUtil.PHONE_TYPE_HOME
			new int[] { R.string.dontalk_cell }, 					// VCardUtil.PHONE_TYPE_MOBILE
			new int[] { R.string.dontalk_work }, 					// VCardUtil.PHONE_TYPE_WORK
			new int[] { R.string.dontalk_work, R.string.dontalk_fax },				// VCardUtil.PHONE_TYPE_WORK_FAX
			new int[] { R.string.dontalk_home, R.string.dontalk_fax }, 				// VCardUtil.PHONE_TYPE_HOME_FAX
			new int[] { R.string.dontalk_pager }, 										// VCardUtil.PHONE_TYPE_PAGER
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_OTHER
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_CALLBACK
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_CAR
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_COMPANY_MAIN
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_ISDN	
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_MAIN		
			new int[] { R.string.dontalk_other, R.string.dontalk_fax }, 				// VCardUtil.PHONE_TYPE_OTHER_FAX	
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_RADIO
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_TELEX
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_TTY_TDD
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_WORK_MOBILE
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_WORK_PAGER
			new int[] { R.string.dontalk_other },
			new int[] { R.string.dontalk_other }, 										// VCardUtil.PHONE_TYPE_MMS
	};

	/**
	 * Same scheme as telResIds, for e-mail types 0 to 4. getEmailTypeText reads the row at the
	 * type's index.
	 */
	static final int emailResIds[][] = {
			new int[] {},
			new int[] { R.string.dontalk_home },// VCardUtil.EMAIL_TYPE_HOME
			new int[] { R.string.dontalk_work },// VCardUtil.EMAIL_TYPE_WORK
			new int[] { R.string.dontalk_other }, // VCardUtil.EMAIL_TYPE_OTHER
			new int[] { R.string.dontalk_other }, // VCardUtil.EMAIL_TYPE_MOBILE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Views are bound first because update, called at the end of this method, writes to them
		// straight away.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dontalk_contact_detail_view);

		// Top
		tvTitle = (TextView) this.findViewById(R.id.tv_dontalk_title_bar_text);

		btnCancel = findViewById(R.id.view_dontalk_title_bar_back);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(btnCancelClickListener);

		btnRightCancel = findViewById(R.id.view_dontalk_title_bar_close);
		// Hidden here; update shows it again, and hides the back button, only in CAPSULE_MODE.
		btnRightCancel.setVisibility(View.GONE);
		btnRightCancel.setOnClickListener(btnCancelClickListener);

		btnOk = (TextView) this.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setOnClickListener(btnOkClickListener);
		// The right-hand title button is labelled as a send action; it is the only way to return a
		// vCard result, and update hides it outside preview mode.
		btnOk.setText(getString(R.string.chats_room_send));

		// Content
		tvNameTitle = (TextView) findViewById(R.id.tv_dontalk_contact_detail_view_name_title);
		tvName = (TextView) findViewById(R.id.tv_dontalk_contact_detail_view_name);
		tvTelTitle = (TextView) findViewById(R.id.tv_dontalk_contact_detail_view_tel_title);
		layoutTelList = (LinearLayout) findViewById(R.id.ll_dontalk_contact_detail_view_tel_list);
		tvEmailTitle = (TextView) findViewById(R.id.tv_dontalk_contact_detail_view_email_title);
		layoutEmailList = (LinearLayout) findViewById(R.id.ll_dontalk_contact_detail_view_email_list);

		dividerName = findViewById(R.id.view_dontalk_contact_detail_view_name_divider);
		dividerTel = findViewById(R.id.view_dontalk_contact_detail_view_tel_divider);
		dividerEmail = findViewById(R.id.view_dontalk_contact_detail_view_email_divider);

		// Footer
		layoutFooterButtons = (LinearLayout) findViewById(R.id.ll_dontalk_contact_detail_view_footer_buttons);
		dividerFooterButtons = findViewById(R.id.view_dontalk_contact_detail_view_footer_divider);
		btnSave = (TextView) findViewById(R.id.tv_dontalk_contact_detail_view_save_btn);
		btnSave.setOnClickListener(btnSaveClickListener);

		dividerNameTitle = findViewById(R.id.view_dontalk_contact_detail_view_name_title_divider);
		dividerTelTitle = findViewById(R.id.view_dontalk_contact_detail_view_tel_title_divider);
		dividerEmailTitle = findViewById(R.id.view_dontalk_contact_detail_view_email_title_divider);

		/*
		 * get vCard
		 */
		mode = getIntent().getIntExtra(TAG_VIEW_MODE, PREVIEW_MODE);
		// parse must run before update, since update does nothing while vCardList is null.
		vCardString = getIntent().getStringExtra(TAG_VCARD);

		parse(vCardString);

		update();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void parse(String vCardContent) {
		
		// On a null or empty string, vCardList is left unchanged, which on first creation means
		// null.
		if(vCardContent == null || vCardContent.isEmpty()) {
			return;
		}
		
		VCardReader vCardReader = new VCardReader();
		// The reader may yield several cards. Later code treats card 0 as the main contact, but it
		// draws rows for every card.
		vCardList = vCardReader.read(vCardContent);
	}

	/*
	 * Update UI
	 */

	private void update() {

		// Without parsed cards, the layout keeps the visibility it was inflated with and no rows
		// are added.
		if(vCardList == null) {
			return;
		}
		
		// Preview mode shows a name section and hides the footer save button; the title is a fixed
		// preview string.
		if (mode == PREVIEW_MODE) {

			tvNameTitle.setVisibility(View.VISIBLE);
			tvName.setVisibility(View.VISIBLE);
			dividerNameTitle.setVisibility(View.VISIBLE);
			tvNameTitle.setText(getString(R.string.dontalk_name));
			dividerName.setVisibility(View.VISIBLE);
			layoutFooterButtons.setVisibility(View.GONE);
			dividerFooterButtons.setVisibility(View.GONE);
			tvTitle.setText(getString(R.string.contact_preview_title));
			btnOk.setVisibility(View.VISIBLE);
		} else { // mode = MESSAGE_MODE, CAPSULE_MODE
			// In the other modes the name moves into the title bar, so the name section is hidden.
			tvNameTitle.setVisibility(View.GONE);
			tvName.setVisibility(View.GONE);
			dividerNameTitle.setVisibility(View.GONE);
			dividerName.setVisibility(View.GONE);
			layoutFooterButtons.setVisibility(View.VISIBLE);
			dividerFooterButtons.setVisibility(View.VISIBLE);
			
			//set name to title
			String name = null;
			// Title name order: card 0's full name; else name components; else card 0's first
			// phone value; else the noname string. Components are taken as val[0], if non-null,
			// plus the first non-null component at index 1 or later, with a space after val[0]
			// when it is non-empty. For example, ["Kim", null, "Lee"] gives "Kim Lee".
			if(vCardList != null && vCardList.size() > 0) {
				name = vCardList.get(0).getFullName();
				if(name == null) {
					String[] val = vCardList.get(0).getName();
					if(val != null) {
						for(int i = 0; i < val.length; ++i) {
							
							if(val[i] == null) {
								continue;
							} else {
								name = (name == null ? "" : name) + val[i];
								
								if(i == 0 && val[i] != null && !val[i].isEmpty()) {
									name += " ";
								}
								if(i >= 1) {
									break;
								}
							}
						}
					}
				}
				// A card with neither a full name nor name components still gets a readable title
				// from its first phone number.
				if(name == null) {
					if(vCardList.get(0).getTelObjList() != null && vCardList.get(0).getTelObjList().size() > 0) {
						name = vCardList.get(0).getTelObjList().get(0).value;
					}
				}
			}

			if (name == null) {
				name = getString(R.string.noname);
			}
			tvTitle.setText(name);

			// Capsule mode swaps the back button for the close button on the right; both use
			// btnCancelClickListener.
			if (mode == CAPSULE_MODE) { // show right button, hide back button
				findViewById(R.id.view_dontalk_title_bar_close).setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.GONE);
			} else { // hide right button, show back button
				findViewById(R.id.view_dontalk_title_bar_close).setVisibility(View.GONE);
				btnCancel.setVisibility(View.VISIBLE);
			}

			// Hiding OK here means the vCard result path through createVCardString can only be
			// reached in preview mode.
			btnOk.setVisibility(View.GONE);
		}

		// Every card is drawn into the same name view and row layouts. The name view ends up
		// showing the last card's name, and the row lists hold all cards' rows in order, which
		// cardLine later relies on to map a row back to its card.
		for (VCard vCard : vCardList) {

			//name
			// Full Name
			if (vCard.getFullName() != null) {
				tvName.setText(vCard.getFullName());
			} else { // Components of FullName
				// Components are joined with a space after each one, so ["Kim", "Minsu"] shows as
				// "Kim Minsu" with a trailing space.
				if(vCard.getName() != null && vCard.getName().length > 0) {
					String nameText = "";
					for (String name : vCard.getName()) {
						nameText += name + " ";
						tvName.setText(nameText);
					}
				} else {
					// The name section is hidden only when a card has neither a full name nor
					// components.
					tvNameTitle.setVisibility(View.GONE);
					tvName.setVisibility(View.GONE);
				}
			}
			
			
			//tel
			if (vCard.getTelListCount() > 0) {
				
				// Tel header, list and dividers are shown only when some card has at least one
				// phone entry.
				dividerTelTitle.setVisibility(View.VISIBLE);
				tvTelTitle.setVisibility(View.VISIBLE);
				tvTelTitle.setText(getString(R.string.dontalk_tel));
				layoutTelList.setVisibility(View.VISIBLE);
				dividerTel.setVisibility(View.VISIBLE);

				// Each phone entry gets its own inflated cell, added in order so that its child
				// index in layoutTelList matches its running position across cards.
				for (int i = 0; i < vCard.getTelListCount(); ++i) {
					
					View view = getLayoutInflater().inflate(R.layout.contact_detail_view_tel_cell, null);
					
					if(view != null) {
						TextView tvTitle = (TextView) view.findViewById(R.id.tv_contact_detail_view_tel_cell_title);
						TextView tvTel = (TextView) view.findViewById(R.id.tv_contact_detail_view_tel_cell_number);
						View checkView = view.findViewById(R.id.view_contact_detail_view_tel_cell_check);
						// Title rule: androidType -1 shows "other"; 0 shows the card's custom
						// label from getTelTypeName; any other value is looked up in telResIds
						// through getTelTypeText.
						int type = vCard.getTelObjList().get(i).androidType;
						
						//setTitle
						String titleText = (vCard.getTelObjList().get(i).androidType == -1 ? getString(R.string.dontalk_other) : (vCard.getTelObjList().get(i).androidType == 0 ? vCard.getTelTypeName(ContactDetailActivity.this, i) : getTelTypeText(type)));
						
						tvTitle.setText(titleText);
						
						//set Number
						tvTel.setText(vCard.getTelNumber(i));
						
						
						//결정된 모드에 따라 처리
						if(mode == PREVIEW_MODE) {
							// Preview rows start with the check-on icon, matching the index just
							// added to selectedTelIndexList; tapping one toggles it.
							checkView.setBackgroundResource(R.drawable.setting_agree_check_on);
							checkView.setVisibility(View.VISIBLE);
							view.setOnClickListener(btnTelCellClickListener);
						} else {
							// Outside preview mode the same icon slot shows a call icon, and a tap
							// dials the number instead of toggling selection.
							checkView.setBackgroundResource(R.drawable.icon_call);
							checkView.setVisibility(View.VISIBLE);
							view.setOnClickListener(btnCallClickListener);
						}
						
						//set tmp list
						selectedTelIndexList.add(String.valueOf(i));
						
						//set tag
						view.setTag(i);
						// The row's tag is the Integer index, and the check view's tag is a
						// Boolean selection flag starting true. The toggle listener turns the
						// index into a string with toString to match the list entries, and flips
						// the flag.
						checkView.setTag(true);
						
						// Rows are appended, never cleared, so each call of update would add
						// another set of rows.
						layoutTelList.addView(view);
					}
					
				}
				
			}
			
			//email
			if (vCard.getEmailListCount() > 0) {
				// Same layout steps as the phone section, applied to e-mail entries.
				dividerEmailTitle.setVisibility(View.VISIBLE);
				tvEmailTitle.setVisibility(View.VISIBLE);
				tvEmailTitle.setText(getString(R.string.dontalk_email));
				layoutEmailList.setVisibility(View.VISIBLE);
				dividerEmail.setVisibility(View.VISIBLE);

				// Each e-mail cell's child index in layoutEmailList equals its running position
				// across cards, which btnEmailSendClickListener maps back through cardLine.
				for (int i = 0; i < vCard.getEmailListCount(); ++i) {
					
					View view = getLayoutInflater().inflate(R.layout.contact_detail_view_email_cell, null);
					
					if(view != null) {
						TextView tvTitle = (TextView) view.findViewById(R.id.tv_contact_detail_view_email_cell_title);
						TextView tvEmail = (TextView) view.findViewById(R.id.tv_contact_detail_view_email_cell_email);
						View checkView = view.findViewById(R.id.view_contact_detail_view_email_cell_check);
						
						//setTitle
						int type = vCard.getEmailObjList().get(i).androidType;
						
						// Same title rule as phones: -1 shows "other", 0 shows the card's custom
						// label, and other values are looked up in emailResIds.
						String titleText = (vCard.getEmailObjList().get(i).androidType == -1 ? getString(R.string.dontalk_other) : (vCard.getEmailObjList().get(i).androidType == 0 ? vCard.getEmailTypeName(ContactDetailActivity.this, i) : getEmailTypeText(type)));
						tvTitle.setText(titleText);
						
						//set Email
						tvEmail.setText(vCard.getEmailAddress(i));
						// Preview rows toggle selection; in the other modes, a tap opens a mail
						// composer addressed to the row's e-mail.
						if(mode == PREVIEW_MODE) {
							checkView.setBackgroundResource(R.drawable.setting_agree_check_on);
							checkView.setVisibility(View.VISIBLE);
							view.setOnClickListener(btnEmailCellClickListener);
						} else {
							// A mail icon marks rows whose tap opens a mail composer instead of
							// toggling selection.
							checkView.setBackgroundResource(R.drawable.icon_mail);
							checkView.setVisibility(View.VISIBLE);
							view.setOnClickListener(btnEmailSendClickListener);
						}
						
						//set tmp list
						selectedEmailIndexList.add(String.valueOf(i));
						
						//set tag
						view.setTag(i);
						// Every e-mail row starts selected, with its index string already in
						// selectedEmailIndexList.
						checkView.setTag(true);
						
						layoutEmailList.addView(view);
					}
					
				}
				
			}

		}
	}

	/**
	 * Builds a contact-insert intent from legacy single-value Insert extras, which have slots for
	 * three phones and three e-mails only. List positions 0, 1 and 2 fill the primary, secondary
	 * and tertiary slots, and any later entries are dropped.
	 */
	public static void loadSaveContactActivity(Context context, VCard vCard) {

		if(vCard == null || context == null) {
			return;
		}
		
		// If null, then not saved
		VCardLine fullnameObj = vCard.getFullNmaeObj();
		// A null line object leaves that field out of the intent.
		VCardLine nameObj = vCard.getNameObj();
		ArrayList<VCardLine> telObjList = vCard.getTelObjList();
		ArrayList<VCardLine> emailObjList = vCard.getEmailObjList();

		Intent intent = new Intent(Intent.ACTION_INSERT,
				ContactsContract.Contacts.CONTENT_URI);
		
		// name
		String name = "";
		// A full name wins. Otherwise the name comes from components at indices 0 and 1, joined by
		// a space when the first is non-empty. For example, ["Kim", "Minsu"] gives "Kim Minsu".
		if (fullnameObj != null && fullnameObj.value != null) {
			name = fullnameObj.value;
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		} else if (nameObj != null && nameObj.value != null) {
			
			// The loop always stops after index 1, whatever the components hold, so at most two
			// components are used.
			for (int i = 0; i < vCard.getName().length; ++i) {
				if (vCard.getName()[i] != null) {
					name += vCard.getName()[i];
				}
				if (i == 0 && vCard.getName()[i] != null && !vCard.getName()[i].isEmpty()) {
					name += " ";
				}
				if (i >= 1) {
					break;
				}
			}
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}

		// tel
		if (telObjList != null) {

			for (int i = 0; i < telObjList.size(); ++i) {
				VCardLine telObj = null;
				if (telObjList.get(i) != null && telObjList.get(i).value != null) {
					telObj = telObjList.get(i);
					String tel = telObj.value;
					int type = telObj.androidType;
					// Types -1, and 0 without a custom label, fall back to TYPE_OTHER, so the
					// intent never carries a type of 0 with no label.
					if (type == -1
							|| (type == 0 && vCard.getTelTypeName(context, i) == null)) {
						type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
					}

					// The slot follows the raw list position, so a skipped null entry at position
					// 0 leaves the primary phone empty while position 1 still fills the secondary
					// slot.
					if (i == 0) {
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
						// For type 0 the custom label string is passed as the phone type;
						// Insert.PHONE_TYPE accepts either a predefined integer type or a custom
						// label string.
						if(type == 0) {
							intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, vCard.getTelTypeName(context, i));
						} else {
							intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
						}
					} else if (i == 1) {
						intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, tel);
						if(type == 0) {
							intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, vCard.getTelTypeName(context, i));
						} else {
							intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
						}
					} else if (i == 2) {
						intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, tel);
						if(type == 0) {
							intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, vCard.getTelTypeName(context, i));
						} else {
							intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
						}
					}
				}
			}
		}

		// email
		if (emailObjList != null && emailObjList.size() > 0) {

			for (int i = 0; i < emailObjList.size(); ++i) {
				VCardLine emailObj = null;
				if (emailObjList.get(i) != null && emailObjList.get(i).value != null) {
					emailObj = emailObjList.get(i);
					String email = emailObj.value;
					int type = emailObj.androidType;
					// Same fallback as for phones: -1, or 0 without a label, becomes
					// Email.TYPE_OTHER.
					if (type == -1
							|| (type == 0 && vCard.getEmailTypeName(context, i) == null)) {
						type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
					}

					// Like phones, only list positions 0 to 2 are mapped, to the primary,
					// secondary and tertiary e-mail slots.
					if (i == 0) {
						intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
						if(type == 0) {
							intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, vCard.getEmailTypeName(context, i));
						} else {
							intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, type);
						}
					} else if (i == 1) {
						intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email);
						if(type == 0) {
							intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, vCard.getEmailTypeName(context, i));
						} else {
							intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, type);
						}
					} else if (i == 2) {
						intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, email);
						if(type == 0) {
							intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, vCard.getEmailTypeName(context, i));
						} else {
							intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, type);
						}
					}
				}
			}

		}

		// The caller's context starts the insert activity; no result is read back.
		context.startActivity(intent);
	}
	
	/**
	 * Builds the insert intent with one ContentValues row per phone and e-mail under Insert.DATA,
	 * so there is no three-entry limit. The save listener uses this variant only when
	 * Utils.hasHoneycomb() is true.
	 */
	public static void loadSaveContactActivityForMultiData(Context context, VCard vCard) {

		if(vCard == null) {
			return;
		}
		
		// If null, then not saved
		VCardLine fullnameObj = vCard.getFullNmaeObj();
		VCardLine nameObj = vCard.getNameObj();
		ArrayList<VCardLine> telObjList = vCard.getTelObjList();
		ArrayList<VCardLine> emailObjList = vCard.getEmailObjList();
		
        // Collects one ContentValues data row per phone or e-mail; the list is attached under
        // Insert.DATA just before the activity starts.
        ArrayList<ContentValues> contactData = new ArrayList<ContentValues>();

		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		
		//name 기본 이름 처리
		String name = null;
		if (fullnameObj != null && fullnameObj.value != null) {
			name = fullnameObj.value;
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		} else if (nameObj != null && nameObj.value != null) {
			name = null;
			String[] val = vCard.getName();
			if(val != null) {
				// Uses components at indices 0 and 1, adding a space after the first when it is
				// non-empty, then stops at i == 1.
				for (int i = 0; i < val.length; ++i) {
					name = (name == null ? "" : name) + val[i];
					if (i == 0 && val[i] != null && !val[i].isEmpty()) {
						name += " ";
					}
					if (i == 1) {
						break;
					}					
				}
			}
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}

		// tel
		if (telObjList != null && telObjList.size() > 0) {

			for (int i = 0; i < telObjList.size(); ++i) {
				VCardLine telObj = telObjList.get(i);
				if (telObj != null && telObj.value != null) {
					String tel = telObj.value;
					int type = telObj.androidType;
					if (tel != null) {
						ContentValues telPhoneRow = new ContentValues();
						telPhoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						telPhoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, tel);
						// Type -1 is stored as TYPE_OTHER. Type 0 also stores the card's label,
						// since 0 is the custom type and needs LABEL to show a name.
						if(type == -1) {
							telPhoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						} else {
							if (type == 0) {
								telPhoneRow.put(ContactsContract.CommonDataKinds.Phone.LABEL, vCard.getTelTypeName(context, i));
							}
							telPhoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
						}
						contactData.add(telPhoneRow);
					}
				}
			}
		}
		
		//email
		if(emailObjList != null && emailObjList.size() > 0) {
			
			for(int i = 0; i < emailObjList.size(); ++i) {
				VCardLine emailObj = emailObjList.get(i);
				if(emailObj != null && emailObj.value != null) {
					String email = emailObj.value;
					int type = emailObj.androidType;
					if (email != null) {
						ContentValues emailRow = new ContentValues();
						emailRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
						emailRow.put(ContactsContract.CommonDataKinds.Email.DATA, email);
						// Same rule as phones: -1 becomes TYPE_OTHER, and type 0 is stored with
						// its custom LABEL.
						if(type == -1) {
							emailRow.put(ContactsContract.CommonDataKinds.Email.TYPE,ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
						} else {
							if (type == 0) {
								emailRow.put(ContactsContract.CommonDataKinds.Email.LABEL, vCard.getEmailTypeName(context, i));
							}
							emailRow.put(ContactsContract.CommonDataKinds.Email.TYPE, type);
						}
						contactData.add(emailRow);
					}
				}
			}
		}
        // Rows are added in list order, phones first and then e-mails; the name still goes through
        // Insert.NAME.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
        context.startActivity(intent);
	}

	/*
	 * About vCard creation
	 */
	void createVCardString() {

		// Each card is written by a fresh writer, and vCardString is overwritten at the end of
		// each pass, so after the loop it holds only the last card's text.
		for (VCard card : vCardList) { // 1 vCard
			VCardWriter writer = new VCardWriter();

			// Begin
			writer.writeBegin();
			// Version
			writer.writeVersion();

			// Name (N, FN)
			if (card.getNameObj() != null) {
				// The N value is split on ';' into its components before being written again,
				// together with its sub-types.
				String[] names = card.getNameObj().value.split(";");
				ArrayList<String> nameList = new ArrayList<String>();
				for (String name : names) {
					nameList.add(name);
				}
				writer.writeName(nameList, card.getNameObj().subTypeList);
			}
			if (card.getFullNmaeObj() != null) {
				writer.writeFullName(card.getFullNmaeObj().value, card.getFullNmaeObj().subTypeList);
			}
			// tel
			if (selectedTelIndexList.size() > 0 && card.getTelObjList() != null) {
				// Only positions whose index string is in selectedTelIndexList are written;
				// unchecked preview rows are left out.
				for (int i = 0; i < card.getTelObjList().size(); ++i) {

					if (selectedTelIndexList.contains(String.valueOf(i))) { // 있는것만

						VCardLine tel = card.getTelObjList().get(i);

						boolean hasContainer = false;
						// A non-empty itemName marks a grouped line. After the tel is written, the
						// first extension line with the same itemName is written with it.
						if (tel.itemName != null && !tel.itemName.isEmpty()) {
							hasContainer = true;
						}

						writer.writeTel(tel.value, tel.subTypeList, hasContainer);
						// 첨자 처리
						if (hasContainer) {
							// Only the first matching extension is written; the break stops the
							// search.
							for (VCardLine extension : card.getExtensionObjList()) {
								if (tel.itemName.equals(extension.itemName)) { // 같은 첨자가 발견되면 같이 넣어준다.
									writer.writeExtesion(extension.typeName,extension.value);
									break;
								}
							}
						}

					}

				}
			}
			// email
			if (selectedEmailIndexList.size() > 0 && card.getEmailObjList() != null) {
				// Same selection filter and grouping rule as phones, using selectedEmailIndexList.
				for (int i = 0; i < card.getEmailObjList().size(); ++i) {

					if (selectedEmailIndexList.contains(String.valueOf(i))) { // 있는것만

						VCardLine email = card.getEmailObjList().get(i);

						boolean hasContainer = false;
						if (email.itemName != null && !email.itemName.isEmpty()) {
							hasContainer = true;
						}

						writer.writeEmail(email.value, email.subTypeList, hasContainer);
						// 첨자 처리
						if (hasContainer) {
							for (VCardLine extension : card.getExtensionObjList()) {
								if (email.itemName.equals(extension.itemName)) { // 같은 첨자가 발견되면 같이 넣어준다.
									writer.writeExtesion(extension.typeName,extension.value);
									break;
								}
							}
						}

					}

				}
			}

			// End
			writer.writeEnd();

			// The writer's output replaces vCardString, which the OK listener then puts into the
			// result intent.
			vCardString = writer.get();
		}

	}

	/*
	 * Utilities
	 */

	String getTelTypeText(int type) {
		// Joins the row's strings with single spaces and no trailing space; row 0 yields an empty
		// string.
		String label = "";
		
		for (int i = 0; i < telResIds[type].length; ++i) {
			label += getString(telResIds[type][i]);
			if(i != telResIds[type].length - 1) {
				label += " ";
			}
		}

		return label;
	}
	
	String getEmailTypeText(int type) {
		// Same join as getTelTypeText, over emailResIds.
		String label = "";
		
		for(int i = 0; i < emailResIds[type].length; ++i) {
			label += getString(emailResIds[type][i]);
			if(i != emailResIds[type].length - 1) {
				label += " ";
			}
		}
		
		return label;
	}
	
	/*
	 * Call / Mail
	 */
	void call(String tel) {
		// ACTION_DIAL opens the dialer with the number filled in, and leaves placing the call to
		// the user.
		Intent phoneCall = new Intent(Intent.ACTION_DIAL);
		phoneCall.setData(Uri.parse("tel:" + tel));
		this.startActivity(phoneCall);
	}

	// the tel or e-mail line at this place of its list, where each card's lines follow the card before
	VCardLine cardLine(int index, boolean email) {
		for (VCard card : vCardList) {
			int count = email ? card.getEmailListCount() : card.getTelListCount();
			if (index >= 0 && index < count) {
				return email ? card.getEmailObjList().get(index) : card.getTelObjList().get(index);
			}
			index -= count;
		}
		return null;
	}

	void emailSend(String email) {
		// ACTION_SEND with the recipient in EXTRA_EMAIL; the message body is left to the chosen
		// app.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/utf-8");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] { email });
		this.startActivity(emailIntent);
	}

	/*
	 * Listener
	 */

	// PREVIEW_MODE
	// TitleBar Ok Button
	View.OnClickListener btnOkClickListener = new View.OnClickListener() {

		// Returns the rebuilt vCard with card 0's full name and first number as RESULT_OK data,
		// then closes.
		@Override
		public void onClick(View v) {

			// Each listener returns early when Global.canClick() is false.
			if(!Global.canClick()) {
				return;
			}
			
			if(vCardList == null || vCardList.size() == 0) {
				return;
			}
			
			// Card 0 must exist and have a non-null first phone number; otherwise the tap does
			// nothing.
			if(vCardList.get(0) == null || vCardList.get(0).getTelListCount() == 0 || (vCardList.get(0) != null && vCardList.get(0).getTelListCount() != 0 && vCardList.get(0).getTelNumber(0) == null)) {
				return;
			}
			
			// make VCard String from vCard
			createVCardString();
			
			String strName = vCardList.get(0).getFullName();
			String strTel = vCardList.get(0).getTelNumber(0);
			Intent data = new Intent();
			// "name" is card 0's full name and may be null when the card has no FN.
			data.putExtra("name", strName);
			data.putExtra("number", strTel);
			data.putExtra("vcard", vCardString);
			setResult(Activity.RESULT_OK, data);
			
			finish();
		}
	};

	// TitleBar Cancel Button
	View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
		// Closes without setting a result; shared by the back and close buttons.
		@Override
		public void onClick(View v) {
			if(!Global.canClick()) {
				return;
			}
			finish();
		}
	};

	// PREVIEW_MODE
	// Content TEL Container
	View.OnClickListener btnTelCellClickListener = new View.OnClickListener() {

		// Flips a phone row's selection between checked and unchecked, keeping
		// selectedTelIndexList and the check view's Boolean tag in step.
		@Override
		public void onClick(View v) {
			
			if(!Global.canClick()) {
				return;
			}
			
			if(v.getTag() == null) {
				return;
			}
			
			String keyTag = v.getTag().toString();

			View checkView = v.findViewById(R.id.view_contact_detail_view_tel_cell_check);
			
			if(checkView.getTag() == null) {
				return;
			}
			// The tag is a Boolean, so parsing its string with Boolean.valueOf and negating it
			// gives the new state.
			boolean selected = !Boolean.valueOf(checkView.getTag().toString());
			
			if(selected) {
				if(!selectedTelIndexList.contains(keyTag)) {
					selectedTelIndexList.add(keyTag);
				}
				checkView.setBackgroundResource(R.drawable.setting_agree_check_on);
			} else {
				if(selectedTelIndexList.contains(keyTag)) {
					selectedTelIndexList.remove(keyTag);
				}
				checkView.setBackgroundResource(R.drawable.setting_agree_check_off);
			}
			
			// With no phone selected, OK is disabled and a toast is shown; selecting any phone
			// enables it again.
			if(selectedTelIndexList == null || selectedTelIndexList.size() == 0) {
				btnOk.setEnabled(false);
				Toast.makeText(ContactDetailActivity.this, getString(R.string.dontalk_chatroom_send_contact_no_phone_number), Toast.LENGTH_SHORT).show();
			} else {
				btnOk.setEnabled(true);
			}
			
			//tag change
			checkView.setTag(selected);
		}
	};

	// PREVIEW_MODE
	// Content Email Container
	View.OnClickListener btnEmailCellClickListener = new View.OnClickListener() {

		// Same toggle as the phone rows, but with no check on OK, so every e-mail may be
		// unselected.
		@Override
		public void onClick(View v) {
			
			if(!Global.canClick()) {
				return;
			}
			
			if(v.getTag() == null) {
				return;
			}
			
			View checkView = v.findViewById(R.id.view_contact_detail_view_email_cell_check);
			
			String keyTag = v.getTag().toString();
			
			if(checkView.getTag() == null) {
				return;
			}
			
			// Negates the stored Boolean tag to get the row's new state.
			boolean selected = !Boolean.valueOf(checkView.getTag().toString());
			
			if(selected) {
				if(!selectedEmailIndexList.contains(keyTag)) {
					selectedEmailIndexList.add(keyTag);
				}
				checkView.setBackgroundResource(R.drawable.setting_agree_check_on);
			} else {
				if(selectedEmailIndexList.contains(keyTag)) {
					selectedEmailIndexList.remove(keyTag);
				}
				checkView.setBackgroundResource(R.drawable.setting_agree_check_off);
			}
			
			//tag change
			checkView.setTag(selected);
		}
	};

	// MESSAGE_MODE
	View.OnClickListener btnSaveClickListener = new View.OnClickListener() {

		// Opens the contact-insert screen for card 0 only, whatever the number of cards.
		@Override
		public void onClick(View v) {
			if(!Global.canClick()) {
				return;
			}
			if (vCardList == null || vCardList.size() == 0) {
				return;
			}
			
			// Chooses between the Insert.DATA variant and the legacy three-slot variant.
			if (Utils.hasHoneycomb()) {
				loadSaveContactActivityForMultiData(ContactDetailActivity.this, vCardList.get(0));
			} else {
				loadSaveContactActivity(ContactDetailActivity.this, vCardList.get(0));
			}

		}
	};

	// MESSAGE_MODE
	View.OnClickListener btnCallClickListener = new View.OnClickListener() {

		// Finds the phone line by the tapped row's position in layoutTelList and dials it.
		@Override
		public void onClick(View v) {
			
			if(!Global.canClick()) {
				return;
			}
			
			if (v.getTag() == null || vCardList == null || vCardList.size() <= 0) {
				return;
			}
			
			// indexOfChild gives the row's running position across all cards, which cardLine turns
			// back into that card's line.
			VCardLine telObj = cardLine(layoutTelList.indexOfChild(v), false);
			if (telObj == null) {
				return;
			}
			
			call(telObj.value);
		}
	};

	// MESSAGE_MODE
	View.OnClickListener btnEmailSendClickListener = new View.OnClickListener() {

		// Finds the e-mail line by the tapped row's position in layoutEmailList and opens a mail
		// composer for it.
		@Override
		public void onClick(View v) {
			
			if (!Global.canClick()) {
				return;
			}
			
			if (v.getTag() == null || vCardList == null || vCardList.size() <= 0) {
				return;
			}
			
			// As with phones, the child position is mapped to the owning card's line through
			// cardLine.
			VCardLine emailObj = cardLine(layoutEmailList.indexOfChild(v), true);
			if (emailObj == null) {
				return;
			}
			
			emailSend(emailObj.value);

		}
	};

}
