/*
 * Dialog fragment that plays one emoticon item, identified by setPackageItemID, in a WebpView
 * through ChatRoomActivity.playAnicon, and shows a progress view while the item downloads.
 * setPackageItemID must be called before the view is created, or the dialog dismisses itself at
 * once. Tapping the background dismisses it, tapping the image plays the item again, and each
 * dismissal notifies the optional IOnDialogDismissCallback.
 */
package com.melrevik.dontalk2.store;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.webp.WebpView;

public class PackageItemViewDialog extends DialogFragment
{
	String	mPackageItemID;

	public PackageItemViewDialog()
	{
		super();
		// No title bar, with a transparent theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dontalk_package_item_view, container);

		// The background view acts as the close area.
		View background = view.findViewById(R.id.rl_dontalk_package_item_view_background);

		background.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		return view;
	}

	IOnDialogDismissCallback	mCallback;

	public interface IOnDialogDismissCallback
	{
		public void onDismiss();
	};

	public void setOnDialogDismissCallback(IOnDialogDismissCallback callback)
	{
		mCallback = callback;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Every dismissal, including the one triggered when no item ID is set, reaches the
		// registered callback.
		super.onDismiss(dialog);
		if(mCallback != null)
			mCallback.onDismiss();
	}

	public void setPackageItemID(String identifier)
	{
		mPackageItemID = identifier;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(mPackageItemID == null)
		{
			dismiss();
			return;
		}

		final WebpView imageView = (WebpView)getView().findViewById(R.id.wv_dontalk_package_item_view_webp);

		final View progressView = getView().findViewById(R.id.progress_dontalk_package_item_view_progress);

		// One callback instance is shared by the first play and every replay, so they all toggle
		// the same progress view.
		final DontalkStoreService.IEmoticonSetCallback callback = new DontalkStoreService.IEmoticonSetCallback()
		{
			@Override
			public void onSuccess()
			{
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onFailure()
			{
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onDownloadStart()
			{
				progressView.setVisibility(View.VISIBLE);
			}
		};

		ChatRoomActivity.playAnicon(getActivity(), imageView, mPackageItemID, null, callback);

		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Replays with the same ID and callback.
				ChatRoomActivity.playAnicon(getActivity(), imageView, mPackageItemID, null, callback);
			}
		});
	}
}
