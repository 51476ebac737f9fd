// Stand-in for the Google account sign-in provider that androidx.credentials finds on a phone through the
// manifest's CREDENTIAL_PROVIDER_KEY. The real one asks Google Play services, which are not on this machine.
// For a GetGoogleIdOption it answers a Google ID token credential for the first account on the device, whose
// unsigned ID token carries the account's id, email, name and picture as claims; with no account it answers
// NoCredentialException. Only a test's own call adds an account.
package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

/** The manifest entry that names the provider; it is never bound. */
class CredentialProviderMetadataHolder : Service() {
  override fun onBind(intent: Intent?) = null
}

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {
  class GoogleAccount(val id: String, val email: String, val displayName: String, val pictureUrl: String)

  /**
   * Always true here, while the real provider checks that Google Play services are available on
   * the device.
   */
  override fun isAvailableOnDevice() = true

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
    val account = accounts.firstOrNull()
    if (option == null || account == null) {
      executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
      return
    }
    val claims = JSONObject()
      .put("iss", "https://accounts.google.com")
      .put("aud", option.serverClientId)
      .put("sub", account.id)
      .put("email", account.email)
      .put("name", account.displayName)
      .put("picture", account.pictureUrl)
      .put("iat", System.currentTimeMillis() / 1000)
    // The token is unsigned (alg none with an empty signature), while tokens from the real
    // provider are signed by Google.
    val credential = GoogleIdTokenCredential.Builder()
      .setId(account.email)
      .setIdToken(listOf(JSONObject().put("alg", "none").toString(), claims.toString(), "").joinToString(".") { encode(it) })
      .setDisplayName(account.displayName)
      .setProfilePictureUri(Uri.parse(account.pictureUrl))
      .build()
    executor.execute { callback.onResult(GetCredentialResponse(credential)) }
  }

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) {
    // Creating a credential always fails here, while the real provider creates passwords and
    // passkeys through Play services.
    executor.execute { callback.onError(CreateCredentialProviderConfigurationException("Not supported")) }
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) {
    // Clears nothing and succeeds at once, while the real provider signs out of the Play services
    // sign-in client.
    executor.execute { callback.onResult(null) }
  }

  private fun encode(part: String) =
    Base64.encodeToString(part.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  companion object {
    /** The Google accounts signed in on the device. */
    val accounts = mutableListOf<GoogleAccount>()
  }
}
