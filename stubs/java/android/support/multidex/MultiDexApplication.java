// Stand-in for the multidex library's MultiDexApplication: on the JVM there is nothing to install, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
