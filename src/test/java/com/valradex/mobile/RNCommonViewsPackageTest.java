/*
 * Tests build a JsSide over the app's own packages and drive its view managers as React Native's
 * UI manager would: create() makes a view with id 7, applies props through updateProperties, and
 * each event reaches js.out tagged with its view id. The xhdpi qualifier gives density 2, so every
 * dp value in the assertions doubles in pixels. The tests cover the ruler's drag values and
 * drawing, the date picker's dates and change events, decimal and length limits in text input, the
 * delayed content offset of both scroll views, and clipping by an ART group's path.
 */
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

import com.evtanix.financial.JsSide;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.art.ARTRenderableViewManager;
import com.facebook.react.views.art.ARTVirtualNode;
import com.facebook.react.views.textinput.ReactEditText;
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

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The package's view managers, taken from the host's packages and driven as React Native's UI manager does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class RNCommonViewsPackageTest {
    private JsSide js;
    private ThemedReactContext themed;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        js = new JsSide(app, null, JsSide.packagesOf(app));
        // Views made with this context send their events through js, which is where js.out gets
        // them.
        themed = new ThemedReactContext(js.context, app);
    }

    private static ReactStylesDiffMap props(Object... keysAndValues) {
        // JavaOnlyMap.of takes keys and values alternately, so callers pass pairs.
        return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
    }

    @SuppressWarnings("unchecked")
    private View create(String name, Object... keysAndValues) {
        ViewManager manager = js.viewManagers.get(name);
        View view = manager.createView(themed, null);
        // The id every event from this view carries; tests that make a second view set it to 8.
        view.setId(7);
        manager.updateProperties(view, props(keysAndValues));
        return view;
    }

    private static void touch(View view, int action, float x) {
        // Down time 0 at y 10, with the event time taken from the same clock Robolectric drives.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lays the ruler out 400 px wide and drags it by the given pixels from its middle. */
    private void drag(View ruler, int by) {
        FrameLayout parent = new FrameLayout(themed);
        parent.addView(ruler);
        // 400 px wide, so the drag starts from the middle at 200.
        ruler.layout(0, 0, 400, 100);
        touch(ruler, MotionEvent.ACTION_DOWN, 200);
        touch(ruler, MotionEvent.ACTION_MOVE, 200 + by);
        touch(ruler, MotionEvent.ACTION_UP, 200 + by);
    }

    @Test
    public void rulerReportsTheScaleValueAfterADrag() {
        View ruler = create("RCTRulerView", "boundary", JavaOnlyArray.of(0, 100, 200),
                "steps", JavaOnlyArray.of(1, 2), "defaultValue", 150);
        // Ticks are 12 dp (24 px here); dragging 48 px left moves two ticks of step 2.
        drag(ruler, -48);
        // 150 is in the step-2 range (100 to 200); two ticks to the left add 2 × 2, giving 154.
        assertEquals("[event RCTEventEmitter.receiveEvent [7,\"onValueChange\",{\"value\":154}]]", js.out.toString());
    }

    @Test
    public void rulersFromAFirstBoundaryAboveZeroOrWithFractionalStepsReportTheirOwnValues() {
        // The first ruler starts at 30 with step 1; the second steps by 0.25 up to 10 and by 1
        // from 10 to 50, so 40 lies in a step-1 range on both.
        View first = create("RCTRulerView", "boundary", JavaOnlyArray.of(30, 130), "steps", JavaOnlyArray.of(1), "defaultValue", 40);
        View second = create("RCTRulerView", "boundary", JavaOnlyArray.of(0, 10, 50),
                "steps", JavaOnlyArray.of(0.25, 1), "defaultValue", 40);
        second.setId(8);
        // Two ticks toward the low end on each: 40 to 38 both times.
        drag(first, 48);
        drag(second, 48);
        assertEquals("[event RCTEventEmitter.receiveEvent [7,\"onValueChange\",{\"value\":38}], "
                + "event RCTEventEmitter.receiveEvent [8,\"onValueChange\",{\"value\":38}]]", js.out.toString());
        // The tick left of the middle (37) is drawn.
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        first.draw(new Canvas(bitmap));
        // x 176 is 200 − 24, one tick left of the middle, where the tick for 37 is drawn.
        assertTrue(Color.alpha(bitmap.getPixel(176, 20)) > 0);
    }

    private static long time(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, so the time is the start of the day in the default zone;
        // months count from 0.
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    @Test
    public void datePickerTakesItsDatesAndReportsAChange() {
        // Dates go in as decimal strings of milliseconds.
        DatePicker picker = (DatePicker) create("RCTAndroidDatePicker", "minimumDate", "" + time(2020, 0, 1),
                "maximumDate", "" + time(2030, 11, 31), "date", "" + time(2024, 4, 15));
        DatePicker other = (DatePicker) create("RCTAndroidDatePicker", "date", "" + time(2024, 4, 15));
        other.setId(8);
        assertFalse(picker.getCalendarViewShown());
        assertEquals(time(2020, 0, 1), picker.getMinDate());
        assertEquals(time(2030, 11, 31), picker.getMaxDate());
        assertEquals("2024-4-15", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());

        // Changing the date from code is expected to send exactly one onChange, for id 7.
        picker.updateDate(2025, 1, 3);
        assertEquals(1, js.out.size());
        assertTrue(js.out.get(0), js.out.get(0).startsWith("event RCTEventEmitter.receiveEvent [7,\"onChange\",{\"timestamp\":"));
        Calendar c = Calendar.getInstance();
        // Takes the digits after "timestamp", whether they are sent quoted or as a number.
        c.setTimeInMillis(Long.parseLong(js.out.get(0).replaceAll(".*timestamp\":\"?(\\d+).*", "$1")));
        assertEquals("2025-1-3", c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH));
        // The other picker reports the same pick as its own.
        other.updateDate(2025, 1, 3);
        assertTrue(js.out.toString(), js.out.size() == 2 && js.out.get(1).contains("[8,\"onChange\""));

        // A cleared or non-numeric date keeps the picker's date.
        ViewManager manager = js.viewManagers.get("RCTAndroidDatePicker");
        manager.updateProperties(picker, props("date", null));
        manager.updateProperties(picker, props("date", "soon"));
        assertEquals("2025-1-3", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
    }

    private static String type(ReactEditText edit, String keys) {
        // Keys are appended one at a time so the filters judge each keystroke as typing does.
        edit.getText().clear();
        for (char key : keys.toCharArray()) {
            edit.getText().append(String.valueOf(key));
        }
        return edit.getText().toString();
    }

    @Test
    public void textInputLimitsDecimalsAndLength() {
        MyEditTextManager manager = (MyEditTextManager) js.viewManagers.get("AndroidTextInput");
        ReactEditText edit = manager.createViewInstance(themed);
        manager.updateProperties(edit, props("decimalCount", 2, "maxLength", 6));
        // The third decimal is refused at decimalCount 2.
        assertEquals("12.34", type(edit, "12.345"));
        // A leading "." is expected to be stored as "0.".
        assertEquals("0.5", type(edit, ".5"));
        // The seventh character is refused at maxLength 6.
        assertEquals("123456", type(edit, "1234567"));
        // A "." would make seven characters, so it is refused.
        edit.getText().insert(2, ".");
        assertEquals("123456", edit.getText().toString());
        // With maxLength removed the same insert goes in, leaving two decimals: 1234.56.
        manager.updateProperties(edit, props("maxLength", null));
        edit.getText().insert(4, ".");
        assertEquals("1234.56", edit.getText().toString());
    }

    @Test
    public void contentOffsetScrollsInDpAfterItsDelay() {
        // Attached to a window, as under the React root view (a detached view's posts wait).
        FrameLayout root = new FrameLayout(themed);
        ViewGroup vertical = (ViewGroup) js.viewManagers.get("RCTScrollView").createView(themed, null);
        ViewGroup horizontal = (ViewGroup) js.viewManagers.get("AndroidHorizontalScrollView").createView(themed, null);
        root.addView(vertical, 200, 200);
        root.addView(horizontal, 200, 200);
        // Frames run while the window attaches the views, then stop again (see JsSide).
        ShadowChoreographer.setPaused(false);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        ShadowLooper.idleMainLooper();
        ShadowChoreographer.setPaused(true);
        for (ViewGroup scroll : new ViewGroup[] {vertical, horizontal}) {
            View content = new View(themed);
            // Content 2000 px square, much larger than the 200 px views, so both offsets are in
            // range.
            scroll.addView(content);
            content.layout(0, 0, 2000, 2000);
            ViewManager manager = js.viewManagers.get(scroll == vertical ? "RCTScrollView" : "AndroidHorizontalScrollView");
            // Offsets are in dp, with a fractional y to show the rounding.
            manager.updateProperties(scroll, props("contentOffset", JavaOnlyMap.of("x", 30, "y", 40.2)));
        }
        // Nothing has moved at 199 ms; one more millisecond applies the offset, a 200 ms delay.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals("0,0 0,0", offsets(vertical) + " " + offsets(horizontal));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // At density 2: 30 dp is 60 px, 40.2 dp is 80 px.
        assertEquals("60,80 60,80", offsets(vertical) + " " + offsets(horizontal));
        // A removed offset leaves each where it is.
        js.viewManagers.get("RCTScrollView").updateProperties(vertical, props("contentOffset", null));
        // A null offset on the horizontal view too; neither may scroll back to 0.
        js.viewManagers.get("AndroidHorizontalScrollView").updateProperties(horizontal, props("contentOffset", null));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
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
        ViewManager manager = js.viewManagers.get("CustomARTGroup");
        ARTVirtualNode group = (ARTVirtualNode) manager.createShadowNodeInstance();
        // A 10 x 10 dp square (20 px here).
        group.updateProperties(props("d", JavaOnlyArray.of(0, 0, 0, 2, 10, 0, 2, 10, 10, 2, 0, 10, 1)));
        // A shape whose path reaches well beyond the group's, with the fill the red assertions
        // below check.
        ARTVirtualNode shape = (ARTVirtualNode) ARTRenderableViewManager.createARTShapeViewManager().createShadowNodeInstance();
        shape.updateProperties(props("d", JavaOnlyArray.of(0, 0, 0, 2, 50, 0, 2, 50, 50, 2, 0, 50, 1),
                "fill", JavaOnlyArray.of(0, 1, 0, 0, 1)));
        group.addChildAt(shape, 0);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Drawn at scale 1 on an unclipped canvas, so only the group's path limits the shape.
        group.draw(new Canvas(bitmap), new Paint(), 1f);
        // (15, 15) is inside the 20 px square and red; (25, 5) and (60, 60) are outside it and
        // stay empty.
        assertEquals(Color.RED, bitmap.getPixel(15, 15));
        assertEquals(0, bitmap.getPixel(25, 5));
        assertEquals(0, bitmap.getPixel(60, 60));
        // Drawn where a parent clipped the canvas, the path narrows that clip and does not replace it.
        bitmap.eraseColor(0);
        Canvas clipped = new Canvas(bitmap);
        // A 10 px clip before the group draws: (5, 5) lies in both and is red, while (15, 15) is
        // inside the path but outside the clip and stays empty.
        clipped.clipRect(0, 0, 10, 10);
        group.draw(clipped, new Paint(), 1f);
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(0, bitmap.getPixel(15, 15));
    }
}
