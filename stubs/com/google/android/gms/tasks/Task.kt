// Stand-in for Google Play services' Task (com.google.android.gms.tasks), with only the member the
// app calls: a result known at once, handed to success listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
    }
}
