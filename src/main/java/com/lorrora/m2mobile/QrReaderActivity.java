/*
 * Scans QR codes from the camera preview and trades a valid code for a ticket that is stored in
 * shared preferences before the activity finishes. onResume sets up the surface; surfaceCreated
 * and surfaceChanged open the back camera, size the view to the chosen preview size and start
 * preview, focus and frame decoding. Each frame is decoded until one yields a QR result. That
 * result is parsed into a QrItem and posted to the server named in it, behind a progress dialog.
 * messageHandled then saves the answer and finishes, shows an error, or resumes scanning. The
 * mDialogShown flag, shared by all of these, pauses decoding and autofocus while any dialog is up.
 */
package com.lorrora.m2mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Patterns;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class QrReaderActivity extends Activity implements SurfaceHolder.Callback, HttpMessageCallback 
{
    /**
     * Editor over the private M2Preferences file, created once in onCreate; onResume and
     * messageHandled write through it and commit.
     */
    private SharedPreferences.Editor mPreferenceEditor;
    private ProgressDialog mUpdateDialog = null;
    private HttpPostHandler mPostHandler = null;
    private HttpMessageHandler mMessageHandler = null;
    /**
     * Index of the open camera, set by the selection loops in surfaceCreated and surfaceChanged.
     */
    private int mCameraId = 0;
    /**
     * True while the progress or alert dialog is up. While it is true, frames are not decoded,
     * autofocus does not re-arm, and showAlertDialog shows nothing, so at most one alert appears.
     */
    private boolean mDialogShown = false;
    
    private SurfaceView mCameraView = null;
    private SurfaceHolder mCameraHolder = null;
    private Camera mCamera = null;
    
    /**
     * mPreviewRunning and mFocusing guard startFocus: autofocus is requested only while preview
     * runs and no request is pending.
     */
    private boolean mPreviewRunning = false;
    private boolean mFocusing = false;
    
    /**
     * One reader is reused for every preview frame.
     */
    private Reader mQrCodeReader = new QRCodeReader();
    /**
     * Contents of the last decoded code. It is reset before each parse, so a failed parse leaves
     * it null and getTicket does nothing.
     */
    private QrItem mQrItem = null;
    
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() 
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera) 
        {
            // Autofocus re-arms itself after each completion, but only while no dialog is shown;
            // closing the dialog starts it again.
            mFocusing = false;
            if (!mDialogShown) 
            {
                startFocus();
            }
        }
    };

    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() 
    {
        public void onPreviewFrame(byte[] data, Camera camera) 
        {
            if (!mDialogShown) 
            {
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                // Uses the whole frame, from its top left corner and unmirrored, as the luminance
                // image to search.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                Result result = null;
                
                // A frame without a readable code throws, so result stays null and the frame is
                // skipped.
                try 
                {
                    result = mQrCodeReader.decode(bitmap);
                } 
                catch (NotFoundException | ChecksumException | FormatException e) 
                {
                    // Nothing needs to be done here
                }

                if (result != null) 
                {
                    // Frame delivery stops as soon as a code is found, so no second code is
                    // decoded while this one is handled. Each later path restores the callback
                    // when scanning should resume.
                    mCamera.setPreviewCallback(null);
                    mQrItem = null;                    
                    String qrCode = result.getText();
                    boolean error = false;
                    
                    try
                    {
                        // QrItem throws IllegalArgumentException for content it rejects; that case
                        // shows the invalid-code alert instead of posting.
                        mQrItem = new QrItem(qrCode);
                    }
                            
                    catch(IllegalArgumentException e)
                    {
                        error = true;
                    }
                    
                    if(error)
                       showAlertDialog(getString(R.string.ERROR_MESSAGE_WS_INVALID_QRCODE));
                    
                    else
                       getTicket();
                }
                
                else
                   mCamera.setPreviewCallback(mPreviewCallback);
            }
        }
    };
    
    @SuppressLint("NewApi")
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
        // The camera is reopened on every surface change, so the previous instance is released
        // first. Releasing drops this callback, so it is added again to hear surfaceDestroyed.
        releaseCamera();
        mCameraHolder.addCallback(this);
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        
        // Walks the cameras from the highest index down and stops at the first back-facing one. If
        // there is none, the loop ends on camera 0 and cameraInfo describes that camera. Example:
        // with a front camera at 1 and a back camera at 0, index 1 is checked first, then 0 is
        // kept.
        for(int i = numberOfCameras - 1; i >= 0; --i)
        {
            mCameraId = i;        
            Camera.getCameraInfo(mCameraId, cameraInfo);
            
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                break;
        }
        
        mCamera = Camera.open(mCameraId);
        // The reopened camera gets the preview size that fits the surface, as in surfaceCreated.
        this.setCameraDisplay(width, height);
        
        // Above API 22, a sensor whose orientation is anything but 90 degrees gets its preview
        // turned by 180 degrees; surfaceCreated uses the same rule.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if(cameraInfo.orientation != 90)
                mCamera.setDisplayOrientation(180);
        }
        
        try 
        {
            mCamera.setPreviewDisplay(holder);
        }
        
        catch (IOException e) 
        {
            // If the surface can't take the preview, the method returns with the camera open but
            // preview stopped. mPreviewRunning then stays false, so startFocus does nothing and no
            // frames arrive.
            return;
        }
        
        mCamera.startPreview();
        
        mPreviewRunning = true;
        
        // Decoding starts only after preview is running, and startFocus needs mPreviewRunning to
        // be true already.
        mCamera.setPreviewCallback(mPreviewCallback);
        
        this.startFocus();
    }

    @SuppressLint("NewApi")
    public void surfaceCreated(SurfaceHolder holder) 
    {
        // Opens a camera only if none is open; surfaceChanged, which follows, releases and reopens
        // it anyway.
        if(mCamera == null)
        {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            
            for(int i = numberOfCameras - 1; i >= 0; --i)
            {
                mCameraId = i;        
                Camera.getCameraInfo(mCameraId, cameraInfo);
                
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    break;
            }
            
            mCamera = Camera.open(mCameraId);
            
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                if(cameraInfo.orientation != 90)    
                    mCamera.setDisplayOrientation(180);
            }
        }
        
        // The surface frame's right and bottom edges serve as the view's width and height.
        this.setCameraDisplay(holder.getSurfaceFrame().right, holder.getSurfaceFrame().bottom);
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // releaseCamera also stops preview and frame delivery, so nothing uses the camera once the
        // surface is gone.
        this.releaseCamera();
    }
    
    @SuppressLint("CommitPrefEdits")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        // Keeps the screen on while this window shows, so the display timeout doesn't cut off
        // scanning.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = this.getSharedPreferences("M2Preferences", MODE_PRIVATE);
        mPreferenceEditor = prefs.edit();        
    }
    
    @Override
    public void onResume() 
    {    
        // Each resume blanks any stored login data before scanning starts; commit writes it at
        // once.
        mPreferenceEditor.putString("LoginData", "");    
        mPreferenceEditor.commit();    
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The layout, and with it the surface, is rebuilt on each resume. The holder callback is
        // registered again so the camera opens once the new surface exists.
        this.setContentView(R.layout.activity_qr_reader);
        mCameraView = (SurfaceView) this.findViewById(R.id.cameraView);            
        mCameraHolder = mCameraView.getHolder();
        mCameraHolder.addCallback(this);
        // Push-buffer type is required for camera preview on old Android versions; newer ones set
        // it themselves.
        mCameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        super.onResume(); 
    }
    
    @Override
    public void onDestroy()
    {        
        // releaseCamera does nothing here if surfaceDestroyed has already released the camera.
        this.releaseCamera();
        super.onDestroy();        
    }
    
    /**
     * Picks a supported preview size with the current size's aspect ratio and the height nearest
     * the view, applies it, then changes one side of the view to match the video's ratio. Example:
     * view 1280x720 (1.78) and video 960x720 (1.33): the view is wider, so its width becomes
     * 720/720*960 = 960 and its height stays. A view of 800x800 instead keeps its width and gets
     * height 800/960*720 = 600.
     */
    @SuppressLint("NewApi")
    private void setCameraDisplay(int maxWidth, int maxHeight)
    {
        Camera.Parameters cameraParameters = mCamera.getParameters();
        float cameraAspectRatio = (float) cameraParameters.getPreviewSize().width / (float) cameraParameters.getPreviewSize().height;
        Camera.Size optimalPreviewSize = this.getOptimalPreviewSize(cameraParameters.getSupportedPreviewSizes(), cameraAspectRatio, maxWidth, maxHeight);
        cameraParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        mCamera.setParameters(cameraParameters);
        
        float maxVideoWidth  = optimalPreviewSize.width;
        float maxVideoHeight = optimalPreviewSize.height;

        float maxViewWidth  = maxWidth;
        float maxViewHeight = maxHeight;
        
        float viewAspectRatio = maxViewWidth/maxViewHeight;
        float videoAspectRatio = maxVideoWidth/maxVideoHeight;

        // -1 marks a side that keeps its layout value; only one of the two is ever changed.
        int newVideoWidth = -1;
        int newVideoHeight = -1;
        
        if(viewAspectRatio > videoAspectRatio) 
        {
            newVideoWidth = (int)((maxViewHeight / maxVideoHeight) * maxVideoWidth);
        } 
        else 
        {
            newVideoHeight = (int)((maxViewWidth / maxVideoWidth) * maxVideoHeight);     
        }
        
        ViewGroup.LayoutParams params = mCameraView.getLayoutParams();
        
        if (newVideoWidth >= 0) 
        {               
            params.width = newVideoWidth;        
        }

        if (newVideoHeight >= 0) 
        {   
            params.height = newVideoHeight;  
        }

        mCameraView.setLayoutParams(params);
    }
    
    /**
     * Keeps sizes whose width to height ratio is within 0.01 of targetRatio and returns the one
     * whose height is nearest the smaller of w and h; on equal distances the first one wins.
     * Returns null if sizes is null or none match. Example: target 1.333, w 1280, h 720: 640x480
     * is 240 away and 960x720 is 0 away, so 960x720 wins, while 1280x720 is skipped for its 1.78
     * ratio.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, float targetRatio, int w, int h)
    {
        if(sizes == null) 
            return null;

        Camera.Size optimalSize = null;
        
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        if(w < h)
            targetHeight = w;

        for(Camera.Size size : sizes) 
        {
            double ratio = (double) size.width / (double) size.height;
            
            if(Math.abs(ratio - targetRatio) > 0.01)
                continue;
            
            if(Math.abs(size.height - targetHeight) < minDiff) 
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        
        return optimalSize;
    }
    
    /**
     * Requests one autofocus pass, and only in auto or macro focus mode. In any other mode nothing
     * is requested and mFocusing stays false. The callback clears mFocusing and calls this again.
     */
    private void startFocus()
    {
        if(!mPreviewRunning || mFocusing)
           return;
        
        String currentFocusMode = mCamera.getParameters().getFocusMode();
        
        if(currentFocusMode != null) 
        {
            if(currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) 
            {
                mCamera.autoFocus(mAutoFocusCallback);
                mFocusing = true;
            }
        }
    }
    
    /**
     * Tears down in this order: pending autofocus, frame delivery, preview, surface callback, then
     * the camera itself. Once mCamera is null, a further call does nothing.
     */
    private void releaseCamera()
    {        
        if(mCamera != null)
        {    
           mCamera.cancelAutoFocus();
           mFocusing = false;           
           mCamera.setPreviewCallback(null);
           mCamera.stopPreview();
           mPreviewRunning = false;
           mCameraHolder.removeCallback(this);
           mCamera.release();
           mCamera = null;    
        }
    }
    
    /**
     * Posts the scanned item to the server it names. Returns early when there is no item or while
     * a request's progress dialog is up, so a code is never posted twice at once.
     */
    private void getTicket()
    {
        if(mQrItem == null)
           return;
        
        if(mUpdateDialog != null)
           return;
                
        JSONObject jsonParameter = new JSONObject();
     
        try
        {
            JsonHandler.addGetTicketWithGuidParameters(jsonParameter, mQrItem);
        } 
        
        catch (JSONException e) 
        {
            Common.showDialog(getString(R.string.DATA_ERROR_MESSAGE_UNKNOWN), this, false);
            this.dismissUpdateDialog();
            return;
        }
        
        // The host comes from the scanned code, so the assembled address is checked against the
        // web URL pattern, and an address that fails is reported as an invalid code.
        String urlString = "https://" + mQrItem.mServer + "/" + getString(R.string.URL_SERVICE_PART) + getString(R.string.GET_TICKET_WITH_GUID_METHOD);
        Matcher m = Patterns.WEB_URL.matcher(urlString);
        
        if(!m.matches())
        {
            this.showAlertDialog(getString(R.string.ERROR_MESSAGE_WS_INVALID_QRCODE));
        }
        
        else
        {
            this.showUpdateDialog();
            // New handlers are made for each request; onCancel uses mPostHandler to abort it.
            mPostHandler = new HttpPostHandler();
            mMessageHandler = new HttpMessageHandler(this, this, true);
            // The answer arrives in messageHandled.
            mPostHandler.doHttpPost(urlString, jsonParameter.toString(), mMessageHandler, HttpMessageHandler.eTicketMessageId);
        }
    }
    
    /**
     * Shows the cancellable progress dialog and sets mDialogShown, which keeps autofocus from
     * re-arming while the request runs.
     */
    private void showUpdateDialog()
    {
        if(mUpdateDialog != null)
           return;
        
        mUpdateDialog = new ProgressDialog(this);
        mUpdateDialog.setMessage(getString(R.string.UPDATE_DIALOG_MESSAGE));
        mUpdateDialog.setCancelable(true);
        mUpdateDialog.setIndeterminate(true);
        
        // Cancelling, by the back key or the Cancel button, aborts the post, drops the handlers
        // and the dialog, and resumes scanning.
        mUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {        
            @Override
            public void onCancel(DialogInterface dialog)
            {
            	// Acts only while a request is pending; the Cancel button reaches here through
            	// cancel().
            	if(mPostHandler != null)
                {
            	   mPostHandler.cancelHttpPost();
                   mPostHandler = null;
                   mMessageHandler = null;
                   mUpdateDialog = null;
                   // Scanning and autofocus resume.
                   mDialogShown = false;
                   mCamera.setPreviewCallback(mPreviewCallback);
                   startFocus();
                }
            }
        });
        
        mUpdateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() 
        { 
            @Override
            public void onClick(DialogInterface dialog, int which) 
            { 
               if(mUpdateDialog != null)
                  mUpdateDialog.cancel();
            }
        });
        
        mUpdateDialog.show();
        mDialogShown = true;
    }
    
    /**
     * Closes the progress dialog and restarts autofocus but leaves frame delivery off; callers
     * restore the preview callback themselves.
     */
    private void dismissUpdateDialog()
    {
        if(mUpdateDialog != null)
        {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
            mDialogShown = false;
            startFocus();
        }
    }
    
    @Override
    public void messageHandled(JSONObject message, int taskId)
    {
       // The dialog closes first for every answer; the branches below then choose between
       // finishing, an alert and resuming scanning.
       this.dismissUpdateDialog();
       
       if(message == null)
       {
          mCamera.setPreviewCallback(mPreviewCallback);
       }
       
       else
       {
          boolean finish = false;

          // A ticket counts only while a scanned item exists, because that item's customer and
          // server fill the saved settings.
          if(!message.isNull("Ticket") && mQrItem != null)
          {             
             try
             {
                mPreferenceEditor.putString("Ticket", message.getString("Ticket"));

                // The secured flag is only set to true here, never cleared.
                if(Common.isDeviceSecured((KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE)))
                   mPreferenceEditor.putBoolean(M2BlueSecured.M2BlueSecured, true);                    
                
                if(!message.isNull("Username"))
                   mPreferenceEditor.putString("UserId", message.getString("Username"));
                
                else
                   mPreferenceEditor.putString("UserId", "");                
                                  
                mPreferenceEditor.putString("CompanyId", mQrItem.mCustomer);
                String[] urls = getResources().getStringArray(R.array.server_urls);
                // The last entry of server_urls is a format string; the scanned server name is put
                // into it to build ServerUrl.
                int otherServerIndex = urls.length - 1;
                mPreferenceEditor.putString("ServerUrl", String.format(urls[otherServerIndex], mQrItem.mServer)); 
                mPreferenceEditor.putString("ServerName", mQrItem.mServer);
                mPreferenceEditor.putString("OtherServerName", mQrItem.mServer);                
                mPreferenceEditor.commit();                
                // If reading the JSON throws, finish stays false, so scanning resumes instead of
                // the activity ending.
                finish = true;
             } 
             
             catch (JSONException ie) { }
          }
          
          else if(!message.isNull("ErrorMessage"))
          {
             try
             {
                String errorMsg = message.getString("ErrorMessage");
                
                // The server's credentials error is shown as the invalid-code message.
                if(errorMsg.equals(getString(R.string.ERROR_MESSAGE_WS_CREDENTIALS)))
                   errorMsg = getString(R.string.ERROR_MESSAGE_WS_INVALID_QRCODE);
                
                this.showAlertDialog(errorMsg);
                // Returns without restoring frame delivery; closing the alert does that.
                return;
             } 
             
             catch (JSONException ie) { }
          }
          
          // A stored ticket ends the activity. Any other answer, including one with neither field,
          // resumes scanning.
          if(finish)
             finish();            
          else
             mCamera.setPreviewCallback(mPreviewCallback);
       }
    }
    
    /**
     * Shows one message dialog and pauses scanning; it does nothing while a dialog is already up.
     * Both the back key and OK lead to onCancel, which resumes decoding and autofocus.
     */
    private void showAlertDialog(String message)
    {
        if(mDialogShown)
           return;
        
        mCamera.setPreviewCallback(null);
        mDialogShown = true;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);         
        builder.setMessage(message);      
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {        
            @Override
            public void onCancel(DialogInterface dialog)
            {
               mDialogShown = false;
               mCamera.setPreviewCallback(mPreviewCallback);
               startFocus();
            }    
        });
        
        builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
