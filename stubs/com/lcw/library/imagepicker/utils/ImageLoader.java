/*
 * Stand-in for the image picker library's image loader interface (a UI library not served by
 * any registry here): the app gives its own loader, which ImagePickerActivity uses to show the
 * pictures (loadImage in the grid) and clears when it closes.
 */
package com.lcw.library.imagepicker.utils;

import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void loadImage(ImageView imageView, String imagePath);

    void loadPreImage(ImageView imageView, String imagePath);

    void clearMemoryCache();
}
