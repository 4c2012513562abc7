/*
 * Extends the base startup: after the superclass step it makes the sound/m4a folders under
 * <external storage>/<package name>, then copies fs.arc, common.arc and game.rdt with
 * copyFileOrDir.
 */
package com.ralrerio.Shatoetry;

import android.os.Environment;
import android.util.Log;

import com.raldetor.android.BaseStartupActivity;

import java.io.File;

public class StartupActivity extends BaseStartupActivity {

    //---------------------------------------------------------------------------------------------
    @Override
    protected void doGameStartup() {
        try {
            //---------------------------------
            // Superclass call
            super.doGameStartup();

            //---------------------------------
            // Create sound folders on external storage
            String publicDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separatorChar + getPackageName();
            // mkdir creates only one level, so sound must be made before m4a and the package
            // folder must already exist.
            publicDirPath += File.separatorChar + "sound";

            File curDir = new File(publicDirPath);

            // Create sound folder if it doesn't exist
            if (!curDir.exists()) {
                Log.i("copyAssets", "Making Directory: " + publicDirPath);
                curDir.mkdir();
            }

            publicDirPath += File.separatorChar + "m4a";

            File curDir2 = new File(publicDirPath);

            // Create m4a folder if it doesn't exist
            if (!curDir2.exists()) {
                Log.i("copyAssets", "Making Directory: " + publicDirPath);
                curDir2.mkdir();
            }
        } catch (Exception e) {
            // A failure in the superclass step or in folder creation is only logged, and the
            // copies below still run.
            Log.e("StartupActivity", e.getMessage());
        }

        // The copies are outside the try block, so an exception here is not caught.
        this.copyFileOrDir("fs.arc");
        this.copyFileOrDir("common.arc");
        this.copyFileOrDir("game.rdt");
    }

}
