/*
 * Robolectric tests that drive MainActivity through the launcher path and check its effects on
 * stream volumes, shared preferences, the notification, the vibrator, dialogs and started intents.
 * Each test launches through start(), acts on views or back presses, and reads results through the
 * small helpers, which query the same application-wide shadows the activity writes to. Several
 * tests call start() again to show that what one run stored is read by the next.
 */
package hundred.five.easyvolumebooster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the app as the launcher does: StartActivity, then the activity it opens. */
    private MainActivity start() {
        // setupActivity runs StartActivity up to resume, so its startActivity call is already
        // recorded as the next started intent when it is read below.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertTrue(start.isFinishing());
        // Building MainActivity from the recorded intent, not directly, keeps the launcher hop
        // under test; setup() runs create, start and resume, so start-up work such as the boost
        // and the tips popup is done on return.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private SharedPreferences settings() {
        // This is the same preferences file the app uses; Robolectric gives every test a fresh
        // application, so a test that needs a stored value writes it here before calling start().
        return RuntimeEnvironment.getApplication().getSharedPreferences("EasyVolumeBooster", Context.MODE_PRIVATE);
    }

    private int volume(MainActivity activity, int stream) {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(stream);
    }

    private Notification boostNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the boost notification by the id the app posts it under; null means it is not
        // showing.
        return shadowOf(nm).getNotification(710927);
    }

    private long vibrated(MainActivity activity) {
        // The shadow reports only the duration of the latest vibration, so tests check the last
        // action's length, not a total.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private SeekBar slider(MainActivity activity) {
        return activity.findViewById(R.id.volumeBar);
    }

    @Test
    public void startOpensMainScreenAtTheTopBoosted() {
        // With no stored settings the first start is boosted: the slider is at its top of 7, music
        // reads 15 and system and alarm read 7, the service is started and the boost notification
        // is posted.
        MainActivity activity = start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(((TextView) activity.findViewById(R.id.textView)).getTypeface());
        assertEquals(7, slider(activity).getMax());
        assertEquals(7, slider(activity).getProgress());
        assertEquals(15, volume(activity, AudioManager.STREAM_MUSIC));
        assertEquals(7, volume(activity, AudioManager.STREAM_SYSTEM));
        assertEquals(7, volume(activity, AudioManager.STREAM_ALARM));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VolumeBoosterService.class.getName(), service.getComponent().getClassName());
        assertNotNull(boostNotification());
    }

    @Test
    public void sliderSetsEnabledStreamsScalesSpeakersAndEndsBoost() {
        MainActivity activity = start();
        ImageView speakers = activity.findViewById(R.id.speakersView);

        // Progress 0 swaps in the disabled speakers image and shrinks it to the minimum scale of
        // 0.5.
        slider(activity).setProgress(0);
        assertEquals(R.drawable.speakers_disabled, shadowOf(speakers.getDrawable()).getCreatedFromResId());
        assertEquals(0.5f, speakers.getScaleX(), 0.001f);

        // At 3, music reads 6 while system and alarm read 3, so the value is scaled for music but
        // used as is for the other two; the speakers scale to 0.5 + 3 × 0.5 / 7 ≈ 0.714. A slider
        // move also stores the volume, clears the boosted flag and removes the notification.
        slider(activity).setProgress(3);
        assertEquals(6, volume(activity, AudioManager.STREAM_MUSIC));
        assertEquals(3, volume(activity, AudioManager.STREAM_SYSTEM));
        assertEquals(3, volume(activity, AudioManager.STREAM_ALARM));
        assertEquals(R.drawable.speakers, shadowOf(speakers.getDrawable()).getCreatedFromResId());
        assertEquals(0.5f + 3 * 0.5f / 7, speakers.getScaleY(), 0.001f);
        assertEquals(3, settings().getInt("volume", -1));
        assertFalse(settings().getBoolean("boosted", true));
        assertNull(boostNotification());
        // 20 ms is the buzz from the latest slider change.
        assertEquals(20, vibrated(activity));
    }

    @Test
    public void streamCheckboxesChooseStreamsAndSurviveRestart() {
        // A stored volume of 5 is read at start-up.
        settings().edit().putInt("volume", 5).commit();
        MainActivity activity = start();
        View ring = activity.findViewById(R.id.ringCheckBox);

        // The ring box is saved under stream_1, the value of AudioManager.STREAM_SYSTEM; once it
        // is unchecked, the system stream stays at 5 while the slider moves music to 6.
        ring.performClick();
        assertFalse(settings().getBoolean("stream_1", true));
        slider(activity).setProgress(3);
        assertEquals(5, volume(activity, AudioManager.STREAM_SYSTEM));
        assertEquals(6, volume(activity, AudioManager.STREAM_MUSIC));

        // Checking the box again brings the system stream to the slider's current 3 at once, with
        // no further slider move.
        ring.performClick();
        assertTrue(settings().getBoolean("stream_1", false));
        assertEquals(3, volume(activity, AudioManager.STREAM_SYSTEM));

        activity.findViewById(R.id.mediaCheckBox).performClick();
        activity.findViewById(R.id.alarmCheckBox).performClick();
        // 30 ms is the checkbox buzz, longer than the slider's 20.
        assertEquals(30, vibrated(activity));
        // The restarted activity restores each box from preferences; the earlier slider move
        // cleared the boosted flag, so with media unchecked music stays at the 6 set before.
        MainActivity restarted = start();
        assertFalse(((android.widget.CheckBox) restarted.findViewById(R.id.mediaCheckBox)).isChecked());
        assertTrue(((android.widget.CheckBox) restarted.findViewById(R.id.ringCheckBox)).isChecked());
        assertFalse(((android.widget.CheckBox) restarted.findViewById(R.id.alarmCheckBox)).isChecked());
        assertEquals(6, volume(restarted, AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speakersBoostEverythingToTheTopWithNotification() {
        MainActivity activity = start();
        // Lowering the slider first shows that the speaker tap lifts both the slider and the
        // streams back to the top.
        slider(activity).setProgress(2);

        activity.findViewById(R.id.speakersView).performClick();
        assertEquals(7, slider(activity).getProgress());
        assertEquals(15, volume(activity, AudioManager.STREAM_MUSIC));
        assertEquals(7, volume(activity, AudioManager.STREAM_ALARM));
        assertEquals("Volume boosted!\nUse slider to stop boost.", ShadowToast.getTextOfLatestToast());
        Notification n = boostNotification();
        assertEquals("Easy Volume Booster", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Booster enabled", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's tap intent targets StartActivity, the same entry point as the
        // launcher.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());

        // Clearing started services and notifications before restarting shows that the next start
        // re-creates both from the stored boosted flag.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        start();
        assertTrue(settings().getBoolean("boosted", false));
        assertNotNull(boostNotification());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void tipsPopupShowsUntilStoppedAndNotWithHeadset() {
        // Without the stop flag every start opens the tips popup; Got it only closes it, so the
        // second start shows it again.
        start();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        TextView tip = popup.findViewById(R.id.textView1);
        assertTrue(tip.getText().toString().startsWith("For maximum results"));
        popup.findViewById(R.id.gotItButton).performClick();
        assertFalse(popup.isShowing());

        start();
        popup = ShadowDialog.getLatestDialog();
        // Stop it closes the popup and stores showPopupDialog as false; the third start opens no
        // dialog, so the latest dialog is still this one.
        popup.findViewById(R.id.stopItButton).performClick();
        assertFalse(popup.isShowing());
        assertFalse(settings().getBoolean("showPopupDialog", true));
        start();
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noTipsPopupWithWiredHeadset() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A wired headset keeps the tips popup from opening even with nothing stored.
        audio.setWiredHeadsetOn(true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backShowsRatePromptAndRatingLetsTheAppLeave() {
        // Turning the tips off first ensures the latest dialog is the rate prompt, not the tips
        // popup.
        settings().edit().putBoolean("showPopupDialog", false).commit();
        MainActivity activity = start();
        // Back shows the rate dialog instead of finishing; the rater counts one launch in its own
        // apprater preferences and hides its other-app button.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).getLong("launch_count", 0));
        assertEquals(View.GONE, rate.findViewById(R.id.another_cool_app_btn).getVisibility());

        rate.findViewById(R.id.i_love_it).performClick();
        assertFalse(rate.isShowing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=hundred.five.easyvolumebooster", market.getDataString());

        MainActivity next = start();
        next.onBackPressed();
        assertTrue(next.isFinishing());
    }

    @Test
    public void maybeLaterOnlyClosesSoTheNextStartPromptsAgain() {
        settings().edit().putBoolean("showPopupDialog", false).commit();
        MainActivity activity = start();
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        // Maybe later closes the dialog without opening anything, and a second back in the same
        // activity then finishes it.
        rate.findViewById(R.id.maybe_later).performClick();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity next = start();
        next.onBackPressed();
        assertFalse(next.isFinishing());
        assertNotSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerVibratesAndHandsOnToAds() {
        MainActivity activity = start();
        // The banner is taken as the last child of the slider's parent layout.
        ViewGroup screen = (ViewGroup) slider(activity).getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertEquals(30, vibrated(activity));
        // The stub ad library only logs its calls, so an HfAds log entry shows the click reached
        // showGPDirect.
        assertTrue(ShadowLog.getLogsForTag("HfAds").stream().anyMatch(l -> l.msg.equals("showGPDirect")));
    }
}
