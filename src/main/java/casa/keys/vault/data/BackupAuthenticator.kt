/*
 * Declares sign-in, prompt and sign-out for a backup store, with a Display callback set for
 * results. The companion holds one unlocked Mutex that every implementation shares.
 */
package casa.keys.vault.data

import android.content.Intent

import kotlinx.coroutines.sync.Mutex

interface BackupAuthenticator {
    interface Display {
        fun onSyncerCreate(backupSyncer: BackupSyncer)
        fun successfulAuth() {

        }

        fun authFailure(e: Exception)
    }

    fun isSignedIn(): Boolean
    fun prompt()
    fun handlePromptReturn(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    fun signOut()

    companion object {
        val appFolderMutex = Mutex(false)
    }
}
