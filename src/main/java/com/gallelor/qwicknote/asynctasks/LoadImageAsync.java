/*
 * Decodes an image file off the main thread and puts it into an ImageView, showing a placeholder
 * AsyncDrawable until the load finishes. The placeholder weakly references its task, so a later
 * request for the same view can reach the running task through the view's drawable and either
 * cancel it or skip duplicate work. Each constructor starts the task itself. On success the bitmap
 * is cached as a Drawable in imageMap under the file path before being shown.
 */
package com.gallelor.qwicknote.asynctasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.model.NoteEntryViewHolder;
import com.gallelor.qwicknote.utils.ImageUtils;
import com.gallelor.qwicknote.zoom.ImageViewTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LoadImageAsync  extends AsyncTask<Object, Void, Bitmap> {

	private String path;
	private Context ctx;
	/**
	 * Starts as a private map; the six-argument constructor replaces it with the caller's map,
	 * which may be null and is then skipped when caching.
	 */
	private HashMap<String, Drawable> imageMap = new HashMap<>();
	ImageView imView;
	ImageView closeImg;
	/**
	 * Set from the execute argument in doInBackground; cancelPotentialWork compares it with the
	 * data of a new request to decide whether the same load is already running.
	 */
	private Object data;
	RelativeLayout rel;

	public LoadImageAsync(Context ctx, ImageView imVw, String path) {
		super();
		imView = imVw;
		this.path = path;
		this.ctx = ctx;

		Bitmap mLoadingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_on1);
		AsyncDrawable asyncDrawable =
				new AsyncDrawable(ctx.getResources(), mLoadingBitmap, this);
				imVw.setImageDrawable(asyncDrawable);
				// Passes data while it is still null, so this task stores no data and
				// cancelPotentialWork treats it as different work and cancels it.
				this.execute(data);
				
	}

	public LoadImageAsync(Context ctx, ImageView imVw, String path,HashMap<String, Drawable> imageMap, Object data,NoteEntryViewHolder tag) {
		super();
		// When the same data is already loading into the holder's image, the constructor does
		// nothing: no fields are set and the task never runs.
		if (cancelPotentialWork(data, tag)) {
		imView = imVw;
		this.path = path;
		this.ctx = ctx;
		this.imageMap = imageMap;
		

		final Bitmap mLoadingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_on1);
		AsyncDrawable asyncDrawable =
				new AsyncDrawable(ctx.getResources(), mLoadingBitmap, this);
		// The placeholder goes on the holder's image view, which is the view cancelPotentialWork
		// inspects, while onPostExecute writes the result to imVw.
		tag.image.setImageDrawable(asyncDrawable);
		this.execute(data);
		}
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {

		Bitmap bmp = null;
		if(bmp==null)try {
			data = params[0];
			// Decodes through ImageUtils with 512 and 800 as sizing limits; a missing file leaves
			// bmp null and onPostExecute only logs.
			bmp = ImageUtils.decodeSampledBitmapFromResourceMemOpt( new FileInputStream(new File(path)), 512, 800);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


	return bmp ;
	}
	
	@Override
    protected void onPostExecute(Bitmap result) {
        // AsyncTask calls this only for tasks that were not cancelled, so a cancelled load never
        // replaces the placeholder of a newer one.
        if(result != null){
        	Drawable drw = new BitmapDrawable(ctx.getResources(), result);
        	if(imageMap != null)imageMap.put(path, drw);
        	if(imView instanceof ImageViewTouch){
        		((ImageViewTouch) imView).setImageBitmapReset(result, false);
					((ImageViewTouch) imView).setImageBitmap(result);
        	}else{
        	  		imView.setImageDrawable(drw);
        	}
        	
        }else{
        	System.err.println("No image loaded");
        }
    }
	
	// uses a static inner class to avoid memory leaks - weak ref. to parent obj. 
	private static class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<LoadImageAsync> bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap,
	            LoadImageAsync bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference<LoadImageAsync>(bitmapWorkerTask);
	    }

	    public LoadImageAsync getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}
	
	public static void cancelWork(ImageView imageView) {
	    final LoadImageAsync bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    if (bitmapWorkerTask != null) {
	        bitmapWorkerTask.cancel(true);
	    }
	}
	
	public static boolean cancelPotentialWork(Object data, NoteEntryViewHolder holder) {
	    final LoadImageAsync bitmapWorkerTask = getBitmapWorkerTask(holder.image);

	    if (bitmapWorkerTask != null) {
	        final Object bitmapData = bitmapWorkerTask.data;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData == null || !bitmapData.equals(data)) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}
	
	/**
	 * Returns null when the view is null, when its drawable is not a placeholder (for example once
	 * a loaded bitmap replaced it), or when the task was garbage-collected.
	 */
	private static LoadImageAsync getBitmapWorkerTask(ImageView imageView) {
	    if (imageView != null) {
	        final Drawable drawable = imageView.getDrawable();
	        if (drawable instanceof AsyncDrawable) {
	            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	            return asyncDrawable.getBitmapWorkerTask();
	        }
	    }
	    return null;
	}
	

}
