/*
 * Opens e-ticket detail screens through a deep link handled by MainActivity and checks three
 * ticket ids for a paid account. A valid ticket shows its image and saves to external storage, an
 * expired one shows the over layer, and an unknown one shows an error whose button asks the server
 * again. open grants storage, phone-state and contacts permissions, runs the link, asserts that
 * the detail activity is what MainActivity starts, and builds it from that intent.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.OwnServer;
import com.melrevik.dontalk2.ETicketDetailActivity;
import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ETicketTest extends StoreAppTest {
	ETicketDetailActivity open(String id) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dontalk://details?moveTo=13&eTicketId=" + id))).setup();
		Intent next = nextStarted();
		assertEquals(ETicketDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ETicketDetailActivity.class, next).setup().get();
	}

	@Test
	public void aTicketShowsAndSaves() throws Exception {
		// The OwnServer from paidFor is opened in try-with-resources, so it is closed when the
		// test ends, even if an assertion fails.
		try (OwnServer paid = paidFor()) {
			signIn("hana@dontalk.example", "hanapass1");
			ETicketDetailActivity ticket = open("ET1901");
			View image = ticket.findViewById(R.id.iv_dontalk_eticket_detail_image);
			waitFor("the ticket image", () -> image.getBackground() != null);
			assertEquals(View.GONE, ticket.findViewById(R.id.rl_dontalk_eticket_detail_over).getVisibility());
			assertEquals(ticket.getString(R.string.save), ((TextView) ticket.findViewById(R.id.tv_dontalk_eticket_detail_button_text)).getText().toString());
			// Once shown, the ticket is also kept in the "eticket" preferences under its id.
			assertNotNull(app.getSharedPreferences("eticket", 0).getString("ET1901", null));

			click(ticket.findViewById(R.id.rl_dontalk_eticket_detail_button));
			// The saved file is the id followed by ".png.jpg" in the directory Utils reports; the
			// wait passes once the file has content.
			File saved = new File(Utils.getExternalStorageDirectory(), "ET1901.png.jpg");
			waitFor("the saved ticket", () -> saved.length() > 0);
		}
	}

	@Test
	public void anExpiredTicketIsMarkedAndAnUnknownOneOffersRefresh() throws Exception {
		try (OwnServer paid = paidFor()) {
			signIn("hana@dontalk.example", "hanapass1");
			ETicketDetailActivity expired = open("ET1902");
			waitFor("the expired mark", () -> expired.findViewById(R.id.rl_dontalk_eticket_detail_over).getVisibility() == View.VISIBLE);

			ETicketDetailActivity unknown = open("ET0000");
			TextView button = unknown.findViewById(R.id.tv_dontalk_eticket_detail_button_text);
			waitFor("the error", () -> unknown.findViewById(R.id.ll_dontalk_eticket_detail_error).getVisibility() == View.VISIBLE);
			assertEquals(unknown.getString(R.string.refresh), button.getText().toString());
			// The count is taken before the click, so the wait below passes only on a new request
			// for the same id, not on the first load.
			int asked = requests("STORE /getEticket/eticketInfo/ET0000");
			click(unknown.findViewById(R.id.rl_dontalk_eticket_detail_button));
			waitFor("the second ask", () -> requests("STORE /getEticket/eticketInfo/ET0000") > asked);
		}
	}
}
