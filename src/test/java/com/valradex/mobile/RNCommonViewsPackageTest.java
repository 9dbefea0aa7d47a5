package com.valradex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.art.ARTRenderableViewManager;
import com.facebook.react.views.art.ARTVirtualNode;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.soloader.SoLoader;
import com.facebook.yoga.YogaConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The package's view managers, created and driven as React Native's UI manager does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class RNCommonViewsPackageTest {
    private final List<String> events = new ArrayList<>();
    private final Map<String, ViewManager> managers = new HashMap<>();
    private ThemedReactContext themed;
    private UIManagerModule uiManager;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DisplayMetricsHolder.initDisplayMetrics(app);
        ReactApplicationContext context = new ReactApplicationContext(app);
        // CatalystInstance names NativeArray, whose class loads the bridge's native library.
        SoLoader.setInTestMode();
        // The JS side: every JS module call (RCTEventEmitter.receiveEvent, ...) is recorded.
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, m, a) -> {
            if (m.getName().equals("getJSModule")) {
                return proxy((Class<?>) a[0], (p2, m2, a2) -> {
                    events.add(m2.getName() + Arrays.asList(a2));
                    return null;
                });
            }
            if (m.getName().equals("getReactQueueConfiguration")) {
                // One thread, the test's: work for any queue runs at once.
                MessageQueueThread thread = proxy(MessageQueueThread.class, (p2, m2, a2) -> {
                    if (m2.getName().equals("runOnQueue")) {
                        ((Runnable) a2[0]).run();
                    }
                    return m2.getReturnType() == boolean.class ? true : null;
                });
                return proxy(ReactQueueConfiguration.class, (p2, m2, a2) -> thread);
            }
            if (m.getName().equals("getNativeModule") && a[0] == UIManagerModule.class) {
                return uiManager; // views send their own events (scroll, text) through its dispatcher
            }
            return m.getReturnType() == boolean.class ? false : null;
        }));
        List<ViewManager> list = new RNCommonViewsPackage().createViewManagers(context);
        for (ViewManager manager : list) {
            managers.put(manager.getName(), manager);
        }
        ReactChoreographer.initialize();
        uiManager = new UIManagerModule(context, list, new UIImplementationProvider(), -1);
        themed = new ThemedReactContext(context, app);
    }

    private static ReactStylesDiffMap props(Object... keysAndValues) {
        return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
    }

    @SuppressWarnings("unchecked")
    private View create(String name, Object... keysAndValues) {
        ViewManager manager = managers.get(name);
        View view = manager.createView(themed, null);
        view.setId(7);
        manager.updateProperties(view, props(keysAndValues));
        return view;
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rulerReportsTheScaleValueAfterADrag() {
        View ruler = create("RCTRulerView", "boundary", JavaOnlyArray.of(0, 100, 200),
                "steps", JavaOnlyArray.of(1, 2), "defaultValue", 150);
        FrameLayout parent = new FrameLayout(themed);
        parent.addView(ruler);
        ruler.layout(0, 0, 400, 100);
        // Ticks are 12 dp (24 px here); dragging 48 px left moves two ticks of step 2.
        touch(ruler, MotionEvent.ACTION_DOWN, 200);
        touch(ruler, MotionEvent.ACTION_MOVE, 152);
        touch(ruler, MotionEvent.ACTION_UP, 152);
        assertEquals("[receiveEvent[7, onValueChange, {value=154.0}]]", events.toString());
    }

    private static long time(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    @Test
    public void datePickerTakesItsDatesAndReportsAChange() {
        DatePicker picker = (DatePicker) create("RCTAndroidDatePicker", "minimumDate", "" + time(2020, 0, 1),
                "maximumDate", "" + time(2030, 11, 31), "date", "" + time(2024, 4, 15));
        assertFalse(picker.getCalendarViewShown());
        assertEquals(time(2020, 0, 1), picker.getMinDate());
        assertEquals(time(2030, 11, 31), picker.getMaxDate());
        assertEquals("2024-4-15", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());

        picker.updateDate(2025, 1, 3);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("receiveEvent[7, onChange, {timestamp="));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(events.get(0).replaceAll(".*timestamp=(\\d+).*", "$1")));
        assertEquals("2025-1-3", c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH));
    }

    private static String type(ReactEditText edit, String keys) {
        edit.getText().clear();
        for (char key : keys.toCharArray()) {
            edit.getText().append(String.valueOf(key));
        }
        return edit.getText().toString();
    }

    @Test
    public void textInputLimitsDecimalsAndLength() {
        MyEditTextManager manager = (MyEditTextManager) managers.get("AndroidTextInput");
        ReactEditText edit = manager.createViewInstance(themed);
        manager.updateProperties(edit, props("decimalCount", 2, "maxLength", 6));
        assertEquals("12.34", type(edit, "12.345"));
        assertEquals("0.5", type(edit, ".5"));
        assertEquals("123456", type(edit, "1234567"));
        edit.getText().insert(2, ".");
        assertEquals("123456", edit.getText().toString());
        manager.updateProperties(edit, props("maxLength", null));
        edit.getText().insert(4, ".");
        assertEquals("1234.56", edit.getText().toString());
    }

    @Test
    public void contentOffsetScrollsInDpAfterItsDelay() {
        // Attached to a window, as under the React root view (a detached view's posts wait).
        FrameLayout root = new FrameLayout(themed);
        ViewGroup vertical = (ViewGroup) managers.get("RCTScrollView").createView(themed, null);
        ViewGroup horizontal = (ViewGroup) managers.get("AndroidHorizontalScrollView").createView(themed, null);
        root.addView(vertical, 200, 200);
        root.addView(horizontal, 200, 200);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        ShadowLooper.idleMainLooper();
        // No more frames: the scroll events' dispatch would run frame after frame.
        ShadowChoreographer.setPaused(true);
        for (ViewGroup scroll : new ViewGroup[] {vertical, horizontal}) {
            View content = new View(themed);
            scroll.addView(content);
            content.layout(0, 0, 2000, 2000);
            ViewManager manager = managers.get(scroll == vertical ? "RCTScrollView" : "AndroidHorizontalScrollView");
            manager.updateProperties(scroll, props("contentOffset", JavaOnlyMap.of("x", 30, "y", 40.2)));
        }
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals("0,0 0,0", offsets(vertical) + " " + offsets(horizontal));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // At density 2: 30 dp is 60 px, 40.2 dp is 80 px.
        assertEquals("60,80 60,80", offsets(vertical) + " " + offsets(horizontal));
    }

    private static String offsets(View view) {
        return view.getScrollX() + "," + view.getScrollY();
    }

    /** Shadow nodes share one native Yoga config; virtual ART nodes never lay out with it. */
    @Implements(value = YogaConfig.class, isInAndroidSdk = false)
    public static class ShadowYogaConfig {
        @Implementation
        protected long jni_YGConfigNew() {
            return 1;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.facebook.yoga", shadows = ShadowYogaConfig.class)
    public void groupPathClipsItsChildren() {
        ViewManager manager = managers.get("CustomARTGroup");
        ARTVirtualNode group = (ARTVirtualNode) manager.createShadowNodeInstance();
        // A 10 x 10 dp square (20 px here).
        group.updateProperties(props("d", JavaOnlyArray.of(0, 0, 0, 2, 10, 0, 2, 10, 10, 2, 0, 10, 1)));
        ARTVirtualNode shape = (ARTVirtualNode) ARTRenderableViewManager.createARTShapeViewManager().createShadowNodeInstance();
        shape.updateProperties(props("d", JavaOnlyArray.of(0, 0, 0, 2, 50, 0, 2, 50, 50, 2, 0, 50, 1),
                "fill", JavaOnlyArray.of(0, 1, 0, 0, 1)));
        group.addChildAt(shape, 0);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(bitmap), new Paint(), 1f);
        assertEquals(Color.RED, bitmap.getPixel(15, 15));
        assertEquals(0, bitmap.getPixel(25, 5));
        assertEquals(0, bitmap.getPixel(60, 60));
    }
}
