/*
 * Builds the content URIs for the four talk tables from TalkProvider's authority and table names.
 * Each table class has a whole-table URI with notify=false, and getContentUri for one row, where
 * the notify flag is written into the query string as true or false.
 */
package com.melrevik.dontalk2;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * TalkProvider (talk.db) 의 contract. userobject.UserSettings 와 같은 형식.
 */
public class TalkSettings {

	public interface BaseDontalkColumns extends BaseColumns {
		/**
		 * The content:// style URL for this provider
		 */
		final static Uri CONTENT_URI = Uri.parse("content://" + TalkProvider.AUTHORITY);
	}

	public static final class Chats implements BaseDontalkColumns {
		public final static Uri CONTENT_URI_CHATS = Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_CHATS + "?notify=false");

		public static Uri getContentUri(long id, boolean notify) {
			// Example: id 7 with notify true gives CONTENT_URI followed by /<chats
			// table>/7?notify=true; with notify false the query is ?notify=false.
			return Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_CHATS + "/" + id + "?notify=" + notify);
		}
	}

	public static final class LastIndex implements BaseDontalkColumns {
		public final static Uri CONTENT_URI_LAST_INDEX = Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_LAST_INDEX + "?notify=false");

		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_LAST_INDEX + "/" + id + "?notify=" + notify);
		}
	}

	public static final class Rooms implements BaseDontalkColumns {
		public final static Uri CONTENT_URI_ROOMS = Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_ROOMS + "?notify=false");

		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_ROOMS + "/" + id + "?notify=" + notify);
		}
	}

	public static final class Verifies implements BaseDontalkColumns {
		public final static Uri CONTENT_URI_VERIFIES = Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_VERIFIES + "?notify=false");

		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse(CONTENT_URI + "/" + TalkProvider.TABLE_VERIFIES + "/" + id + "?notify=" + notify);
		}
	}
}
