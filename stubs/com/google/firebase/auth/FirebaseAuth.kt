// Stand-in for Firebase Auth (com.google.firebase.auth), a sign-in service that no registry here serves. It
// signs in the user that a Google ID token names (its sub, email, name and picture claims), issues fresh
// opaque ID tokens and signs out. Tasks complete through the real play-services-tasks API.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import org.json.JSONObject

open class AuthCredential internal constructor()

class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential()

object GoogleAuthProvider {
  fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(
  val uid: String,
  val email: String?,
  val displayName: String?,
  val photoUrl: Uri?,
) {
  /**
   * forceRefresh is ignored, and every call makes a new token that is not a JWT.
   */
  fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
    Tasks.forResult(GetTokenResult("$uid.${System.currentTimeMillis()}.${UUID.randomUUID()}"))
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor(val app: FirebaseApp) {
  var currentUser: FirebaseUser? = null
    private set

  fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
    val idToken = (credential as? GoogleAuthCredential)?.idToken
    val user = try {
      // Only the payload's claims are read; signature, issuer, audience and expiry go unchecked,
      // unlike Firebase Auth, which verifies the token on its servers.
      val claims = JSONObject(String(Base64.decode(idToken!!.split(".")[1], Base64.URL_SAFE)))
      FirebaseUser(
        claims.getString("sub"),
        claims.optString("email").ifEmpty { null },
        claims.optString("name").ifEmpty { null },
        claims.optString("picture").ifEmpty { null }?.let(Uri::parse),
      )
    } catch (error: Exception) {
      return Tasks.forException(FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed."))
    }
    currentUser = user
    return Tasks.forResult(AuthResult(user))
  }

  fun signOut() {
    currentUser = null
  }

  companion object {
    private var instance: FirebaseAuth? = null

    fun getInstance(): FirebaseAuth {
      val app = FirebaseApp.getInstance()
      return instance?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instance = it }
    }
  }
}

class FirebaseAuthInvalidCredentialsException(message: String) : Exception(message)
