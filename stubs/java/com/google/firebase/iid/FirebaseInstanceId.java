// Stand-in for FirebaseInstanceId of the Firebase instance-id library, which is not served.
// Only the members the app calls: one lasting token for this install, made on first use.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static FirebaseInstanceId instance;
    private static String token;

    public static FirebaseInstanceId getInstance()
    {
        if(instance == null)
        {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken()
    {
        if(token == null)
        {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
