/*
 * Wraps one HandlerThread so callers can queue Runnables on it or on the main thread. start must
 * come before post or postDelayed; before that, getLooper returns null and the task is logged and
 * dropped. stop quits the looper.
 */
package com.melrevik.dontalk2.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.melrevik.dontalk2.Log;

public class CustomHandler
{
	HandlerThread thread;
	
	private static final String TAG = "CustomHandler";
	
	public CustomHandler(String threadName)
	{
		thread = new HandlerThread(threadName);
	}
	
	public void start()
	{
		thread.start();
	}
	
	public void stop()
	{
		thread.quit();
	}
	
	public void post(Runnable r)
	{
		Looper looper = thread.getLooper();
		if (looper == null) {
			Log.mqtt(TAG, "post(), looper is null !!!!!!!!!!!!!!!!!!!!!!!!!");
			return;
		}
		
		// A new Handler is made for each call, but all of them share the one looper, so tasks run
		// in posting order on the same thread.
		Handler handler = new Handler(looper);
		handler.post(r);
	}
	
	public void postDelayed(Runnable r, long delay)
	{
		Looper looper = thread.getLooper();
		if (looper == null) {
			Log.mqtt(TAG, "post(), looper is null !!!!!!!!!!!!!!!!!!!!!!!!!");
			return;
		}
		
		Handler handler = new Handler(looper);
		handler.postDelayed(r, delay);
	}
	
	public void postToMain(Runnable r)
	{
		Looper looper = Looper.getMainLooper();
		if( looper == null ) return;
		
		Handler handler = new Handler(looper);
		handler.post(r);
	}
}
