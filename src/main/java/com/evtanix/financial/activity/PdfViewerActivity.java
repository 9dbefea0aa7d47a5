/*
 * Displays a PDF either from a local path passed in the launch intent or, when asked to download,
 * from a URL whose file is cached in the app's external documents directory. onCreate reads the
 * extras written by start and picks one of the two paths. downLoadPdf either reuses a cached file
 * or runs a Download on a worker thread whose callbacks return to the UI thread to call showPdf or
 * downFailure. The dwn field is shared with onDestroy, which cancels a download still in progress
 * when the screen closes.
 */
package com.evtanix.financial.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.evtanix.financial.R;
import com.evtanix.financial.utils.CommonUtils;
import com.evtanix.financial.utils.Download;
import com.evtanix.financial.utils.FLog;

import java.io.File;

public class PdfViewerActivity extends Activity {
    private static final String TAG = "PdfViewerActivity";

    private PDFView pdfView;
    private ProgressBar downLoadBar;
    private TextView pageTv;

    /**
     * Holds the running download, or stays null when the file came from disk, so onDestroy knows
     * whether there is anything to cancel.
     */
    private Download dwn = null;

    /**
     * Packs the arguments under the keys onCreate reads back; a null context does nothing. When
     * needDownload is true the path is ignored and the file location comes from the URL.
     */
    public static void start(Context context, String path, String downUrl, boolean needDownload){
        if (null != context){
            Intent intent = new Intent(context, PdfViewerActivity.class);
            intent.putExtra("filePath", path);
            intent.putExtra("downUrl", downUrl);
            intent.putExtra("needDownload", needDownload);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        findViewById(R.id.close_page).setOnClickListener(v ->{
            finish();
        });

        pdfView = findViewById(R.id.pdfView);
        pageTv = findViewById(R.id.page_tv);
        downLoadBar =  findViewById(R.id.download_bar);

        Intent intent = getIntent();
        if (intent != null){
            // The flag defaults to false, so an intent without extras takes the local branch with
            // a null path, which showPdf ignores.
            boolean needDown = intent.getBooleanExtra("needDownload", false);

            if (!needDown){
                showProgressBar(false);
                String path = intent.getStringExtra("filePath");
                showPdf(path);
            }else {
                showProgressBar(true);
                String downUrl = intent.getStringExtra("downUrl");
                downLoadPdf(downUrl);
            }
        }
    }

    private void downLoadPdf(String downUrl) {
        if (TextUtils.isEmpty(downUrl)){
            // An empty URL is treated like a failed download: toast, then close.
            downFailure();
        }else {
            // The URL's hash code names the cache file, so the same URL always maps to the same
            // file and a second open skips the network; hash codes can be negative, giving a name
            // such as "-1234.pdf".
            String fileName = downUrl.hashCode() + ".pdf";
            String targetPath = CommonUtils.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS, fileName).getPath();

            FLog.d(TAG,"downLoadPdf: path=" +targetPath);
            //如果文件存在直接显示
            File file = new File(targetPath);
            if (file.exists()){
                showProgressBar(false);
                showPdf(targetPath);
                return;
            }

            // Download is created here, so that onDestroy can cancel it, and started off the main
            // thread. Its callbacks use runOnUiThread because they touch views.
            dwn = new Download(getApplicationContext(), downUrl, targetPath);
            new Thread(()->{
                dwn.setDownloadListener(new Download.SimpleDownloadListener(){
                    @Override
                    public void onSuccess(String path) {
                        FLog.d(TAG, "onSuccess "+path);
                        runOnUiThread(()->{
                            showProgressBar(false);
                            showPdf(path);
                        });
                    }

                    @Override
                    public void onFailed(int code, String reason) {
                        FLog.d(TAG, "onFailed "+code + " "+reason );
                        runOnUiThread(()->{
                            downFailure();
                        });
                    }
                });

                dwn.start();
            }).start();
        }
    }

    private void showPdf(String filePath) {
        FLog.d(TAG, "showPdf: path="+filePath);

        // An empty path or missing file returns silently, leaving the viewer blank and the
        // activity open.
        if (TextUtils.isEmpty(filePath)){
            return ;
        }

        File file = new File(filePath);
        if(file == null || !file.exists()){
            return;
        }

        if (pdfView != null && pageTv != null){
            pdfView.fromFile(new File(filePath))
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(false)
                    .enableDoubletap(false)
                    .defaultPage(0)
                    .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                    .password(null)
                    .scrollHandle(null)
                    .enableAntialiasing(false) // improve rendering a little bit on low-res screens
                    .spacing(7) // in dp
                    .onPageChange((index, total) -> {
                        FLog.d(TAG, "onPageChanged index "+index + " total " + total);
                        // The page index is zero-based, so the label adds one: index 0 of 12 pages
                        // shows "1/12".
                        pageTv.setText((index+1)+"/"+total);
                    })
                    .load();
        }
    }

    private void showProgressBar(boolean show){
        if (downLoadBar != null){
            if (show){
                downLoadBar.setVisibility(View.VISIBLE);
            }else {
                downLoadBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the empty-URL case and the download failure callback; finishing returns the user
     * to the previous screen.
     */
    private void downFailure() {
        showProgressBar(false);
        Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        if(dwn != null){
            dwn.doCancel();
        }
        super.onDestroy();
    }
}
