/*
 * Keeps the Firebase instance ID token fetched on each token refresh in a field, which stays null
 * until onTokenRefresh has run on this object.
 */
package com.lanrelin.econet_yomix;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService {


    private String userToken;

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance();
        userToken = FirebaseInstanceId.getInstance().getToken();
    }

    public String getUserToken()
    {
        return userToken;
    }

}
