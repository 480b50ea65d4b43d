// Stand-in for Firebase JobDispatcher's JobService (not served on Maven Central): a Service base that jobs are run on.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	// Nothing is rescheduled here: the job is simply over.
	public final void jobFinished(JobParameters job, boolean needsReschedule) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void attach(Context base) {
		attachBaseContext(base);
	}
}
