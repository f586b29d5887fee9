/*
 * Turns SendWyre field-update, personal-details and delete-payment-method actions into SendWyre
 * API calls, and stores the account the API returns in CasaReduxState. reduces() decides which
 * actions reach reduce(). reduce() runs inside withApiToken and picks a private handler by action
 * subtype. Each handler returns the new state plus an optional follow-up action. A Plaid update
 * takes two passes: its handler returns a SendWyreStringUpdateAction, which comes back through
 * this reducer to create the payment method.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.model.SendWyrePersonalDetailsModel
import casa.keys.vault.model.sendwyre.SendWyreAccount
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SendWyreDeletePaymentMethodAction
import casa.keys.vault.redux.impl.action.SendWyreFieldUpdateAction
import casa.keys.vault.redux.impl.action.SendWyrePersonalDetailsUpdateAction
import casa.keys.vault.redux.impl.action.SendWyreRefreshAccountAction
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.toolbox.withApiToken
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * This class handles the majority of the sendwyre ach stuff.
 */
class SendWyreFieldUpdateReducer(private val sendWyreApiClient: SendWyreApiClient) : Reducer() {

    /**
     * Both conditions must hold, so a null state always gives false, because an `is` check on null
     * fails.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean = (action is SendWyreFieldUpdateAction
            || action is SendWyreDeletePaymentMethodAction
            || action is SendWyrePersonalDetailsUpdateAction) && reduxState is CasaReduxState

    /**
     * The cast to CasaReduxState relies on reduces() having returned true first. Every branch also
     * needs a non-null sendWyreAccount. When the account is null, or the action is any other
     * subtype, control falls through to throwIllegalStateException.
     */
    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> = withApiToken(reduxState) {
        val origState = reduxState as CasaReduxState
        val origSendWyreAccount = origState.sendWyreAccount
        when {
            action is SendWyreFieldUpdateAction.SendWyreIDUpdateAction && origSendWyreAccount != null -> {
                handleDocUpload(origState, action, origSendWyreAccount)
            }
            action is SendWyreFieldUpdateAction.SendWyreStringUpdateAction && origSendWyreAccount != null -> {
                when (action.achField) {
                    // A source-of-funds string does not update a field. It creates a payment
                    // method from achString and processorString, where processorString is the
                    // token produced by the Plaid branch below.
                    ACHField.IndividualSourceOfFunds -> handlePaymentMethodUpload(origState, action)
                    else -> handleStringUpload(origState, action, origSendWyreAccount)
                }
            }
            action is SendWyreFieldUpdateAction.SendWyrePlaidStringUpdateAction && origSendWyreAccount != null -> {
                handlePlaidPaymentMethodCreate(origState, action)
            }
            action is SendWyreFieldUpdateAction.SendWyreDateUpdateAction && origSendWyreAccount != null -> {
                handleDateUpload(origState, action, origSendWyreAccount)
            }
            action is SendWyreFieldUpdateAction.SendWyrePhoneUpdateAction && origSendWyreAccount != null -> {
                handlePhoneUpload(origState, action, origSendWyreAccount)
            }
            action is SendWyreFieldUpdateAction.SendWyreAddressUpdateAction && origSendWyreAccount != null -> {
                handleAddressUpload(origState, action, origSendWyreAccount)
            }
            action is SendWyreFieldUpdateAction.SendWyreDocumentUpdateAction && origSendWyreAccount != null -> {
                handleListOfDocsUpload(origState, action, origSendWyreAccount)
            }
            action is SendWyreDeletePaymentMethodAction && origSendWyreAccount != null -> {
                // With no source-of-funds token, no delete call is made, but the refresh action is
                // still returned. The state itself is returned unchanged.
                origSendWyreAccount.sourceOfFundsToken()?.let { sendWyreApiClient.deletePaymentMethod(it) }
                reduxState to SendWyreRefreshAccountAction()
            }
            action is SendWyrePersonalDetailsUpdateAction && origSendWyreAccount != null -> {
                handleFullPersonalDetailsUpload(origState, action.personalDetailsModel)
            }
            else -> throwIllegalStateException(action, reduxState)
        }
    }

    private suspend fun handleFullPersonalDetailsUpload(reduxState: CasaReduxState, personalDetailsModel: SendWyrePersonalDetailsModel): Pair<ReduxState, Action?> {
        // Parts are joined without zero padding, so year 1990, monthOfYear 3 and dayOfMonth 7 give
        // "1990-3-7".
        val dobString = "${personalDetailsModel.dob?.year}-${personalDetailsModel.dob?.monthOfYear}-${personalDetailsModel.dob?.dayOfMonth}"
        val addressModel = personalDetailsModel.address
        // All six fields go in one call, each as a fieldId/value map. The address value is itself
        // a nested map, and null model fields are passed as null values.
        val personalDetailsList = listOf(
                mapOf("fieldId" to ACHField.IndividualLegalName.apiString,
                        "value" to personalDetailsModel.name),
                mapOf("fieldId" to ACHField.IndividualDateOfBirth.apiString,
                        "value" to dobString),
                mapOf("fieldId" to ACHField.IndividualCellphoneNumber.apiString,
                        "value" to personalDetailsModel.mobilePhone),
                mapOf("fieldId" to ACHField.IndividualEmail.apiString,
                        "value" to personalDetailsModel.email),
                mapOf("fieldId" to ACHField.IndividualResidenceAddress.apiString,
                        "value" to mapOf("street1" to addressModel?.street1,
                                "street2" to addressModel?.street2,
                                "city" to addressModel?.city,
                                "state" to addressModel?.state,
                                "postalCode" to addressModel?.postalCode,
                                "country" to addressModel?.country)),
                mapOf("fieldId" to ACHField.IndividualSsn.apiString,
                        "value" to personalDetailsModel.ssn)
        )
        // Only the first element of the returned pair is used, as the new account.
        val updatedAccount = sendWyreApiClient.updateACHPersonalDetails(personalDetailsList)
        return reduxState.copy(sendWyreAccount = updatedAccount.first) to null
    }

