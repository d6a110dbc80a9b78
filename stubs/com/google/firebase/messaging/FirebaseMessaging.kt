// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), with only the members the
// app calls. Push tokens come only from Google's servers, so this one makes its token on the device:
// one random token for the life of the process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Task(processToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val processToken = "stand-in:" + UUID.randomUUID()

        fun getInstance(): FirebaseMessaging = instance
    }
}
