/*
 * Calls the forbidShot module's setFlag and clearFlag through JsSide and checks that FLAG_SECURE
 * on the resumed MainActivity's window follows them.
 */
package com.evtanix.financial;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForbidShotModuleTest {
    @Test
    public void forbidShotSetsAndClearsSecureFlagOfCurrentActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // JsSide, like React Native, refuses a second module under one name: the host's packages have none
        JsSide js = new JsSide(app, activity, JsSide.packagesOf(app));
        // The module is looked up by name among those built from the app's own package list.
        assertEquals("forbidShot", js.modules.get("forbidShot").getName());

        js.call("forbidShot setFlag");
        // Masking with FLAG_SECURE tests only that bit, whatever other window flags are set.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        js.call("forbidShot clearFlag");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
