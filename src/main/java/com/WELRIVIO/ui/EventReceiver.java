/*
 * Adapts a broadcast receiver to a no-argument callback: any received intent calls onEvent,
 * whatever its action or extras, and a null callback makes receipt a no-op.
 */
package com.WELRIVIO.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver
{
    public interface Callback
    {
        void onEvent();
    }
    
    private final Callback callback;
    
    public EventReceiver(Callback callback)
    {
        this.callback = callback;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (callback != null)
            callback.onEvent();
    }
}
