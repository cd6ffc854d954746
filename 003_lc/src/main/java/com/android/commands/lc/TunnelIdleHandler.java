/*
 * Idle callback that keeps the command's looper alive while the tun0 interface exists and stops it
 * otherwise.
 */
package com.android.commands.lc;

import android.content.Intent;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import java.io.File;

class TunnelIdleHandler implements MessageQueue.IdleHandler {

    final Lc owner;
    Intent intent;
    File tunFile;
    int idleCount;

    TunnelIdleHandler(Lc lc) {
        owner = lc;
        idleCount = 0;
        tunFile = new File("/sys/class/net/tun0");
    }

    /**
     * While tun0 exists, it sleeps a second, posts an empty message and returns true to stay
     * registered. Once tun0 is gone, it quits the looper, ending Lc.run, and returns false.
     */
    @Override
    public boolean queueIdle() {
        if (tunFile.exists()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                // interruption is ignored
            }
            owner.mHandler.sendEmptyMessage(0);
            return true;
        } else {
            Looper.myLooper().quit();
            Log.i(Lc.TAG, "Will try to make OS aware of disconnect ...");
        }
        return false;
    }
}
