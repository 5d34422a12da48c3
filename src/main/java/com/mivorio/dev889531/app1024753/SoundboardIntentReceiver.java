/*
 * Broadcast receiver that ignores every intent it gets; the public no-argument constructor lets
 * the system instantiate it.
 */
package com.mivorio.dev889531.app1024753;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    public SoundboardIntentReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
