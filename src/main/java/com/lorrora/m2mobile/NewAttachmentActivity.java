/*
 * Shows a live back-camera preview and lets the user either take a photo or pick one from the
 * gallery; either way the image's media id and file path are stored in shared preferences as
 * "ImageId" and "ImagePath" before EditAttachmentActivity starts. The surface callbacks own the
 * camera: surfaceCreated opens it and configures it through setCameraDisplay, surfaceChanged
 * (re)starts the preview, and surfaceDestroyed releases it. A capture disables the buttons, may
 * autofocus first, then the JPEG callback rotates and saves the image, releases the camera and
 * moves on. Any failure re-enables the buttons.
 */
package com.lorrora.m2mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class NewAttachmentActivity extends Activity implements SurfaceHolder.Callback
{

private final int REQ_CODE_PICK_IMAGE = 1;

private int mCameraId = 0;
/**
 * Extra user rotation in degrees, always 0, 90, 180 or 270, persisted across runs and added into
 * the display orientation.
 */
private int mCameraOrientationCorrection = 0;
/**
 * Display orientation last computed by setCameraDisplay; the JPEG callback also rotates the
 * captured image by this angle.
 */
private int mCameraOrientation = 0;

private SurfaceView mCameraView = null;
private SurfaceHolder mCameraHolder = null;
private Camera mCamera = null;
/**
 * Lets surfaceChanged and onRotateButton stop the preview only when it is actually running.
 */
private boolean mPreviewRunning = false;
/**
 * Set in onActivityResult and shown here, because a picked result is delivered before the activity
 * resumes and its layout is rebuilt.
 */
private boolean mShowPictureInUseError = false;
private M2Database mDatabase = null;
private SharedPreferences mPreference;
private SharedPreferences.Editor mPreferenceEditor;

@Override
public void onCreate(Bundle savedInstanceState)
{

// Call parent
super.onCreate(savedInstanceState);

getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

// Instantiate database object
mDatabase = new M2Database(this);

// Read preferences
mPreference = getSharedPreferences("M2Preferences", Activity.MODE_PRIVATE);
mPreferenceEditor = mPreference.edit();
// The correction is loaded only before Lollipop; from Lollipop on it stays 0 and the rotate button
// is hidden.
if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) mCameraOrientationCorrection = mPreference.getInt("CameraOrientationCorrection", 0);

}



@Override
public void onDestroy()
{
mDatabase.close();
super.onDestroy();
}



@SuppressLint("NewApi")
@Override
public void onResume()
{

// Set layout
setContentView(R.layout.activity_new_attachment);

// Get camera view components
mCameraView = (SurfaceView)findViewById(R.id.cameraView);
mCameraHolder = mCameraView.getHolder();
// Registering the callback lets the surface lifecycle drive opening and releasing the camera.
mCameraHolder.addCallback(this);
// Push buffers is the surface type older platforms need for a camera preview.
mCameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

// Check whether the selected picture is already used
if (mShowPictureInUseError)
{
	mShowPictureInUseError = false;
	Common.showDialog(getString(R.string.PICTURE_IN_USE_ERROR), this, false, null);
}

// Hide rotate button for Android 5.0 and higher
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
{
	ImageButton rotateButton = (ImageButton)findViewById(R.id.rotateButton);
	rotateButton.setVisibility(View.INVISIBLE);
	rotateButton.setEnabled(false);
}

// Super
super.onResume();

}



@Override
public void onBackPressed()
{

// Change activity
Intent intent = new Intent(this, MainActivity.class);
startActivity(intent);
finish();

}



@Override
protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
{

// Call parent
super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

// Act based on request code
switch(requestCode)
{

case REQ_CODE_PICK_IMAGE:
	if (resultCode == RESULT_OK)
	{

		// Get selected image
		Uri selectedImage = imageReturnedIntent.getData();

		// Check whether image already exists in the database
		M2Database.Attachment attachment = mDatabase.selectAttachment(getPathFromUri(selectedImage));
		
		// If image is not used, open edit attachment activity
		if (attachment == null)
		{
			// ContentUris.parseId reads the numeric last path segment of the content Uri as the
			// media id.
			mPreferenceEditor.putLong("ImageId", ContentUris.parseId(selectedImage));
			mPreferenceEditor.putString("ImagePath", getPathFromUri(selectedImage));
			mPreferenceEditor.commit();
			Intent intent = new Intent(this, EditAttachmentActivity.class);
			startActivity(intent);
			finish();
		}
		
		// If image is in use, show error message
		else mShowPictureInUseError = true;

	}
}

}



