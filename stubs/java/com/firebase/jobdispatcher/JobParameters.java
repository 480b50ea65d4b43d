// Stand-in for Firebase JobDispatcher's JobParameters (not served on Maven Central): what a running job is given.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
	Bundle getExtras();
}
