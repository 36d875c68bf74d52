package com.gartelix.cqgm2

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService

class CqgfaFirebaseMessagingService : FirebaseMessagingService() {
    // MainActivity listens for this broadcast, saves the token and tells the page.
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("CqgfaFirebaseMessagingService.NewToken").putExtra("token", token))
    }
}
