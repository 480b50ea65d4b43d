/*
 * Transparent, untitled activity that runs EmoticonPackageDownloader for the ID in the "packageId"
 * extra and reports the outcome as its result: RESULT_OK on completion, RESULT_CANCELED on failure
 * or a missing ID. It finishes when the downloader dialog is dismissed, except on the
 * already-installed path, where it waits for a notice dialog to be dismissed instead.
 */
package com.melrevik.dontalk2.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;

public class EmoticonPackageDownloadActivity extends BaseFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		Intent intent = getIntent();


		String packageId = intent.getStringExtra("packageId");

		// For a null or empty ID the result is set and onCreate returns before any dialog is
		// created.
		if(packageId == null || packageId.length() <= 0)
		{
			setResult(RESULT_CANCELED);
			return;
		}

		EmoticonPackageDownloader dialog = new EmoticonPackageDownloader(this, packageId, new EmoticonPackageDownloader.IOnDownloadListener()
		{

			@Override
			public void onDownloadFailed(String packageId)
			{
				setResult(RESULT_CANCELED);
			}

			@Override
			public void onDownloadComplete(String packageId)
			{
				setResult(RESULT_OK);
				// After a successful install, an open chat room refreshes its emoticon list so the
				// new package appears there.
				if(ChatRoomsManager.inst(EmoticonPackageDownloadActivity.this).curChatRoom != null)
				{
					ChatRoomsManager.inst(EmoticonPackageDownloadActivity.this).curChatRoom.updateEmoticonList();
				}
			}

			@Override
			public void onDownloadStart()
			{
			}

			@Override
			public void onDownloadAreadyInstalled(final EmoticonPackageDownloader downloader)
			{
				// Skips showing the notice once the activity has been destroyed.
				if(mDestroyed == true) {return;}
				// Set before dismissing the downloader so that its dismiss listener below does not
				// finish the activity; the notice's own dismiss listener finishes it instead.
				bEmoticonInstalled = true;
				if(downloader != null)
					downloader.dismiss();

				DontalkCustomAlertDialog alert=new DontalkCustomAlertDialog(EmoticonPackageDownloadActivity.this);
				alert.makeType5(getString(R.string.dontalk_emoticon_download_already_installed), null, null);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					
					@Override
					public void onDismiss(DialogInterface dialog)
					{
					
						finish();
					}
				});
				alert.show();
			}
		});

		dialog.setNeedAvailablePackageUpdate(true);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Finishes on every downloader dismissal except in the already-installed case.
				if(bEmoticonInstalled  == false){
					bEmoticonInstalled = false;
					finish();
				}
			}});
		dialog.show(getSupportFragmentManager(), "downloader");
	}

	/**
	 * True once the already-installed path has taken over finishing the activity.
	 */
	boolean		bEmoticonInstalled = false;
	/**
	 * Set in onDestroy and read by the download callback.
	 */
	boolean		mDestroyed = false;
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		mDestroyed = true;
	}
}
