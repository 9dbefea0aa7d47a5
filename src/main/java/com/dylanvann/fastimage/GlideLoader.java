/*
 * Adapts Glide to the image picker's ImageLoader interface. Both load methods load the given path
 * into the view with a shared transparent placeholder, and clearMemoryCache empties Glide's memory
 * cache through the application object.
 */
package com.dylanvann.fastimage;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evtanix.financial.MainApplication;
import com.lcw.library.imagepicker.utils.ImageLoader;

/**
 * 文  件： GlideLoader
 * 描  述：图片加载方式
 *
 */
public class GlideLoader implements ImageLoader {
	
	/**
	 * One static drawable serves every load, so the view shows nothing while its image is being
	 * fetched.
	 */
	private static Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    @Override
    public void loadImage(ImageView imageView, String imagePath) {
    	Glide.with(imageView.getContext())
        .load(imagePath)
        .placeholder(TRANSPARENT_DRAWABLE)
        .into(imageView);
    	
    }

    @Override
    public void loadPreImage(ImageView imageView, String imagePath) {
    	Glide.with(imageView.getContext())
        .load(imagePath)
        .placeholder(TRANSPARENT_DRAWABLE)
        .into(imageView);
    }

    @Override
    public void clearMemoryCache() {
    	// No view is passed here, so Glide is reached through the application object; Glide
    	// requires clearMemory to run on the main thread.
    	Glide.get(MainApplication.getHxApplication()).clearMemory();
    }
}