@SuppressLint("NewApi")
@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
{
if (mCamera != null)
{
	if (mPreviewRunning) mCamera.stopPreview();
	// Rebinds the preview to the new surface; an IOException is ignored and the preview is started
	// anyway.
	try { mCamera.setPreviewDisplay(holder); } catch (IOException e) {}
	mCamera.startPreview();
	mPreviewRunning = true;
}
}



@SuppressLint("NewApi")
@Override
public void surfaceCreated(SurfaceHolder holder)
{

// Open back-facing camera
if (mCamera == null)
{
	int cameraCount = Camera.getNumberOfCameras();
	CameraInfo cameraInfo = new CameraInfo();
	// Scans from the highest id down and stops at the first back-facing camera; e.g. with 0 back
	// and 1 front it tries 1, then selects 0. With no back camera, id 0 remains selected.
	for (int i = cameraCount - 1; i >= 0; --i)
	{
		mCameraId = i;
		Camera.getCameraInfo(mCameraId, cameraInfo);
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) break;
	}
	mCamera = Camera.open(mCameraId);
}

// Set camera display
setCameraDisplay(holder.getSurfaceFrame().right, holder.getSurfaceFrame().bottom);

}



@Override
public void surfaceDestroyed(SurfaceHolder holder)
{
if (mCamera != null)
{
	mCamera.stopPreview();
	mPreviewRunning = false;
	// Removed here and added again in onResume when the layout is rebuilt.
	mCameraHolder.removeCallback(this);
	mCamera.cancelAutoFocus();
	mCamera.release();
	mCamera = null;
}
}



public void onRotateButton(View v)
{

// Increase correction angle by 90 degrees
mCameraOrientationCorrection = (mCameraOrientationCorrection + 90) % 360;
mPreferenceEditor.putInt("CameraOrientationCorrection", mCameraOrientationCorrection);
mPreferenceEditor.commit();

// Adjust display orientation
if (mPreviewRunning)
	mCamera.stopPreview();
RelativeLayout layout = (RelativeLayout)findViewById(R.id.newAttachmentLayout);
// Uses the layout's size because the surface view may already be enlarged past the display.
setCameraDisplay(layout.getWidth(), layout.getHeight());
mCamera.startPreview();
mPreviewRunning = true;

}



public void onTakePictureButton(View v)
{
if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
{
	// Without storage permission it only asks for it, and this tap captures nothing.
	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
	return;
}
else
{
	// Buttons stay disabled during capture to block a second shot; they come back on focus failure
	// or save failure.
	v.setEnabled(false);
	findViewById(R.id.galleryButton).setEnabled(false);
	findViewById(R.id.rotateButton).setEnabled(false);
	String focusMode = mCamera.getParameters().getFocusMode();
	// Autofocus is run only in auto or macro mode; in other modes the picture is taken at once.
	if (focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)))
		mCamera.autoFocus(mAutoFocusCallback);
	else mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
}		
return;
}



public void onGalleryButton(View v)
{

Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
startActivityForResult(gallery, REQ_CODE_PICK_IMAGE);

}



private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback()
{
public void onShutter() {}
};



