/*
 * Declares the suspending network calls the app uses for sign-in and session tokens, user
 * settings, purchases, wallet groups and accounts, transactions and signatures, key devices, and
 * recovery data. Every method is a suspend function, so it must be called from a coroutine. Calls
 * that yield a value return a kotlin Pair whose first element is that value and whose second is
 * either the HttpResponse or a bare Int. Calls with no value return just the HttpResponse, except
 * postResendEmailVerification, which returns only an Int. Most resources are named by string ids
 * that the caller passes in.
 */
package casa.keys.vault

import casa.keys.vault.model.AddressBalance
import casa.keys.vault.model.ApplicationStatus
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.FeeRate
import casa.keys.vault.model.HandoffToken
import casa.keys.vault.model.OTPCode
import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.RepeatBuyOrder
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.SignatureAck
import casa.keys.vault.model.User
import casa.keys.vault.model.UserCommerceInfo
import casa.keys.vault.model.UserPreferences
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletBalanceSummary
import casa.keys.vault.model.WalletGroup

import java.math.BigInteger

import kotlin.Pair

import org.joda.time.DateTime

interface VaultApiClient {
    /**
     * Only name and hcaptchaToken are nullable, so email and password must always be supplied.
     */
    suspend fun postRegister(name: String?, email: String, password: String, hcaptchaToken: String?): HttpResponse

    /**
     * signedData, otpCode and hcaptchaToken may each be null, so one signature serves calls that
     * carry none, some or all of them.
     */
    suspend fun fetchCredentials(
        email: String,
        password: String,
        signedData: String?,
        otpCode: String?,
        hcaptchaToken: String?
    ): Pair<AuthTokens, HttpResponse>

    /**
     * Takes the refresh token as a plain String and pairs the new AuthTokens with an Int rather
     * than a full HttpResponse.
     */
    suspend fun refreshAuthCreds(apiRefreshToken: String): Pair<AuthTokens, Int>

    suspend fun getHandoffToken(): Pair<HandoffToken, HttpResponse>

    suspend fun deleteServerSession(): HttpResponse

    /**
     * Like refreshAuthCreds, getWalletGroups and getDeviceGroups, this pairs its result with an
     * Int instead of an HttpResponse.
     */
    suspend fun getUser(): Pair<User, Int>

    suspend fun getUserCommerceInfo(): Pair<UserCommerceInfo, HttpResponse>

    suspend fun getPurchaseTxHistory(): Pair<List<BuyBitcoinTx>, Int>

    suspend fun postResetPassword(email: String): HttpResponse

    suspend fun postResendEmailVerification(userId: String): Int

    suspend fun getRepeatBuyOrders(): Pair<List<RepeatBuyOrder>, HttpResponse>

    suspend fun disableRepeatBuyOrders(repeatBuyOrderId: String): HttpResponse

    suspend fun getTwoFALinkCode(): Pair<OTPCode, HttpResponse>

    /**
     * The updated User is returned, so callers can take the new 2FA state from the result.
     */
    suspend fun putToggle2fa(userId: String, twoFAEnabled: Boolean): Pair<User, HttpResponse>

    suspend fun putCommunicationPreferences(
        acceptedMarketingEmails: Boolean,
        userId: String
    ): HttpResponse

    /**
     * Sends the whole UserPreferences object and gets a UserPreferences value back with the
     * response.
     */
    suspend fun putUserPreferences(userPreferences: UserPreferences, userId: String): Pair<UserPreferences, HttpResponse>

    suspend fun deleteAccount(): HttpResponse

    suspend fun getWalletGroups(): Pair<List<WalletGroup>, Int>

    suspend fun getCosigningWalletGroups(): Pair<List<WalletGroup>, Int>

    suspend fun getWalletAccount(walletAccountId: String): Pair<WalletAccount, Int>

    suspend fun getWalletAccountBalance(walletAccountId: String): Pair<WalletBalance, Int>

    suspend fun getWalletAccountTransactions(walletAccountId: String): Pair<List<CasaTx.Transaction>, HttpResponse>

    suspend fun getWalletAccountAddressBalances(walletAccountId: String): Pair<List<AddressBalance>, HttpResponse>

    suspend fun getWalletAccountCoins(walletAccountId: String): Pair<CoinsResponse, HttpResponse>

    /**
     * The range is given as two Joda DateTime values, and the result comes back as a raw String,
     * not a parsed model.
     */
    suspend fun getTransactionsForDates(
        startDateTime: DateTime,
        endDateTime: DateTime
    ): Pair<String, HttpResponse>

    suspend fun getTransaction(txId: String): Pair<CasaTx.Transaction, HttpResponse>

    suspend fun deleteTransaction(transactionId: String): HttpResponse

    /**
     * Returns the CasaTx wrapper rather than CasaTx.Transaction; includePsbt is passed through as
     * a flag.
     */
    suspend fun getTransactionSignatureInfo(
        txId: String,
        includePsbt: Boolean
    ): Pair<CasaTx, HttpResponse>

    /**
     * label and active are nullable; a null one is left out of the request.
     */
    suspend fun updateWalletAccountCollection(
        walletAccountCollectionId: String,
        label: String?,
        active: Boolean?
    ): Pair<WalletAccountCollection, HttpResponse>

