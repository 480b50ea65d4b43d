package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.R;

import com.google.gson.Gson;
import com.melrevik.dontalk2.util.Inventory;
import com.melrevik.dontalk2.util.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@Config(shadows = StoreAppTest.PostingWebView.class)
public class StoreWebTest extends StoreAppTest {
	DontalkWebViewActivity open(int mode, String... extras) {
		Intent intent = new Intent(app, DontalkWebViewActivity.class).putExtra("dontalk_webview_mode", mode);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(DontalkWebViewActivity.class, intent).setup().get();
	}

	static Object bridge(DontalkWebViewActivity activity, String name) {
		return shadowOf((WebView) activity.findViewById(R.id.wvContent)).getJavascriptInterface(name);
	}

	@Test
	public void storeHomeListsPackagesAndBuyingEndsUnpaidWithoutBilling() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		DontalkWebViewActivity store = open(1);
		WebView web = store.findViewById(R.id.wvContent);
		String html = page(web);
		assertTrue(html, html.contains("Emoticon Store") && html.contains("Bouncy Bears") && html.contains("dontalkStoreJS.getAvailablePackages()"));

		DontalkWebViewActivity.DontalkStoreJavascriptFunction js = (DontalkWebViewActivity.DontalkStoreJavascriptFunction) bridge(store, "dontalkStoreJS");
		js.getAvailablePackages();
		waitFor("the installed list", () -> "javascript:onResponseAvailablePackages('');".equals(lastScript(web)));

		int orders = logged("/setOrder/tempOrder");
		js.purchaseProduct("dontalk.emoticon.9003");
		waitFor("the purchase answer", () -> lastScript(web).startsWith("javascript:onPurchaseFailed('90030'"));
		assertTrue(lastScript(web).contains("Billing service unavailable"));
		assertEquals(orders, logged("/setOrder/tempOrder"));
	}

	@Test
	public void giftPageForAFriendEndsUnpaidToo() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		DontalkWebViewActivity gift = open(19, "userIdx", "1902", "userName", "Taeo");
		WebView web = gift.findViewById(R.id.wvContent);
		String html = page(web);
		assertTrue(html, html.contains("A gift for Taeo") && html.contains("dontalkStoreJS.purchaseGiftProduct('dontalk.emoticon.9001')"));
		((DontalkWebViewActivity.DontalkStoreJavascriptFunction) bridge(gift, "dontalkStoreJS")).purchaseGiftProduct("dontalk.emoticon.9001");
		waitFor("the purchase answer", () -> lastScript(web).startsWith("javascript:onPurchaseFailed('90030'"));
	}

	@Test
	public void detailPageInstallsPreviewsAndRemovesAPackage() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		DontalkWebViewActivity detail = open(10, "packageID", "9001");
		WebView web = detail.findViewById(R.id.wvContent);
		String html = page(web);
		assertTrue(html, html.contains("dontalkStoreJS.downloadPackage('9001')") && html.contains("dontalkStoreJS.showPackageItem('900101')"));
		DontalkWebViewActivity.DontalkStoreJavascriptFunction js = (DontalkWebViewActivity.DontalkStoreJavascriptFunction) bridge(detail, "dontalkStoreJS");

		js.downloadPackage("9001");
		waitFor("the download", () -> "javascript:onDownloadComplete('9001');".equals(lastScript(web)));
		DontalkStoreService service = DontalkStoreService.inst();
		assertTrue(new java.io.File(service.getEmoticonFilePath(app, "emo_900103.dat")).length() > 0);
		waitFor("the owned list", () -> service.getAvailablePackageIdList(app).contains("9001"));

		js.showPackageItem("900102");
		waitFor("the preview", () -> preview(detail) != null && preview(detail).getView().findViewById(R.id.progress_dontalk_package_item_view_progress).getVisibility() == android.view.View.GONE);
		assertTrue(((android.widget.ImageView) preview(detail).getView().findViewById(R.id.wv_dontalk_package_item_view_webp)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		int deletes = logged("STORE /getAvailablePackage/deleteID 1901");
		js.removePackage("9001");
		waitFor("the removal", () -> "javascript:onRemoveComplete('9001');".equals(lastScript(web)));
		assertFalse(service.getAvailablePackageIdList(app).contains("9001"));
		waitFor("the server's delete", () -> logged("STORE /getAvailablePackage/deleteID 1901") > deletes);
	}

	@Test
	public void theStoreGrantsNothingThatWasNotPaid() {
		signIn("hana@dontalk.example", "hanapass1");
		DontalkStoreService service = DontalkStoreService.inst();
		AtomicReference<Object> answer = new AtomicReference<>();
		service.requestGetPurchaseInfo(app, "dontalk.emoticon.9001", failure(answer));
		waitFor("the owned product", () -> answer.get() != null);
		assertEquals("alreadyOwned", answer.getAndSet(null));

		service.requestGetPurchaseInfo(app, "dontalk.emoticon.9003", failure(answer));
		waitFor("the temp order", () -> answer.get() != null);
		PurchaseInfo order = (PurchaseInfo) answer.getAndSet(null);
		assertEquals("dontalk.emoticon.9003", order.getOSID());

		// a receipt the server cannot check with Google Play confirms nothing
		Purchase purchase = new Gson().fromJson("{\"mOrderId\":\"GPA.1\",\"mSku\":\"dontalk.emoticon.9003\",\"mDeveloperPayload\":\""
				+ order.getdStoreOrderID() + "\",\"mOriginalJson\":\"{}\"}", Purchase.class);
		service.requestPostPurchaseInfo(app, "dontalk.emoticon.9003", purchase, new DontalkStoreService.IOnPostPurchaseInfo() {
			public void onSuccess() {
				answer.set("confirmed");
			}

			public void onFailure(String code, String message) {
				answer.set(code);
			}
		});
		waitFor("the confirmation", () -> answer.get() != null);
		assertEquals("receiptNotVerified", answer.getAndSet(null));

		// so a purchase left in Play is not one to consume
		Inventory inventory = new Gson().fromJson("{\"mPurchaseList\":[" + new Gson().toJson(purchase) + "]}", Inventory.class);
		service.requestPostCheckPlayStoreOrder(app, inventory, new DontalkStoreService.IOnPostCheckPlayStoreOrder() {
			public void onSuccess(ArrayList<String> orderIds) {
				answer.set(orderIds);
			}

			public void onFailure() {
				answer.set("failed");
			}
		});
		waitFor("the check", () -> answer.get() != null);
		assertEquals(new ArrayList<String>(), answer.get());
	}

	static DontalkStoreService.IOnGetPurchaseInfo failure(AtomicReference<Object> answer) {
		return new DontalkStoreService.IOnGetPurchaseInfo() {
			public void onSuccess(PurchaseInfo info) {
				answer.set(info);
			}

			public void onFailure(String code, String message) {
				answer.set(code);
			}
		};
	}

	static PackageItemViewDialog preview(DontalkWebViewActivity activity) {
		return (PackageItemViewDialog) activity.getSupportFragmentManager().findFragmentByTag("popup");
	}

}
