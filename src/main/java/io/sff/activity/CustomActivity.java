/*
 * Base activity with a protected log tag that subclasses overwrite after calling super.onCreate.
 */
package io.sff.activity;

import android.app.Activity;
import android.os.Bundle;

public class CustomActivity
extends Activity{

    protected String LOGTAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LOGTAG = "CustomActivity";
    }
}
