// Stand-in for the device's credential provider (Google Play services' Sign in with Google), which this host
// (Robolectric) does not have: a shadow of the framework's android.credentials.CredentialManager, registered in
// robolectric.properties, so that androidx.credentials reaches it unchanged. It answers a request that asks for a
// Google ID token with the one Google account of this device, as an unsigned JWT-like ID token (payload `sub`,
// `email`, `email_verified`, `name`, `aud` = the app's server client id) that the stand-in Firebase accepts; any
// other request gets "no credential".
package com.zalnovik.app.standin

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleCredentialProvider {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (option == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")) }
            return
        }
        val clientId = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData).serverClientId
        val claims = JSONObject().put("sub", ACCOUNT_ID).put("email", EMAIL).put("email_verified", true)
            .put("name", NAME).put("aud", clientId)
        val idToken = listOf(JSONObject().put("alg", "none"), claims).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idToken).setDisplayName(NAME).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    companion object {
        const val ACCOUNT_ID = "104200000000000000001"
        const val EMAIL = "zritel@example.com"
        const val NAME = "Зритель"
    }
}
