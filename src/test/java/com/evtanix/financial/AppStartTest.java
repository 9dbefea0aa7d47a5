package com.evtanix.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evtanix.financial.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstLaunchAsksConsentThenOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        System.out.println(((TextView) dialog.findViewById(R.id.tv_privacy_content)).getText());
        dialog.findViewById(R.id.btn_agree).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("latest dialog: " + ShadowDialog.getLatestDialog());
    }

    @Test
    public void everyPackageOfTheHostJoinsTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide js = new JsSide(app, activity, JsSide.packagesOf(app));
        System.out.println(js.modules.keySet());
        System.out.println(js.viewManagers.keySet());
        js.call("HexinHost saveDatatoApp \"k\", \"v\"");
        js.call("HexinUtils measureFont 12, [\"abc\"]");
        js.call("RCTRulerView boundary [0, 100]");
    }
}
