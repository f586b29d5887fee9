/*
 * Links a Google account for Drive backup and hands a ready backup syncer to the display. prompt
 * starts Google sign-in, asking for the Drive file scope and the email. The activity must then
 * pass its result to handlePromptReturn. On success, that method notifies the display and, on an
 * IO coroutine, builds a Drive client and a GoogleDriveBackupSyncer, which reaches the display on
 * the main thread. On failure, the error is logged and reported through display.authFailure.
 */
package casa.keys.vault.data

import android.app.Activity
import android.content.Intent
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.safeMessage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GoogleDriveBackupAuthenticator(
    val display: BackupAuthenticator.Display,
    val activity: Activity,
    val coroutineScope: CoroutineScope,
    val repository: Repository,
    val safeStore: SafeStore,
    /** Where the Drive client's requests go in place of Google's host (a stand-in); null: Google's host. */
    val driveRootUrl: String? = null
) : BackupAuthenticator {

    /**
     * prompt and signOut both use this one client, so sign-out clears the same session that
     * sign-in created.
     */
    val client: GoogleSignInClient = GoogleSignIn.getClient(
        activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope(DriveScopes.DRIVE_FILE))
            .requestEmail()
            .build()
    )

    /**
     * This is true only when the last signed-in account also carries an Account object, which the
     * credential in onSuccessfulLink needs as its selected account.
     */
    override fun isSignedIn(): Boolean = GoogleSignIn.getLastSignedInAccount(activity)?.account != null

    override fun prompt() {
        val signInIntent = client.signInIntent
        // The activity's result handler must forward this result to handlePromptReturn, or no
        // syncer is ever built.
        activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN)
    }

    override fun signOut() {
        client.signOut()
    }

    override fun handlePromptReturn(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Returning false for any other request code lets the activity route that result
        // elsewhere.
        when (requestCode) {
            REQUEST_CODE_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                task.addOnSuccessListener { googleAccount ->
                    logger.debug("Signed in as ${googleAccount.email}")
                    display.successfulAuth()
                    // The display hears successfulAuth before the syncer exists; the syncer
                    // arrives later through onSyncerCreate.
                    coroutineScope.launch(Dispatchers.IO) {
                        onSuccessfulLink(googleAccount)
                    }
                }
                task.addOnFailureListener { exception ->
                    logger.error("error on sign in:" + exception.safeMessage, exception)
                    display.authFailure(exception)
                }
                // This returns at once; the success and failure listeners run only when the task
                // completes.
                return true
            }
            else -> {
                return false
            }
        }
    }

    fun onSuccessfulLink(googleAccount: GoogleSignInAccount) {
        // This OAuth credential is used only when driveRootUrl is null; otherwise the
        // bearer-header initializer replaces it.
        val credential = GoogleAccountCredential
            .usingOAuth2(
                activity,
                setOf(
                    DriveScopes.DRIVE_FILE
                )
            ).apply {
                selectedAccount = googleAccount.account
            }

        val httpTransport = AndroidHttp.newCompatibleTransport()
        val jsonFactory: JsonFactory = GsonFactory()
        // A stand-in Drive takes the signed-in account as a plain bearer token in place of Play services' token.
        val drive = Drive.Builder(httpTransport, jsonFactory, driveRootUrl?.let {
                HttpRequestInitializer { request -> request.headers.authorization = "Bearer ${googleAccount.email}" }
            } ?: credential)
            .setApplicationName("Drive API Migration")
            .apply { driveRootUrl?.let { setRootUrl(it) } }
            .build()
        val syncer = GoogleDriveBackupSyncer(drive, repository, safeStore)
        // The display is notified on the main thread
        coroutineScope.launch(Dispatchers.Main) {
            display.onSyncerCreate(syncer)
        }
    }

    companion object {
        /**
         * This code must differ from any other request code this activity passes to
         * startActivityForResult.
         */
        private const val REQUEST_CODE_SIGN_IN = 1022

        val logger: Logger = LoggerFactory.getLogger(GoogleDriveBackupAuthenticator::class.java)

        /**
         * All arguments are forwarded unchanged, so driveRootUrl again defaults to null.
         */
        fun create(display: BackupAuthenticator.Display, activity: Activity, lifecycleCoroutineScope: CoroutineScope,
                   repository: Repository, safeStore: SafeStore, driveRootUrl: String? = null) =
            GoogleDriveBackupAuthenticator(display, activity, lifecycleCoroutineScope, repository, safeStore, driveRootUrl)
    }
}
