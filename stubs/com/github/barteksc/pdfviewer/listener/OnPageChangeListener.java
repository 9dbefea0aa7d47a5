/*
 * Stand-in for the PDF viewer library's page change callback (a renderer not served by any
 * registry here): the page shown (from 0) and the number of pages.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
