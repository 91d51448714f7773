package com.brivirel.notepad.service.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background work. Shell: the notepad grid starts it; its own issue fills it.
 */
public class BackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
