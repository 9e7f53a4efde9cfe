// Stand-in for the signed-in user of Firebase Authentication (see FirebaseAuth beside it).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
