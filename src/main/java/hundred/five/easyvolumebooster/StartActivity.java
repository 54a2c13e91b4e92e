/*
 * Forwards each launch to MainActivity and closes itself.
 */
package hundred.five.easyvolumebooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity, also opened from the ongoing notification: it opens MainActivity.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps it off the back stack, so back from MainActivity skips it.
        finish();
    }
}