    private suspend fun handleListOfDocsUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyreDocumentUpdateAction, sendWyreAccount: SendWyreAccount): Pair<ReduxState, Action?> {
        return coroutineScope {
            val deferreds = mutableListOf<Deferred<SendWyreAccount>>()
            // Every upload is started with async before any await. The files therefore upload
            // concurrently inside coroutineScope, and a failure in one cancels the others and
            // propagates. Document type and subtype are passed as null for these uploads.
            action.files.forEach { file ->
                deferreds.add(async {
                    sendWyreApiClient.uploadDocument(
                            sendWyreAccount.id,
                            action.achField,
                            null,
                            null,
                            file).first
                })
            }
            // The account returned by each upload is discarded. The loop only waits until all
            // uploads finish, so the single getAccount call after it sees every document. With an
            // empty files list, nothing is uploaded but the account is still fetched again.
            for (deferred in deferreds)
                deferred.await()
            val updatedAccount = sendWyreApiClient.getAccount().first
            reduxState.copy(sendWyreAccount = updatedAccount) to null
        }
    }

    private suspend fun handlePaymentMethodUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyreStringUpdateAction): Pair<ReduxState, Action?> {
        // The result of createPaymentMethod is ignored, and the stored account comes from the
        // getAccount call that follows it.
        sendWyreApiClient.createPaymentMethod(action.achString, action.processorString)
        val updatedAccount = sendWyreApiClient.getAccount().first
        return reduxState.copy(sendWyreAccount = updatedAccount) to null
    }

    private suspend fun handlePlaidPaymentMethodCreate(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyrePlaidStringUpdateAction): Pair<ReduxState, Action?> {
        // The processor token is built from the Plaid public token and account id. On success the
        // state is kept as it is, and the follow-up action carries achField, the public token as
        // achString and the processor token as processorString. A null token throws instead of
        // returning.
        val processorToken = sendWyreApiClient.createPlaidProcessorToken(action.publicToken, action.accountId)
        return if (processorToken != null) {
            // When achField is IndividualSourceOfFunds, this action is routed by reduce() to
            // handlePaymentMethodUpload. Any other field goes to handleStringUpload, which sends
            // the public token as the field value.
            reduxState to SendWyreFieldUpdateAction.SendWyreStringUpdateAction(action.achField, action.publicToken, processorToken)
        } else throw IllegalStateException("create plaid processor failed")
    }

    private suspend fun handleStringUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyreStringUpdateAction, origSendWyreAccount: SendWyreAccount): Pair<CasaReduxState, Action?> {
        // Used for every string field except source of funds.
        val updatedAccount = sendWyreApiClient.updateAchStringField(origSendWyreAccount.id, action.achField, action.achString)
        return reduxState.copy(sendWyreAccount = updatedAccount.first) to null
    }

    private suspend fun handleDateUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyreDateUpdateAction, origSendWyreAccount: SendWyreAccount): Pair<CasaReduxState, Action?> {
        val updatedAccount = sendWyreApiClient.updateAchDateField(origSendWyreAccount.id, action.achField, action.date)
        return reduxState.copy(sendWyreAccount = updatedAccount.first) to null
    }

    private suspend fun handlePhoneUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyrePhoneUpdateAction, origSendWyreAccount: SendWyreAccount): Pair<CasaReduxState, Action?> {
        // A phone number goes through the same string-field API call as handleStringUpload.
        val updatedAccount = sendWyreApiClient.updateAchStringField(origSendWyreAccount.id, action.achField, action.phone)
        return reduxState.copy(sendWyreAccount = updatedAccount.first) to null
    }

    private suspend fun handleAddressUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyreAddressUpdateAction, origSendWyreAccount: SendWyreAccount): Pair<CasaReduxState, Action?> {
        val updatedAccount = sendWyreApiClient.updateAchAddressField(origSendWyreAccount.id,
                action.achField,
                action.street1,
                action.street2,
                action.city,
                action.stateCode,
                action.postal,
                action.country)
        return reduxState.copy(sendWyreAccount = updatedAccount.first) to null
    }

    /**
     * The front image is always uploaded first, as a document of action.achDocumentType with
     * subtype FRONT, read from frontImagePath.
     */
    private suspend fun handleDocUpload(reduxState: CasaReduxState, action: SendWyreFieldUpdateAction.SendWyreIDUpdateAction, origSendWyreAccount: SendWyreAccount): Pair<CasaReduxState, Action?> {
        val updatedAccount = sendWyreApiClient.uploadDocument(
                origSendWyreAccount.id,
                action.achField,
                action.achDocumentType,
                ACHDocumentSubType.FRONT,
                File(action.frontImagePath)
        )
        return when {
            // The back image is uploaded only when a path is given, and only after the front
            // upload has finished, never in parallel.
            action.backImagePath != null -> {
                val updatedAccountTwo = sendWyreApiClient.uploadDocument(
                        origSendWyreAccount.id,
                        action.achField,
                        action.achDocumentType,
                        ACHDocumentSubType.BACK,
                        File(action.backImagePath)
                )
                // The account from the back upload is stored because it is the later response. The
                // front upload's account is stored only when there is no back image.
                reduxState.copy(sendWyreAccount = updatedAccountTwo.first) to null
            }
            else -> reduxState.copy(sendWyreAccount = updatedAccount.first) to null
        }

    }
}