    /**
     * amount and manualFeeRate are BigInteger, so values beyond Long range are not truncated.
     * fromAddresses is a Set, so a repeated address is sent once. fromAddresses, manualFeeRate and
     * memo may be null.
     */
    suspend fun postCreateWalletAccountTransaction(
        walletAccountId: String,
        amount: BigInteger,
        toAddress: String,
        fromAddresses: Set<String>?,
        manualFeeRate: BigInteger?,
        memo: String?
    ): Pair<CasaTx.Transaction, HttpResponse>

    /**
     * The PSBT goes as a hex String tied to an existing txId, and only the response comes back.
     */
    suspend fun postPSBT(txId: String, psbtHex: String): HttpResponse

    suspend fun postSendTx(txId: String): Pair<CasaTx.Transaction, HttpResponse>

    suspend fun postCreateSubaccount(
        walletGroupId: String,
        label: String
    ): Pair<WalletAccountCollection, HttpResponse>

    suspend fun getWalletGroupBalanceSummary(walletGroupId: String): Pair<WalletBalanceSummary, HttpResponse>

    /**
     * currentAddressOnly is a Boolean switch sent with the wallet account id.
     */
    suspend fun postForceIngestWalletAccount(
        walletAccountId: String,
        currentAddressOnly: Boolean
    ): HttpResponse

    suspend fun getFeeRateEstimate(walletAccountId: String): Pair<FeeRate, HttpResponse>

    suspend fun postLinkWalletAccount(
        walletAccountId: String,
        postUrl: String,
        partnerId: String
    ): HttpResponse

    suspend fun getSignature(sigId: String): Pair<CasaTx.Transaction.Signature, HttpResponse>

    suspend fun postHarden(deviceGroupId: String): HttpResponse

    suspend fun deleteNotificationTokens(notificationToken: String): HttpResponse

    suspend fun putTransactionMemo(txId: String, memo: String): Pair<CasaTx.Transaction, HttpResponse>

    suspend fun postCloudMessagingToken(fcmToken: String): HttpResponse

    suspend fun getApplicationStatus(): Pair<ApplicationStatus, Int>

    suspend fun deleteRecoveryDataReset(recoveryDataResetId: String): HttpResponse

    /**
     * The status comes back as a plain Boolean paired with the response.
     */
    suspend fun getInheritanceApplicationStatus(userId: String): Pair<Boolean, HttpResponse>

    suspend fun postCreateHealthCheck(deviceId: String): Pair<CasaTx.Transaction.Signature, HttpResponse>

    suspend fun putResendHWEmail(sigId: String): HttpResponse

    suspend fun putSignedMsg(sigId: String, signedMsg: String): HttpResponse

    suspend fun getRecoveryHealthChecks(): Pair<List<RecoveryHealthCheck>, HttpResponse>

    suspend fun putRecoveryQuestion(
        recoveryQuestionId: String,
        recoveryQA: SecurityQA
    ): HttpResponse

    /**
     * Takes a file path String, not the photo's bytes.
     */
    suspend fun postRecoveryPhoto(filePath: String): HttpResponse

    suspend fun getRecoveryQuestions(): Pair<List<SecurityQA>, HttpResponse>

    /**
     * All answers go in one call as a list of SecurityQA and yield a single RecoveryHealthCheck.
     */
    suspend fun postRecoveryHealthCheck(qas: List<SecurityQA>): Pair<RecoveryHealthCheck, HttpResponse>

    /**
     * Several signatures are sent together as Strings under one keyId, and one SignatureAck is
     * returned for the batch.
     */
    suspend fun postSignatures(txId: String, sigs: List<String>, keyId: String): Pair<SignatureAck, HttpResponse>

    suspend fun getDeviceGroups(): Pair<List<DeviceGroup>, Int>

    suspend fun postCreateDeviceGroup(groupKey: String): Pair<DeviceGroup, HttpResponse>

    /**
     * Takes the whole DeviceGroup object rather than its id, together with the xpub and secret key
     * as Strings.
     */
    suspend fun postMobileDevice(
        deviceGroup: DeviceGroup,
        xpub: String,
        secretKey: String
    ): Pair<DeviceGroup.Device, HttpResponse>

    /**
     * The secret key comes back as a plain String.
     */
    suspend fun getDeviceSecretKey(deviceId: String): Pair<String, HttpResponse>

    suspend fun postCreateHWDevice(
        deviceGroupId: String,
        deviceType: String,
        locationType: String,
        xpub: String
    ): Pair<DeviceGroup.Device, HttpResponse>

    /**
     * Both this and putTOTPAuthCode take the code as a String and return a String with the
     * response.
     */
    suspend fun deleteTOTPAuthCode(code: String): Pair<String, HttpResponse>

    suspend fun putTOTPAuthCode(code: String): Pair<String, HttpResponse>

    suspend fun getDeviceGroupDevices(deviceGroupId: String): Pair<List<DeviceGroup.Device>, HttpResponse>

    /**
     * The desired setup is given as a DeviceGroup.KeySetupType value rather than a String.
     */
    suspend fun changeDeviceGroupExpectedLocationTypes(
        deviceGroupId: String,
        desiredKeySetupType: DeviceGroup.KeySetupType
    ): HttpResponse

    /**
     * Takes the whole Device and returns a Device with the response.
     */
    suspend fun putDeviceCompromised(
        device: DeviceGroup.Device
    ): Pair<DeviceGroup.Device, HttpResponse>

    suspend fun postCreateRecoveryDataReset(deviceGroupId: String): Pair<RecoveryDataReset, HttpResponse>

    suspend fun getRecoveryDataResets(): Pair<List<RecoveryDataReset>, HttpResponse>

}
