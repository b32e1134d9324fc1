// Stand-in for Google sign-in's account (play-services-auth is not served): only the email that qSMS reads.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val email: String?)
