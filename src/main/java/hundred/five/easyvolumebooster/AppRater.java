/*
 * Decides when to show a rating prompt and shows it. Its launch counter, last prompt time and
 * opt-out flag are kept in the private "apprater" preferences. doRate counts each call and, once
 * the launch and day thresholds are met, opens the dialog, records the time and returns false.
 * After that, the same instance returns true at once. Every instance does the same once the rate
 * button has stored "dontshowagain".
 */
package hundred.five.easyvolumebooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater {

    private final static int LAUNCHES_UNTIL_PROMPT = 0;
    private final static int DAYS_UNTIL_PROMPT = 0;
    /**
     * Per-instance gate, cleared once the dialog has been shown. A new AppRater can therefore
     * prompt again unless the opt-out is stored.
     */
    private Boolean showDialog = true;
    private Context context;
    private SharedPreferences prefs;

    public AppRater(Context ctx) {
        this.context = ctx;
        prefs = ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /**
     * With both thresholds at zero, the first call on an instance raises launch_count to 1 and
     * fails the 0 > 1 check. It passes both threshold tests because the stored time is 0 or
     * earlier than now, shows the dialog and returns false. The next call returns true before
     * counting.
     */
    public Boolean doRate() {

        if (!showDialog || prefs.getBoolean("dontshowagain", false)) { return true; }
        
        final Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        
        // Commit changes
        editor.commit();

        if (LAUNCHES_UNTIL_PROMPT > launch_count)   { return false; }

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // Wait at least n days before opening
        if ((launch_count >= LAUNCHES_UNTIL_PROMPT) && (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L))) {
            showRateDialog(editor);
            // This key is overwritten on every prompt, so the day wait counts from the last
            // prompt, not the first launch.
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
            editor.commit();
            showDialog = false;
            return false;
        }
        
        return true;
    }

    public void showRateDialog(Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);
        
        Button btnRate = (Button)dialog.findViewById(R.id.i_love_it);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page through a market: URI built from the running package name.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName())));
                Editor editor1 = prefs.edit();
                // The stored opt-out makes every later doRate call, in any instance, return true
                // before counting.
                editor1.putBoolean("dontshowagain", true);
                editor1.commit();
                dialog.dismiss();
            }
        });
        
        Button btnMaybe = (Button) dialog.findViewById(R.id.maybe_later);
        btnMaybe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        Button btnApp = (Button) dialog.findViewById(R.id.another_cool_app_btn);
        btnApp.setVisibility(View.GONE);
        dialog.show();
    }

}
