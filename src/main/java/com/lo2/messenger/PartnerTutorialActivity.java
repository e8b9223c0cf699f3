package com.lo2.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the partner tutorial layout; its "got it" button returns RESULT_OK and closes, which lets
 * the invite screen make its hidden layout visible again.
 */
public class PartnerTutorialActivity extends Activity {

    TextView gotItButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_tutorial_fragment);

        gotItButton = (TextView) findViewById(R.id.gotItButton);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller makes its layout visible again for any result, so RESULT_OK only
                // marks a normal dismissal.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

}
