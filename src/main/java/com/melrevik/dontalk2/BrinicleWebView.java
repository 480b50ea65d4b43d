/*
 * Configures a WebView for pages that use JavaScript. It stores the web database and app cache
 * under the disk cache path, chooses a cache mode by API level, and allows mixed content. It also
 * takes focus on touch so that input reaches the page. Every constructor chains to the
 * three-argument one, which runs init.
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melrevik.dontalk2.imagecache.ImageFetcher;

@SuppressLint("SetJavaScriptEnabled")
public class BrinicleWebView extends WebView {
	Context mContext;

	public BrinicleWebView(Context context) {
		this(context, null);
	}

	public BrinicleWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BrinicleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		init();
	}

	private void init() {

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setGeolocationEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.getSettings().setLoadsImagesAutomatically(true);
		this.getSettings().setLightTouchEnabled(true);

		// 즉, 핀치 줌 기능 활성화
		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(false);

		/** 로컬 DB를 해당 디렉토리에 저장합니다. */
		this.getSettings().setDatabaseEnabled(true);
		this.getSettings().setDatabasePath(ImageFetcher.getDiskCachepath(mContext) + "/database/");

		this.getSettings().setDomStorageEnabled(true);

		/** Default Web Cache 설정. */
		this.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		this.getSettings().setAppCachePath(ImageFetcher.getDiskCachepath(mContext) + "/cache/");
		this.getSettings().setAppCacheEnabled(true);

		this.getSettings().setAllowFileAccess(true);

		// 캐시 사용 의식적으로 비활성화하는 코드.
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
			this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		this.getSettings().setSupportMultipleWindows(true);

		// HTTPS 페이지에서 HTTP 리소스 로드 허용.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

		// 터치 시 포커스를 잡아 입력과 키 이벤트를 받을 수 있도록 함.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus(View.FOCUS_DOWN);
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}

				// Returning false leaves the event unconsumed, so the WebView still handles the
				// touch for scrolling and clicks.
				return false;
			}
		});
	}
}
