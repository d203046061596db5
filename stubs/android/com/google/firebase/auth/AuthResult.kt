// Stand-in for com.google.firebase.auth.AuthResult, because Firebase Auth is not served by any registry:
// the value of a completed sign-in task (the app reads none of its members).
package com.google.firebase.auth

class AuthResult internal constructor()
