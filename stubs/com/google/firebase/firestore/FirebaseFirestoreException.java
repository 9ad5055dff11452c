// Stand-in for Firebase Firestore (not served here): error of a failed operation.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
