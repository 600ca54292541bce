package com.huawei.vrservice;

import android.app.Activity;
import android.widget.Button;

import com.huawei.vrinstaller.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what it shows (the README's start command).
 * Robolectric plays the phone. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        System.out.println("screen: " + welcome.getClass().getSimpleName() + " \"" + welcome.getTitle() + "\"");
        Button finish = welcome.findViewById(0x7f0a003e);
        System.out.println("tap: " + finish.getText());
        finish.performClick();
        System.out.println("finished: " + welcome.isFinishing());
    }
}
