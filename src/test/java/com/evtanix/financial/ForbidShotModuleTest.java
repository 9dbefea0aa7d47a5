package com.evtanix.financial;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForbidShotModuleTest {
    @Test
    public void forbidShotSetsAndClearsSecureFlagOfCurrentActivity() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new MyForbidPaket().createNativeModules(context);
        assertEquals(1, modules.size());
        ForbidShotModule module = (ForbidShotModule) modules.get(0);
        assertEquals("forbidShot", module.getName());

        module.setFlag(); // no activity yet: nothing to do
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        module.setFlag();
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        module.clearFlag();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
