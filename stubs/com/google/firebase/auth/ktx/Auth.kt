// Stand-in for Firebase Auth KTX: `Firebase.auth` returns the in-memory account service.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

/** The app's [FirebaseAuth] instance. */
val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
