/*
 * Runs Google sign-in through Credential Manager and reduces the outcome to an ID token, a user
 * cancellation or a failure message. requestIdToken builds a request with the web client ID, shows
 * the system sheet for the activity, and checks the returned credential type before parsing the
 * token.
 */
package com.garvevex.app.util

import android.app.Activity
import androidx.credentials.CredentialManager
import com.garvevex.app.BuildConfig
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Launches the Android system Google sign-in sheet (Credential Manager) and returns
 * the Google ID token.
 */
class GoogleSignIn(private val activity: Activity) {

    sealed interface Result {
        data class Token(val idToken: String) : Result
        data object Cancelled : Result
        data class Failure(val message: String) : Result
    }

    /**
     * Suspends, so it must run in a coroutine; the caught credential and parsing exceptions become
     * Result values, while any other exception still propagates to the caller.
     */
    suspend fun requestIdToken(): Result {
        val googleIdOption = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

        return try {
            val response = CredentialManager.create(activity).getCredential(activity, request)
            val credential = response.credential
            // Only a custom credential of the Google ID token type is parsed; any other credential
            // kind yields Failure.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                Result.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                Result.Failure("Unexpected credential type")
            }
        } catch (e: GetCredentialCancellationException) {
            // Caught before GetCredentialException, its supertype, so a dismissed sheet maps to
            // Cancelled rather than Failure.
            Result.Cancelled
        } catch (e: GetCredentialException) {
            Result.Failure(e.message ?: "Google sign-in failed")
        } catch (e: GoogleIdTokenParsingException) {
            Result.Failure(e.message ?: "Invalid Google token")
        }
    }

    private companion object {
        // Web OAuth client ID.
        const val WEB_CLIENT_ID = BuildConfig.GOOGLE_WEB_CLIENT_ID
    }
}
