/*
 * Holds one row of a custom alert body: a name, a sub-name, a checked state and a click listener.
 * All four are stored as given, without any checks.
 */
package com.melrevik.dontalk2.tools;

import android.view.View;

public class CustomAlertLayoutBodyItem
{
	String name;
	String subName;
	IOnCustomAlertLayoutBodyItemListener listener;
	boolean checked;
	
	public CustomAlertLayoutBodyItem(String name, String subName, boolean checked, IOnCustomAlertLayoutBodyItemListener listener)
	{
		this.name = name;
		this.subName = subName;
		
		this.checked = checked;
		this.listener = listener;
	}
	
	public interface IOnCustomAlertLayoutBodyItemListener
	{
		public void onClick(View view);
	}
}
