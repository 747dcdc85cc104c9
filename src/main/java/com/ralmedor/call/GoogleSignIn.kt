/*
 * Runs the Sign in with Google credential flow and turns every outcome into a plain map for the
 * caller. start builds the request and asks the Credential Manager for it on the given activity.
 * The async callback goes through fromResponse or fromError on the main executor, and a
 * synchronous throw is mapped directly. Each result is either ok=true with a token, or ok=false
 * with a reason and a detail string built by failure.
 */
package com.ralmedor.call

import android.app.Activity
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

object GoogleSignIn {

    private const val TAG = "RalmedorGoogle"

    /**
     * done receives the result map; callback results arrive on the main thread because of the main
     * executor.
     */
    fun start(activity: Activity, serverClientId: String, done: (Map<String, Any>) -> Unit) {
        val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        Log.i(TAG, "account sheet requested")
        try {
            CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                null,
                ContextCompat.getMainExecutor(activity),
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) = done(fromResponse(result))
                    override fun onError(e: GetCredentialException) = done(fromError(e))
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "account sheet could not open", e)
            done(failure("failed", e.javaClass.simpleName, e.message))
        }
    }

    /**
     * Only a CustomCredential of the Google ID token type yields ok=true. A parse failure of its
     * data, or any other credential type, becomes reason "failed" with the type as detail.
     */
    internal fun fromResponse(result: GetCredentialResponse): Map<String, Any> {
        val credential = result.credential
        if (
            credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return try {
                val google = GoogleIdTokenCredential.createFrom(credential.data)
                Log.i(TAG, "token received")
                mapOf("ok" to true, "token" to google.idToken)
            } catch (e: GoogleIdTokenParsingException) {
                Log.w(TAG, "token could not be read", e)
                failure("failed", "GoogleIdTokenParsingException", e.message)
            }
        }
        Log.w(TAG, "unexpected credential type ${credential.type}")
        return failure("failed", credential.type, "not a Google ID token")
    }

    internal fun fromError(e: GetCredentialException): Map<String, Any> {
        // Maps exception classes to reason codes the caller can branch on. Configuration and
        // unsupported errors share "unavailable", and anything unrecognised falls to "failed".
        val reason = when (e) {
            is GetCredentialCancellationException -> "cancelled"
            is NoCredentialException -> "no_account"
            is GetCredentialProviderConfigurationException,
            is GetCredentialUnsupportedException -> "unavailable"
            is GetCredentialInterruptedException -> "interrupted"
            else -> "failed"
        }
        // User cancellation is an expected outcome, so it logs at info level; every other reason
        // logs as a warning with type and message.
        when (reason) {
            "cancelled" -> Log.i(TAG, "sheet closed")
            else -> Log.w(TAG, "$reason — ${e.type}: ${e.errorMessage}")
        }
        return failure(reason, e.type, e.errorMessage?.toString())
    }

    /**
     * detail joins whichever of type and message are non-null with ": ". For example, type "X"
     * with a null message gives "X", and both null gives an empty string.
     */
    private fun failure(reason: String, type: String?, message: String?): Map<String, Any> =
        mapOf(
            "ok" to false,
            "reason" to reason,
            "detail" to listOfNotNull(type, message).joinToString(": ")
        )
}
