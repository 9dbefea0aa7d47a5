/*
 * Exposes text measurement to JavaScript as a React Native module; toast does nothing, and the
 * other methods return their results by resolving a Promise argument. Every size comes from
 * CommonUtils.measureFontWidth and measureFontHeight for a given font size. The two break-position
 * methods fill a box of maxWidth by maxHeight line by line: getTextBreakPosForFixedArea keeps the
 * text's paragraphs and wraps only those too wide for one line, while getTextBreakPosForWikiView
 * treats the whole text as one run. Both guess how many characters fit on a line from the width of
 * "测", then shrink or grow each line one character at a time until it fits.
 */
package com.evtanix.financial.assistant;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.evtanix.financial.assistant.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class UtilsModule extends ReactContextBaseJavaModule {

    public UtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under the returned name, so changing it changes the name
        // every JS caller must use.
        return "HexinUtils";
    }

    /**
     * 空实现，仅占位
     */
    @ReactMethod
    public void toast(String message, int length) {

    }

    /**
     * 测量文字尺寸
     *
     * @param fontSize 字体大小
     * @param promise  文字宽度
     */
    @ReactMethod
    public void measureFont(Float fontSize, ReadableArray measureText, Promise promise) {
        try {
            WritableArray writableArray = new WritableNativeArray();
            int width;
            int height = 0;
            // Widths are pushed in the order of measureText, so JS matches each width to its text
            // by index.
            for (int i = 0; i < measureText.size(); i++) {
                String text = measureText.getString(i);
                width = CommonUtils.measureFontWidth(fontSize, text);
                // Height depends only on fontSize, so every pass gives the same value; when
                // measureText is empty the loop never runs and font_height stays 0.
                height = CommonUtils.measureFontHeight(fontSize);
                writableArray.pushInt(width);
            }
            WritableMap writableMap = Arguments.createMap();
            // These keys are snake_case, unlike the camelCase keys that batchMeasureFont returns.
            writableMap.putArray("font_width", writableArray);
            writableMap.putInt("font_height", height);

            promise.resolve(writableMap);
        } catch (IllegalViewOperationException e) {
            promise.resolve(e);
        }
    }

    /**
     * 批量测量文字尺寸
     *
     * @param fontSizes   字体大小列表，如果字体大小列表数量少于文本列表数量，多出的文本
     *                    采用列表中最后一个字体大小，列表为空时采用默认字体大小
     * @param fontTexts   文本
     */
    @ReactMethod
    public void batchMeasureFont(ReadableArray fontSizes, ReadableArray fontTexts, Promise promise) {
        // When any argument is null the method returns at once without resolving or rejecting the
        // promise.
        if (fontSizes == null || fontTexts == null || promise == null) {
            return;
        }
        try {
            final int DEFAULT_FONT_SIZE = 10;    // 默认字体大小
            // fontSize is declared outside the loop so a size carries over to later texts; e.g.
            // sizes [12, 14] with three texts measure them at 12, 14 and 14, and an empty size
            // list measures every text at 10.
            int fontSize = DEFAULT_FONT_SIZE;
            // 字体宽度集合
            WritableArray writableArrayWidth = new WritableNativeArray();
            // 字体高度集合
            WritableArray writableArrayHeight = new WritableNativeArray();
            for (int i = 0; i < fontTexts.size(); i++) {
                // 字体大小列表不足时沿用上一个字体大小
                if (i < fontSizes.size()) {
                    fontSize = fontSizes.getInt(i);
                }
                String text = fontTexts.getString(i);
                int width = CommonUtils.measureFontWidth(fontSize, text);
                int height = CommonUtils.measureFontHeight(fontSize);
                // Both arrays get exactly one entry per text, so fontWidth[i] and fontHeight[i]
                // belong to fontTexts[i].
                writableArrayWidth.pushInt(width);
                writableArrayHeight.pushInt(height);
            }
            WritableMap writableMap = Arguments.createMap();
            writableMap.putArray("fontWidth", writableArrayWidth);
            writableMap.putArray("fontHeight", writableArrayHeight);

            promise.resolve(writableMap);
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    /**
     * 获取文章在固定区域内按段落换行的截断处
     * @param text      文章内容
     * @param fontSize  文章的字体大小
     * @param maxWidth  容纳文本字符的最大宽度
     * @param maxHeight 容纳文本字符的最大高度
     * @param lineHeight    每行文本的行高
     */
    @ReactMethod
    public void getTextBreakPosForFixedArea(String text, Float fontSize, Float maxWidth, Float maxHeight, Float lineHeight, Promise promise) {
        WritableMap  writableMap = Arguments.createMap();
        // The map's textBreakPos is overwritten only when the area fills up or after a wrapped
        // paragraph, so invalid input, or text whose paragraphs each fit on one line within the
        // line limit, leaves -1.
        writableMap.putInt("textBreakPos", -1);
        try {
            // 用来统计截断的文章行数
            int linesNum = 0;
            // 原始文本截断位置
            int textBreakPos = 0;
            // 截断后的文本列表
            List<String> textBreakLines = new ArrayList<>();

            if (!TextUtils.isEmpty(text) && fontSize > 0 && maxWidth > 0 && maxHeight > 0) {
                // 容纳文字的最大行数
                int maxLinesNum = Math.max(1, (int) Math.floor(maxHeight / lineHeight));
                // View宽度所容纳的字符数
                float charWidth = CommonUtils.measureFontWidth(fontSize, "测");
                // Both limits are at least 1; e.g. maxHeight 100 over lineHeight 24 gives 4 lines,
                // and maxWidth 300 over a 16 px wide "测" gives a first guess of 18 characters per
                // line, which the loops below correct by measuring.
                int maxCharNum = Math.max(1, (int) Math.floor(maxWidth / charWidth));

                // 分割文本段落
                String[] textLines = text.split("\n");
                // String.split drops trailing empty strings, so line breaks at the very end of
                // text form no paragraphs of their own.
                for (int i = 0; i < textLines.length; i++) {
                    String textLine = textLines[i];     // 文本段落

                    // This is checked before paragraph i is placed, once the lines fill the
                    // area, so textBreakPos is the start of the first paragraph not placed.
                    if (linesNum >= maxLinesNum) {
                        writableMap.putInt("textBreakPos", textBreakPos);
                        break;
                    }

                    float width = CommonUtils.measureFontWidth(fontSize, textLine);
                    // A paragraph that fits takes exactly one line whatever its length, an empty
                    // paragraph included.
                    if (width <= maxWidth) {
                        ++linesNum;
                        textBreakLines.add(textLine);
                        // Adding length + 1 counts the '\n' that split removed, so textBreakPos
                        // stays an index into the original text; e.g. after "ab" of "ab\ncdef" it
                        // is 3, where "cdef" starts.
                        textBreakPos += (textLine.length() + 1);
                    } else {
                        // 文本字符位置
                        int charIndex = 0;
                        // 本段落文字行数统计
                        int paragraphLines = 0;
                        // A line is added only while fewer than maxLinesNum are placed, so the
                        // total never passes the limit.
                        while ((linesNum + paragraphLines) < maxLinesNum && charIndex < textLine.length()) {
                            // 文本字符开始位置
                            int charStartIndex = charIndex;
                            // 文本字符结束位置
                            int charEndIndex = charIndex + maxCharNum;
                            // Clipping keeps the guessed end inside the paragraph for its last,
                            // shorter line.
                            if (charEndIndex > textLine.length()) {
                                charEndIndex = textLine.length();
                            }

                            float lineWidth = CommonUtils.measureFontWidth(fontSize, textLine.substring(charStartIndex, charEndIndex));
                            if (lineWidth > maxWidth) {
                                // 文本超出maxWidth
                                // 判断文本是否超出maxWidth，截取
                                while (charEndIndex > charStartIndex) {
                                    float lineWidthExceedMaxWidth = CommonUtils.measureFontWidth(fontSize, textLine.substring(charStartIndex, charEndIndex));
                                    // A width exactly equal to maxWidth counts as fitting here, so
                                    // shrinking stops there.
                                    if (lineWidthExceedMaxWidth > maxWidth) {
                                        --charEndIndex;
                                    } else {
                                        break;
                                    }
                                }
                                textBreakLines.add(textLine.substring(charStartIndex, charEndIndex));
                            } else {
                                // 文本长度没有超出maxWidth
                                // 判断是否能容纳更多的文字,截取
                                while (charEndIndex < textLine.length()) {
                                    float linewidthNotExceedMaxWidth = CommonUtils.measureFontWidth(fontSize, textLine.substring(charStartIndex, charEndIndex + 1));
                                    // Growth needs the longer piece to stay strictly narrower than
                                    // maxWidth, so this branch never extends a line to a width
                                    // exactly equal to maxWidth.
                                    if (linewidthNotExceedMaxWidth < maxWidth) {
                                        ++charEndIndex;
                                    } else {
                                        break;
                                    }
                                }
                                textBreakLines.add(textLine.substring(charStartIndex, charEndIndex));
                            }
                            // The next line begins where this one ended, so no character is
                            // skipped or repeated between lines.
                            charIndex = charEndIndex;
                            ++paragraphLines;
                        }

                        // The last paragraph has no '\n' after it, and one cut short ends before
                        // its '\n', so only the other, whole ones add 1 for the separator.
                        if (i == textLines.length - 1 || charIndex < textLine.length()) {
                            textBreakPos += charIndex;
                        } else {
                            textBreakPos += charIndex + 1;
                        }

                        // This holds only when the last paragraph was placed in full with lines to
                        // spare, so textBreakPos is that paragraph's end and the added entry holds
                        // just the trailing line breaks split dropped, or is empty if there were
                        // none.
                        if ((linesNum + paragraphLines) < maxLinesNum && i == (textLines.length - 1)) {
                            textBreakLines.add(text.substring(textBreakPos));
                            writableMap.putInt("textBreakPos", textBreakPos);
                        } else {
                            writableMap.putInt("textBreakPos", textBreakPos);
                        }

                        // Once this reaches maxLinesNum, the check at the top of the next pass
                        // writes the same textBreakPos again and ends the loop.
                        linesNum += paragraphLines;
                    }
                }
            }
            // Lines are in drawing order and may stop partway through a paragraph when the area is
            // full.
            writableMap.putArray("textBreakLines", Arguments.fromList(textBreakLines));
            promise.resolve(writableMap);
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    /**
     * 不区分段落，按行截取文本并获取break位置
     * @param text      文章内容
     * @param fontSize  文章的字体大小
     * @param maxWidth  容纳文本字符的最大宽度
     * @param maxHeight 容纳文本字符的最大高度
     * @param lineHeight    每行文本的行高
     */
    @ReactMethod
    public void getTextBreakPosForWikiView(String text, Float fontSize, Float maxWidth, Float maxHeight, Float lineHeight, Promise promise) {
        try {
            WritableMap writableMap = Arguments.createMap();
            // -1 survives only when the input check below fails; otherwise one of the two branches
            // after the loop always writes a position.
            writableMap.putInt("textBreakPos", -1);

            // 用来统计截断的文章行数
            int linesNum = 0;
            // 截断后的文本列表
            List<String> textBreakLines = new ArrayList<>();

            if (!TextUtils.isEmpty(text) && fontSize > 0 && maxWidth > 0 && maxHeight > 0) {
                // 容纳文字的最大行数
                int maxLinesNum = Math.max(1, (int) Math.floor(maxHeight / lineHeight));
                // View宽度所容纳的字符数
                float maxWidthForChar = CommonUtils.measureFontWidth(fontSize, "测");
                int maxCharNum = Math.max(1, (int) Math.floor(maxWidth / maxWidthForChar));
                // 字符数, 最大字符位置
                int textLength = text.length();
                // 文本字符起始位置和结束位置
                int textBreakStartPos = 0;
                // The two positions bound the current line in text; '\n' gets no special handling
                // and is measured like any other character.
                int textBreakEndPos = 0;
                // A new line is tried only while a full maxCharNum step still fits in text; e.g.
                // with 50 characters and a step of 18 the end may be at most 32 before the step,
                // and any shorter rest is handled after the loop.
                while (linesNum < maxLinesNum && textBreakEndPos + maxCharNum <= textLength) {
                    // At the top of each pass the end equals the start, so this sets the first
                    // guess to start + maxCharNum.
                    textBreakEndPos += maxCharNum;

                    float linewidth = CommonUtils.measureFontWidth(fontSize, text.substring(textBreakStartPos, textBreakEndPos));
                    if (linewidth > maxWidth) {
                        // 文本超出界定View中的最大width
                        // 判断文本是否超出maxWidth，截取
                        while (textBreakEndPos > textBreakStartPos) {
                            float linewidthExceedMaxWidth = CommonUtils.measureFontWidth(fontSize, text.substring(textBreakStartPos, textBreakEndPos));
                            if (linewidthExceedMaxWidth > maxWidth) {
                                --textBreakEndPos;
                            } else {
                                break;
                            }
                        }
                        textBreakLines.add(text.substring(textBreakStartPos, textBreakEndPos));
                    } else {
                        // 文本长度没有超出maxWidth
                        // 判断是否能容纳更多的文字，截取
                        while (textBreakEndPos < textLength) {
                            float linewidthNotExceedMaxWidth = CommonUtils.measureFontWidth(fontSize, text.substring(textBreakStartPos, textBreakEndPos + 1));
                            if (linewidthNotExceedMaxWidth < maxWidth) {
                                ++textBreakEndPos;
                            } else {
                                break;
                            }
                        }
                        textBreakLines.add(text.substring(textBreakStartPos, textBreakEndPos));
                    }
                    ++linesNum;
                    // The next line starts at this end, so consecutive lines share no characters.
                    textBreakStartPos = textBreakEndPos;
                }

                // A remainder shorter than maxCharNum becomes one last line without being
                // measured, and textBreakPos becomes the text length; otherwise it is where the
                // next line would start, which is also the text length when the lines used up the
                // text exactly.
                if (linesNum < maxLinesNum && textBreakStartPos < textLength) {
                    textBreakLines.add(text.substring(textBreakStartPos));
                    writableMap.putInt("textBreakPos", textLength);
                } else {
                    writableMap.putInt("textBreakPos", textBreakStartPos);
                }
            }

            writableMap.putArray("textBreakLines", Arguments.fromList(textBreakLines));
            promise.resolve(writableMap);
        } catch (IllegalViewOperationException e) {
            promise.resolve(e);
        }
    }
}
