/*
 * Shows the user's emoticon and sticker packages in a drag-sortable list, lets the user reorder
 * them and delete bought or not-installed ones, and reports the outcome to the calling screen
 * through the activity result. onCreate turns three package lists from DontalkStoreService into
 * GroupInfo entries and merges them with an order saved as JSON under "groupNameSortList" in the
 * "dontalk" preferences. The merged list goes to the adapter. Every drop or delete rewrites that
 * JSON from the adapter's list and sets result code RESORTED or DELETED. Each row is drawn by a
 * binder chosen from the group type; the binder finds the matching PackageInfo by name in the
 * lists loaded in onCreate.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.AvailablePackageInfo;
import com.melrevik.dontalk2.domains.PackageInfo;
import com.melrevik.dontalk2.fragments.GroupInfo;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface.IOnPositiveButtonClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared state: the three package lists are loaded once in onCreate and read later by the row
 * binders. mDeletedList gathers the IDs of every package deleted on this screen, for the result
 * intent.
 */
public class EmoticonSettingActivity extends BaseFragmentActivity {
	EmoticonSettingAdapter mAdapter;
	/**
	 * Group type codes are stored in GroupInfo and saved in the JSON order. onCreate maps store
	 * item types to them: "0" to 1, "1" to 3, "2" to 5 and "-1" to -1.
	 */
	public static final int EMOTICON_TYPE_NOT_INSTALLED = -1;
	public static final int EMOTICON_TYPE_EMOTICON_BUY = 1;
	public static final int EMOTICON_TYPE_EMOTICON_DEFAULT = 0;
	public static final int EMOTICON_TYPE_STICON_BUY = 3;
	public static final int EMOTICON_TYPE_STICON_DEFAULT = 2;
	public static final int EMOTICON_TYPE_ANICON_DEFAULT = 4;
	public static final int EMOTICON_TYPE_ANICON_BUY = 5;

