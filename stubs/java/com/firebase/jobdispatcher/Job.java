// Stand-in for Firebase JobDispatcher's Job (not served on Maven Central): the service to run, its tag and its extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
	final Class<? extends JobService> service;
	final String tag;
	final Bundle extras;

	private Job(Builder builder) {
		this.service = builder.service;
		this.tag = builder.tag;
		this.extras = builder.extras;
	}

	public static final class Builder {
		private Class<? extends JobService> service;
		private String tag;
		private Bundle extras;

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
