/*
 * Declares how custom alert dialogs are built, one numbered layout type per method family.
 * Overloads take body rows either as a list or as varargs, take either plain title strings or a
 * styled SpannableStringBuilder message, and optionally take a click listener. Two nested listener
 * interfaces report footer clicks: one covers the positive button only, the other covers both
 * buttons. setHeaderTitle sets the header text, and one overload also carries screen-lock and
 * country-code-selector flags.
 */
package com.melrevik.dontalk2.tools;

import android.text.SpannableStringBuilder;
import android.view.View;

import java.util.ArrayList;

public interface CustomAlertViewInterface
{
	/**
	 * Single callback for the positive button; it receives the clicked View.
	 */
	public interface IOnPositiveButtonClickListener
	{
		public void onClick(View view);
	}
	
	/**
	 * Taken only by the makeType6 overloads that report both footer buttons. Neither callback
	 * receives a view.
	 */
	public interface IOnFooterButtonClickListener
	{
		public void onNegativeClicked();
		public void onPositiveClicked();
	}
	
    // SpannableStringBuilder는 SpannableString과 다르게 인스턴스를 만든 후에 Span을 여러개 추가 가능하다. 
    // 여러 Span이 중첩되지만 않는다면 해당 range만큼 적용해 준다. 
    public void makeType1(ArrayList<CustomAlertLayoutBodyItem> items);
    /**
     * Each body-item family has a list form and an equivalent varargs form.
     */
    public void makeType1(CustomAlertLayoutBodyItem... items);

    public void makeType2(ArrayList<CustomAlertLayoutBodyItem> items);
    public void makeType2(CustomAlertLayoutBodyItem... items);
    
    public void makeType3(ArrayList<CustomAlertLayoutBodyItem> items);
    public void makeType3(CustomAlertLayoutBodyItem... items);

	/**
	 * makeType5 shows either a styled message or two title strings plus a message. Only the styled
	 * overloads take a positive button name; the listener is optional.
	 */
	public void makeType5(SpannableStringBuilder sbMessage, String positiveName);
    public void makeType5(SpannableStringBuilder sbMessage, String positiveName, IOnPositiveButtonClickListener listener);
    public void makeType5(String titlea, String titleb, String message);
    public void makeType5(String titlea, String titleb, String message, IOnPositiveButtonClickListener listener);
	
	/**
	 * makeType6 takes both a negative and a positive button name. Every overload except the first
	 * also takes a buddyName, and the listener can be either footer interface.
	 */
	public void makeType6(SpannableStringBuilder sbMessage, String negativeName, String positiveName, IOnPositiveButtonClickListener listener);
    public void makeType6(SpannableStringBuilder sbMessage, String negativeName, String positiveName, String buddyName, IOnPositiveButtonClickListener listener);
    public void makeType6(SpannableStringBuilder sbMessage, String negativeName, String positiveName, String buddyName, IOnFooterButtonClickListener listener);
    public void makeType6(String title, String negativeName, String positiveName, String buddyName, IOnPositiveButtonClickListener listener);
    public void makeType6(String title, String negativeName, String positiveName, String buddyName, IOnFooterButtonClickListener listener);
    
    /**
     * makeType8 and makeType9 add an int resIcon argument to the one-button and two-button shapes.
     */
    public void makeType8(SpannableStringBuilder sbMessage, int resIcon, String positiveName);
    public void makeType8(SpannableStringBuilder sbMessage, int resIcon, String positiveName, IOnPositiveButtonClickListener listener);
    public void makeType8(String titlea, String titleb, int resIcon, String positiveName);
    public void makeType8(String titlea, String titleb, int resIcon, String positiveName, IOnPositiveButtonClickListener listener);
    
    public void makeType9(SpannableStringBuilder sbMessage, int resIcon, String negativeName, String positiveName, IOnPositiveButtonClickListener listener);
    public void makeType9(String titlea, String titleb, int resIcon, String negativeName, String positiveName, IOnPositiveButtonClickListener listener);

    public void setHeaderTitle(String title);
    /**
     * Extended header form carrying screen-lock and country-code-selector flags alongside the
     * title.
     */
    public void setHeaderTitle(String title, boolean screenLock, boolean isCountryCodeSelector);

}
