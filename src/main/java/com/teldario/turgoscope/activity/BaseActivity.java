package com.teldario.turgoscope.activity;

import android.app.Activity;

/**
 * Base of the plain (non-fragment) screens; the theme gives them no title bar, each layout has
 * its own.
 */
public class BaseActivity extends Activity {
}