private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback()
{

public void onPictureTaken(byte[] data, Camera camera)
{

// Define reference for the file output stream
OutputStream fOut = null;
boolean success = false;
try
{

	// Define byte array output stream
	ByteArrayOutputStream bOut = null;

	// Rotate bitmap, if needed
	if (mCameraOrientation != 0)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		Matrix matrix = new Matrix();
		matrix.postRotate(mCameraOrientation);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bOut = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bOut);
	}

	// Create output stream
	Uri fileUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
	if (fileUri != null)
	{
		fOut = getContentResolver().openOutputStream(fileUri);
		if (fOut != null)
		{
			if (bOut == null) fOut.write(data);
			else fOut.write(bOut.toByteArray());
			fOut.flush();
			fOut.close();
		}
	
		// Store the new image reference
		mPreferenceEditor.putLong("ImageId", ContentUris.parseId(fileUri));
		mPreferenceEditor.putString("ImagePath", getPathFromUri(fileUri));
		mPreferenceEditor.commit();

	}

	// Stop preview
	if (mCamera != null)
	{
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCameraHolder.removeCallback(NewAttachmentActivity.this);
		mCamera.cancelAutoFocus();
		mCamera.release();
		mCamera = null;
	}

	// Go to edit attachment activity
	Intent intent = new Intent(NewAttachmentActivity.this, EditAttachmentActivity.class);
	startActivity(intent);
	finish();
	// Set only after navigation; any exception above skips it and leads to re-enabling the
	// buttons.
	success = true;

}
catch (FileNotFoundException e) {}
catch (IOException e) {}
finally
{
	// Closed on every path; a second close does nothing.
	if (fOut != null) try { fOut.close(); } catch (IOException e) {}
}

// In case of error enable buttons again
if (!success)
{
	findViewById(R.id.takePictureButton).setEnabled(true);
	findViewById(R.id.galleryButton).setEnabled(true);
	findViewById(R.id.rotateButton).setEnabled(true);
}

}

};



private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback()
{

public void onAutoFocus(boolean success, Camera camera)
{
// A failed focus captures nothing and re-enables the buttons so the user can retry.
if (success) mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
else
{
	findViewById(R.id.takePictureButton).setEnabled(true);
	findViewById(R.id.galleryButton).setEnabled(true);
	findViewById(R.id.rotateButton).setEnabled(true);
}
}

};



/**
 * Gives the path both for the duplicate check and for the stored "ImagePath".
 */
private String getPathFromUri(Uri uri)
{

// Select image DATA column from the content provider
String[] projection = { MediaStore.Images.Media.DATA };

// Query the Uri to get the real path
String imgPath;
// Reads the file path from the DATA column. If the query returns no cursor or no row, the Uri's own
// path is used.
Cursor cursor = managedQuery(uri, projection, null, null, null);
if (cursor != null && cursor.moveToFirst())
{
	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	imgPath = cursor.getString(column_index);
}
else imgPath = uri.getPath();

return imgPath;

}



@SuppressLint("NewApi")
private void setCameraDisplay(int displayWidth, int displayHeight)
{

// Get camera and display rotation
int rotation = 0;
WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
if (wm != null)
{
	Display display = wm.getDefaultDisplay();
	// Converts the display rotation constant to degrees.
	switch (display.getRotation())
	{
	case Surface.ROTATION_0:
		rotation = 0;
		break;
	case Surface.ROTATION_90:
		rotation = 90;
		break;
	case Surface.ROTATION_180:
		rotation = 180;
		break;
	case Surface.ROTATION_270:
		rotation = 270;
		break;
	}
}

// Adjust display orientation (NOTE: corrections are different for front and back-facing cameras!)
CameraInfo cameraInfo = new CameraInfo();
Camera.getCameraInfo(mCameraId, cameraInfo);
// Front cameras are mirrored, so the angle is negated; e.g. sensor 270 with rotation 0 gives 270,
// then (360 − 270) % 360 = 90. A back sensor at 90 with rotation 0 gives 90.
if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
{
	mCameraOrientation = (cameraInfo.orientation + rotation + mCameraOrientationCorrection) % 360;
	mCameraOrientation = (360 - mCameraOrientation) % 360;
}
else mCameraOrientation = (cameraInfo.orientation - rotation + mCameraOrientationCorrection + 360) % 360;

// Special processing for Android 6.0 and higher
if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
{
	// Overrides the result above and ignores the correction; e.g. sensor 90 with rotation 270
	// gives −180, then 360, then 180.
	mCameraOrientation = cameraInfo.orientation - rotation;
	if (mCameraOrientation < 0) mCameraOrientation = cameraInfo.orientation + rotation;
	if (mCameraOrientation >= 360) mCameraOrientation = 180;
}
mCamera.setDisplayOrientation(mCameraOrientation);

// Get parameters
Camera.Parameters parameters = mCamera.getParameters();
// The ratio is taken once from the default preview size (e.g. 640×480 → 1.333) and cached in
// preferences.
float cameraAspectRatio = mPreference.getFloat("CameraAspectRatio", 0.0f);
if (cameraAspectRatio == 0)
{
	cameraAspectRatio = (float)parameters.getPreviewSize().width / (float)parameters.getPreviewSize().height;
	mPreferenceEditor.putFloat("CameraAspectRatio", cameraAspectRatio);
	mPreferenceEditor.commit();
}

// Get the preview and picture sizes closest to the requested dimensions with the camera's aspect ratio
Camera.Size previewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), cameraAspectRatio, displayWidth, displayHeight);
// Picture size aims at about 1920 on the longer side.
Camera.Size pictureSize = getOptimalPreviewSize(parameters.getSupportedPictureSizes(), cameraAspectRatio, 1920, 1920);
if (previewSize != null) parameters.setPreviewSize(previewSize.width, previewSize.height);
if (pictureSize != null) parameters.setPictureSize(pictureSize.width, pictureSize.height);
mCamera.setParameters(parameters);

