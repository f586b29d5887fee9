/*
 * Posts Android system notifications for account expiration, Keyshield setup or funding help, and
 * caller-supplied generic messages. Each public show method first registers its channel, builds a
 * notification whose tap opens SplashActivity in a fresh task, and posts it through
 * NotificationManagerCompat under a fixed tag and id pair. Because the pair is fixed per kind, a
 * new post of the same kind replaces the one already showing. appState is read only by the
 * expiration path, which skips posting when the user or the user's tier is null.
 */
package casa.keys.vault.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Notifications
import casa.keys.vault.R
import casa.keys.vault.activity.SplashActivity
import casa.keys.vault.logic.AccountExpirationLogic

class AndroidNotifications(
    val context: Context,
    val appState: AppState)
    : Notifications {

    /**
     * Android keys a posted notification by its (tag, id) pair, so each kind below gets its own
     * pair; channel ids are what users see as separate settings entries on API 26+.
     */
    companion object : LoggerCompanion(AndroidNotifications::class) {
        const val GENERIC_NOTIFICATION_ID = 1001
        const val GENERIC_CHANNEL_ID = "generic_channel"
        const val GENERIC_CHANNEL_NOTIFICATION_TAG = "generic_notification"

        const val ACCOUNT_EXPRIATION_NOTIFICATION_ID = 1000
        const val ACCOUNT_EXPIRATION_CHANNEL_ID = "account_expiration_channel"
        const val ACCOUNT_EXPIRATION_NOTIFICATION_TAG = "account_expiration_notification"


        const val KEYSHIELD_SETUP_NOTIFICATION_ID = 1002
        const val KEYSHIELD_SETUP_CHANNEL_ID = "keyshield_setup_channel"
        const val KEYSHIELD_SETUP_NOTIFICATION_TAG = "keyshield_setup_notification"

        /**
         * Plain factory returning a new instance bound to the given context and state.
         */
        fun create(context: Context, appState: AppState) = AndroidNotifications(context, appState)
    }


    override fun showKeyshieldSetupNotification() {
        logger.debug("showing setup notification")

        val title = context.getString(R.string.need_help_settings_up_keyshield)
        val body = context.getString(R.string.book_a_call_client_advisor)
        val extra = "show_hardware_setup_calendar"
        showKeyshieldNotification(title, body, extra)
    }

    override fun showKeyshieldFundingNotification() {
        logger.debug("showing funding notification")

        val title = context.getString(R.string.need_help_funding_keyshield)
        val body = context.getString(R.string.book_a_call_client_advisor)
        val extra = "show_hubspot_calendar"
        showKeyshieldNotification(title, body, extra)
    }

    /**
     * Shared body of the setup and funding notifications: the only difference between the two
     * callers is the title and which boolean extra is set on the splash intent.
     */
    private fun showKeyshieldNotification(
        title: String,
        body: String,
        extra: String
    ) {

        // Registering before notify is needed on API 26+, where a channel must exist for the
        // notification to be posted; repeating it on every call is fine because creating a channel
        // whose id already exists does not reset the user's settings for it.
        createKeyshieldSetupNotificationChannel(context)

        // start the activity


        with (buildSplashIntent()) {
            // Here this is the splash Intent. Both Keyshield callers use request code 0 and the
            // same activity, and extras are not part of PendingIntent matching, so
            // FLAG_UPDATE_CURRENT is what swaps in the new extra; otherwise a funding tap could
            // still carry the setup extra.
            putExtra(extra, true)

            // build the intent
            val pendingIntentAction = PendingIntent.getActivities(
                context, 0, arrayOf(this),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // the notification itself
            val builder = NotificationCompat.Builder(context, KEYSHIELD_SETUP_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_casa_logo_grey)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntentAction)
                .setAutoCancel(true)

            // Setup and funding share this tag and id, so whichever is posted last replaces the
            // other.
            with (NotificationManagerCompat.from(context)) {
                // notificationId is a unique int for each notification that you must define
                notify(KEYSHIELD_SETUP_NOTIFICATION_TAG, KEYSHIELD_SETUP_NOTIFICATION_ID, builder.build())
            }
        }
    }

    override fun showExpirationNotification(
        accountExpirationState: AccountExpirationLogic.AccountExpirationState
    ) {

        logger.debug("showing notification, $accountExpirationState")


        createExpirationNotificationChannel(context)


        // Built before the tier check, so it is also created on the paths that return without
        // posting.
        val PIntent = pendingIntentSplash()

        // check our state...if it matters
        val user = appState.user
        // No user, or a user without a tier, gets no expiration notification at all.
        if (user?.tier == null) {
            return
        }

        // grab the title
        val title = when (accountExpirationState) {
            // Only ExpiresIn30Days, ExpiresIn48Hours and GracePeriod produce a notification; each
            // picks a matching title here and body below.
            AccountExpirationLogic.AccountExpirationState.ExpiresIn30Days -> {
                context.getString(R.string.account_expiration_notification_30days_title)
            }
            AccountExpirationLogic.AccountExpirationState.ExpiresIn48Hours -> {
                context.getString(R.string.account_expiration_notification_48hours_title)
            }
            AccountExpirationLogic.AccountExpirationState.GracePeriod -> {
                context.getString(R.string.account_expiration_notification_grace_period_title)
            }
            else -> {
                // This return leaves the whole method, not just the when, so nothing is posted and
                // only a warning is logged.
                logger.warn("no alert for $accountExpirationState"); return
            }
        }


        // Must list the same states as the title when; a state added to one but not the other
        // would either post without a body match or return early after the title lookup.
        val body = when (accountExpirationState) {
            AccountExpirationLogic.AccountExpirationState.ExpiresIn30Days -> {
                context.getString(R.string.account_expiration_notification_30days)
            }
            AccountExpirationLogic.AccountExpirationState.ExpiresIn48Hours -> {
                context.getString(R.string.account_expiration_notification_48hours)
            }
            AccountExpirationLogic.AccountExpirationState.GracePeriod -> {
                context.getString(R.string.account_expiration_notification_grace_period)
            }
            else -> {
                logger.warn("no alert for $accountExpirationState"); return
            }
        }


        val builder = NotificationCompat.Builder(context, ACCOUNT_EXPIRATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_casa_logo_grey)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(PIntent)
            .setAutoCancel(true)

        // Fixed pair means a GracePeriod alert replaces an earlier 48-hour or 30-day one rather
        // than stacking.
        with (NotificationManagerCompat.from(context)) {
            // notificationId is a unique int for each notification that you must define
            notify(ACCOUNT_EXPIRATION_NOTIFICATION_TAG, ACCOUNT_EXPRIATION_NOTIFICATION_ID, builder.build())
        }

    }


    private fun pendingIntentSplash(): PendingIntent {
        return buildPendingIntent(buildSplashIntent())
    }

    /**
     * Request code GENERIC_NOTIFICATION_ID with FLAG_IMMUTABLE only: the intent has no extras, so
     * reusing an existing matching PendingIntent as is gives the same result. Expiration and
     * generic notifications share it.
     */
    private fun buildPendingIntent(
        action: Intent
    ): PendingIntent = PendingIntent.getActivities(
        context, GENERIC_NOTIFICATION_ID, arrayOf(action),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK (which
     * only works together with it) removes the app's existing task so the splash screen becomes
     * its root.
     */
    private fun buildSplashIntent(): Intent {
        val action = Intent(context, SplashActivity::class.java)
        action.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return action
    }


    /**
     * Returns the context it was given, unchanged.
     */
    private fun createExpirationNotificationChannel(context: Context): Context {

        createNotificationChannel(
            context,
            R.string.channel_name_account,
            R.string.channel_description_account,
            ACCOUNT_EXPIRATION_CHANNEL_ID
        )
        return context

    }

    /**
     * Reuses the generic channel's name and description strings but under its own channel id, so
     * on API 26+ two channels with the same label can appear.
     */
    private fun createKeyshieldSetupNotificationChannel(context: Context): Context {
        createNotificationChannel(
            context,
            R.string.channel_name_generic,
            R.string.channel_description_generic,
            KEYSHIELD_SETUP_CHANNEL_ID
        )
        return context
    }

    /**
     * Public, unlike the other channel helpers, so it can be called from outside this class.
     */
    fun createGenericNotificationChannel(context: Context): Context {
        createNotificationChannel(
            context,
            R.string.channel_name_generic,
            R.string.channel_description_generic,
            GENERIC_CHANNEL_ID
        )
        return context

    }

    private fun createNotificationChannel(
        context: Context,
        channelNameTextResId: Int,
        channelDescriptionResId: Int,
        channelId: String
    ) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(channelNameTextResId)
            val description = context.getString(channelDescriptionResId)
            // Importance cannot be changed by the app once the channel exists; PRIORITY_DEFAULT on
            // each builder plays the same role below API 26.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                this.description = description
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts the caller's title and body on the generic channel; the fixed tag and id mean each
     * call replaces the previous generic notification.
     */
    override fun genericExpirationShow(title: String, body: String) {
        createGenericNotificationChannel(context)

        val PIntent = pendingIntentSplash()

        val builder = NotificationCompat.Builder(context, GENERIC_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_casa_logo_grey)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(PIntent)
            .setAutoCancel(true)


        val notificationManager = NotificationManagerCompat.from(context)
        // Logs the full notification text at debug level.
        logger.debug("creating notif with title=$title, body=$body")

        notificationManager.notify(GENERIC_CHANNEL_NOTIFICATION_TAG, GENERIC_NOTIFICATION_ID,
            builder.build())



    }
}
