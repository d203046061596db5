// Stand-in for com.google.firebase.auth.FirebaseUser, because Firebase Auth is not served by any registry.
// A snapshot of a stand-in account, refreshed by reload(). Its ID token is an unsigned JWT-like string
// "<header>.<payload>." (base64url JSON; the payload holds uid, sub, email, email_verified, name, iat, exp)
// that a server can read without a key.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(val uid: String) {
    @Volatile
    var email: String? = null
        private set

    @Volatile
    var displayName: String? = null
        private set

    @Volatile
    var isEmailVerified: Boolean = false
        private set

    internal fun copyFrom(account: FirebaseAuth.Account) {
        email = account.email
        displayName = account.displayName
        isEmailVerified = account.emailVerified
    }

    fun reload(): Task<Void> {
        val account = FirebaseAuth.account(uid)
            ?: return Tasks.forException(IllegalStateException("There is no user record corresponding to this identifier. The user may have been deleted."))
        copyFrom(account)
        return FirebaseAuth.done()
    }

    fun sendEmailVerification(): Task<Void> = FirebaseAuth.getInstance().sendVerification(uid)

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (forceRefresh) FirebaseAuth.account(uid)?.let(::copyFrom)
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("uid", uid)
            .put("sub", uid)
            .put("email", email)
            .put("email_verified", isEmailVerified)
            .put("name", displayName)
            .put("iat", now)
            .put("exp", now + 3600)
        return Tasks.forResult(GetTokenResult("${encode(JSONObject().put("alg", "none").put("typ", "JWT"))}.${encode(payload)}."))
    }

    private fun encode(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