// Enlarge the view to cover the whole display
float displayAspectRatio = (float)displayWidth / (float)displayHeight;
int newWidth = -1;
int newHeight = -1;
if (previewSize != null)
{
	float pw = previewSize.width;
	float ph = previewSize.height;
	if ((mCameraOrientation % 180) == 0)
	{
		float previewAspectRatio = pw / ph;
		if (displayAspectRatio > previewAspectRatio)
			newWidth = (int)((float)displayHeight / ph * pw);
		else
			newHeight = (int)((float)displayWidth / pw * ph);
	}
	else
	{
		float previewAspectRatio = ph / pw;
		if (displayAspectRatio > previewAspectRatio)
			newWidth = (int)((float)displayHeight / pw * ph);
		else
			newHeight = (int)((float)displayWidth / ph * pw);
	}
	ViewGroup.LayoutParams layoutParams = mCameraView.getLayoutParams();
	if (newWidth >= 0) layoutParams.width = newWidth;
	if (newHeight >= 0) layoutParams.height = newHeight;
	mCameraView.setLayoutParams(layoutParams);
}

}



/**
 * Picks a size in three passes: nearest width within the aspect tolerance, then the widest size no
 * wider than the target, then the smallest area. Returns null only for a null or empty list.
 */
private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, float cameraAspectRatio, int w, int h)
{

// Declare variables
final double ASPECT_TOLERANCE = 0.5;
if (sizes == null || sizes.size() == 0) return null;
Camera.Size optimalSize = null;
double minDiff = Double.MAX_VALUE;

// Set preferred width and height 
int wpref = w;
int hpref = h;
// Swaps so the preferred width is the longer side, matching landscape camera sizes.
if (wpref < hpref)
{
	wpref = h;
	hpref = w;
}

// First pass: select the width closest to the preferred one within the aspect ratio tolerance
for (Camera.Size size : sizes)
{
	double ratio = (double)size.width / (double)size.height;
	// The tolerance is wide: 4:3 (1.333) against 16:9 (1.778) differs by 0.444 and still passes.
	if (Math.abs(ratio - cameraAspectRatio) > ASPECT_TOLERANCE) continue;
	int d = Math.abs(size.width - wpref);
	if (d < minDiff)
	{
		optimalSize = size;
		minDiff = d;
	}
}

// Second pass: ignore aspect ratio, select the max dimension within bounds
if (optimalSize == null)
{
	minDiff = Double.MAX_VALUE;
	for (Camera.Size size : sizes)
	{
		if (size.width <= wpref)
		{
			int d = Math.abs(size.width - wpref);
			if (d < minDiff)
			{
				optimalSize = size;
				minDiff = d;
			}
			else if (optimalSize != null && d == minDiff && size.height <= hpref && size.height > optimalSize.height)
			{
				optimalSize = size;
			}
		}
	}
}

// Third pass: no more constraints, take the smallest size
if (optimalSize == null)
{
	optimalSize = sizes.get(0);
	for (Camera.Size size : sizes)
		if (size.width * size.height < optimalSize.width * optimalSize.height)
			optimalSize = size;
}

// Return result
return optimalSize;

}

}