	List<PackageInfo> mEmoticonGroupList;
	List<PackageInfo> mSticonGroupList;
	List<PackageInfo> mAvailableList;
	Gson mGson;
	/**
	 * Result codes for setResult. DELETED carries mDeletedList under the "deleted" extra. Once any
	 * package is removed, every later result is DELETED, so the deletions are still reported.
	 */
	public static final int EMOTICON_SETTING_RESULT_RESORTED = 1;
	public static final int EMOTICON_SETTING_RESULT_DELETED = 2;
	public static final String EMOTICON_SETTING_DELETED_KEY = "deleted";
	ArrayList<String> mDeletedList = null;
	/**
	 * Set in onDestroy so that a drop callback arriving afterwards does nothing.
	 */
	boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_emoticon_setting_view);
		ChatRoomsManager.inst(this);
		mGson = ChatRoomsManager.getGson();
		// Starts empty each time the activity is created, so reported deletions cover only this
		// screen's lifetime.
		mDeletedList = new ArrayList<String>();

		/** 기본 패키지와 구매한 패키지 모두 가져옴 */
		mEmoticonGroupList = DontalkStoreService.getEmoticonGroupList(this);
		mSticonGroupList = DontalkStoreService.getSticonGroupList(this);
		// Entries from this list are added to temp first, ahead of default emoticons and then
		// default sticons. This gives the order used when nothing has been saved yet, or when new
		// packages are placed at the top.
		mAvailableList = DontalkStoreService.inst().getAvailablePackgeInfoList(this);

		/** 패키지들에 대한 그룹 리스트 */
		List<GroupInfo> temp = new ArrayList<GroupInfo>();
		if (mAvailableList != null) {
			Iterator<PackageInfo> iter = mAvailableList.iterator();
			while (iter.hasNext()) {
				PackageInfo target = iter.next();
				GroupInfo group = new GroupInfo();
				group.setGroupName(target.getPackageName());
				// The item type picks the group type. For example, "2" gives
				// EMOTICON_TYPE_ANICON_BUY (5), which setBuyToView draws with the anicon badge
				// shown. Any other value leaves the type at whatever GroupInfo holds by default.
				if ("1".equals(target.getItemType())) {
					group.setGroupType(EMOTICON_TYPE_STICON_BUY);
				} else if ("0".equals(target.getItemType())) {
					group.setGroupType(EMOTICON_TYPE_EMOTICON_BUY);
				} else if ("2".equals(target.getItemType())) {
					group.setGroupType(EMOTICON_TYPE_ANICON_BUY);
				} else if ("-1".equals(target.getItemType())) {
					group.setGroupType(EMOTICON_TYPE_NOT_INSTALLED);
				}
				temp.add(group);
			}
		}

		if (mEmoticonGroupList != null) {
			Iterator<PackageInfo> iter = mEmoticonGroupList.iterator();
			while (iter.hasNext()) {
				PackageInfo defualtPackage = iter.next();
				GroupInfo group = new GroupInfo();
				group.setGroupName(defualtPackage.getPackageName());
				group.setGroupType(EMOTICON_TYPE_EMOTICON_DEFAULT);
				temp.add(group);
			}
		}

		if (mSticonGroupList != null) {
			Iterator<PackageInfo> iter = mSticonGroupList.iterator();
			while (iter.hasNext()) {
				PackageInfo defaultSticon = iter.next();
				GroupInfo group = new GroupInfo();
				group.setGroupName(defaultSticon.getPackageName());
				group.setGroupType(EMOTICON_TYPE_STICON_DEFAULT);
				temp.add(group);
			}
		}

		// The saved order is a JSON array of GroupInfo. The drop handler and both delete handlers
		// rewrite this same key.
		SharedPreferences sp = getSharedPreferences("dontalk", MODE_PRIVATE);
		String javascriptDataToString = sp.getString("groupNameSortList", null);
		ArrayList<GroupInfo> groupNameList = null;

		if (javascriptDataToString != null) {
			try {
				// A TypeToken gives Gson the full generic list type, which erasure would otherwise
				// lose. If parsing fails, the stack trace is printed and groupNameList stays null,
				// so the code falls through to the default order.
				Type type = new TypeToken<List<GroupInfo>>() {
				}.getType();
				ArrayList<GroupInfo> list = mGson.fromJson(
						javascriptDataToString, type);
				groupNameList = list;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A missing, unreadable or empty saved list goes to the else branch, which stores temp as
		// the first saved order.
		if (groupNameList != null && groupNameList.size() != 0) {
			/**
			 * 저장된 그룹리스트와 다운로드 된 패키지와 비교하여 안드로이드 다운로드씬 삭제한 뒤 SharedPreferences
			 * 리스트에 남아 있는 것들을 처리
			 */
			List<GroupInfo> deleteList = new ArrayList<GroupInfo>();
			// First pass: drop saved entries whose name matches no current package, and copy the
			// current type onto those that remain. A package can change type, for example from not
			// installed to bought. Matching is by name only, and the first match wins.
			Iterator<GroupInfo> iter = groupNameList.iterator();
			while (iter.hasNext()) {
				GroupInfo group = iter.next();
				boolean exist = false;

				Iterator<GroupInfo> iter2 = temp.iterator(); // 다운로드 된 패키지 + 디폴트 패키지 이름들
				while (iter2.hasNext()) {
					GroupInfo info = iter2.next();
					if (group.getGroupName().equals(info.getGroupName())) {
						group.setGroupType(info.getGroupType());
						exist = true;
						break;
					}
				}

				if (!exist) {
					deleteList.add(group);
				}
			}

			// Removal happens after the scan, because removing from groupNameList while iterating
			// over it would throw ConcurrentModificationException.
			if (deleteList.size() > 0) {
				Iterator<GroupInfo> iterator = deleteList.iterator();
				while (iterator.hasNext()) {
					GroupInfo group = iterator.next();
					/** 안드로이드에서 삭제한 패키지 삭제 */
					groupNameList.remove(group);
				}
			}
			// Cleared so the same list can collect new packages in the second pass.
			deleteList.clear();

			/**
			 * 다운로드 된 패키지와 저장된 그룹리스트와 비교하여 새로 설치힌 것들 처리
			 */
			for (int i = temp.size() - 1; i >= 0; i--) {
				GroupInfo group = temp.get(i);
				boolean exist = false;

				Iterator<GroupInfo> iter2 = groupNameList.iterator();
				while (iter2.hasNext()) {
					GroupInfo info = iter2.next();
					if (info.getGroupName().equals(group.getGroupName())) {
						info.setGroupType(group.getGroupType());
						exist = true;
						break;
					}
				}

				if (!exist) {
					deleteList.add(group);
				}
			}

			if (deleteList.size() > 0) {
				Iterator<GroupInfo> iterator = deleteList.iterator();
				while (iterator.hasNext()) {
					GroupInfo group = iterator.next();
					/** 새로 설치한 패키지를 맨 앞에 추가 */
					groupNameList.add(0, group);
				}
			}

			// The merged list becomes the adapter's backing list. It is not written back here; it
			// is saved only on the next drop or delete.
			temp = groupNameList;
		} else {
			// This default order is saved right away, so it is the order the next visit starts
			// from.
			String toString = mGson.toJson(temp);
			Editor editor = sp.edit();
			editor.putString("groupNameSortList", toString);
			editor.commit();
		}

		// The adapter keeps this same list reference, so getList(), getCount() and ArrayAdapter's
		// own edits all act on one list.
		mAdapter = new EmoticonSettingAdapter(this,
				R.layout.dontalk_emoticon_setting_view_item, temp);
		DragSortListView listView = (DragSortListView) this
				.findViewById(R.id.lv_dontalk_emoticon_setting_listview);
		listView.setDropListener(new DropListener() {

			@Override
			public void drop(int from, int to) {
				if (mDestroyed)
					return;

				// The dragged item is moved from index from to index to through ArrayAdapter's
				// remove and insert, which change the shared list. The whole list is then saved in
				// its new order.
				GroupInfo info = mAdapter.getItem(from);
				mAdapter.remove(info);
				mAdapter.insert(info, to);
				SharedPreferences sp = getSharedPreferences("dontalk",
						MODE_PRIVATE);
				String toString = mGson.toJson(mAdapter.getList());
				Editor editor = sp.edit();
				editor.putString("groupNameSortList", toString);
				editor.commit();
				mAdapter.notifyDataSetChanged();
				// Once anything has been deleted, a reorder keeps the DELETED result with the full
				// ID list, so RESORTED does not replace the deletion report.
				if (mDeletedList.size() > 0) { // 순서 바뀜 + 삭제 됨
					Intent intent = new Intent();
					intent.putExtra(EMOTICON_SETTING_DELETED_KEY, mDeletedList);
					EmoticonSettingActivity.this.setResult(
							EMOTICON_SETTING_RESULT_DELETED, intent);
				} else { // 순서만 바뀜
					EmoticonSettingActivity.this
							.setResult(EMOTICON_SETTING_RESULT_RESORTED);
				}
			}
		});
		listView.setAdapter(mAdapter);

		TextView tvTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		tvTitle.setText(getString(R.string.dontalk_emoticon_setting_title));
		View backButton = findViewById(R.id.view_dontalk_title_bar_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EmoticonSettingActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The flag is set before super.onDestroy so the drop listener ignores late callbacks.
		mDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Row adapter over GroupInfo. It holds its own reference to the list passed to ArrayAdapter,
	 * so the class's helpers and ArrayAdapter's methods see the same entries.
	 */
	public class EmoticonSettingAdapter extends ArrayAdapter<GroupInfo> {
		List<GroupInfo> mGroupNameList;

		public EmoticonSettingAdapter(Context context, int textViewResourceId,
				List<GroupInfo> objects) {
			super(context, textViewResourceId, objects);
			mGroupNameList = objects;
		}

		@Override
		public int getCount() {
			return mGroupNameList.size();
		}

		public List<GroupInfo> getList() {
			return mGroupNameList;
		}

		/**
		 * Removes only the first entry with a matching name. Returning straight after remove stops
		 * the iterator from advancing over a changed list, which would throw
		 * ConcurrentModificationException. It does not notify; callers call notifyDataSetChanged.
		 */
		public void removeItem(String groupName) {
			if (groupName == null) {
				return;
			}
			Iterator<GroupInfo> iterator = mGroupNameList.iterator();

			while (iterator.hasNext()) {
				GroupInfo data = iterator.next();
				if (groupName.equals(data.getGroupName())) {
					mGroupNameList.remove(data);
					return;
				}
			}
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the ID, so IDs follow rows rather than packages and shift
			// after a reorder.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Inflating with a null parent leaves the view without LayoutParams, hence the
				// null check below. Recycled views that the ListView has already given params are
				// reset to full width and content height.
				convertView = getLayoutInflater().inflate(
						R.layout.dontalk_emoticon_setting_view_item, null);
			}

			LayoutParams lp = convertView.getLayoutParams();
			if(lp != null){
				lp.width = LayoutParams.MATCH_PARENT;
				lp.height = LayoutParams.WRAP_CONTENT;
				convertView.setLayoutParams(lp);
			}

			// Each binder sets the delete icon, the delete listener and the badge again on every
			// call, because convertView may be a recycled row from another type.
			GroupInfo info = mGroupNameList.get(position);
			setEmoticonItem(convertView, info);

			return convertView;
		}
	}

	/**
	 * Picks the binder from the group type. All three bought types share setBuyToView, which
	 * checks the type again to decide on the anicon badge.
	 */
	public void setEmoticonItem(View convertView, GroupInfo info) {

		switch (info.getGroupType()) {
		case EMOTICON_TYPE_EMOTICON_DEFAULT:
			setEmoticonDefaultToView(convertView, info);
			break;
		case EMOTICON_TYPE_EMOTICON_BUY:
			setBuyToView(convertView, info);
			break;
		case EMOTICON_TYPE_STICON_DEFAULT:
			setSticonDefaultToView(convertView, info);
			break;
		case EMOTICON_TYPE_STICON_BUY:
			setBuyToView(convertView, info);
			break;
		case EMOTICON_TYPE_NOT_INSTALLED:
			setNotInstalledToView(convertView, info);
			break;
		case EMOTICON_TYPE_ANICON_BUY:
			setBuyToView(convertView, info);
			break;
		}

	}

	/**
	 * Finds the default package by name in mEmoticonGroupList. Its icon is a bundled drawable
	 * whose name is the icon file name lowercased with ".png" removed. For example, "Smile.PNG"
	 * becomes "smile.png", then "smile". getIdentifier returns 0 when no drawable has that name.
	 */
	private void setEmoticonDefaultToView(View convertView, GroupInfo group) {
		if (group.getGroupName() == null) {
			return;
		}

		Iterator<PackageInfo> iter = mEmoticonGroupList.iterator();
		PackageInfo target = null;

		while (iter.hasNext()) {
			PackageInfo candidate = iter.next();
			if (group.getGroupName().equals(candidate.getPackageName())) {
				target = candidate;
				break;
			}
		}
		
		// The delete icon is shown disabled and the click listener is cleared, so a recycled row
		// cannot keep a delete action from a bought package.
		convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_item_delete_icon).setBackgroundResource(R.drawable.icon_del_btn_disable);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.view_dontalk_emoticon_setting_view_item_image);

		String imageName = target.getPackageIconOn().getItemFileName()
				.toLowerCase();
		imageName = imageName.replace(".png", "");
		imageView.setImageResource(getResources().getIdentifier(imageName, "drawable", getPackageName()));
		
		convertView.findViewById(R.id.iv_dontalk_emoticon_setting_view_item_delete)
				.setOnClickListener(null);

		TextView tvName = (TextView) convertView
				.findViewById(R.id.tv_dontalk_emoticon_setting_view_item_name);
		tvName.setText(target.getPackageName());
		
		convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_anicon).setVisibility(View.GONE);
	}

	/**
	 * Same steps as setEmoticonDefaultToView, but the package is looked up in mSticonGroupList.
	 */
	private void setSticonDefaultToView(final View convertView, GroupInfo group) {
		if (group.getGroupName() == null) {
			return;
		}

		Iterator<PackageInfo> iter = mSticonGroupList.iterator();
		PackageInfo target = null;
		while (iter.hasNext()) {
			PackageInfo candidate = iter.next();
			if (group.getGroupName().equals(candidate.getPackageName())) {
				target = candidate;
				break;
			}
		}

		convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_item_delete_icon).setBackgroundResource(R.drawable.icon_del_btn_disable);
		
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.view_dontalk_emoticon_setting_view_item_image);

		String imageName = target.getPackageIconOn().getItemFileName()
				.toLowerCase();
		imageName = imageName.replace(".png", "");
		imageView.setImageResource(getResources().getIdentifier(imageName, "drawable", getPackageName()));

		convertView.findViewById(R.id.iv_dontalk_emoticon_setting_view_item_delete)
				.setOnClickListener(null);

		TextView tvName = (TextView) convertView
				.findViewById(R.id.tv_dontalk_emoticon_setting_view_item_name);
		tvName.setText(target.getPackageName());
		
		convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_anicon).setVisibility(View.GONE);
	}

	/**
	 * Bought packages are looked up by name in mAvailableList. The anicon badge shows only for
	 * EMOTICON_TYPE_ANICON_BUY, and delete is enabled with a confirmation dialog.
	 */
	private void setBuyToView(View convertView, GroupInfo group) {
		if (group.getGroupName() == null) {
			return;
		}

		Iterator<PackageInfo> iter = mAvailableList.iterator();
		PackageInfo target = null;
		while (iter.hasNext()) {
			PackageInfo candidate = iter.next();
			if (group.getGroupName().equals(candidate.getPackageName())) {
				target = candidate;
				break;
			}
		}
		
		if(group.getGroupType() == EMOTICON_TYPE_ANICON_BUY){
			convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_anicon).setVisibility(View.VISIBLE);
		} else{
			convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_anicon).setVisibility(View.GONE);
		}
		
		convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_item_delete_icon).setBackgroundResource(R.drawable.icon_del_btn_defatult);
		// A final copy is needed so the anonymous listeners can capture the package found above.
		final PackageInfo finalTargetGroup = target;
		convertView.findViewById(R.id.iv_dontalk_emoticon_setting_view_item_delete)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(
								EmoticonSettingActivity.this);
						dialog.makeType6(
								getString(R.string.dontalk_emoticon_delete_message),
								null, null,
								getString(R.string.menu_delete),
								new IOnPositiveButtonClickListener() {

									@Override
									public void onClick(View arg0) {
										// After the user confirms, the package and its recent
										// icons are removed through DontalkStoreService. It is
										// taken out of mAvailableList and the adapter, its
										// available record's download status is reset to 0, the
										// new order is saved, and the DELETED result is set with
										// every ID deleted so far.
										if (dialog != null)
											dialog.dismiss();

										DontalkStoreService.inst()
												.removePackageInfoByID(
														EmoticonSettingActivity.this,
														finalTargetGroup.getPackageId(),
														true);
										DontalkStoreService.removeRecentIconByPackageId(EmoticonSettingActivity.this, finalTargetGroup.getPackageId());
										// The package is also removed from mAvailableList, so
										// later lookups by name in that list no longer find it.
										mAvailableList.remove(finalTargetGroup);
										mAdapter.removeItem(finalTargetGroup.getPackageName());

										AvailablePackageInfo info = DontalkStoreService
												.inst()
												.getAvailablePackageInfoById(
														EmoticonSettingActivity.this,
														finalTargetGroup
																.getPackageId());
										if (info != null) {
											info.setDownloadStatus(0);
										}

										SharedPreferences sp = getSharedPreferences(
												"dontalk", MODE_PRIVATE);
										String toString = mGson
												.toJson(mAdapter.getList());
										Editor editor = sp.edit();
										editor.putString("groupNameSortList",
												toString);
										editor.commit();
										mAdapter.notifyDataSetChanged();
										mDeletedList.add(finalTargetGroup.getPackageId());
										Intent intent = new Intent();
										intent.putExtra(EMOTICON_SETTING_DELETED_KEY, mDeletedList);
										EmoticonSettingActivity.this.setResult(EMOTICON_SETTING_RESULT_DELETED, intent);
									}
								});
						dialog.show();
					}
				});

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.view_dontalk_emoticon_setting_view_item_image);
		// Unlike default packages, the icon is set through DontalkStoreService.setIconImage from
		// the package's icon info, not from a bundled drawable.
		DontalkStoreService.inst().setIconImage(this, imageView,
				target.getPackageIconOn(), null);

		TextView tvName = (TextView) convertView
				.findViewById(R.id.tv_dontalk_emoticon_setting_view_item_name);
		tvName.setText(target.getPackageName());
	}

	/**
	 * Not-installed packages are found by name in mAvailableList. Their badge and icon come from
	 * the AvailablePackageInfo fetched by package ID, and the badge shows when that record's item
	 * type is "2".
	 */
	private void setNotInstalledToView(View convertView, GroupInfo group) {

		if (group.getGroupName() == null) {
			return;
		}

		Iterator<PackageInfo> iter = mAvailableList.iterator();
		PackageInfo target = null;
		while (iter.hasNext()) {
			PackageInfo candidate = iter.next();
			if (group.getGroupName().equals(candidate.getPackageName())) {
				target = candidate;
				break;
			}
		}
		AvailablePackageInfo info = DontalkStoreService
				.inst().getAvailablePackageInfoById(this, target.getPackageId());
		
		// When no AvailablePackageInfo is found, the badge is hidden and, below, the image view is
		// left as it was.
		if(info != null && "2".equals(info.getItemType())){
			convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_anicon).setVisibility(View.VISIBLE);
		} else{
			convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_anicon).setVisibility(View.GONE);
		}
		
		convertView.findViewById(R.id.view_dontalk_emoticon_setting_view_item_delete_icon).setBackgroundResource(R.drawable.icon_del_btn_defatult);
		final PackageInfo finalTargetGroup = target;
		convertView.findViewById(R.id.iv_dontalk_emoticon_setting_view_item_delete)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(
								EmoticonSettingActivity.this);
						dialog.makeType6(
								getString(R.string.dontalk_emoticon_delete_message),
								null, null,
								getString(R.string.menu_delete),
								new IOnPositiveButtonClickListener() {

									@Override
									public void onClick(View arg0) {
										// Same confirm-and-delete steps as for bought packages:
										// remove from the store service, recent icons, lists and
										// adapter, reset the download status, save the order and
										// set the DELETED result.
										if (dialog != null)
											dialog.dismiss();

										DontalkStoreService.inst()
												.removePackageInfoByID(
														EmoticonSettingActivity.this,
														finalTargetGroup.getPackageId(),
														true);
										DontalkStoreService.removeRecentIconByPackageId(EmoticonSettingActivity.this, finalTargetGroup.getPackageId());
										mAvailableList.remove(finalTargetGroup);
										mAdapter.removeItem(finalTargetGroup.getPackageName());

										AvailablePackageInfo info = DontalkStoreService
												.inst()
												.getAvailablePackageInfoById(
														EmoticonSettingActivity.this,
														finalTargetGroup.getPackageId());
										if (info != null) {
											info.setDownloadStatus(0);
										}

										SharedPreferences sp = getSharedPreferences(
												"dontalk", MODE_PRIVATE);
										String toString = mGson
												.toJson(mAdapter.getList());
										Editor editor = sp.edit();
										editor.putString("groupNameSortList",
												toString);
										editor.commit();
										mAdapter.notifyDataSetChanged();
										mDeletedList.add(finalTargetGroup.getPackageId());
										Intent intent = new Intent();
										intent.putExtra(EMOTICON_SETTING_DELETED_KEY, mDeletedList);
										EmoticonSettingActivity.this.setResult(EMOTICON_SETTING_RESULT_DELETED, intent);
									}
								});
						dialog.show();
					}
				});

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.view_dontalk_emoticon_setting_view_item_image);
		// The icon is set from the available record's product emoticon info, and only when that
		// record exists.
		if (info != null)
			DontalkStoreService.inst().setIconImage(this, imageView,
					info.getProductEmoticonIDOn(), null);

		TextView tvName = (TextView) convertView
				.findViewById(R.id.tv_dontalk_emoticon_setting_view_item_name);
		tvName.setText(target.getPackageName());
	}

}
