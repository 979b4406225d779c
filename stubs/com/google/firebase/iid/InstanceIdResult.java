/*
 * Stand-in for Firebase's instance-id result (com.google.firebase.iid); the push-token service
 * can't be reached here.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
