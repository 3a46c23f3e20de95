/*
 * Passes each incoming message's data map to the app's push component, and on a new token starts
 * push.sync in the container's coroutine scope.
 */
package com.raldarel.app.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.raldarel.app.RaldaRelApp
import kotlinx.coroutines.launch

class RaldaRelMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val push = (application as RaldaRelApp).container.push
        push.show(message.data)
    }

    override fun onNewToken(token: String) {
        val c = (application as RaldaRelApp).container
        c.scope.launch { c.push.sync() }
    }
}
