/*
 * Checks the native module that the JS side reaches as HexinHost. A value saved through
 * saveDatatoApp comes back through getDatafromApp. Each promise outcome is added to one list in
 * call order, either the resolved value or the word reject, so a single string comparison covers
 * both paths.
 */
package com.evtanix.financial.assistant;

import static org.junit.Assert.assertEquals;

import com.evtanix.financial.JsSide;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailModuleTest {
    @Test
    public void savedValueIsReadBack() throws Exception {
        DetailModule module = (DetailModule) new JsSide(RuntimeEnvironment.getApplication(), null,
                JsSide.packagesOf(RuntimeEnvironment.getApplication())).modules.get("HexinHost");
        List<Object> got = new ArrayList<>();
        // The save resolves with success and the read of k resolves with v, but a read with an
        // empty key is rejected, which gives [success, v, reject].
        module.saveDatatoApp("k", "v", new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject")));
        module.getDatafromApp("k", new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject")));
        module.getDatafromApp("", new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject")));
        assertEquals("[success, v, reject]", got.toString());

        // Only an empty key with empty data is refused; an empty value is kept and read back.
        got.clear();
        module.saveDatatoApp("", "", new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject")));
        module.saveDatatoApp("k", "", new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject")));
        // The quotes around the resolved value make an empty string visible as '' in the list.
        module.getDatafromApp("k", new PromiseImpl(a -> got.add("'" + a[0] + "'"), a -> got.add("reject")));
        module.getDatafromApp("unknown", new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject")));
        assertEquals("[reject, success, '', reject]", got.toString());
    }
}
