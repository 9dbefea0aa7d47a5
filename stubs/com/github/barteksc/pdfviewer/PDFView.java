/*
 * Stand-in for the PDF viewer library's view (a renderer, not served by any registry here). It
 * draws nothing: load opens the file, counts its pages (the "/Type /Page" objects written in
 * the file as plain text; pages inside compressed object streams are not seen) and reports the
 * default page and that count to the page change listener. The other options tune the real
 * renderer and are kept only.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    static int countPages(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        Matcher matcher = PAGE.matcher(new String(data, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        /**
         * The real view takes its scroll handle here; the stand-in has none to show.
         */
        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacingDp) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public void load() {
            int pageCount;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                Log.e(TAG, "cannot open " + file, e);
                return;
            }
            if (pageCount == 0) {
                Log.e(TAG, "no pages in " + file);
                return;
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(Math.max(0, Math.min(defaultPage, pageCount - 1)), pageCount);
            }
        }
    }
}
