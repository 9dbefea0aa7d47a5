/*
 * Tests ZCJSReportModule writing reports sent in chunks into a per-user folder, then querying
 * length and existence, deleting, and sharing. Before each test the stored userId is set to "u1",
 * which names the folder under the report root. The fixture comes from DownloadsAppCase, and every
 * result is read as a callback line in js.out.
 */
package com.evtanix.financial.nativeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evtanix.financial.utils.FinancialSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZCJSReportModuleTest extends DownloadsAppCase {
    @Before
    public void user() {
        // The userId value becomes the folder between the report root and each period folder such
        // as week.
        FinancialSetting.setStringValue(app, "userId", "u1");
    }

    @Test
    public void chunksAssembleTheReportThenLengthExistAndDelete() throws Exception {
        // plain text in three chunks, a base64 file in two
        js.call("ZCJSReportModule transferReportData \"ab\", \"r.txt\", \"week\", \"0\", false, \"\"");
        js.call("ZCJSReportModule transferReportData \"cd\", \"r.txt\", \"week\", \"\", false, \"\"");
        js.call("ZCJSReportModule transferReportData \"e\", \"r.txt\", \"week\", \"1\", false, \"\"");
        // The data URL prefix is dropped and the two base64 pieces decode into the nine bytes
        // asserted below.
        js.call("ZCJSReportModule transferReportData \"data:application/pdf;base64,JVBERi0x\", \"r.pdf\", \"week\", \"0\", true, \"\"");
        js.call("ZCJSReportModule transferReportData \"LjQK\", \"r.pdf\", \"week\", \"1\", true, \"\"");
        // a name outside the user's folder is refused
        js.call("ZCJSReportModule transferReportData \"x\", \"../../u2/x.txt\", \"week\", \"01\", false, \"\"");
        File week = new File(ZCJSReportModule.getReporRootDir(app), "week");
        assertEquals("u1", week.getParentFile().getName());
        assertEquals("abcde", new String(Files.readAllBytes(new File(week, "r.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(new File(week, "r.pdf").toPath()), StandardCharsets.UTF_8));
        // No .tmp file remains once the final chunk is written.
        assertFalse(new File(week, "r.pdf.tmp").exists());
        // The replacements flatten six callback lines into one list of codes for a single
        // comparison.
        assertEquals("[0, 0, 0, 0, 0, 1]", js.out.toString().replace("ZCJSReportModule.transferReportData callback ", "")
                .replace("[[", "[").replace("]]", "]").replace("], [", ", "));
        js.out.clear();

        // The existing file's length comes back as the string "9" and a missing one as 0.
        // reportFileExist returns 0 when present and 1 when absent, and gives 1 for r.txt after
        // its folder is deleted.
        js.call("ZCJSReportModule reportFileLength \"r.pdf\", \"week\", \"\"");
        js.call("ZCJSReportModule reportFileLength \"none.pdf\", \"week\", \"\"");
        js.call("ZCJSReportModule reportFileExist \"r.txt\", \"week\", \"\"");
        js.call("ZCJSReportModule reportFileExist \"none.pdf\", \"week\", \"\"");
        js.call("ZCJSReportModule deleteReportDir \"week\", \"\"");
        js.call("ZCJSReportModule reportFileExist \"r.txt\", \"week\", \"\"");
        js.call("ZCJSReportModule transferReportData \"x\", \"m.txt\", \"month\", \"01\", false, \"\"");
        // deleteAllReport removes every period folder for the user, including month, which was
        // written just before.
        js.call("ZCJSReportModule deleteAllReport \"\"");
        assertFalse(new File(week.getParentFile(), "month").exists());
        assertEquals("[ZCJSReportModule.reportFileLength callback [\"9\"], ZCJSReportModule.reportFileLength callback [0], "
                + "ZCJSReportModule.reportFileExist callback [0], ZCJSReportModule.reportFileExist callback [1], "
                + "ZCJSReportModule.deleteReportDir callback [0], ZCJSReportModule.reportFileExist callback [1], "
                + "ZCJSReportModule.transferReportData callback [0], ZCJSReportModule.deleteAllReport callback [0]]",
                js.out.toString());
    }

    @Test
    public void shareOpensChooserWithReadableContentUri() throws Exception {
        js.call("ZCJSReportModule transferReportData \"report body\", \"s.txt\", \"day\", \"01\", false, \"\"");
        // Sharing starts a chooser that wraps an ACTION_SEND intent; its stream is a content URI
        // the app's resolver can read back as the written text.
        js.call("ZCJSReportModule shareReportFile \"s.txt\", \"day\", \"\"");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("report body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
