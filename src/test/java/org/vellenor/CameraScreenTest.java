/*
 * Drives the camera screen under Robolectric with a back and a front camera configured before
 * every test, a media store of generated JPEGs, and a hand-built NV21 frame as the shot picture.
 * Each test launches MainActivity, clicks views, idles the main looper, and then checks the upload
 * fragment's filePath, the saved bitmaps, dialogs or toasts. The work that fills the strip and the
 * gallery finishes later, so those tests poll with Waits.until.
 */
package org.vellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.vellenor.adapters.MediaListAdapter;
import org.vellenor.fragments.CameraFragment;
import org.vellenor.fragments.GalleryDialog;
import org.vellenor.fragments.UploadFragment;
import org.vellenor.fragments.UploadHistoryFragment;
import org.vellenor.managers.MediaListManager;

/** Job 2: the camera screen, its strip and gallery, leading to the upload screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = CameraScreenTest.ShadowYuvImage.class)
public class CameraScreenTest {
	/** The host has no native NV21 to JPEG: this does it in Java (BT.601), as a phone's would. */
	@Implements(YuvImage.class)
	public static class ShadowYuvImage {
		@RealObject
		private YuvImage real;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			byte[] yuv = real.getYuvData();
			int w = real.getWidth();
			int h = real.getHeight();
			int[] argb = new int[w * h];
			for (int i = 0; i < w * h; i++) {
				// NV21 stores a full Y plane followed by interleaved V,U pairs at half resolution:
				// each chroma row serves two luma rows and each pair serves two columns. That is
				// why the row is halved and the column rounded down to even. For w = 64, pixel i =
				// 130 (row 2, column 2) reads V at 3072 + 64 + 2 = 3138 and U at 3139.
				int uv = w * h + (i / w / 2) * w + (i % w & ~1);
				// Chroma is centred on 128, so a byte of 128 carries no colour: with u = v = 0
				// every channel equals y, and y = 235 gives grey 235.
				float y = yuv[i] & 0xff, v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
				argb[i] = Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
			}
			Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
			// Only the requested rect is cut out before compressing.
			return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}

		private static int clamp(float c) {
			// Rounds, then limits the value to 0..255 as Color.rgb expects: 300.4 becomes 255 and
			// -3 becomes 0.
			return Math.max(0, Math.min(255, Math.round(c)));
		}
	}

	/** A front camera that another app holds: opening it fails, as Camera.open does then. */
	@Implements(Camera.class)
	public static class ShadowBusyFrontCamera extends ShadowCamera {
		/**
		 * Static, so the test can set it before the click and the static open below can see it.
		 */
		static boolean busy;

		@Implementation
		protected static Camera open(int cameraId) {
			// Only id 1, the front camera from setUp, fails; every other open goes to the usual
			// ShadowCamera.
			if (busy && cameraId == 1) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(cameraId);
		}
	}

	private MainActivity activity;
	private final File pictures = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures");

	@Before
	public void setUp() {
		// Mounted storage lets launch get past the start-up storage check; one test unmounts it
		// later on purpose.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the camera and the media list are static in the app: start each test afresh
		ReflectionHelpers.setStaticField(CameraFragment.class, "sCamera", null);
		ReflectionHelpers.setStaticField(MediaListManager.class, "mMovieListManager", null);
		// Camera 0 faces back and camera 1 faces front, which are the ids the switching and
		// busy-camera tests expect.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// Only the back camera gets flash modes, with OFF first as its current mode, so the front
		// camera has no torch.
		setUpCamera(0, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		setUpCamera(1);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		MediaProvider.install();
	}

	/** The camera's parameters as a device gives them: a small preview, its flash modes. */
	private static void setUpCamera(int id, String... flashModes) {
		// The camera is opened only to set its parameters and is released again, so the id is free
		// for the app to open at launch.
		Camera camera = Camera.open(id);
		Camera.Parameters params = camera.getParameters();
		// Starts the size list afresh, so the two sizes added below are the only ones offered.
		shadowOf(params).initSupportedPreviewSizes();
		shadowOf(params).addSupportedPreviewSize(64, 48);
		shadowOf(params).addSupportedPreviewSize(32, 24);
		params.setPreviewSize(64, 48);
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		shadowOf(params).setSupportedFlashModes(flashModes);
		if (flashModes.length > 0) {
			params.setFlashMode(flashModes[0]);
		}
		camera.release();
	}

	private void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the activity through create, start and resume; idling then runs whatever
		// the launch posted.
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Camera camera() {
		return ReflectionHelpers.getStaticField(CameraFragment.class, "sCamera");
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private Fragment upload() {
		return activity.getSupportFragmentManager().findFragmentByTag(UploadFragment.TAG);
	}

	/** Takes a picture: the preview's next frame, an NV21 64 x 48, white top half, black bottom half. */
	private void shoot() {
		// The click comes first; the frame delivered after it becomes the picture.
		view(R.id.btn_rec).performClick();
		// 64 x 48 luma bytes plus half as many chroma bytes: 3072 + 1536 = 4608.
		byte[] frame = new byte[64 * 48 * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			// Bytes from 3072 on are chroma at 128, meaning no colour; luma is 235 for the first
			// 1536 bytes (the top 24 rows) and 16 below them.
			frame[i] = (byte) (i >= 64 * 48 ? 128 : i < 64 * 24 ? 235 : 16);
		}
		shadowOf(camera()).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void takingAPictureSavesTheTurnedPreviewFrameAndOpensTheUploadScreen() throws Exception {
		launch();
		// the preview: a surface view the camera draws on once its surface is made
		SurfaceView preview = (SurfaceView) ((ViewGroup) view(R.id.linearLayoutMain)).getChildAt(0);
		// Robolectric creates no real surface, so each registered callback is told about one by
		// hand; the assertion below expects the camera's preview display to be this holder
		// afterwards.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		assertSame(preview.getHolder(), shadowOf(camera()).getPreviewDisplay());

		shoot();

		Fragment upload = upload();
		assertNotNull(upload);
		String path = ReflectionHelpers.getField(upload, "filePath");
		File file = new File(path);
		// Taken pictures go to camtmp under the app's external files directory, named with a
		// four-digit group followed by two-digit groups.
		assertEquals(new File(activity.getExternalFilesDir(null), "camtmp"), file.getParentFile());
		assertTrue(path, file.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		// portrait, back camera: turned 90 degrees clockwise, so the top comes to the right
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(48, saved.getWidth());
		assertEquals(64, saved.getHeight());
		// & 0xff keeps the blue channel: above 200 means the white half and below 50 the black. x
		// = 40 and x = 8 lie in the right and left halves of the 48-wide picture.
		assertTrue(Integer.toHexString(saved.getPixel(40, 32)), (saved.getPixel(40, 32) & 0xff) > 200);
		assertTrue(Integer.toHexString(saved.getPixel(8, 32)), (saved.getPixel(8, 32) & 0xff) < 50);
	}

	@Test
	@Config(qualifiers = "land")
	public void aLandscapePictureFromTheBackCameraIsSavedAsItIs() throws Exception {
		launch();
		shoot();
		Bitmap saved = BitmapFactory.decodeFile((String) ReflectionHelpers.getField(upload(), "filePath"));
		// Landscape keeps the frame's 64 x 48 shape, and (32, 8) in the top rows stays white.
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
		assertTrue(Integer.toHexString(saved.getPixel(32, 8)), (saved.getPixel(32, 8) & 0xff) > 200);
	}

	@Test
	@Config(shadows = ShadowBusyFrontCamera.class)
	public void switchingToACameraThatWillNotOpenShowsTheErrorAndNoPreview() {
		launch();
		// The flag is set only around the switch click, and the finally clears it so it cannot
		// carry into later tests even if the click throws.
		ShadowBusyFrontCamera.busy = true;
		try {
			view(R.id.btn_top_nav_incam).performClick();
		} finally {
			ShadowBusyFrontCamera.busy = false;
		}
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_text_error_camera_connect), shadowOf(error).getMessage().toString());
		// no preview whose surface would be handed a camera that is not there
		assertEquals(0, ((ViewGroup) view(R.id.linearLayoutMain)).getChildCount());
	}

	@Test
	public void switchingCameraHidesTheTorchWhichTogglesOnTheBackCameraAndATapFocuses() {
		launch();
		Camera.Parameters back = camera().getParameters();
		// Two taps step through the back camera's two configured modes, OFF to TORCH and back.
		view(R.id.btn_top_nav_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
		view(R.id.btn_top_nav_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());

		Camera first = camera();
		view(R.id.btn_top_nav_incam).performClick();
		// Switching releases the old camera, and the last open is id 1.
		assertTrue(shadowOf(first).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The flash button hides for a camera with no flash modes and shows again once the back
		// camera returns.
		assertEquals(View.GONE, view(R.id.btn_top_nav_flash).getVisibility());
		// the front camera has no torch: a tap leaves it as it was
		String frontMode = camera().getParameters().getFlashMode();
		view(R.id.btn_top_nav_flash).performClick();
		assertEquals(frontMode, camera().getParameters().getFlashMode());

		view(R.id.btn_top_nav_incam).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, view(R.id.btn_top_nav_flash).getVisibility());

		// A tap on the preview's container asks the current camera to autofocus.
		view(R.id.linearLayoutMain).performClick();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	/** Ten pictures p0.jpg (oldest) to p9.jpg; the newest, p9, has a copy of the same name elsewhere, newer. */
	private void addPictures() throws Exception {
		for (int i = 0; i < 10; i++) {
			// p0 to p9 get red levels 0, 20, ... 180 and added times 1000 to 1009, so newer
			// pictures are redder and sort first; the copy at 2000 is newer than all of them.
			MediaProvider.addPicture(new File(pictures, "p" + i + ".jpg"), 40, 30, Color.rgb(20 * i, 0, 0), 1000 + i);
		}
		MediaProvider.addPicture(new File(pictures, "copy/p9.jpg"), 40, 30, Color.BLUE, 2000);
	}

	@Test
	public void theStripShowsTheNewestPicturesOnceEachAndATapOpensTheUploadScreen() throws Exception {
		addPictures();
		launch();
		// The strip fills in after launch, so the test waits for the eighth slot with a limit of
		// 10.
		Waits.until(() -> view(R.id.gallery_thumb8).getVisibility() == View.VISIBLE, 10);
		// the 9 newest less the copy of p9: 8 slots, the eighth with p2's thumbnail
		assertEquals(View.GONE, view(R.id.gallery_thumb9).getVisibility());
		ImageView thumb = (ImageView) view(R.id.gallery_thumb_image8);
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
		// The thumbnail comes from a JPEG, so the expected red of 40 is allowed a delta of 8.
		assertEquals(20 * 2, Color.red(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(2, 2)), 8);

		view(R.id.gallery_thumb2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Slots count from 1, newest first: slot 1 is p9, slot 2 is p8 and slot 8 is p2.
		assertEquals(new File(pictures, "p8.jpg").getPath(), ReflectionHelpers.getField(upload(), "filePath"));
	}

	@Test
	public void anUndecodableStripPictureGivesTheErrorToast() throws Exception {
		File broken = new File(pictures, "broken.jpg");
		broken.getParentFile().mkdirs();
		// The file holds text rather than image data, so decoding it fails.
		Files.write(broken.toPath(), "no picture".getBytes());
		MediaProvider.addFile(broken, 1000);
		launch();
		Waits.until(() -> view(R.id.gallery_thumb1).getVisibility() == View.VISIBLE, 10);

		view(R.id.gallery_thumb1).performClick();
		assertEquals(activity.getString(R.string.label_text_error_other), ShadowToast.getTextOfLatestToast());
		assertNull(upload());
	}

	private GalleryDialog openGallery() throws Exception {
		view(R.id.btn_opne_gallery).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GalleryDialog gallery = (GalleryDialog) activity.getSupportFragmentManager().findFragmentByTag(GalleryDialog.TAG);
		GridView grid = (GridView) gallery.getDialog().findViewById(R.id.listMovie);
		// The grid's adapter fills after the dialog opens, so the helper waits for at least one
		// item.
		Waits.until(() -> grid.getAdapter().getCount() > 0, 10);
		return gallery;
	}

	@Test
	public void theGalleryListsAllPicturesNewestFirstAndATapOpensTheUploadScreen() throws Exception {
		addPictures();
		launch();
		GalleryDialog gallery = openGallery();
		GridView grid = (GridView) gallery.getDialog().findViewById(R.id.listMovie);
		MediaListAdapter adapter = (MediaListAdapter) grid.getAdapter();
		// p9 and its copy count once: the older, p9, stays
		assertEquals(10, adapter.getCount());
		for (int i = 0; i < 10; i++) {
			// Newest first: position i holds p(9 - i), so position 0 is p9 and position 9 is p0.
			assertEquals(new File(pictures, "p" + (9 - i) + ".jpg").getPath(), adapter.getItemWithPos(i).path);
		}

		// A null view is enough for an item click; position and id 3 select p6.
		grid.performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(gallery.isAdded());
		assertEquals(new File(pictures, "p6.jpg").getPath(), ReflectionHelpers.getField(upload(), "filePath"));
	}

	@Test
	public void theGalleryClosedBeforeItsListIsMadeKeepsNoViewOfIt() throws Exception {
		addPictures();
		launch();
		view(R.id.btn_opne_gallery).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GalleryDialog gallery = (GalleryDialog) activity.getSupportFragmentManager().findFragmentByTag(GalleryDialog.TAG);
		// The dialog is dismissed straight after opening, before its list-making task can finish.
		gallery.dismiss();
		// Waiting until the task is FINISHED ensures its completion code has run before the static
		// fields are checked.
		AsyncTask<?, ?, ?> make = ReflectionHelpers.getStaticField(GalleryDialog.class, "make");
		Waits.until(() -> make.getStatus() == AsyncTask.Status.FINISHED, 10);
		// Both statics being null means the finished task kept neither the dismissed dialog's
		// adapter nor its progress view.
		assertNull(ReflectionHelpers.getStaticField(GalleryDialog.class, "mMovieListAdapter"));
		assertNull(ReflectionHelpers.getStaticField(GalleryDialog.class, "mPgGalleryDialogProgress"));
	}

	@Test
	public void deletingAListedPictureTakesItOutOfTheStoreAndTheList() throws Exception {
		addPictures();
		// Works on the media list directly, without launching the activity; makeList reads the
		// rows addPictures made.
		MediaListManager manager = MediaListManager.getInstance(RuntimeEnvironment.getApplication());
		manager.makeList();
		String path = new File(pictures, "p5.jpg").getPath();
		assertNotNull(manager.getItemWithPath(path));
		// The item leaves the list at once, and the second makeList shows that its store row is
		// gone too.
		manager.deleteWithPath(path);
		assertNull(manager.getItemWithPath(path));
		manager.makeList();
		assertNull(manager.getItemWithPath(path));
		// 11 rows, less the duplicate copy of p9, less p5, leaves 9 items.
		assertEquals(9, manager.getList().size());
	}

	@Test
	public void withStorageMissingTheGalleryStaysOpenWithTheErrorDialog() throws Exception {
		addPictures();
		launch();
		GalleryDialog gallery = openGallery();
		// Storage is unmounted only after the gallery has its list, so only the tap runs into
		// missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		((GridView) gallery.getDialog().findViewById(R.id.listMovie)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The gallery stays up, and the message is storage_read rather than the storage_write used
		// at start-up.
		assertTrue(gallery.getDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.label_text_error_storage_read), shadowOf(error).getMessage().toString());
		assertNull(upload());
	}

	@Test
	public void theHistoryButtonOpensTheUploadHistory() {
		launch();
		view(R.id.btn_top_nav_up_history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(UploadHistoryFragment.TAG).isVisible());
	}
}
