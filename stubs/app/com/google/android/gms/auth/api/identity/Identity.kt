// Stand-in for Google sign-in's authorization API (play-services-auth is not served). It grants
// Drive tokens locally: the account chosen in the account picker is the JVM setting
// qsms.google.account, and the Drive stand-in accepts only the tokens in AuthorizationClient.tokens.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Identity {
    fun getAuthorizationClient(context: Context) = AuthorizationClient(context)
}

class AuthorizationClient(private val context: Context) {
    companion object {
        // The tokens Google accepts, each with its account. A test drops one here alone to act
        // as Google revoking it while the phone still holds it.
        val tokens = ConcurrentHashMap<String, String>()

        // The phone's cache: one current token per account until it is cleared, as Google keeps.
        private val current = ConcurrentHashMap<String, String>()
    }

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val account = request.account?.name
        // A prompt, or no account named, means the user must pick one, so the answer is the picker.
        if (request.prompt != null || account == null) {
            val picker = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
            val pending = PendingIntent.getActivity(context, 0, picker, PendingIntent.FLAG_IMMUTABLE)
            return Tasks.forResult(AuthorizationResult(null, pending, null))
        }
        return Tasks.forResult(grant(account))
    }

    fun getAuthorizationResultFromIntent(intent: Intent): AuthorizationResult =
        grant(System.getProperty("qsms.google.account") ?: error("No Google account was chosen. Set qsms.google.account to one."))

    fun clearToken(request: ClearTokenRequest): Task<Void> {
        tokens.remove(request.token)
        current.values.remove(request.token)
        return Tasks.forResult<Void>(null)
    }

    private fun grant(account: String): AuthorizationResult {
        val token = current.getOrPut(account) { UUID.randomUUID().toString().also { tokens[it] = account } }
        return AuthorizationResult(token, null, account)
    }
}

class AuthorizationRequest(val prompt: Int?, val account: Account?) {
    companion object {
        fun builder() = Builder()
    }

    class Builder {
        private var prompt: Int? = null
        private var account: Account? = null

        // Every requested scope is granted, so the list is not kept.
        fun setRequestedScopes(scopes: List<Scope>) = this

        fun setPrompt(prompt: Int) = apply { this.prompt = prompt }

        fun setAccount(account: Account) = apply { this.account = account }

        fun build() = AuthorizationRequest(prompt, account)
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?, private val email: String?) {
    fun hasResolution() = pendingIntent != null

    fun toGoogleSignInAccount() = email?.let { GoogleSignInAccount(it) }
}

class ClearTokenRequest(val token: String) {
    companion object {
        fun builder() = Builder()
    }

    class Builder {
        private var token = ""

        fun setToken(token: String) = apply { this.token = token }

        fun build() = ClearTokenRequest(token)
    }
}
