/*
 * Drives a one-screen volume control: one slider level is scaled into the music, system and alarm
 * streams that the checkboxes enable. The stream choices, the level and a boosted flag are kept in
 * the "EasyVolumeBooster" preferences. onCreate reads the stream maxima first, because the
 * smallest becomes the slider range and the divisor for all scaling. It then restores checkboxes,
 * level and flag before attaching the slider listener. Moving the slider sets volumes, saves the
 * level, redraws the speakers and clears the boosted flag; tapping the speakers jumps to the top
 * of the range and sets the flag again. Each change restarts VolumeBoosterService and posts or
 * cancels an ongoing notification to match the flag.
 */
package hundred.five.easyvolumebooster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {
	private SharedPreferences mySettings;
    private AudioManager audio;
    private SeekBar volumeBar;
    
    private ImageView myImage;
    private final int streamCount = 3;
    /**
     * Index i links a checkbox, its enabled flag, its stream type and its maximum. Index 1, the
     * ring checkbox, controls STREAM_SYSTEM.
     */
    private int[] checkBoxIds = {R.id.mediaCheckBox, R.id.ringCheckBox, R.id.alarmCheckBox};
    private boolean[] streams = {true, true, true};
    private int[]   streamIds = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM };
    private int[] maxVolumes = {1, 1, 1};
    /**
     * Starts high so getMaxVolumes can lower it to the smallest stream maximum. That value is both
     * the slider maximum and the divisor in setVolume and doImageFade.
     */
    private int minVolume = 1000;
    private int lastVolume = 0;
    private Dialog popupDialog;
    private boolean animInProgress = false;
    private Boolean boosted = false;
    private HfAds hfAds = null;
    private AppRater appRater = null;
    Vibrator vib = null;
   
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	protected void doImageFade(int from, int to, int step, boolean enlarge) {
        if (to == 0) {
            myImage.setImageResource(R.drawable.speakers_disabled);
        } else {
            myImage.setImageResource(R.drawable.speakers);
        }
        // Scale the speaker image between half and full size with the volume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float value = 0.5f / minVolume;
            float scale = 0.5f + (to * value);
            myImage.setScaleX(scale);
            myImage.setScaleY(scale);
        } 
    }

    /**
     * Must run before the slider and the saved level are set up, since both depend on minVolume.
     */
    protected void getMaxVolumes() {
        for (int i = 0; i < streamCount; i++) {
            maxVolumes[i] = audio.getStreamMaxVolume(streamIds[i]);
            if (minVolume > maxVolumes[i]) {
                minVolume = maxVolumes[i];
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        hfAds = new HfAds(this, new HfAds.OnSplashClose() { 
			@Override
			public void onSplashClose() {
			}
		});
        
        setContentView(R.layout.activity_main);
        vib = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

        myImage = (ImageView) findViewById(R.id.speakersView);
        Typeface font = Typeface.createFromAsset(getAssets(),
                "fonts/SansitaOne.ttf");
        TextView t1 = (TextView) findViewById(R.id.textView);
        t1.setTypeface(font);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        getMaxVolumes();
        mySettings = getSharedPreferences("EasyVolumeBooster",
                Context.MODE_PRIVATE);
        loadStreams();
        appRater = new AppRater(this);
        // Defaults to true, so a first start with no stored flag treats the boost as on and posts
        // the notification.
        boosted = mySettings.getBoolean("boosted", true);
        checkService();
        checkNotification();
        
        // With no stored level, start at the top of the slider range.
        final int cur_volume = mySettings.getInt("volume", minVolume);
        doImageFade(0, cur_volume, cur_volume, true);

        volumeBar = (SeekBar) findViewById(R.id.volumeBar);
        volumeBar.setMax(minVolume);
        // The listener is attached later, so this restore does not fire it and does not clear the
        // boosted flag.
        volumeBar.setProgress(cur_volume);
        // The listener redraws the speakers only when the level differs from this.
        lastVolume = cur_volume;

        OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {
            // Also runs for programmatic setProgress, since fromUser is not checked. Any level
            // change turns the boost flag off, restarts the service and cancels the notification.
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            	if(!animInProgress)	{
                setVolumes(progress);
                saveVolume(progress);
                if (lastVolume != progress) { // redraw only when the volume changed
                    boolean enlarge = lastVolume < progress;
                    doImageFade(lastVolume, progress, 1, enlarge);
                }
                boosted = false;
                Editor e = mySettings.edit();
                e.putBoolean("boosted", false);
                e.commit();
                checkService();
                checkNotification();
                lastVolume = progress;
                vib.vibrate(20);
            	}
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };

        volumeBar.setOnSeekBarChangeListener(listener);

        setVolumes(cur_volume);
        
        hfAds.onCreate();
        
        checkExternalDevice();
    }

    protected void setVolume(int id, int volume, int flags) {
        // Float math keeps the stream-to-slider ratio fractional. With a stream maximum of 15,
        // minVolume 7 and slider 3, value is 15 / 7 × 3 ≈ 6.43, set as 6; slider 7 gives 15.
        float value = maxVolumes[id];
        value /= minVolume;
        value *= volume;
        audio.setStreamVolume(streamIds[id], (int) value, flags);
    }

    protected void setVolumes(int volume) {
        // Only the first enabled stream plays the feedback sound
        int flag = AudioManager.FLAG_PLAY_SOUND;
        for (int i = 0; i < streamCount; i++) {
            if (streams[i]) {
                setVolume(i, volume, flag);
                flag = 0;
            }
        }
    }

    protected void saveVolume(int volume) {
        Editor editor = mySettings.edit();
        editor.putInt("volume", volume);
        editor.commit();
    }

    protected void loadStreams() {
        for (int i = 0; i < streamCount; i++) {
            // Needs the layout to be set, so onCreate calls this after setContentView. A missing
            // key falls back to the current array entry, which is true on first run.
            CheckBox v = (CheckBox) findViewById(checkBoxIds[i]);
            Boolean s = mySettings
                    .getBoolean("stream_" + i, streams[i]);
            v.setChecked(s);
            streams[i] = s;
        }
    }

    protected void saveStream(int id, boolean value) {
        Editor editor = mySettings.edit();
        streams[id] = value;
        editor.putBoolean("stream_" + id, value);
        editor.commit();
    }

    /**
     * Checking applies the current slider level to that stream at once and shows the system volume
     * UI. Unchecking only stores the choice and leaves the stream's volume as it is.
     */
    public void onMediaCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if (checked) {
            saveStream(0, true);
            setVolume(0, volumeBar.getProgress(),
                    AudioManager.FLAG_SHOW_UI);
        } else {
            saveStream(0, false);
        }
        vib.vibrate(30);
    }

    public void onRingCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if (checked) {
            saveStream(1, true);
            setVolume(1, volumeBar.getProgress(),
                    AudioManager.FLAG_SHOW_UI);
        } else {
            saveStream(1, false);
        }
        vib.vibrate(30);
    }

    public void onAlarmCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if (checked) {
            saveStream(2, true);
            setVolume(2, volumeBar.getProgress(),
                    AudioManager.FLAG_SHOW_UI);
        } else {
            saveStream(2, false);
        }
        vib.vibrate(30);
    }

    public void onSpeakersClick(View view) {
        saveVolume(minVolume);
        // If the level changes, setProgress runs the slider listener, which sets boosted to false
        // and cancels the notification. The flag is set true only after this call, so the boost
        // state wins.
        volumeBar.setProgress(minVolume);
        vib.vibrate(40);
        checkService();
        boosted=true;
        Editor e = mySettings.edit();
        e.putBoolean("boosted", true);
        e.commit();
        checkNotification();
        Toast.makeText(this, "Volume boosted!\nUse slider to stop boost.",
                Toast.LENGTH_LONG).show();
        hfAds.showAppOfTheDay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hfAds.onResume();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when hfAds.onBackPressed returns true for the given
        // rater.
        if(hfAds.onBackPressed(appRater)) super.onBackPressed();
    }

    private void checkNotification() {
    	NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	// While boosted, an ongoing notification that is not auto-cancelled stays shown under a
    	// fixed id; tapping it opens StartActivity.
    	if (boosted) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher).setLargeIcon(icon)
                    .setAutoCancel(false).setOngoing(true).setContentTitle("Easy Volume Booster")
                    .setContentText("Booster enabled")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Booster enabled")).setDefaults(Notification.DEFAULT_LIGHTS);
            Intent i = new Intent(getBaseContext(), StartActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
            mBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify(710927, mBuilder.build());
    	} else {
    		// Removes every notification this app has posted, not just the boost one.
    		mNotificationManager.cancelAll();
    	}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        hfAds.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void checkService() {
    	// Called on every change; repeated start requests reach the already running service rather
    	// than creating a second one.
    	startService(new Intent(this, VolumeBoosterService.class));
    }
     
	public void onBannerClick(View view) {
		vib.vibrate(30);
		hfAds.showGPDirect();
	}

    private void initPopupDialog() {
    	popupDialog = new Dialog(this, R.style.CustomAlertDialog);
    	popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	popupDialog.setContentView(R.layout.popup_dialog);
        
    	// Both buttons dismiss the dialog, so either one leads to hfAds.loadAppNext through this
    	// listener.
    	popupDialog.setOnDismissListener(new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
              hfAds.loadAppNext();
          }
        });
        
        TextView t1 = (TextView) popupDialog.findViewById(R.id.textView1);
        // Html.fromHtml lets the string resource carry formatting tags.
        t1.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));
        
        Button btnContinue = (Button) popupDialog.findViewById(R.id.gotItButton);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});

        Button btnStopIt = (Button) popupDialog.findViewById(R.id.stopItButton);
		btnStopIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Editor e = mySettings.edit();
			    // Persists the opt-out, so checkExternalDevice skips the popup from then on.
			    e.putBoolean("showPopupDialog", false);
			    e.commit();
				popupDialog.dismiss();
			}
		});
    }
        
    protected void checkExternalDevice() {
        boolean externalDevicePluggedIn = audio.isWiredHeadsetOn();

        // The tip popup shows only with no wired headset and before the user has opted out.
        // Otherwise loadAppNext is run after a 1000 ms delay, so both paths end in a call to it.
        if (!externalDevicePluggedIn && mySettings.getBoolean("showPopupDialog", true)) {
            initPopupDialog();
            popupDialog.show();
        } else {
                // Created during onCreate on the main thread, so the delayed runnable also runs on
                // the main thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hfAds.loadAppNext();
                    }
                }, 1000);                
        }
    }
}
