// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (not served on Maven Central): runs each scheduled job at once, on the driver's context.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
	private final GooglePlayDriver driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public void schedule(final Job job) {
		JobService service;
		try {
			service = job.service.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make " + job.service, e);
		}
		service.attach(driver.context);
		service.onCreate();
		service.onStartJob(() -> job.extras);
	}
}
