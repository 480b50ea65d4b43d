/*
 * Registers a search id from the profile screen against a server of the test's own, opened and
 * closed by try-with-resources around the whole test. A taken id is refused first, then a free one
 * is confirmed through the dialog, after which the register fragment is removed and the profile
 * hides the row for making a search id.
 */
package com.melrevik.dontalk2.authentication;

import static com.melrevik.dontalk2.authentication.DontalkIdLoginTest.dialogText;
import static com.melrevik.dontalk2.authentication.SignInTest.fragmentView;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.MyProfileFragmentActivity;
import com.melrevik.dontalk2.OwnServer;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchIdTest extends AppTest {

	@Test
	public void searchIdIsRegisteredOnceFromMyProfile() throws Exception {
		// The server is closed when the block ends, also when an assertion fails.
		try (OwnServer server = new OwnServer()) { // a search id can be set only once per account: a server of this test's own
			signIn("yuki@dontalk.example", "yukipass1");
			MyProfileFragmentActivity p = Robolectric.buildActivity(MyProfileFragmentActivity.class).setup().get();
			click(p.findViewById(R.id.rl_dontalk_profile_view_search_id_make));
			View form = fragmentView(p, "DontalkSearchIdRegisterFragment");
			EditText id = (EditText) form.findViewById(R.id.et_dontalk_search_id_register_view_id_edit);
			id.setText("joon77");
			// Each dialog wait ends only on a new dialog that is showing, so the one dismissed
			// before cannot end it.
			Dialog before = ShadowDialog.getLatestDialog();
			click(form.findViewById(R.id.tv_dontalk_search_id_register_view_ok_btn));
			waitFor("taken", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
			// joon77 is refused as already in use.
			assertEquals("This id is taken.", dialogText());
			ShadowDialog.getLatestDialog().dismiss();

			id.setText("yuki01");
			Dialog taken = ShadowDialog.getLatestDialog();
			click(form.findViewById(R.id.tv_dontalk_search_id_register_view_ok_btn));
			waitFor("the question", () -> ShadowDialog.getLatestDialog() != taken && ShadowDialog.getLatestDialog().isShowing());
			// The confirmation question is accepted with its last button.
			SignInTest.confirmDialog();
			waitFor("registered", () -> p.getSupportFragmentManager().findFragmentByTag("DontalkSearchIdRegisterFragment") == null);
			assertEquals("yuki01", UserInfoManager.inst().getMyUserInfo().getSearchID());
			// Once registered, the row for making a search id is hidden completely (GONE).
			assertEquals(View.GONE, p.findViewById(R.id.ll_dontalk_profile_view_search_make).getVisibility());
		}
	}
}
