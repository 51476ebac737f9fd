/*
 * Exposes Firebase authentication to JavaScript as a status query, Google sign-in and sign-out,
 * each answering through a React Native promise. Google sign-in runs in stages: Credential Manager
 * obtains a Google ID token, that token becomes a Firebase credential, and resolveAuthResult then
 * fetches a fresh Firebase ID token and builds the user payload. Once the request is launched, a
 * shared completed flag and a main-thread timeout let only the first outcome (success, failure,
 * parse error or timeout) settle the promise.
 */
package com.valnetra.mila

import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class FirebaseAuthModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Runs Credential Manager callbacks on the main thread by posting each command to a main-looper
   * Handler.
   */
  private val mainExecutor = Executor { command -> Handler(Looper.getMainLooper()).post(command) }

  override fun getName(): String = "FirebaseAuthTools"

  /**
   * Fetched on each use, not cached; status calls it only after confirming that a Firebase app is
   * configured.
   */
  private fun auth(): FirebaseAuth {
    return FirebaseAuth.getInstance()
  }

  private fun resolveAuthResult(
    result: AuthResult,
    provider: String,
    promise: Promise
  ) {
    val user = result.user
    if (user == null) {
      promise.reject("firebase_user_missing", "Firebase did not return a user")
      return
    }

    // Passing true forces a refresh rather than a cached token, so JavaScript receives a newly
    // issued ID token; either listener settles the promise.
    user.getIdToken(true)
      .addOnSuccessListener { tokenResult ->
        val idToken = tokenResult.token
        if (idToken.isNullOrBlank()) {
          promise.reject("firebase_token_missing", "Firebase did not return an ID token")
          return@addOnSuccessListener
        }

        // Missing profile fields become empty strings, so JavaScript always gets all six keys as
        // strings.
        val payload = Arguments.createMap().apply {
          putString("idToken", idToken)
          putString("uid", user.uid)
          putString("provider", provider)
          putString("displayName", user.displayName ?: "")
          putString("email", user.email ?: "")
          putString("photoUrl", user.photoUrl?.toString() ?: "")
        }
        promise.resolve(payload)
      }
      .addOnFailureListener { error ->
        promise.reject("firebase_token_failed", error.message, error)
      }
  }

  @ReactMethod
  fun status(promise: Promise) {
    try {
      // When no Firebase app is initialised, FirebaseAuth is never touched: signedIn is false and
      // uid and email are empty.
      val configured = FirebaseApp.getApps(reactContext).isNotEmpty()
      val currentUser = if (configured) auth().currentUser else null
      val payload = Arguments.createMap().apply {
        putBoolean("configured", configured)
        putBoolean("signedIn", currentUser != null)
        putString("uid", currentUser?.uid ?: "")
        putString("email", currentUser?.email ?: "")
      }
      promise.resolve(payload)
    } catch (error: Exception) {
      promise.reject("firebase_status_failed", error)
    }
  }

  @ReactMethod
  fun signInGoogle(promise: Promise) {
    // The current activity is the context for the credential request; without one the promise
    // rejects at once.
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("activity_unavailable", "Android activity is unavailable")
      return
    }

    // Every later path settles the promise only after flipping this flag from false to true, so
    // the timeout and the credential callbacks can never both answer.
    val completed = AtomicBoolean(false)
    val cancellationSignal = CancellationSignal()
    val mainHandler = Handler(Looper.getMainLooper())
    // Fires only if nothing has finished yet, and also cancels the pending credential request
    // through the shared signal.
    val timeoutRunnable = Runnable {
      if (completed.compareAndSet(false, true)) {
        cancellationSignal.cancel()
        promise.reject(
          "google_signin_timeout",
          "Google sign-in timed out. Use phone login or retry."
        )
      }
    }

    try {
      // Looks the client ID up by resource name at run time; getIdentifier returns 0 when no
      // string named default_web_client_id exists.
      val webClientIdResId =
        reactContext.resources.getIdentifier(
          "default_web_client_id",
          "string",
          reactContext.packageName
        )
      if (webClientIdResId == 0) {
        promise.reject("google_client_id_missing", "Firebase web client ID is missing")
        return
      }

      val serverClientId = reactContext.getString(webClientIdResId)
      if (serverClientId.isBlank()) {
        promise.reject("google_client_id_missing", "Firebase web client ID is empty")
        return
      }

      // The 26-second timer starts only after the client ID checks pass, so the early rejections
      // above never race with it.
      mainHandler.postDelayed(timeoutRunnable, 26000)

      // Offers every Google account on the device, not only previously used ones, and never picks
      // an account without the user's choice.
      val googleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(serverClientId)
        .setAutoSelectEnabled(false)
        .build()

      val request = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()

      val credentialManager = CredentialManager.create(activity)
      credentialManager.getCredentialAsync(
        activity,
        request,
        cancellationSignal,
        mainExecutor,
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
          override fun onResult(result: GetCredentialResponse) {
            // A result arriving after the timeout or another outcome is dropped.
            if (completed.get()) return
            val credential = result.credential
            // Only a custom credential of the Google ID token type can be parsed below; any other
            // credential rejects.
            if (credential !is CustomCredential ||
              credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
              if (completed.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeoutRunnable)
                promise.reject("google_credential_invalid", "Google credential type was not returned")
              }
              return
            }

            try {
              // Any exception from parsing the token or building the Firebase credential lands in
              // the catch below.
              val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
              // No access token is passed; Firebase signs in from the Google ID token alone.
              val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
              auth().signInWithCredential(firebaseCredential)
                .addOnSuccessListener { authResult ->
                  if (completed.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeoutRunnable)
                    // google.com is the Firebase provider ID for Google and is reported back to
                    // JavaScript.
                    resolveAuthResult(authResult, "google.com", promise)
                  }
                }
                .addOnFailureListener { error ->
                  if (completed.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeoutRunnable)
                    promise.reject("firebase_google_failed", error.message, error)
                  }
                }
            } catch (error: Exception) {
              if (completed.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeoutRunnable)
                promise.reject("google_credential_parse_failed", error)
              }
            }
          }

          // User cancellation and provider errors share this one rejection code.
          override fun onError(error: GetCredentialException) {
            if (completed.compareAndSet(false, true)) {
              mainHandler.removeCallbacks(timeoutRunnable)
              promise.reject("google_signin_cancelled_or_failed", error.message, error)
            }
          }
        }
      )
    } catch (error: Exception) {
      // Errors thrown while setting up or launching the request reject directly here.
      promise.reject("google_signin_failed", error)
    }
  }

  @ReactMethod
  fun signOut(promise: Promise) {
    try {
      auth().signOut()
      // Resolves true once the local Firebase session is cleared.
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("firebase_signout_failed", error)
    }
  }
}
