/*
 * Tests the store web screens of DontalkWebViewActivity with StoreAppTest.PostingWebView as the
 * WebView shadow. The tests call the JavaScript bridge objects registered on the view directly.
 * They check the javascript: URLs the activity loads back and the requests the store server logs.
 * Mode 1 opens the store home; mode 10 opens a package's detail page named by the packageID extra.
 * The first test shows a purchase failing when billing is unavailable, with no order recorded. The
 * second, inside the paid-for server, downloads, previews and removes a package.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melrevik.dontalk2.OwnServer;
import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.ServerUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;


@Config(shadows = StoreAppTest.PostingWebView.class)
public class StoreWebTest extends StoreAppTest {
	/**
	 * extras are read as key/value pairs; an odd count throws on the missing value.
	 */
	DontalkWebViewActivity open(int mode, String... extras) {
		Intent intent = new Intent(app, DontalkWebViewActivity.class).putExtra("dontalk_webview_mode", mode);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(DontalkWebViewActivity.class, intent).setup().get();
	}

	static Object bridge(DontalkWebViewActivity activity, String name) {
		// Each bridge is looked up by the name it was registered under on the view.
		return shadowOf((WebView) activity.findViewById(R.id.wvContent)).getJavascriptInterface(name);
	}

	@Test
	public void storeHomeListsPackagesAndBuyingEndsUnpaidWithoutBilling() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		DontalkWebViewActivity store = open(1);
		WebView web = store.findViewById(R.id.wvContent);
		String html = page(web);
		assertTrue(html, html.contains("Emoticon Store") && html.contains("Bouncy Bears") && html.contains("dontalkStoreJS.getAvailablePackages()"));
		// a link with a lone % sign stays in the page, a phone link opens the dialer
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://store.example/event?sale=50%"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:02-333-4444"));
		// A tel: link is handled by the app, which starts the dialer.
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
		// a page sends the view on: the store's own page is posted to with the user's token, another site gets none
		DontalkWebViewActivity.DontalkCommonJavascriptFunction common = (DontalkWebViewActivity.DontalkCommonJavascriptFunction) bridge(store, "dontalkCommonJS");
		common.loadUrlWithHistoryClear("https://elsewhere.example/page", null);
		// Loading is posted to the main thread, so the looper is idled before checking what the
		// view loaded.
		shadowOf(Looper.getMainLooper()).idle();
		// A foreign URL is loaded as it is, with nothing posted.
		assertEquals("https://elsewhere.example/page", lastScript(web));
		common.loadUrlWithHistoryClear(ServerUrls.getServerStoreShop() + "/main", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(web).contains("Bouncy Bears"));

		DontalkWebViewActivity.DontalkStoreJavascriptFunction js = (DontalkWebViewActivity.DontalkStoreJavascriptFunction) bridge(store, "dontalkStoreJS");
		js.getAvailablePackages();
		waitFor("the installed list", () -> "javascript:onResponseAvailablePackages('');".equals(lastScript(web)));

		// The order count before buying lets the test show that a failed billing start records no
		// temporary order.
		int orders = requests("/setOrder/tempOrder");
		js.purchaseProduct("dontalk.emoticon.9003");
		waitFor("the purchase answer", () -> lastScript(web).startsWith("javascript:onPurchaseFailed('90030'"));
		assertTrue(lastScript(web).contains("Billing service unavailable"));
		assertEquals(orders, requests("/setOrder/tempOrder"));
	}

	@Test
	public void detailPageInstallsPreviewsAndRemovesAPackage() throws Exception {
		// try-with-resources closes the paid-for server at the end even when an assert fails.
		try (OwnServer paid = paidFor()) {
			signIn("hana@dontalk.example", "hanapass1");
			DontalkWebViewActivity detail = open(10, "packageID", "9001");
			WebView web = detail.findViewById(R.id.wvContent);
			String html = page(web);
			assertTrue(html, html.contains("dontalkStoreJS.downloadPackage('9001')") && html.contains("dontalkStoreJS.showPackageItem('900101')"));
			DontalkWebViewActivity.DontalkStoreJavascriptFunction js = (DontalkWebViewActivity.DontalkStoreJavascriptFunction) bridge(detail, "dontalkStoreJS");

			js.downloadPackage("9001");
			waitFor("the download", () -> "javascript:onDownloadComplete('9001');".equals(lastScript(web)));
			DontalkStoreService service = DontalkStoreService.inst();
			// The download must have written a non-empty file for one of the package's items.
			assertTrue(new java.io.File(service.getEmoticonFilePath(app, "emo_900103.dat")).length() > 0);
			waitFor("the owned list", () -> service.getAvailablePackageIdList(app).contains("9001"));

			js.showPackageItem("900102");
			// The preview dialog is found by its "popup" tag and counts as loaded once its
			// progress view is gone.
			waitFor("the preview", () -> preview(detail) != null && preview(detail).getView().findViewById(R.id.progress_dontalk_package_item_view_progress).getVisibility() == android.view.View.GONE);
			assertTrue(((android.widget.ImageView) preview(detail).getView().findViewById(R.id.wv_dontalk_package_item_view_webp)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

			// The deletes already logged for account 1901 are counted first, so the wait below
			// sees a new one.
			int deletes = requests("STORE /getAvailablePackage/deleteID 1901");
			js.removePackage("9001");
			waitFor("the removal", () -> "javascript:onRemoveComplete('9001');".equals(lastScript(web)));
			assertFalse(service.getAvailablePackageIdList(app).contains("9001"));
			waitFor("the server's delete", () -> requests("STORE /getAvailablePackage/deleteID 1901") > deletes);
		}
	}

	static PackageItemViewDialog preview(DontalkWebViewActivity activity) {
		return (PackageItemViewDialog) activity.getSupportFragmentManager().findFragmentByTag("popup");
	}

}
