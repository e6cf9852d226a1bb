// Stand-in for the embedded VLC player's event dispatcher: each event reaches every added handler
// as a message whose data holds it under "event".
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    private static final EventHandler instance = new EventHandler();
    private final ArrayList<Handler> handlers = new ArrayList<>();

    public static EventHandler getInstance() {
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public synchronized void callHandlers(int event) {
        for (Handler handler : handlers) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            Message msg = Message.obtain();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
