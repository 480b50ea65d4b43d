/*
 * Queues Runnables from any thread and runs them on the main looper, one per idle pass of its
 * message queue. The first post into an empty queue registers the idle handler, which stays
 * registered until the queue drains.
 */
package com.melrevik.dontalk2.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.LinkedList;

/**
 * 메인 스레드가 한가할 때 하나씩 실행되는 Runnable 큐 (작업 스레드의 결과를 화면에 전달)
 */
public class DeferredHandler {
	private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Returning true while work remains keeps the idle handler registered; returning false removes
	 * it, and the next post into the empty queue registers it again.
	 */
	private final MessageQueue.IdleHandler mIdler = new MessageQueue.IdleHandler() {
		public boolean queueIdle() {
			Runnable r;
			synchronized (mQueue) {
				r = mQueue.poll();
			}
			if (r != null) {
				r.run();
			}
			synchronized (mQueue) {
				return !mQueue.isEmpty();
			}
		}
	};

	public void post(Runnable runnable) {
		synchronized (mQueue) {
			mQueue.add(runnable);
			// Only the post that finds an empty queue registers the idler, and it does so through
			// the main handler because addIdleHandler works on the calling thread's queue.
			if (mQueue.size() == 1) {
				mHandler.post(new Runnable() {
					public void run() {
						Looper.myQueue().addIdleHandler(mIdler);
					}
				});
			}
		}
	}
}
