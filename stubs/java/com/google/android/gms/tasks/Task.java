// Stand-in for Google Play services' Task (not served on Maven Central): a task that has already succeeded; listeners run at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		listener.onSuccess(result);
		return this;
	}
}
