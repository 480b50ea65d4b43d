/*
 * Bundles one insert, update or delete for a batch: the target URI, the item, and, except for
 * deletes, the values the item writes into a fresh ContentValues.
 */
package com.melrevik.dontalk2;

import android.content.ContentValues;
import android.net.Uri;

/**
 * TalkProvider.applyBatchSqlOperation 에 넘기는 한 건의 SQL 작업
 */
public class SqlOperationArguments {
	public static final int SQL_OPERATION_INSERT = 1;
	public static final int SQL_OPERATION_UPDATE = 2;
	public static final int SQL_OPERATION_DELETE = 3;

	public int type;
	public Uri uri;
	public ContentValues values;
	public String selection;
	public String[] selectionArgs;
	public ItemInfo item;

	public static SqlOperationArguments buildSqlOperationArguments(Uri uri, ItemInfo item, int type) {
		SqlOperationArguments args = new SqlOperationArguments();
		args.type = type;
		args.uri = uri;
		args.item = item;
		// Deletes get no values and item is never touched, so it may be null; inserts and updates
		// call onAddToDatabase, so item must not be null.
		if (type != SQL_OPERATION_DELETE) {
			args.values = new ContentValues();
			item.onAddToDatabase(args.values);
		}
		return args;
	}
}
