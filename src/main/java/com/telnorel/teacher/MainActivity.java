package com.telnorel.teacher;

import android.os.Bundle;

import com.mirovio.check.utils.TeacherCheckApp;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: sets up the marking screens' network client and image pipeline, then loads the page,
 * whose plug-ins (res/xml/config.xml) open the native screens.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TeacherCheckApp.getInstance().init(this);
        loadUrl(launchUrl);
    }
}
