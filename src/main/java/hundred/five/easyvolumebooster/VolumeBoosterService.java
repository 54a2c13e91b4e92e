/*
 * An empty started service that does no work and allows no binding.
 */
package hundred.five.easyvolumebooster;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity.checkService; it keeps running, and every further start only delivers
 * another start request.
 */
public class VolumeBoosterService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service if it kills it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null refuses binding, so the service can only be started.
        return null;
    }
}
