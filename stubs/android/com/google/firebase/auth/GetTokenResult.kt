// Stand-in for com.google.firebase.auth.GetTokenResult, because Firebase Auth is not served by any registry.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
