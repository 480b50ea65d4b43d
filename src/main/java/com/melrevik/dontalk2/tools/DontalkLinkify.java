package com.melrevik.dontalk2.tools;

import android.text.util.Linkify;
import android.widget.TextView;

/**
 * 말풍선, 공지 등의 TextView 안의 웹 주소, 이메일, 전화번호를 링크로 만든다.
 */
public class DontalkLinkify {

	public static void addLinkify(TextView textView) {
		if (textView == null)
			return;

		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
	}
}
