/*
 * Opens the contact card screen with vCard text and a view mode, then taps what the card shows and
 * checks the intents that follow: dial for a number, send for an email, insert for saving to the
 * address book. The second test joins two cards into one string and checks that the second card's
 * number and address act on their own values.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.LinearLayout;

import com.melrevik.dontalk2.chatmanage.ContactDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class ContactCardTest extends AppTest {

	// a card as a phone's address book writes it: a custom label on the second number
	public static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;Minsu;;;\r\nFN:Minsu Kim\r\nTEL;TYPE=CELL:010-1111-2222\r\n"
			+ "item1.TEL:02-333-4444\r\nitem1.X-ABLABEL:Studio\r\nEMAIL;TYPE=HOME:minsu@example.com\r\nEND:VCARD\r\n";

	/**
	 * Robolectric's setup() runs the activity through create, start and resume, so its views exist
	 * before any tap.
	 */
	private ContactDetailActivity open(String vcard, int mode) {
		Intent intent = new Intent(app, ContactDetailActivity.class).putExtra(ContactDetailActivity.TAG_VCARD, vcard)
				.putExtra(ContactDetailActivity.TAG_VIEW_MODE, mode);
		return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
	}

	@Test
	public void aContactInAMessageCallsMailsAndSaves() {
		ContactDetailActivity card = open(CARD, ContactDetailActivity.MESSAGE_MODE);
		assertEquals("Minsu Kim", ((android.widget.TextView) card.findViewById(R.id.tv_dontalk_title_bar_text)).getText().toString());

		// This number sits under the item1 group with a custom label, so the dial must carry it
		// and not the first CELL number.
		tapText(Ui.screen(card), "02-333-4444");
		Intent call = Ui.started();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:02-333-4444", call.getDataString());

		tapText(Ui.screen(card), "minsu@example.com");
		Intent mail = Ui.started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "minsu@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		click(card.findViewById(R.id.tv_dontalk_contact_detail_view_save_btn));
		Intent save = Ui.started();
		assertEquals(Intent.ACTION_INSERT, save.getAction());
		assertEquals("Minsu Kim", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
		ArrayList<ContentValues> rows = save.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		// There are three rows in card order: the CELL number, the labelled number and the HOME
		// email. Row 1 gets its label "Studio" from item1.X-ABLABEL.
		assertEquals(3, rows.size());
		assertEquals("02-333-4444", rows.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals("Studio", rows.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.LABEL));
		assertEquals("minsu@example.com", rows.get(2).getAsString(ContactsContract.CommonDataKinds.Email.DATA));
	}

	@Test
	public void aSecondCardInAMessageCallsAndMailsItsOwn() {
		// CARD ends with CRLF, so the second BEGIN starts on a line of its own.
		String two = CARD + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Jiwoo;;;\r\nFN:Jiwoo Lee\r\nTEL;TYPE=CELL:010-5555-6666\r\n"
				+ "EMAIL;TYPE=HOME:jiwoo@example.com\r\nEND:VCARD\r\n";
		ContactDetailActivity card = open(two, ContactDetailActivity.MESSAGE_MODE);

		// tapText finds the first shown view whose text is exactly this. The number appears only
		// in the second card, so a hit shows that card is on screen.
		tapText(Ui.screen(card), "010-5555-6666");
		assertEquals("tel:010-5555-6666", Ui.started().getDataString());
		tapText(Ui.screen(card), "jiwoo@example.com");
		assertArrayEquals(new String[] { "jiwoo@example.com" }, Ui.started().getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
