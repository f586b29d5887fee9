/*
 * Shows the backup-failed layout, and its primary button just closes the activity.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.R
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

class BackupFailedActivity : ReduxBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)
        setContentView(R.layout.activity_backup_failed)
    }

    /**
     * The click handler is attached in render rather than onCreate.
     */
    override fun render() = onClick(casa.keymaster.R.id.btn_primary) {
            finish()
        }
}
