/*
 * Handler on the command's looper that receives messages posted to mHandler and ignores every one.
 */
package com.android.commands.lc;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {

    final Lc owner;

    MessageHandler(Lc lc) {
        owner = lc;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            default:
                break;
        }
    }

}
