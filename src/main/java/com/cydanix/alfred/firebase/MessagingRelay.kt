package com.cydanix.alfred.firebase

import android.util.Log
import com.google.firebase.messaging.RemoteMessage

/**
 * Relays FCM token and message callbacks from the messaging service to the
 * registered listener.
 */
object MessagingRelay {

    interface Listener {
        fun onMessage(message: RemoteMessage)
        fun onToken(token: String)
    }

    private const val TAG = "AlfredFirebase"

    /**
     * Volatile so a token or listener set on one thread is seen by the service callback's thread.
     */
    @Volatile
    var heldToken: String? = null

    @Volatile
    var listener: Listener? = null

    fun onNewToken(token: String) {
        // Read once into a local so a concurrent clear can't null it between the check and the
        // call.
        val l = listener
        if (l == null) {
            // No listener yet: hold the token until one asks for it.
            heldToken = token
            return
        }
        l.onToken(token)
    }

    fun onMessage(message: RemoteMessage) {
        val l = listener
        if (l == null) {
            // No listener running: the message is dropped.
            Log.i(TAG, "message received without a running engine: dropped")
            return
        }
        l.onMessage(message)
    }
}
