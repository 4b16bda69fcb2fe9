package com.lanberio.duobeiyunpaasdemo.base;

import android.app.Activity;

/**
 * Common parent of the demo's activities.
 */
public class BaseActivity extends Activity {
}
