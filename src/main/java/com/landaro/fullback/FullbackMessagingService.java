package com.landaro.fullback;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Handles incoming-call pushes itself; every other message goes to the
 * push plugin's own service.
 */
public class FullbackMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Call pushes return without calling super, so the push plugin never handles them too.
        if ("call".equals(remoteMessage.getData().get("type"))) {
            CallRing.handle(this, remoteMessage.getData());
            return;
        }
        super.onMessageReceived(remoteMessage);
    }
}
