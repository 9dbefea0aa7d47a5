/*
 * Stand-in for the image picker library's picker screen (a UI library not served by any
 * registry here). In place of the phone's media store it lists the files of one folder, the one
 * named by the system property "imagepicker.dir" (default: the shared Pictures folder), newest
 * first: pictures when showImage, videos when showVideo. A tap selects or unselects one (at most
 * maxCount; with singleType, not pictures and videos together); the done button returns the
 * chosen paths. The camera tile (showCamera), or the screen itself with onlyTakePhoto, starts the
 * phone's camera and returns the picture it takes, saved under the app's Pictures folder.
 */
package com.lcw.library.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's picker, which has the camera write a full-size photo to a file it names,
 * this stub passes no output location to the capture intent, so it only gets back the small
 * preview Bitmap that such an intent returns in its "data" extra; it saves that preview as a JPEG
 * at quality 90 and returns the saved file's path. If the camera is cancelled, returns no Bitmap
 * or the save fails, onlyTakePhoto closes the screen with no result set, and otherwise the grid
 * stays open.
 */
public class ImagePickerActivity extends Activity {
    public static final String DIR_PROPERTY = "imagepicker.dir";
    private static final int REQUEST_CAMERA = 1;
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm");

    private ImagePicker options;
    private final List<String> items = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private BaseAdapter adapter;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = ImagePicker.getInstance();
        if (options.onlyTakePhoto) {
            takePhoto();
            return;
        }
        loadItems();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(options.title);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 24, 0, 24);
        root.addView(titleView);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size() + (options.showCamera ? 1 : 0);
            }

            @Override
            public Object getItem(int position) {
                return options.showCamera ? (position == 0 ? null : items.get(position - 1)) : items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int size = getResources().getDisplayMetrics().widthPixels / 3;
                String path = (String) getItem(position);
                if (path == null) {
                    TextView camera = new TextView(ImagePickerActivity.this);
                    camera.setText("拍照");
                    camera.setGravity(Gravity.CENTER);
                    camera.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    return camera;
                }
                ImageView image = new ImageView(ImagePickerActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setContentDescription(path);
                if (options.imageLoader != null) {
                    options.imageLoader.loadImage(image, path);
                }
                boolean chosen = selected.contains(path);
                image.setAlpha(chosen ? 0.5f : 1f);
                image.setBackgroundColor(chosen ? Color.BLUE : Color.TRANSPARENT);
                image.setPadding(4, 4, 4, 4);
                return image;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) adapter.getItem(position);
                if (path == null) {
                    takePhoto();
                } else {
                    toggle(path);
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        doneButton = new Button(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        root.addView(doneButton);
        updateDone();
        setContentView(root);
    }

    private void loadItems() {
        String dir = System.getProperty(DIR_PROPERTY);
        File folder = dir != null ? new File(dir) : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        List<File> shown = new ArrayList<>();
        for (File file : files) {
            String type = type(file.getName());
            if (file.isFile() && ((options.showImage && IMAGE_TYPES.contains(type)) || (options.showVideo && VIDEO_TYPES.contains(type)))) {
                shown.add(file);
            }
        }
        Collections.sort(shown, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : shown) {
            items.add(file.getPath());
        }
    }

    private static String type(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private void toggle(String path) {
        if (selected.remove(path)) {
            updateDone();
            return;
        }
        if (selected.size() >= options.maxCount) {
            Toast.makeText(this, "最多只能选择" + options.maxCount + "个", Toast.LENGTH_SHORT).show();
            return;
        }
        if (options.singleType && !selected.isEmpty()
                && VIDEO_TYPES.contains(type(selected.get(0))) != VIDEO_TYPES.contains(type(path))) {
            Toast.makeText(this, "图片和视频不能同时选择", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(path);
        updateDone();
    }

    private void updateDone() {
        doneButton.setText("完成(" + selected.size() + "/" + options.maxCount + ")");
        adapter.notifyDataSetChanged();
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            if (options.onlyTakePhoto) {
                finish();
            }
            return;
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (photo != null) {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(dir != null ? dir : getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                finishWith(new ArrayList<>(Collections.singletonList(file.getPath())));
                return;
            } catch (IOException e) {
                Toast.makeText(this, "保存照片失败", Toast.LENGTH_SHORT).show();
            }
        }
        if (options.onlyTakePhoto) {
            finish();
        }
    }

    private void finishWith(ArrayList<String> paths) {
        Intent result = new Intent();
        result.putStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (options.imageLoader != null) {
            options.imageLoader.clearMemoryCache();
        }
    }
}
