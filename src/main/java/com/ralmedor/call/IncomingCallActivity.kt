/*
 * Shows the caller's name and call kind on a full-screen screen, reading the call from the
 * launching intent's extras and replacing it on each new intent. Answer and Decline hand the
 * current call to IncomingCall and close the screen. An auto-answer extra answers as soon as the
 * call is shown. The screen registers itself with IncomingCall on create and unregisters on
 * destroy.
 */
package com.ralmedor.call

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/** Full-screen incoming call screen, shown over the lock screen (see the manifest). */
class IncomingCallActivity : Activity() {

    private var call: CallPush? = null

    private fun view(id: Int): TextView = findViewById(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ralmedor_incoming_call)
        IncomingCall.bindScreen(this)
        view(R.id.ralmedor_answer).setOnClickListener { answer() }
        view(R.id.ralmedor_decline).setOnClickListener {
            call?.let { IncomingCall.decline(this, it) }
            finish()
        }
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of the activity's intent see the newest call.
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        // An intent without a callId closes the screen.
        val c = CallPush.from(intent.extras) ?: return finish()
        call = c
        // Example: "Ada Lovelace" shows "A", and an empty name shows nothing.
        view(R.id.ralmedor_avatar).text = c.fromName.take(1).uppercase()
        view(R.id.ralmedor_name).text = c.fromName
        view(R.id.ralmedor_sub).setText(
            if (c.video) R.string.ralmedor_call_incoming_video else R.string.ralmedor_call_incoming_voice
        )
        if (intent.getBooleanExtra(IncomingCall.EXTRA_AUTO_ANSWER, false)) answer()
    }

    private fun answer() {
        call?.let { IncomingCall.answer(this, it) }
        finish()
    }

    override fun onDestroy() {
        IncomingCall.unbindScreen(this)
        super.onDestroy()
    }
}
