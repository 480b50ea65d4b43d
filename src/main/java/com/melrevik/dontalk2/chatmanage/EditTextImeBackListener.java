/*
 * Callback that gets the edit view, the key event and the text it held when the key arrived.
 */
package com.melrevik.dontalk2.chatmanage;

import android.view.KeyEvent;

public interface EditTextImeBackListener
{
	public abstract void onImeEvent(EditTextBackEvent editTextBackEvent, KeyEvent event, String chatMsg);
}
