// Stand-in for Firebase Firestore KTX: `Firebase.firestore` returns the in-memory document store.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

/** The app's [FirebaseFirestore] instance. */
val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
