/*
 * Hosts a CameraFragment in a window without a title bar.
 */
package com.velralio.camera;

import android.os.Bundle;
import android.view.Window;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;

public class CameraActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView, because
        // it cannot be changed once the content is set up.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attach_media);

        CameraFragment cameraFragment = new CameraFragment();

        // The flag is set before the transaction is committed, so the fragment sees it when it is
        // created.
        if (getIntent() != null && getIntent().getBooleanExtra("from.chat", false)) {
            cameraFragment.fromChat = true;
        } else {
            cameraFragment.fromExternal = true;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_container, cameraFragment)
                .commit();
    }

}
