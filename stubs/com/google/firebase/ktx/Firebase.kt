// Stand-in for the Firebase KTX entry point: the receiver of the `Firebase.auth` and
// `Firebase.firestore` extensions.
package com.google.firebase.ktx

/** Entry point to the Firebase services (see `Firebase.auth` and `Firebase.firestore`). */
object Firebase
