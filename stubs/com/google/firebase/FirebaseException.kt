// Stand-in for the Firebase base exception: the common parent of the Auth and Firestore errors.
package com.google.firebase

/** Base class of the errors the Firebase stand-ins report through failed tasks. */
open class FirebaseException(message: String) : Exception(message)
