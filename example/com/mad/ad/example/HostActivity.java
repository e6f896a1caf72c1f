package com.mad.ad.example;

import android.app.Activity;
import android.os.Bundle;

import com.mad.ad.R;

/**
 * The host app's screen: one layout declaring a static, a floating and an AdMob banner.
 */
public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_example);
    }
}
