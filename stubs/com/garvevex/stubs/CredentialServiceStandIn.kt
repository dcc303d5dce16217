package com.garvevex.stubs

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the device's credential service, the sign-in provider behind Credential Manager and
 * so behind "Continue with Google". This host has none, and Robolectric's own service never answers,
 * so each request is answered here, a moment later on the main thread as a service would: by
 * default "no credential". Only a test's own call sets [answer] to what a provider would hand back.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class CredentialServiceStandIn {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // The request, context and cancellation signal are all ignored, and every call gets the
        // current answer. The platform instead asks providers for the credential types requested
        // and stops when the signal is cancelled.
        val reply = answer
        Handler(Looper.getMainLooper()).post { executor.execute { reply(callback) } }
    }

    companion object {
        private val noProvider: (OutcomeReceiver<GetCredentialResponse, GetCredentialException>) -> Unit = {
            it.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential provider on this device"))
        }

        /** How the next requests are answered. */
        @JvmStatic
        var answer = noProvider

        @Resetter
        @JvmStatic
        fun reset() {
            answer = noProvider
        }
    }
}
