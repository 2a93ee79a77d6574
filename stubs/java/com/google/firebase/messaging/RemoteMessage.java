// Stand-in for RemoteMessage of the Firebase messaging library, which is not served. Only the
// members the app calls, and a constructor for whatever delivers the message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * body is the notification's text; null means the message has no notification.
     */
    public RemoteMessage(Map<String, String> data, String body)
    {
        this.data = data;
        this.notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData()
    {
        return data;
    }

    public Notification getNotification()
    {
        return notification;
    }

    public static class Notification
    {
        private final String body;

        Notification(String body)
        {
            this.body = body;
        }

        public String getBody()
        {
            return body;
        }
    }
}
