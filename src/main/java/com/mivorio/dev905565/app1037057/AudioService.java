package com.mivorio.dev905565.app1037057;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player. */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
