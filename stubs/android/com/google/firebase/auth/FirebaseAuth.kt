// Stand-in for com.google.firebase.auth.FirebaseAuth, because Firebase Auth is not served by any registry.
// Keeps its accounts in this process: e-mail registration and sign-in, e-mail verification (the mail lands
// in `mailbox`, its code is applied with applyActionCode), custom-token and credential sign-in, sign-out and
// auth-state listeners. Tokens are unsigned JWT-like strings (see FirebaseUser.getIdToken).
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** A verification e-mail as the stand-in "sends" it. */
    data class Mail(val to: String, val languageCode: String?, val code: String)

    internal class Account(
        val uid: String,
        var email: String?,
        var password: String?,
        var emailVerified: Boolean,
        var displayName: String?
    )

    val app: FirebaseApp
        get() = FirebaseApp.getInstance()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var languageCode: String? = null

    fun setLanguageCode(code: String?) {
        languageCode = code
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        mainHandler.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val address = email.trim()
        // Failures here are the IllegalArgumentException thrown by require, not the
        // FirebaseAuthException subclasses, such as FirebaseAuthUserCollisionException, that
        // Firebase Auth reports.
        require(EMAIL.matches(address)) { "The email address is badly formatted." }
        require(password.length >= 6) { "The given password is invalid. [ Password should be at least 6 characters ]" }
        val account = synchronized(accounts) {
            require(accounts.values.none { it.email.equals(address, ignoreCase = true) }) {
                "The email address is already in use by another account."
            }
            Account(newUid(), address, password, false, null).also { accounts[it.uid] = it }
        }
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val account = synchronized(accounts) {
            accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
        }
        require(account != null && account.password != null && account.password == password) {
            "The supplied auth credential is incorrect, malformed or has expired."
        }
        signIn(account)
    }

    /** The custom token is JWT-like: its payload (base64url JSON) names the account in `uid`. */
    fun signInWithCustomToken(token: String): Task<AuthResult> = task {
        // This stub never checks the token's signature, whereas Firebase verifies custom tokens on
        // its servers and rejects unsigned ones.
        val claims = decodePayload(token)
        val uid = claims?.optString("uid").orEmpty()
        require(uid.isNotBlank()) { "The custom token format is incorrect. Please check the documentation." }
        val account = synchronized(accounts) {
            accounts.getOrPut(uid) { Account(uid, null, null, false, null) }
        }
        signIn(account)
    }

    /** A Google credential carries the Google ID token; its payload gives `sub`, `email` and `name`. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        // The Google ID token is only decoded here, not verified as Firebase does.
        val claims = credential.idToken?.let(::decodePayload)
        val email = claims?.optString("email").orEmpty()
        require(credential.provider == GoogleAuthProvider.PROVIDER_ID && email.isNotBlank()) {
            "The supplied auth credential is incorrect, malformed or has expired."
        }
        val account = synchronized(accounts) {
            accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
                ?: Account(newUid(), email, null, true, null).also { accounts[it.uid] = it }
        }
        account.emailVerified = claims!!.optBoolean("email_verified", true)
        claims.optString("name").takeIf { it.isNotBlank() }?.let { account.displayName = it }
        signIn(account)
    }

    /** Applies the code of a verification e-mail (the link the user would open). */
    fun applyActionCode(code: String): Task<Void> = voidTask {
        val uid = synchronized(accounts) { pendingCodes.remove(code) }
        require(uid != null) { "The action code is invalid. This can happen if the code is malformed, expired, or has already been used." }
        account(uid)?.emailVerified = true
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    internal fun sendVerification(uid: String): Task<Void> = voidTask {
        val account = requireNotNull(account(uid)) { "There is no user record corresponding to this identifier. The user may have been deleted." }
        val address = requireNotNull(account.email) { "The user has no e-mail address." }
        val code = UUID.randomUUID().toString()
        synchronized(accounts) { pendingCodes[code] = uid }
        mailbox.add(Mail(address, languageCode, code))
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(account.uid).also { it.copyFrom(account) }
        val changed = currentUser?.uid != user.uid
        currentUser = user
        if (changed) notifyListeners()
        return AuthResult()
    }

    private fun notifyListeners() {
        for (listener in listeners) mainHandler.post { listener.onAuthStateChanged(this) }
    }

    /**
     * In this stub the block runs on the caller's thread and the Task is already complete when
     * returned, unlike Firebase Auth, which finishes its tasks asynchronously after a network
     * call.
     */
    private fun <T> task(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun voidTask(block: () -> Unit): Task<Void> = try {
        block()
        done()
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()
        private val accounts = HashMap<String, Account>()
        private val pendingCodes = HashMap<String, String>()

        /** Every verification e-mail sent in this process, oldest first. */
        @JvmStatic
        val mailbox: MutableList<Mail> = CopyOnWriteArrayList()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        @Suppress("UNCHECKED_CAST")
        internal fun done(): Task<Void> = Tasks.forResult<Void?>(null) as Task<Void>

        internal fun account(uid: String): Account? = synchronized(accounts) { accounts[uid] }

        private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

        internal fun decodePayload(token: String): JSONObject? = try {
            val part = token.split('.').getOrNull(1) ?: token
            JSONObject(String(Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }
}
