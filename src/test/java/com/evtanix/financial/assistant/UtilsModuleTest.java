/*
 * Calls the HexinUtils module's text measuring and line breaking methods directly, each with one
 * PromiseImpl whose resolve and reject callbacks both append to got. After every call, result()
 * takes the single outcome back out, so got is empty again before the next call, and a rejection,
 * stored as a string, fails the cast to ReadableMap. Expected widths come from
 * CommonUtils.measureFontWidth at the same sizes rather than from fixed numbers, so the checks
 * follow whatever the platform's Paint measures. The break tests use checkLines for texts that
 * overflow the area and brief for small cases compared exactly.
 */
package com.evtanix.financial.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtanix.financial.assistant.util.CommonUtils;
import com.evtanix.financial.JsSide;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** HexinUtils as VoicePackage creates it; text is measured by the platform's Paint. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsModuleTest {
    /**
     * No ASCII spaces, so lines may break between any two characters; it is long enough that three
     * lines of 100 px at size 15 don't hold all of it, as checkLines requires.
     */
    private static final String CHINESE = "今日沪深两市震荡走高，创业板指数涨超百分之二，券商板块午后拉升，北向资金净买入超五十亿元。";
    private static final String WIDE = "费率‱‱‱‱‱‱‱‱‱‱‱‱‱‱‱‱‱‱‱‱";
    /**
     * Space-separated words, also longer than three lines of the test area, so checkLines applies
     * to it as it does to CHINESE.
     */
    private static final String LATIN = "Shares rose in afternoon trading as brokers rallied and northbound funds bought more than five billion.";

    private UtilsModule module;

    @Before
    public void setUp() throws Exception {
        // JsSide gets null for the activity here; the module is looked up by its JS name, and the
        // cast fails if another class is registered under that name.
        module = (UtilsModule) new JsSide(RuntimeEnvironment.getApplication(), null,
                JsSide.packagesOf(RuntimeEnvironment.getApplication())).modules.get("HexinUtils");
    }
    /**
     * Outcomes in arrival order: the resolved value, or the text "reject " followed by the first
     * rejection argument.
     */
    private final List<Object> got = new ArrayList<>();
    private final PromiseImpl promise = new PromiseImpl(a -> got.add(a[0]), a -> got.add("reject " + a[0]));

    private ReadableMap result() {
        // Checked right after each call with no waiting, so the module must settle the promise
        // exactly once before it returns.
        assertEquals(1, got.size());
        return (ReadableMap) got.remove(0);
    }

    @Test
    public void measuresWidthsAndHeightsThatGrowWithFontSize() {
        // The empty third text must give width 0, while the other two give positive widths.
        module.measureFont(15f, JavaOnlyArray.of("测试", "ab", ""), promise);
        ReadableMap small = result();
        module.measureFont(30f, JavaOnlyArray.of("测试", "ab", ""), promise);
        ReadableMap big = result();
        // measureFont names its arrays with underscores, unlike the fontWidth and fontHeight of
        // batchMeasureFont below.
        ReadableArray smallWidths = small.getArray("font_width");
        ReadableArray bigWidths = big.getArray("font_width");
        assertEquals(3, smallWidths.size());
        assertTrue(smallWidths.getInt(0) > 0 && smallWidths.getInt(1) > 0 && smallWidths.getInt(2) == 0);
        assertTrue(bigWidths.getInt(0) > smallWidths.getInt(0) && bigWidths.getInt(1) > smallWidths.getInt(1));
        // One height per call, which must be positive and grow from size 15 to size 30.
        assertTrue(big.getInt("font_height") > small.getInt("font_height") && small.getInt("font_height") > 0);

        // One size per text; the last size carries over, and no sizes means size 10.
        module.batchMeasureFont(JavaOnlyArray.of(15, 30), JavaOnlyArray.of("测试", "测试", "ab"), promise);
        ReadableMap batch = result();
        // Sizes [15, 30] with texts 测试, 测试, ab give the width of 测试 at 15, 测试 at 30 and ab at 30,
        // because the third text has no size of its own and takes 30.
        assertEquals("[" + smallWidths.getInt(0) + ", " + bigWidths.getInt(0) + ", " + bigWidths.getInt(1) + "]",
                batch.getArray("fontWidth").toString());
        // Heights follow the same sizes, so the second and third entries both equal the size 30
        // height.
        assertEquals("[" + small.getInt("font_height") + ", " + big.getInt("font_height") + ", " + big.getInt("font_height") + "]",
                batch.getArray("fontHeight").toString());
        module.batchMeasureFont(JavaOnlyArray.of(), JavaOnlyArray.of("ab"), promise);
        // The module's width for ab must print exactly as CommonUtils.measureFontWidth(10f, "ab")
        // does inside brackets.
        assertEquals("[" + CommonUtils.measureFontWidth(10f, "ab") + "]", result().getArray("fontWidth").toString());
    }

    /** Lines follow each other through the text, each fits the width, and the break is where they end. */
    private static List<String> checkLines(ReadableMap map, String text, float maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder joined = new StringBuilder();
        ReadableArray array = map.getArray("textBreakLines");
        for (int i = 0; i < array.size(); i++) {
            String line = array.getString(i);
            // Size 15 matches the font size every caller passes; the line itself is the failure
            // message.
            assertTrue(line, CommonUtils.measureFontWidth(15f, line) <= maxWidth);
            lines.add(line);
            joined.append(line);
        }
        int pos = map.getInt("textBreakPos");
        // The position must fall strictly inside the text, so checkLines only suits texts that
        // overflow the area; the fitting and empty cases use brief instead.
        assertTrue(pos > 0 && pos < text.length());
        // Newlines are removed because a paragraph break ends a line without appearing in it; the
        // placed prefix must equal the lines joined with nothing between them.
        assertEquals(text.substring(0, pos).replace("\n", ""), joined.toString());
        return lines;
    }

    /**
     * Position and lines as one string for exact comparisons, for example "1 [涨]".
     */
    private static String brief(ReadableMap map) {
        return map.getInt("textBreakPos") + " " + map.getArray("textBreakLines");
    }

    @Test
    public void wikiViewBreaksTextIntoLinesOfTheArea() {
        // Three lines of 20 px in a 100 px wide area.
        module.getTextBreakPosForWikiView(CHINESE, 15f, 100f, 60f, 20f, promise);
        List<String> chinese = checkLines(result(), CHINESE, 100f);
        module.getTextBreakPosForWikiView(LATIN, 15f, 100f, 60f, 20f, promise);
        List<String> latin = checkLines(result(), LATIN, 100f);
        assertEquals(3, chinese.size());
        assertEquals(3, latin.size());
        // The test requires the first Latin line to hold more characters than the first Chinese
        // line in the same 100 px.
        assertTrue(latin.get(0).length() > chinese.get(0).length());
        // Characters wider than the one the first guess is made with.
        module.getTextBreakPosForWikiView(WIDE, 15f, 100f, 60f, 20f, promise);
        // Only widths and continuity are checked here; no line count is fixed for this text.
        checkLines(result(), WIDE, 100f);
        // A line that grows to the end of the text.
        module.getTextBreakPosForWikiView(LATIN.substring(0, 30), 15f, 100f, 60f, 20f, promise);
        // checkLines isn't used because the break position for this text isn't required to fall
        // inside it, so only each line's width is checked.
        for (Object line : result().getArray("textBreakLines").toArrayList()) {
            assertTrue((String) line, CommonUtils.measureFontWidth(15f, (String) line) <= 100f);
        }

        // Text that fits is one line and all of it is placed; empty text places nothing.
        module.getTextBreakPosForWikiView("涨", 15f, 100f, 60f, 20f, promise);
        // Position 1 is the full length of the one-character text.
        assertEquals("1 [涨]", brief(result()));
        module.getTextBreakPosForWikiView("", 15f, 100f, 60f, 20f, promise);
        assertEquals("-1 []", brief(result()));
    }

    @Test
    public void fixedAreaBreaksParagraphsIntoLines() {
        // The two newlines split the text into the paragraphs 行情, CHINESE and 完.
        String text = "行情\n" + CHINESE + "\n完";
        module.getTextBreakPosForFixedArea(text, 15f, 100f, 60f, 20f, promise);
        List<String> lines = checkLines(result(), text, 100f);
        assertEquals("行情", lines.get(0));
        // 行情 takes one row on its own and CHINESE fills the other two, so the rest of CHINESE and
        // 完 stay unplaced.
        assertEquals(3, lines.size());
        // No more lines than the height holds, and the break is where the first unplaced one starts.
        module.getTextBreakPosForFixedArea("一\n二\n三\n四", 15f, 100f, 60f, 20f, promise);
        // In 一\n二\n三\n四 the characters sit at 0, 2 and 4 with newlines between them, so 四, the
        // first unplaced line, starts at 6.
        assertEquals("6 [一, 二, 三]", brief(result()));
        text = "News\n" + LATIN;
        module.getTextBreakPosForFixedArea(text, 15f, 100f, 60f, 20f, promise);
        // A Latin paragraph after a short first paragraph, which still ends its own line at the
        // newline.
        assertEquals("News", checkLines(result(), text, 100f).get(0));
        text = LATIN.substring(0, 30) + "\n" + CHINESE;
        module.getTextBreakPosForFixedArea(text, 15f, 100f, 60f, 20f, promise);
        // A partial Latin paragraph ahead of the Chinese one; only continuity and widths are
        // checked.
        checkLines(result(), text, 100f);
        text = WIDE + "\n" + CHINESE;
        module.getTextBreakPosForFixedArea(text, 15f, 100f, 60f, 20f, promise);
        // WIDE as the first of two paragraphs rather than the whole text.
        checkLines(result(), text, 100f);

        module.getTextBreakPosForFixedArea("", 15f, 100f, 60f, 20f, promise);
        assertEquals("-1 []", brief(result()));
    }
}
