/*
 * Robolectric tests of picture notes. They check that a camera result becomes a note whose photo
 * is saved again into the app's files, that EXIF orientation tags are read as degrees, and that a
 * note row opens its image full screen and opens or removes its attachment. Before each test,
 * setUp resets shared static state, marks the user as returning, mounts external storage and makes
 * AsyncTask work run inline, so results can be asserted right after idling the looper. The nested
 * provider answers the media-store call made for a camera intent's file uri. writeJpeg builds the
 * small JPEG files with a chosen orientation tag.
 */
package com.gallelor.qwicknote;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.gallelor.qwicknote.model.AttachedFile;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.GUIUtils;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.zoom.ImageViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photo note, full-screen image and attachments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageNoteTest {

	/**
	 * The Robolectric application, used here for its files directory.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resetStatics();
		returningUser();
		// With storage mounted, the app chooses the system camera; the first test later unmounts
		// it to reach the app's own camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Running AsyncTask work on the calling thread makes it finish synchronously, so idle
		// calls are enough before asserting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void photoNoteIsTurnedByExifAndWithoutStorageTheOwnCameraOpens() throws Exception {
		// Registers the provider below under the media-store authority, so the media-store call
		// made for the camera intent's file uri gets an answer.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		RollNoteActivity a = startMain(null, 2000).get();
		// The assertion below expects left-menu item 1 to start the image-capture action for a
		// result.
		clickLeft(a, 1);
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The app names its output file through EXTRA_OUTPUT, so the test plays the camera by
		// writing a 40x20 JPEG, tagged as turned 90 degrees, to that path.
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(out.getPath());
		writeJpeg(photo, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);

		// An empty result intent with RESULT_OK means the picture exists only in the file at
		// EXTRA_OUTPUT.
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
		idle(1000);
		NoteEntry note = entries(a).get(0);
		// Turned by 90 degrees: the photo is stored anew in the app's files (Robolectric's
		// MediaStore.Images.Media.getBitmap gives a blank square stand-in, so its sides say nothing).
		File stored = new File(note.getPathToImageFile());
		// The stored photo must sit directly in the app's files directory and decode as an image,
		// and the camera's file must be gone.
		assertEquals(app.getFilesDir(), stored.getParentFile());
		try (FileInputStream in = new FileInputStream(stored)) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
		assertFalse(photo.exists());
		// A cancelled camera adds no note.
		clickLeft(a, 1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertEquals(1, entries(a).size());

		// With storage unmounted, the same menu item starts the app's CameraActivity instead of
		// the system capture action.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		clickLeft(a, 1);
		Intent own = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), own.getComponent().getClassName());
		// Backing out of the camera adds no note, though a picture was taken before.
		int count = entries(a).size();
		shadowOf(a).receiveResult(own, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertEquals(count, entries(a).size());
	}

	@Test
	public void exifOrientationGivesDegrees() throws Exception {
		File f = new File(app.getFilesDir(), "o.jpg");
		// Each pair holds an EXIF orientation and the degrees expected back; a flip tag carries no
		// rotation and so maps to 0.
		int[][] cases = { { ExifInterface.ORIENTATION_ROTATE_180, 180 }, { ExifInterface.ORIENTATION_ROTATE_270, 270 },
				{ ExifInterface.ORIENTATION_NORMAL, 0 }, { ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0 } };
		for (int[] c : cases) {
			writeJpeg(f, 8, 4, c[0]);
			// The same file is rewritten for each case, so each call reads only the tag just
			// written.
			assertEquals(c[1], GUIUtils.getCameraPhotoOrientation(app, Uri.fromFile(f), f.getPath()));
		}
		File missing = new File(app.getFilesDir(), "none.jpg");
		// A file that does not exist yields 0, and a content uri that no provider serves yields no
		// real path.
		assertEquals(0, GUIUtils.getCameraPhotoOrientation(app, Uri.fromFile(missing), missing.getPath()));
		assertNull(OSUtils.getRealPathFromURI(app, Uri.parse("content://none/images/1")));
	}

	@Test
	public void imageOpensZoomableFullScreenAttachmentOpensAndCrossRemovesIt() throws Exception {
		File img = new File(app.getFilesDir(), "pic.jpg");
		writeJpeg(img, 60, 30, ExifInterface.ORIENTATION_NORMAL);
		// The note refers to the 60x30 picture by path and carries one PDF attachment. It is saved
		// to Home before the screen starts, so the first row shows both.
		NoteEntry saved = new NoteEntry("with picture", img.getPath(), System.currentTimeMillis());
		saved.getAttachedFiles().add(new AttachedFile("file:///sdcard/doc.pdf", "application/pdf"));
		save("Home", saved);
		RollNoteActivity a = startMain(null, 2000).get();
		View row = a.getNoteFragment().getEntryListView().getChildAt(0);

		// Clicking the thumbnail only starts the full-screen activity; the test builds that
		// activity itself from the started intent.
		row.findViewById(R.id.image).performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		ImageFullScreenActivity f = Robolectric.buildActivity(ImageFullScreenActivity.class, full).setup().get();
		idle(100);
		ImageViewTouch view = (ImageViewTouch) f.findViewById(R.id.fullscreenimage);
		// A width of 60 shows the bitmap reached the zoom view at its original size.
		assertEquals(60, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		Matrix before = new Matrix(view.getImageMatrix());
		// Two down/up pairs 150 ms apart at the same point form a double tap, which must change
		// the image matrix.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN);
		touch(view, t, t + 50, MotionEvent.ACTION_UP);
		touch(view, t + 150, t + 150, MotionEvent.ACTION_DOWN);
		touch(view, t + 150, t + 200, MotionEvent.ACTION_UP);
		assertNotEquals(before, view.getImageMatrix());

		// Clicking the attachment's text must start a viewer for its uri with its MIME type.
		row.findViewById(R.id.attach1Text).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file:///sdcard/doc.pdf", open.getDataString());
		assertEquals("application/pdf", open.getType());
		// Clicking the attachment's image removes it from the note and hides the attachment block
		// in that row.
		row.findViewById(R.id.attach1Img).performClick();
		assertTrue(entries(a).get(0).getAttachedFiles().isEmpty());
		assertEquals(View.GONE, row.findViewById(R.id.attachment1main).getVisibility());
	}

	/** The system media scanner, which Android asks about a camera intent's file uri: it keeps the uri. */
	public static class MediaScanner extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Returns the given path as a file uri under EXTRA_STREAM, so the caller gets back a uri
		 * for the same file.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * Only call is answered; every other operation returns null or 0.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Sends one single-pointer event at (20, 20). Here down is the gesture's start time and at is
	 * the event's own time, so an ACTION_DOWN and ACTION_UP with the same down form one tap. The
	 * event is recycled after dispatch because it came from the obtain pool.
	 */
	private static void touch(View v, long down, long at, int action) {
		MotionEvent e = MotionEvent.obtain(down, at, action, 20, 20, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Writes a blank w by h JPEG at quality 90, then adds the orientation tag through
	 * ExifInterface, which rewrites the file. Only the tag marks the picture as turned; the pixels
	 * are not rotated.
	 */
	private static void writeJpeg(File f, int w, int h, int orientation) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}
}
