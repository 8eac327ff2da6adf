// Stand-in for Qt for Android's QtActivity (Qt is not served here): a plain Activity that
// MainActivity extends. It loads no Qt library and shows no Qt view.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
