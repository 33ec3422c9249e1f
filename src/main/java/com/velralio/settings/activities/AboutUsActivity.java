/*
 * Shows the about screen: sets the title, formats a fixed version string into the app_version
 * resource for the version line, and makes links in the centre and bottom texts clickable.
 */
package com.velralio.settings.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;

public class AboutUsActivity extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        setTitle(R.string.aboutMe);

        TextView tvVersion = (TextView) findViewById(R.id.tv_activity_about_us_version);
        String version = String.format(getResources().getString(R.string.app_version), "2.2.6");
        tvVersion.setText(version);

        // handle links
        TextView bottomText = (TextView) findViewById(R.id.tv_activity_about_us_bottom_text);
        TextView centerText = (TextView) findViewById(R.id.tv_activity_about_us_centre_text);
        // LinkMovementMethod makes taps on link spans in these texts open them; without it the
        // links show but do not respond.
        bottomText.setMovementMethod(LinkMovementMethod.getInstance());
        centerText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
