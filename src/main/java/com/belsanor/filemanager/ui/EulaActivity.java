package com.belsanor.filemanager.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.util.EulaHelper;

/**
 * EULA activity
 */
public class EulaActivity extends Activity {

    /**
     * Activity method is executed when activity is starting
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        TextView eulaText = (TextView) findViewById(R.id.eula_text);
        // The EULA text is HTML; Html.fromHtml turns its tags into styled text instead of showing
        // them literally.
        eulaText.setText(Html.fromHtml(EulaHelper.readEula(this)));
    }

    /**
     * Activity method is executed when the view is attached to the window
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

}
