/*
 * Hosts a native game on Android and joins its native library to platform services: the static
 * block loads the native libraries, onCreate builds the purchase, video, email, sharing and social
 * helpers, and onStart and onStop open and close the purchase manager. Results of every activity
 * launched here come back through onActivityResult, which sends each request code to a native call
 * or a helper, and passes codes it does not match to the social fragment. The static entry points
 * reach the live instance through BaseManager.theGlobalManagers.mainActivity. A selected word or a
 * purchase that arrives while the activity is paused is held in a field and replayed on the next
 * resume.
 */
package com.ralrerio.Shatoetry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.raldetor.android.BaseActivity;
import com.raldetor.android.BaseManager;
import com.raldetor.android.JavaSound;
import com.raldetor.android.ShakeEventListener;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShatoetryActivity extends BaseActivity {

    /**
     * Runs once when the class is loaded, before any instance exists or any native method below
     * can be called. A missing library makes loadLibrary throw UnsatisfiedLinkError, and class
     * loading then fails.
     */
    static
    {
        System.loadLibrary("avcore");
        System.loadLibrary("avformat");
        System.loadLibrary("avcodec");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        System.loadLibrary("avutil");
        System.loadLibrary("swscale");
        // Loaded last, after the av* and swscale libraries; the native methods declared in this
        // class are resolved against the libraries loaded here.
        System.loadLibrary("shatoetry");
    }

    /**
     * Sentinel for m_pendingWordID meaning no word is waiting; onResume resets the field to it
     * after replaying a word.
     */
    public final static int INVALID_WORD_ID             = -1;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * differ from each other and from STARTUP_ACTIVITY_RESULT and the YoutubeManager codes,
     * because the first matching branch there wins.
     */
    public final static int FIND_WORD_ACTIVITY_RESULT   = 4444;
    public final static int IAP_PURCHASE_RESULT         = 6666;
    public final static int VIEW_URL_ACTIVITY_RESULT    = 7777;
    public final static int YOUTUBE_SUBMISSION_RESULT   = 8888;
    public final static int EMAIL_VIDEO_ACTIVITY_RESULT = 5555;
    public final static int PICK_IMAGE_RESULT           = 9999;
    public final static int NEW_IMAGE_RESULT            = 9998;

    public static Boolean inBackground = true;
    /**
     * Static and recomputed in every onCreate; when false, the YouTube manager is not built and
     * the YouTube result branches are skipped.
     */
    public static Boolean enableSharing = true;

    /**
     * Static so the static wrappers such as purchaseProduct can reach it; it is replaced by a new
     * instance on every onCreate and stays null until the first one.
     */
    private static IAPManager m_IAPManager = null;

    private VideoRecorder       mVideoRecorder      = null;
    private YoutubeManager      m_youtubeManager    = null;
    private EmailManager        mEmailManager       = null;

    private boolean m_DLCEnabled;
    private boolean m_retrievedDLCStatus;

    private boolean m_callingStartupFromDLC;

    /**
     * Written by setPendingWordID and used only in onResume, after a pause, so the native side
     * gets the word once the activity is back in front.
     */
    private int  m_pendingWordID = INVALID_WORD_ID;
    /**
     * Same deferral as m_pendingWordID, for handlePendingIAP.
     */
    private boolean m_pendingIAP = false;

    //--------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the value is already set for anything the base class
        // does during its own onCreate.
        JavaSound.INIT_STREAM_FILE = JavaSound.AUDIOFILE_PREFIX + "ui_clearwords.wav";
        super.onCreate(savedInstanceState);

        Log.d("ShatoetryActivity", "onCreate");

        m_DLCEnabled = true;
        m_retrievedDLCStatus = false;

        m_callingStartupFromDLC = false;

        // Sharing is turned on only for API level 11 (Honeycomb) and above; on older devices
        // enableSharing is false, m_youtubeManager stays null and the YouTube result codes fall
        // through to the last branch of onActivityResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            enableSharing = true;
        }
        else
        {
            enableSharing = false;
        }

        PreferenceManager.getDefaultSharedPreferences(this);

        // A new manager on each create replaces the static one; the onStart and onStop pairing
        // below then works on this instance.
        m_IAPManager = new IAPManager();
        mShakeListener = new ShakeEventListener();
        mVideoRecorder = new VideoRecorder();
        // A native call; it is safe to make here because the static block has already loaded the
        // libraries.
        setSharingEnabled(enableSharing);

        mEmailManager = new EmailManager();

        // A recreated activity gets its fragment back from the fragment manager
        FacebookFragment facebookFragment = (FacebookFragment) getSupportFragmentManager().findFragmentByTag("FacebookFragment");
        // On a fresh start no fragment has the tag, so one is added under "FacebookFragment";
        // after a recreate the lookup returns the retained one and no duplicate is added. Storing
        // it in the global managers lets PostURLToFacebook and onActivityResult reach it.
        if (facebookFragment == null)
        {
            facebookFragment = new FacebookFragment();
            getSupportFragmentManager().beginTransaction().add(facebookFragment, "FacebookFragment").commit();
        }
        ((GameGlobalManagers)BaseManager.theGlobalManagers).facebookFragment = facebookFragment;

        if (enableSharing)
        {
            m_youtubeManager = new YoutubeManager(this);
        }
        else
        {
            m_youtubeManager = null;
        }

        TestFlight.takeOff(this.getApplication(), "YOUR_TESTFLIGHT_APP_TOKEN");

        // A startService call on a service that is already running does not run its onCreate
        // again, so GCM registration happens once for each creation of the service, not once for
        // each creation of the activity.
        startService(new Intent(this, ShatoetryNotificationService.class));
        Log.d("ShatoetryActivity", "Starting Notification Service!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    //--------------------------------------------------------------------------------------
    @Override
    protected String getGameActivityName() { return "com/ralrerio/Shatoetry/ShatoetryActivity"; }

    //--------------------------------------------------------------------------------------
    @Override
    protected Class<?> getStartupClassType() {
        return StartupActivity.class;
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void initializeGlobalManagers(){
        // The global managers become a GameGlobalManagers, which the casts to GameGlobalManagers
        // in this class depend on when they read facebookFragment.
        BaseManager.theGlobalManagers = new GameGlobalManagers();
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        Log.d("ShatoetryActivity", "onStart");

        // Started in onStart and shut down in onStop, so the purchase manager is active only while
        // the activity is visible.
        m_IAPManager.start(this);

        PreferenceManager.getDefaultSharedPreferences(this);

        super.onStart();
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        Log.d("ShatoetryActivity", "onStop");

        m_IAPManager.shutdown();
        super.onStop();
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        Log.d("ShatoetryActivity", "onResume");

        // m_initialized and m_paused come from the base class; pending actions are replayed only
        // when returning from a pause. Each one is cleared right after it is handed to native
        // code, so it fires only once.
        if ( m_initialized ) {
            if ( m_paused )
            {
              if ( m_pendingWordID != INVALID_WORD_ID ) {
                  handleSelectedWord( m_pendingWordID );
                  m_pendingWordID = INVALID_WORD_ID;
              }

              if ( m_pendingIAP ) {
                  handlePendingIAP();
                  m_pendingIAP = false;
              }
            }

          // Runs on every resume once the activity is initialized, whether or not it was paused.
          m_IAPManager.updateProductList();
        }

        super.onResume();
    }

    //--------------------------------------------------------------------------------------
    private static native void    handleSelectedWord( int wordID );
    private static native void    handleURLIntentComplete();

    //--------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The startup result goes to the base class. Other codes are handled here, and any code
        // that no branch matches goes to the social fragment at the end.
        if ( requestCode == STARTUP_ACTIVITY_RESULT ) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if ( requestCode == EMAIL_VIDEO_ACTIVITY_RESULT ) {
            Log.d("ShatoetryActivity", "Email message completed. Result Code: " + resultCode);
        }
        else if ( requestCode == IAP_PURCHASE_RESULT ) {
          // On success the purchase JSON is read from the INAPP_PURCHASE_DATA extra and its
          // productId is installed; for example, {"productId":"ringtone"} leads to
          // installProduct("ringtone"). A JSONException returns quietly with no dialog.
          if ( resultCode == RESULT_OK ) {
              try {
                  String purchaseString = data.getStringExtra("INAPP_PURCHASE_DATA");

                  JSONObject  productDataObj = new JSONObject( purchaseString );
                  String      productId = productDataObj.getString("productId");

                  m_IAPManager.installProduct(productId);
              }
              catch ( JSONException s ) {
                  return;
              }
          }
          else {
              // Any result other than RESULT_OK, a user cancel included, shows this error dialog
              // with a single dismiss button.
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage("Error: Failed to complete purchase.")
                     .setCancelable(false)
                     .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.dismiss();
                         }   });

              AlertDialog alert = builder.create();
              alert.show();
          }
        }
        else if ( requestCode == VIEW_URL_ACTIVITY_RESULT ) {
          Log.d("ShatoetryActivity", "View URL activity complete");
          // Native code is told the browser has returned whatever resultCode is, because viewing a
          // URL gives no meaningful result.
          handleURLIntentComplete();
        }
        else if ( requestCode == YOUTUBE_SUBMISSION_RESULT && enableSharing ) {
            Log.d("ShatoetryActivity", "Youtube Submission activity complete");
            if ( resultCode == Activity.RESULT_OK ) {
                String filePath     = data.getStringExtra("FilePath");
                String videoTitle   = data.getStringExtra("VideoTitle");
                String videoDesc    = data.getStringExtra("VideoDesc");
                String videoTags    = data.getStringExtra("VideoTags");
                // The extras come from the submission screen opened by startYoutubeSubmission;
                // videoPrivate is false when the extra is absent.
                boolean videoPrivate= data.getBooleanExtra("VideoPrivate",false);

                Log.d("ShatoetryActivity", "Video path: " + filePath);
                Log.d("ShatoetryActivity", "Video title: " + videoTitle);
                Log.d("ShatoetryActivity", "Video desc: " + videoDesc);
                Log.d("ShatoetryActivity", "Video tags: " + videoTags);
                Log.d("ShatoetryActivity", "Video private: " + videoPrivate);

                m_youtubeManager.uploadFile(filePath, videoTitle, videoDesc, videoTags, videoPrivate);
            }
        }
        else if ( requestCode == YoutubeManager.ACCOUNT_SELECT_RESULT && enableSharing ) {
          m_youtubeManager.accountSelectResult(resultCode, data);
        }
        else if ( requestCode == YoutubeManager.SIGN_IN_RESULT && enableSharing ) {
          m_youtubeManager.signIn();
        }
        else if ( requestCode == PICK_IMAGE_RESULT ) {
            Log.d("ShatoetryActivity", "Pick image complete!");
            if ( resultCode == Activity.RESULT_OK ) {
                Uri selectedImage = data.getData();
                // The DATA column of the chosen image's row gives its file path. If there is no
                // row or no such column, filePath is null and that null is passed on to
                // handleUserImageSelection.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                boolean hasRow      = cursor.moveToFirst();

                int columnIndex     = cursor.getColumnIndex(filePathColumn[0]);
                String filePath     = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                cursor.close();

                UserImageManager.handleUserImageSelection(filePath);
                UserImageManager.displayUserImageAsBG();

                // 0 hides the normal background once the user image is shown; the cancel branch
                // passes 1 to bring it back.
                setNormalBGVisible(0);
            }
            else {
                setNormalBGVisible(1);
            }
        }
        else if ( requestCode == NEW_IMAGE_RESULT ) {
            Log.d("ShatoetryActivity", "New image complete!");
            if ( resultCode == Activity.RESULT_OK ) {
                // The path was recorded when takeNewPhoto created the file, and the camera wrote
                // the picture there through EXTRA_OUTPUT.
                String  userPhotoPath = UserImageManager.getPendingUserPhotoPath();

                Log.d("ShatoetryActivity", "Pending user photo path: " + userPhotoPath);

                addFileToGallery(userPhotoPath);

                UserImageManager.handleUserImageSelection(userPhotoPath);
                UserImageManager.displayUserImageAsBG();

                setNormalBGVisible(0);
            }
            else {
                // After a cancel the pending path is cleared below just as it is after a success,
                // so a later photo starts fresh.
                setNormalBGVisible(1);
            }

            // Clear pending image in user image manager
            UserImageManager.clearPendingUserPhotoPath();
        }
        else if ( ((GameGlobalManagers)BaseManager.theGlobalManagers).facebookFragment != null ){
            ((GameGlobalManagers)BaseManager.theGlobalManagers).facebookFragment.onActivityResult(
                    requestCode, resultCode, data);
        }
    }

    //--------------------------------------------------------------------------------------
    private Dialog createDialog(int titleId, int messageId) {
        // Builds a warning dialog in which OK dismisses it (null listener) and the learn-more
        // button opens the help URL from resources in a viewer activity.
        final Uri helpUri = Uri.parse(getString(R.string.help_url));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                                startActivity(intent);
                            }
                        });
        return builder.create();
    }

    //--------------------------------------------------------------------------------------
	static public void restorePurchases()
    {
            // Static wrappers such as this one use the static manager and so depend on onCreate
            // having run at least once.
            m_IAPManager.restorePurchases();
    }

    //--------------------------------------------------------------------------------------
    static public void purchaseProduct(String sku )
    {
      m_IAPManager.purchaseProduct(sku);
    }

    //--------------------------------------------------------------------------------------
    static public void registerArcData() {
        m_IAPManager.registerArcData();
    }

    //--------------------------------------------------------------------------------------
    public void setPendingWordID( int wordID ) {
        // The word is held until the next resume that follows a pause, where onResume gives it to
        // handleSelectedWord.
        m_pendingWordID = wordID;
    }

    //--------------------------------------------------------------------------------------
    public void setPendingIAP() {
      m_pendingIAP = true;
    }

    //--------------------------------------------------------------------------------------
    static public void updateProductList() {
      m_IAPManager.updateProductList();
    }

    //--------------------------------------------------------------------------------------
    static public int isRingtoneIAPInstalled() {
      // Maps a boolean to an int: 1 if encrypted install data for the "ringtone" product exists, 0
      // if not.
      return m_IAPManager.doesEncryptedInstallDataExist("ringtone") ? 1 : 0;
    }

    //--------------------------------------------------------------------------------------
    static public native void setWorkpackEnabled(String workpackName);
    static public native void setSharingEnabled(boolean enabled);
    static public native void setIAPFeatureEnabled(String invUUID);
    static public native void setNormalBGVisible(int visible);
    static public native void registerArcFile(String filePath);

    //--------------------------------------------------------------------------------------
    static private native void initVideoManagerHelper(String dirPath, String outPath);
    static public native void handleSelectedImageBufferInt(int[] bufferIn);
    static private native void handlePendingIAP();

    //--------------------------------------------------------------------------------------
    public void createVideoAsync() {
        // The helper methods below do nothing when their manager is null instead of throwing.
        if ( mVideoRecorder != null ) {
            mVideoRecorder.createVideoAsync();
        }
    }

    //--------------------------------------------------------------------------------------
    public void createRingtoneAsync() {
        if ( mVideoRecorder != null ) {
            mVideoRecorder.createRingtoneAsync();
        }
    }

    //--------------------------------------------------------------------------------------
    public void copySoundToCard( String filename ) {
        if ( mVideoRecorder != null ) {
            mVideoRecorder.copySoundToCard(filename);
        }
    }

    //--------------------------------------------------------------------------------------
    public void removeSoundFromCard( String filename ) {
        if ( mVideoRecorder != null ) {
        	mVideoRecorder.removeSoundFromCard(filename);
        }
    }

    //--------------------------------------------------------------------------------------
    public void sendFileViaEmail( String filename, String subject, String body ) {
        if ( mEmailManager != null ) {
            mEmailManager.sendFile(filename, subject, body);
        }
    }

    //--------------------------------------------------------------------------------------
    public void sendVideoViaEmail( String subject, String body ) {
        if ( mEmailManager != null ) {
            mEmailManager.sendVideo(subject, body);
        }
    }

    //--------------------------------------------------------------------------------------
    static public int openURL(String rawUrl) {
        // Returns 1 once the viewer activity has been started and 0 if anything throws, for
        // example when no activity can handle ACTION_VIEW for the URI. Its completion later comes
        // back as VIEW_URL_ACTIVITY_RESULT.
        Uri finalUri = Uri.parse(rawUrl);

        boolean bSuccess = false;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, finalUri);

            Log.d("ShatoetryActivity", "Open url, rawUrl: " + rawUrl + " final uri: " + finalUri.toString());

            BaseManager.theGlobalManagers.mainActivity.startActivityForResult(i, VIEW_URL_ACTIVITY_RESULT);

            bSuccess = true;
        }
        catch (Exception e) {
        }

        return bSuccess ? 1 : 0;
    }

    //--------------------------------------------------------------------------------------
    static public void startWordSearch(ArrayList<String> wordList, ArrayList<Integer> wordIDList ) {
        // The two lists are sent as separate extras, so their order must match: the word at index
        // i goes with the ID at index i.
        Intent myIntent = new Intent(BaseManager.theGlobalManagers.mainActivity, FindWordActivity.class);
        myIntent.putStringArrayListExtra("WordList", wordList);
        myIntent.putIntegerArrayListExtra("WordIDList", wordIDList);

        BaseManager.theGlobalManagers.mainActivity.startActivityForResult(myIntent, FIND_WORD_ACTIVITY_RESULT);
    }

    //--------------------------------------------------------------------------------------
    static public void startYoutubeSubmission(String filePath) {

        // The submission screen returns the file path, title, description, tags and privacy flag
        // that the YOUTUBE_SUBMISSION_RESULT branch reads.
        Intent myIntent = new Intent(BaseManager.theGlobalManagers.mainActivity, YoutubeSubmissionActivity.class);
        myIntent.putExtra("FilePath", filePath);

        BaseManager.theGlobalManagers.mainActivity.startActivityForResult(myIntent, YOUTUBE_SUBMISSION_RESULT);
    }

    //--------------------------------------------------------------------------------------
    static public void takeNewPhoto(int targetImageWidth, int targetImageHeight) throws IOException {

        Log.d("ShatoetryActivity", "takeNewPhoto");

        // The target size is stored before the camera launches so it is ready when
        // NEW_IMAGE_RESULT is handled. If createNewUserPicture throws IOException, the exception
        // propagates and no camera is started.
        UserImageManager.setTargetImageDimensions(targetImageWidth, targetImageHeight);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(UserImageManager.createNewUserPicture()));

        BaseManager.theGlobalManagers.mainActivity.startActivityForResult(takePictureIntent, NEW_IMAGE_RESULT);
    }

    //--------------------------------------------------------------------------------------
    static public void useExistingPhoto(int targetImageWidth, int targetImageHeight) {
        Log.d("ShatoetryActivity", "useExistingPhoto");

        UserImageManager.setTargetImageDimensions(targetImageWidth, targetImageHeight);

        // Opens the system image picker for any image type; the chosen item comes back as
        // PICK_IMAGE_RESULT with a content URI in getData.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        BaseManager.theGlobalManagers.mainActivity.startActivityForResult(photoPickerIntent, PICK_IMAGE_RESULT);
    }

    //--------------------------------------------------------------------------------------
    static public int doesProcessedUserImageExist() {
        return UserImageManager.doesProcessedUserImageExist() ? 1 : 0;
    }

    //--------------------------------------------------------------------------------------
    static public void displayUserImageAsBG() {
        // Posting to the main looper runs the UI work on the main thread whatever thread calls
        // this; the call returns before the work is done.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                UserImageManager.displayUserImageAsBG();
            }
        });
    }

    //--------------------------------------------------------------------------------------
    static public void deleteUserImage() {
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                UserImageManager.deleteUserImage();
            }
        });
    }

    //--------------------------------------------------------------------------------------
    static public void getUserImagePixels() {
        // Unlike its neighbours, this call runs on the calling thread and is not posted.
        UserImageManager.getUserImagePixels();
    }

    //--------------------------------------------------------------------------------------
    static public void setUserImageAlpha(final float newAlpha) {
        // newAlpha is final so the posted Runnable can capture it.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                UserImageManager.setUserImageAlpha(newAlpha);
            }
        });
    }

    //--------------------------------------------------------------------------------------
    static public void registerAndUseRingtone(String filePath) {
        Log.d("ShatoetryActivity", "registerAndUseRingtone: " + filePath);

        File filePtr = new File(filePath);

        ContentValues values = new ContentValues();
        // The row points at the file's absolute path and marks the file as a ringtone only, not as
        // notification, alarm or music audio.
        values.put(MediaStore.MediaColumns.DATA, filePtr.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "My Shatism");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        /* Insert it into the database */
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePtr.getAbsolutePath());

        // getContentUriForPath picks the media table that matches the file's location. The
        // inserted row's URI then becomes the device's default ringtone.
        Uri newUri = BaseManager.theGlobalManagers.mainActivity.getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(BaseManager.theGlobalManagers.mainActivity,
                RingtoneManager.TYPE_RINGTONE, newUri);
    }

    //--------------------------------------------------------------------------------------
    static public void initVideoManager() {

        // The public path is the external storage root plus the package name, the same base under
        // which StartupActivity creates sound/m4a.
        String privateDirPath   = BaseManager.theGlobalManagers.context.getFilesDir().getAbsolutePath();

        String publicDirPath      = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar +
                BaseManager.theGlobalManagers.context.getPackageName();

        initVideoManagerHelper(privateDirPath, publicDirPath);
    }

    //--------------------------------------------------------------------------------------
    static public void CopySoundToCard(String filename) {
        ((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).copySoundToCard(filename);
    }

    //--------------------------------------------------------------------------------------
    static public void RemoveSoundFromCard(String filename) {
        ((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).removeSoundFromCard(filename);
    }

    //--------------------------------------------------------------------------------------
    static public void SendFileViaEmail(String filename, String subject, String body) {
        // Any name containing "Shatoetry.mp4" goes to sendVideo, which takes no file name; for
        // example "/x/Shatoetry.mp4" is sent as the video, and any other name is sent as a plain
        // file.
        if ( filename.contains("Shatoetry.mp4") ){
            ((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).sendVideoViaEmail(subject, body);
        }
        else {
            ((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).sendFileViaEmail(filename, subject, body);
        }
    }

    //--------------------------------------------------------------------------------------
    static public void PostURLToFacebook(String url, String message) {
        ((GameGlobalManagers)BaseManager.theGlobalManagers).facebookFragment.publishURLToFeed(url, message);
    }

    //--------------------------------------------------------------------------------------
    static public void StartCreatingVideo() {
        ((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).createVideoAsync();
    }

    //--------------------------------------------------------------------------------------
    static public void StartCreatingRingtone() {
        ((ShatoetryActivity)BaseManager.theGlobalManagers.mainActivity).createRingtoneAsync();
    }

    //--------------------------------------------------------------------------------------
    static public void testflightCheckpoint(String text) {
        // Records a named checkpoint with the testing library and echoes it to the log.
        TestFlight.passCheckpoint(text);
        Log.d("ShatoetryActivity", "Checkpoint: " + text );
    }
}
