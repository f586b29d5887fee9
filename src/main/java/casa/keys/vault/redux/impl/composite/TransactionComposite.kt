/*
 * Turns the Redux app state into display data for transaction screens. A wallet account's
 * transactions and pending purchases are filtered, ordered and mapped to TransactionItemData, and
 * transactionState sets each row's state from block depth or from the count of signed signatures.
 * Other functions gather recovery transactions and internal transfer destinations across wallet
 * groups, and build a transfer model between two device groups. Fees works out fee options from
 * the virtual size implied by a transaction's fee and fee rate. keyShieldSigList and
 * casaDisplayModel turn a transaction's signatures into signature rows plus a broadcast state.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.data.toCoin
import casa.keys.vault.displayNameByLocationType
import casa.keys.vault.feeRateEstimateKey
import casa.keys.vault.isQRCodeDeviceType
import casa.keys.vault.logic.BitcoinAddressLogicImpl
import casa.keys.vault.logic.TransactionSignaturesLogic.BroadcastState
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.CasaTx.Transaction
import casa.keys.vault.model.CasaTx.Transaction.Signature
import casa.keys.vault.model.CasaTx.TxStub
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.DeviceGroup.Permission
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.sendwyre.TxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.safeLet
import casa.keys.vault.safeToBigDecimal
import casa.keys.vault.safeToBigInteger
import casa.keys.vault.toolbox.toPrettyDateAndTime

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import org.joda.time.Period
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds no state of its own apart from the lazy logger; every function reads only the state and
 * data passed to it.
 */
object TransactionComposite {

    /**
     * A transaction that has a txId counts as broadcast and is classed by block depth. One without
     * a txId is still gathering signatures, so its state comes only from the signature count.
     */
    fun transactionState(
            tx: TxStub,
            walletAccount: WalletAccount,
            coin: Coin = Bitcoin
    ): TxState =
            if (tx.txId != null) {
                // Copied to a local so that, after the null check, the comparisons below can use
                // it as a plain Int.
                val blockDepth = tx.blockDepth
                when (tx.isSend) {
                    true -> when {
                        // A missing block depth on a broadcast send is treated as fully confirmed.
                        blockDepth == null -> TxState.ConfirmedSend
                        // Depth 0 means no confirmations yet, so the remaining count equals the
                        // coin's full numConfs.
                        blockDepth == 0 -> TxState.PendingSend(coin.numConfs, coin.numConfs)
                        // This check must come before the general negative case: -1 hides the row,
                        // while any other negative depth counts as confirmed.
                        // sortAndFilterTxsAndPurchases also drops depth -1 rows.
                        blockDepth == -1 -> TxState.Hidden
                        blockDepth < 0 -> TxState.ConfirmedSend
                        // For a coin with numConfs 6 and blockDepth 2, this gives PendingSend(4,
                        // 6): four confirmations remain out of six.
                        blockDepth < coin.numConfs -> TxState.PendingSend(
                                coin.numConfs - blockDepth,
                                coin.numConfs
                        )
                        else -> TxState.ConfirmedSend
                    }
                    else -> when {
                        // The receive branch mirrors the send branch case for case, including the
                        // hidden -1 depth.
                        blockDepth == null -> TxState.ConfirmedReceive
                        blockDepth == 0 -> TxState.PendingReceive(coin.numConfs, coin.numConfs)
                        blockDepth == -1 -> TxState.Hidden
                        blockDepth < 0 -> TxState.ConfirmedReceive
                        blockDepth < coin.numConfs -> TxState.PendingReceive(
                                coin.numConfs - blockDepth,
                                coin.numConfs
                        )
                        else -> TxState.ConfirmedReceive
                    }
                }
            } else {
                // The threshold comes from the wallet account, not from the coin.
                val requiredSignatures = walletAccount.requiredSignatures
                // Only signatures carrying signedData count. A null signature list counts as zero.
                val signaturesDone = tx.signatures?.count { it.signedData != null } ?: 0
                // With 2 required and 1 signed, this is 1. The value is not clamped, so more
                // signed signatures than required gives a negative number.
                val sigsUntilSigned = requiredSignatures - signaturesDone
                TxState.GatheringSignatures(
                        numSigsTillSigned = sigsUntilSigned,
                        totalSigsNeeded = walletAccount.requiredSignatures
                )
            }


    /**
     * Uses the wallet group's most recently created account. An unknown group id, or a group with
     * no accounts, gives an empty list.
     */
    fun mapTxsPurchases(
            walletGroupId: String,
            appState: CasaReduxState
    ): List<TransactionItemData> = appState.walletGroupFromId(
            walletGroupId
    )?.walletAccounts?.maxByOrNull {
        it.createdAt
    }?. let {
        mapTxsPurchases(it, appState)
    } ?: emptyList()

    /**
     * Pending purchases come from the wallet list composite and transactions from the state map
     * keyed by account id; both fall back to empty. Elements that are neither TxStub nor
     * BuyBitcoinTx are dropped, as are purchases for which mapBuyBitcoinTx returns null.
     */
    fun mapTxsPurchases(
            walletAccount: WalletAccount,
            appState: CasaReduxState
    ): List<TransactionItemData> = sortAndFilterTxsAndPurchases(
            walletAccount = walletAccount,
            txs = appState.transactions[walletAccount.id] ?: emptyList(),
            purchases = appState.composite()?.walletListComposite?.walletAccountPendingPurchases(
                    walletAccount.id
            ) ?: emptyList()
    ).mapNotNull {
        when (it) {
            is TxStub -> mapCasaTx(it, walletAccount, appState)
            is BuyBitcoinTx -> mapBuyBitcoinTx(it, walletAccount, appState)
            else -> null
        }
    }

    /**
     * Returns an untyped list holding only TxStub and BuyBitcoinTx items, so callers must check
     * each element's type.
     */
    fun sortAndFilterTxsAndPurchases(
            walletAccount: WalletAccount,
            txs: List<TxStub>,
            purchases: List<BuyBitcoinTx>? = null
    ): List<Any> {
        val mixedList = mutableListOf<Any>().also {
            // Drops depth -1 transactions and those whose metadata type is CONTRACT_DEPLOYMENT or
            // SWAP_OWNERS. A missing metadata or type makes the let yield null, and null != false
            // keeps the transaction.
            it.addAll(txs.filter {
                val thisBlockDepth = it.blockDepth
                thisBlockDepth != -1 && it.txMetaData?.txType?.let { txType ->
                    txType != "CONTRACT_DEPLOYMENT" && txType != "SWAP_OWNERS"
                } != false
            })
            // Purchases are added without filtering.
            if (purchases != null) it.addAll(purchases)
        }

        // Computed over all transactions, including ones filtered out above. The default Bitcoin
        // coin is enough here, because GatheringSignatures depends only on a missing txId.
        val idsOfTxsNotYetBroadcasted = txs.filter {
            transactionState(it, walletAccount) is TxState.GatheringSignatures
        }.map { it.id }.toSet()

        // Purchases first, then transactions still gathering signatures
        mixedList.sortWith { o1, o2 ->
            when {
                // The sort is stable, so within each band the incoming order of transactions and
                // purchases is kept.
                o1 is BuyBitcoinTx && o2 is BuyBitcoinTx -> 0
                o1 is BuyBitcoinTx -> -1
                o2 is BuyBitcoinTx -> 1
                else -> {
                    // Only TxStub and BuyBitcoinTx are ever added to the list, so once neither
                    // side is a purchase, both casts hold.
                    val pending1 = idsOfTxsNotYetBroadcasted.contains((o1 as TxStub).id)
                    val pending2 = idsOfTxsNotYetBroadcasted.contains((o2 as TxStub).id)
                    when {
                        pending1 && !pending2 -> -1
                        !pending1 && pending2 -> 1
                        else -> 0
                    }
                }
            }
        }

        return mixedList
    }

    /**
     * Returns null when destinationAmount is missing or cannot be parsed as a BigInteger, which
     * removes that purchase from the mapped list.
     */
    private fun mapBuyBitcoinTx(
            buyBitcoinTx: BuyBitcoinTx,
            walletAccount: WalletAccount,
            appState: CasaReduxState
    ): TransactionItemData? {
        val dateTime = buyBitcoinTx.updatedAt.toPrettyDateAndTime()

        // The purchased amount is shown through the balance composite, which applies hiding, and
        // is always prefixed with a plus sign.
        val amount = buyBitcoinTx.destinationAmount?.safeToBigInteger()?.let {
            val fiatString = appState.composite()?.balanceComposite?.hideAwareBalanceDisplayByWalletAccountId(
                    it,
                    walletAccount.id
            )
            "+$fiatString"
        }

        val currencyCode = buyBitcoinTx.currencyCode

        // Every purchase gets a pending state built from an empty Joda Period.
        val txState = TxState.PendingPurchase(Period())

        return amount?.let {
            TransactionItemData(
                    dateTime = dateTime,
                    txState = txState,
                    amount = it,
                    walletAccountId = walletAccount.id,
                    coin = Coin.fromShortCode(walletAccount.coinType)
            )
        }
    }

    private fun mapCasaTx(
            casaTxItem: TxStub,
            walletAccount: WalletAccount,
            appState: CasaReduxState
    ): TransactionItemData {

        // Null when the composite or the balance composite is absent; that case ends up as an
        // empty amount below.
        val fiatValueAmount = appState.composite()?.balanceComposite?.safeHideAwareBalanceDisplayByWalletAccountId(
                casaTxItem.displayAmt,
                walletAccount.id
        )
        val coin = Coin.fromShortCode(walletAccount.coinType)
        // An unknown coin short code falls back to Bitcoin for the confirmation threshold.
        val txState = transactionState(casaTxItem, walletAccount, coin ?: Bitcoin)

        val dateTime = casaTxItem.updatedAt.toPrettyDateAndTime()

        // The sign comes from the computed state, not from tx.isSend. Only ConfirmedSend and
        // PendingSend rows get a minus; every other state, GatheringSignatures included, gets a
        // plus.
        val isSend = txState is TxState.ConfirmedSend || txState is TxState.PendingSend

        // A null or blank fiat value becomes an empty string with no sign.
        val amount = fiatValueAmount?.let { value ->
            if (value.isNotBlank()) {
                if (isSend) "-$value" else "+$value"
            } else ""
        } ?: ""

        val memo = casaTxItem.memoComposite

        return TransactionItemData(
                dateTime = dateTime,
                txState = txState,
                amount = amount,
                walletAccountId = walletAccount.id,
                memo = memo,
                coin = coin ?: Bitcoin,
                rawTx = casaTxItem,
                numSigsNeeded = (txState as? TxState.GatheringSignatures)?.numSigsTillSigned
        )
    }

    /**
     * amount is already formatted with its sign. rawTx is set only for transaction rows, and
     * purchase rows leave memo and numSigsNeeded null.
     */
    data class TransactionItemData(
            val dateTime: String,
            val txState: TxState,
            val amount: String,
            val memo: String? = null,
            val walletAccountId: String,
            val coin: Coin? = null,
            val numSigsNeeded: Int? = null,
            val rawTx: TxStub? = null
    )

    /**
     * Collects the recovery transactions of the active wallet accounts in the device group's
     * wallet groups for the selected network
     */

    fun recoveryTransactions(
            appState: CasaReduxState,
            deviceGroupId: String
    ): List<RecoveryTxDisplayModel> = mutableListOf<RecoveryTxDisplayModel>().also { displayModels ->
        appState.walletGroups?.filter {
            // Only wallet groups of the given device group whose testnet flag matches the current
            // network selection are used.
            it.deviceGroupId == deviceGroupId && it.isTestnet == appState.testNetSelected
        }?.forEach { walletGroup ->
            walletGroup.walletAccounts.filter { it.active }.forEach {
                // Each active account's recovery transactions become rows. The amount is the
                // absolute value of total, and a row counts as done once the recovery transaction
                // has a txId.
                displayModels.addAll(
                        it.recoveryTransactions?.map { recoveryTx ->
                            RecoveryTxDisplayModel(
                                    coin = Coin.fromShortCode(walletGroup.coinType) ?: Bitcoin,
                                    amount = recoveryTx.total.toBigInteger().abs(),
                                    done = recoveryTx.txId != null,
                                    walletAccountId = recoveryTx.walletAccountId,
                                    deviceGroupId = deviceGroupId,
                                    recoveryTxId = recoveryTx.id
                            )
                        } ?: listOf()
                )
            }

            // Accounts inside wallet account collections are handled the same way. Their rows also
            // carry the collection, which is the only difference from the loop above.
            walletGroup.walletAccountCollections.forEach { walletAccountCollection ->
                walletAccountCollection.walletAccounts.filter {
                    it.active
                }.forEach {
                    displayModels.addAll(
                            it.recoveryTransactions?.map { recoveryTx ->
                                RecoveryTxDisplayModel(
                                        coin = Coin.fromShortCode(walletGroup.coinType)
                                                ?: Bitcoin,
                                        amount = recoveryTx.total.toBigInteger().abs(),
                                        done = recoveryTx.txId != null,
                                        walletAccountId = recoveryTx.walletAccountId,
                                        deviceGroupId = deviceGroupId,
                                        recoveryTxId = recoveryTx.id,
                                        walletAccountCollection = walletAccountCollection
                                )
                            } ?: listOf()
                    )
                }
            }
        }

    }

    /**
     * Builds one destination per wallet group and per wallet account collection, each using its
     * most recently updated active account. The result is sorted so the newest account comes
     * first.
     */
    fun availableInternalDestinations(
            appState: CasaReduxState,
            sourceWalletGroupId: String
    ): List<InternalDestinationDisplayModel> = mutableListOf<InternalDestinationDisplayModel>().also { displayModelList ->
        appState.walletGroupFromId(sourceWalletGroupId)?.let { sourceWalletGroup ->
            // If the wallet group user ID is not the same as logged-in user
            // We are only looking at the wallet group of the contact
            val walletGroups = if (sourceWalletGroup.userId != appState.user?.id) {
                // When the source group belongs to another user, only that group is offered as a
                // destination.
                listOf(sourceWalletGroup)
            } else {
                // For the logged-in user's own group, every wallet group of the same coin type is
                // offered, the source group included.
                appState.walletGroups?.filter {
                    it.coinType == sourceWalletGroup.coinType
                } ?: listOf()
            }

            // The device group is looked up in state first and then taken from the wallet group
            // itself. Groups with neither are skipped entirely.
            walletGroups.forEach { walletGroup ->
                (appState.deviceGroupForWalletGroupId(walletGroup.id) ?: walletGroup.deviceGroup)?.let { deviceGroup ->
                    walletGroup.walletAccounts.filter { it.active }.maxByOrNull { it.updatedAt
                    }?.let { activeWalletAccount ->
                        displayModelList.add(
                                InternalDestinationDisplayModel(
                                        walletAccount = activeWalletAccount,
                                        walletGroup = walletGroup,
                                        deviceGroup = deviceGroup
                                )
                        )
                    }

                    walletGroup.walletAccountCollections.forEach { walletAccountCollection ->
                        walletAccountCollection.walletAccounts.filter { it.active }.maxByOrNull {
                            it.updatedAt
                        }?.let {
                            displayModelList.add(
                                    InternalDestinationDisplayModel(
                                            walletAccount = it,
                                            walletGroup = walletGroup,
                                            deviceGroup = deviceGroup,
                                            walletAccountCollection = walletAccountCollection
                                    )
                            )
                        }
                    }
                }
            }
        }
    }.sortedByDescending { it.walletAccount.updatedAt }

    /**
     * walletAccountCollection is non-null only for rows built from accounts inside a collection.
     */
    data class RecoveryTxDisplayModel(
            val coin: Coin,
            val amount: BigInteger,
            val done: Boolean,
            val walletAccountId: String,
            val deviceGroupId: String,
            val recoveryTxId: String,
            val walletAccountCollection: WalletAccountCollection? = null
    )

    /**
     * walletAccountCollection is null when the destination is an account held directly by the
     * wallet group.
     */
    data class InternalDestinationDisplayModel(
            val walletAccount: WalletAccount,
            val walletGroup: WalletGroup,
            val deviceGroup: DeviceGroup,
            val walletAccountCollection: WalletAccountCollection? = null
    )

    /**
     * Any id that could not be resolved is stored as an empty string rather than null.
     */
    data class TransferModel(
            val amount: BigInteger,
            val toWalletAccountId: String,
            val deviceGroupId: String,
            val walletGroupId: String,
            val walletAccountId: String
    )

    /**
     * Picks the source account: the first wallet group of the device group with the given coin,
     * then its first active account outside any collection. The destination account is chosen the
     * same way from the device group found by its label. The amount moved is the source account's
     * whole combined balance.
     */
    fun constructTwoOfThreeToThreeOfFiveTransferTransaction(
            appState: CasaReduxState,
            deviceGroupId: String,
            coinShortCode: String
    ): TransferModel {
        /**
         * Goes through the device group's own walletGroups list to find the id, then resolves that
         * id against the state's wallet groups below.
         */
        val sourceWalletGroupId = appState.deviceGroups?.firstOrNull {
            it.id == deviceGroupId
        }?.walletGroups?.firstOrNull { it.coinType == coinShortCode }?.id

        val sourceWalletAccountId = appState.walletGroups?.firstOrNull {
            it.id == sourceWalletGroupId
        }?.walletAccounts?.firstOrNull {
            it.active && it.walletAccountCollectionId == null
        }?.id

        /**
         * The first device group with this exact label is used, whoever owns it.
         */
        val keyShieldWalletGroupId = appState.deviceGroups?.firstOrNull {
            it.label == "Key Shield"
        }?.walletGroups?.firstOrNull { it.coinType == coinShortCode }?.id

        val keyShieldWalletAccount = appState.walletGroups?.firstOrNull {
            it.id == keyShieldWalletGroupId
        }?.walletAccounts?.firstOrNull {
            it.active && it.walletAccountCollectionId == null
        }

        /**
         * A missing source account or balance entry gives an amount of zero.
         */
        val amount = appState.walletBalances?.get(sourceWalletAccountId)?.combinedBalance ?: 0.toBigInteger()

        return TransferModel(
                amount = amount,
                toWalletAccountId = keyShieldWalletAccount?.id ?: "",
                deviceGroupId = deviceGroupId,
                walletGroupId = sourceWalletGroupId ?: "",
                walletAccountId = sourceWalletAccountId ?: ""
        )
    }

    object Fees {
        /**
         * For Ethereum and its testnet, the fee is baseGas times the fee rate estimate stored in
         * the repository for the account, truncated to an integer. For example, baseGas 21000 with
         * an estimate of "2.5" gives 52500. A missing or unparseable input gives zero. Every other
         * coin shows the absolute value of tx.fee.
         */
        fun displayFees(repository: Repository, tx: TxStub): BigInteger =
            when (tx.walletAccount?.coinType?.toCoin) {
                Ethereum, TestEthereum -> {
                    safeLet(
                        tx.txMetaData?.baseGas,
                        repository.getString(feeRateEstimateKey(tx.walletAccountId)),
                        { baseGas, feeRateEstimate ->
                            feeRateEstimate.safeToBigDecimal()
                                ?.let { baseGas.toBigDecimal().times(it) }
                                ?.toBigInteger()
                        }
                    ) ?: BigInteger.ZERO
                }
                else -> tx.fee.abs()
            }

        /**
         * vbytes and isCurrent are mutable; isCurrent is set after all four models are built.
         */
        data class DisplayModel(
                val speed: Speed,
                val price: Double?,
                val fee: BigInteger,
                val feeRate: BigInteger,
                var vbytes: BigDecimal,
                var isCurrent: Boolean = false
        )

        enum class Speed {
            Fast,
            Normal,
            Slow,
            Custom
        }

        /**
         * Derives the size as fee divided by the original rate. Each option's fee is then
         * max(apiRate, minimumRate) times that size, truncated. Example: fee 2000 at rate 10 gives
         * 200 vbytes, and a fast rate of 25 gives a fee of 5000. Models are added in the order
         * Fast, Normal, Slow, Custom. With a manual rate set, the model whose feeRate is closest
         * to it is marked current, and on a tie the earlier one wins. Otherwise Normal is marked
         * current.
         */
        fun getFeeDisplayModels(
                appState: CasaReduxState,
                repository: Repository,
                tx: Transaction,
                customFeeRate: BigInteger = BigInteger.ZERO
        ): List<DisplayModel> {
            logger.info("appState.suggestedBtcFeeRate: ${appState.suggestedBtcFeeRate}")
            logger.info("tx.manualFeeRate: ${tx.manualFeeRate}")
            logger.info("tx.feeRate: ${tx.feeRate}")
            return mutableListOf<DisplayModel>().also { displayModels ->
                // Prefer the manual fee rate and fall back to the fee rate
                val originalFeeRate = tx.manualFeeRate ?: tx.feeRate
                // Guards the division below against a zero rate. Because also is inline, this
                // return leaves getFeeDisplayModels itself with an empty list.
                if (originalFeeRate == BigInteger.ZERO) return listOf()

                // The division uses a scale of 100 with HALF_EVEN rounding, so the non-terminating
                // decimals from dividing by the rate do not throw.
                val vbytes = tx.fee.toBigDecimal().divide(
                    originalFeeRate.toBigDecimal(),
                    100,
                    RoundingMode.HALF_EVEN
                )

                // Uses the transaction's own account if present, otherwise the one looked up by
                // id, and falls back to Bitcoin.
                val coin = Coin.fromShortCode(
                    (tx.walletAccount ?: appState.walletAccountFromId(
                        tx.walletAccountId
                    ))?.coinType ?: Bitcoin.shortCode
                ) ?: Bitcoin

                // Only TestBitcoin uses the TBTC estimates; every other coin uses the BTC ones.
                // Missing estimates throw an IllegalStateException instead of returning an empty
                // list.
                val feeEstimates = if (coin == TestBitcoin) {
                    appState.feeEstimates?.TBTC
                } else {
                    appState.feeEstimates?.BTC
                } ?: error("could not get fee estimates")
                logger.info("feeEstimates: $feeEstimates")

                // Each of Fast, Normal and Slow never goes below the estimates' minimumRate.
                displayModels.add(
                    calculateFeeDisplayModel(
                        speed = Speed.Fast,
                        apiRate = feeEstimates.fastRate,
                        minimumRate = feeEstimates.minimumRate,
                        vbytes = vbytes,
                        appState = appState,
                        repository = repository
                    )
                )

                displayModels.add(
                    calculateFeeDisplayModel(
                        speed = Speed.Normal,
                        apiRate = feeEstimates.suggestedRate,
                        minimumRate = feeEstimates.minimumRate,
                        vbytes = vbytes,
                        appState = appState,
                        repository = repository
                    )
                )

                displayModels.add(
                    calculateFeeDisplayModel(
                        speed = Speed.Slow,
                        apiRate = feeEstimates.slowRate,
                        minimumRate = feeEstimates.minimumRate,
                        vbytes = vbytes,
                        appState = appState,
                        repository = repository
                    )
                )

                // With an apiRate of zero, the custom rate itself becomes the rate, so the default
                // custom rate of zero yields a zero fee.
                displayModels.add(
                    calculateFeeDisplayModel(
                        speed = Speed.Custom,
                        apiRate = BigInteger.ZERO,
                        minimumRate = customFeeRate,
                        vbytes = vbytes,
                        appState = appState,
                        repository = repository
                    )
                )

                // Mark the model closest to the manual fee rate as current, else the normal one
                tx.manualFeeRate?.let { txManualFeeRate ->
                    displayModels.minByOrNull {
                        (it.feeRate - txManualFeeRate).abs()
                    }?.let { it.isCurrent = true }
                } ?: displayModels.firstOrNull { it.speed == Speed.Normal }?.let { it.isCurrent = true }
            }
        }

        /**
         * getFeeDisplayModels never passes coin, so the fiat price is always computed with the
         * Bitcoin default. The fee is computed twice in the same way: once to price it through
         * fiatBalance and once to store it.
         */
        private fun calculateFeeDisplayModel(
                speed: Speed,
                apiRate: BigInteger,
                minimumRate: BigInteger,
                vbytes: BigDecimal,
                appState: CasaReduxState,
                repository: Repository,
                coin: Coin = Bitcoin
        ): DisplayModel = DisplayModel(
            speed = speed,
            price = maxOf(
                apiRate,
                minimumRate
            ).toBigDecimal().multiply(
                vbytes
            ).toBigInteger().let { fee ->
                fiatBalance(
                    appState,
                    repository,
                    fee,
                    coin = coin
                )
            },
            fee = maxOf(
                apiRate,
                minimumRate
            ).toBigDecimal().multiply(
                vbytes
            ).toBigInteger(),
            feeRate = maxOf(apiRate, minimumRate),
            vbytes = vbytes
        )
    }

    /**
     * Pair of broadcast state determining if we can broadcast or not and a list of
     * signatures processed
     */
    fun keyShieldSigList(
        transaction: TxStub,
        deviceGroupPerms: List<DeviceGroup.Permission>?,
        currentUserId: String?
    ): Pair<BroadcastState, List<DisplayModel>> {
        // isOwnerOfAccount is false only when both the current user id and the owner id are known
        // and differ. A missing id on either side counts as ownership.
        val ownerOfAccount = transaction.walletAccount?.walletGroup?.userId
        val isOwnerOfAccount = !(currentUserId != null && ownerOfAccount != null && currentUserId != ownerOfAccount)

        val displayModels = mutableListOf<DisplayModel>()

        // Each role takes the first signature matching its key location type. The e row is matched
        // by the casa-recovery device type instead.
        val sigA = transaction.signatures?.find { it.key?.locationType == "a" }
        val sigE = transaction.signatures?.find { it.deviceType == "casa-recovery" }
        val sigB = transaction.signatures?.find { it.key?.locationType == "b" }
        val sigC = transaction.signatures?.find { it.key?.locationType == "c" }
        val sigD = transaction.signatures?.find { it.key?.locationType == "d" }
        val sigG = transaction.signatures?.find { it.key?.locationType == "g" }


        // Done rows are added in the order a, b, c, d, g, followed by the e row. The a and e rows
        // carry no display name.
        with(displayModels) {
            sigA?.let { add(DisplayModel(SigState.Done, "a")) }
            sigB?.let { add(DisplayModel(SigState.Done, "b", null, deviceGroupPerms?.displayNameByLocationType("b"))) }
            sigC?.let { add(DisplayModel(SigState.Done, "c", null, deviceGroupPerms?.displayNameByLocationType("c"))) }
            sigD?.let { add(DisplayModel(SigState.Done, "d", null, deviceGroupPerms?.displayNameByLocationType("d"))) }
            sigG?.let { add(DisplayModel(SigState.Done, "g", null, deviceGroupPerms?.displayNameByLocationType("g"))) }
            // The e row comes from casaDisplayModel, so it may be InProgress or Rejected rather
            // than Done, and it is absent when there is no such signature.
            casaDisplayModel(sigE)?.also { add(it) }
        }

        // True when no permission gives the current user SignAndCreate and the user is not the
        // owner. A null permission list makes this false, while an empty list makes it true for
        // non-owners.
        fun hasRestrictedPermission() = deviceGroupPerms?.all {
            !(it.signingUserId == currentUserId && it.roleType == Permission.Role.SignAndCreate)
        } == true && !isOwnerOfAccount

        // True when the current user has an unsigned signature slot on the transaction and is not
        // the account owner.
        fun requestedSignatureForTheirWalletAccount() = transaction.signatures?.any {
            it.signingUserId == currentUserId && it.signedData == null
        } == true && ownerOfAccount != currentUserId

        // A txId always wins. Otherwise three Done rows, counting any of a, b, c, d, g and e, are
        // needed. For example, a, b and e signed gives Ready, or Restricted if
        // hasRestrictedPermission holds.
        fun getBroadcastState(signatures: List<DisplayModel>): BroadcastState = when {
            transaction.txId != null -> BroadcastState.Broadcasted
            signatures.count { it.sigState == SigState.Done } >= 3 && hasRestrictedPermission() -> BroadcastState.Restricted
            signatures.count { it.sigState == SigState.Done } >= 3 -> BroadcastState.Ready
            else -> BroadcastState.NotReady
        }

        val state = getBroadcastState(displayModels)

        // Once ready or broadcast, only Done rows are shown, which removes a pending or rejected e
        // row.
        if (state == BroadcastState.Ready || state == BroadcastState.Broadcasted) {
            displayModels.removeAll { it.sigState != SigState.Done }
        } else if (isOwnerOfAccount) {
            // The owner sees Done rows first, then one placeholder per missing part. A single f
            // placeholder stands in for any of b, c or d being missing.
            if (displayModels.size > 1) displayModels.sortByDescending { it.sigState == SigState.Done }
            if (sigA == null) {
                displayModels.add(
                        DisplayModel(
                                SigState.NotPresent,
                                "a"
                        )
                )
            }

            if (sigB == null || sigC == null || sigD == null) {
                displayModels.add(
                        DisplayModel(
                                SigState.NotPresent,
                                "f"
                        )
                )
            }

            // An e signature that exists but is not yet signed already has a row, so no
            // placeholder is added for it.
            if (sigE == null) {
                displayModels.add(
                        DisplayModel(
                                SigState.NotPresent,
                                "e"
                        )
                )
            }
        } else {
            // A non-owner gets only the f placeholder, marked for resend, and only when b, c or d
            // is missing and the user is either unrestricted or has an unsigned slot of their own.
            if ((!hasRestrictedPermission() || (requestedSignatureForTheirWalletAccount())) && (sigB == null || sigC == null || sigD == null)) {
                displayModels.add(
                        DisplayModel(
                                SigState.NotPresent,
                                "f",
                                teamSignerRequestingResend = true
                        )
                )
            }
        }

        return Pair(state, displayModels)
    }

    /**
     * A signed signature gives Done. Recovery requests whose first entry has no timelock
     * expiration give Rejected. Any other existing signature gives InProgress with the first
     * request's expiration, or null if there are no requests. A null signature gives null.
     */
    fun casaDisplayModel(
        casaSig: Signature?
    ): DisplayModel? {
        return when {
            casaSig?.signedData != null -> DisplayModel(
                SigState.Done,
                "e",
                null,
                null
            )
            casaSig?.recoveryRequests?.isNotEmpty() == true &&
                    casaSig.recoveryRequests?.firstOrNull()?.timelockExpiration == null -> DisplayModel(
                SigState.Rejected,
                "e",
                null,
                null
            )
            else -> casaSig?.let {
                DisplayModel(
                    SigState.InProgress,
                    "e",
                    it.recoveryRequests?.firstOrNull()?.timelockExpiration,
                    null
                )
            }
        }
    }

    /**
     * Finds the transaction across all accounts, then checks whether any key of its wallet account
     * has a QR-code device type. A missing transaction, account or key list gives false.
     */
    fun hasQRDeviceAvailableToSign(appState: CasaReduxState, txId: String): Boolean {
        val tx = transactionById(appState, txId)
        return tx?.let {
            appState.walletAccountFromId(it.walletAccountId)?.let { wa ->
                wa.keys?.any { key -> key.device?.deviceType.isQRCodeDeviceType() }
            }
        } ?: false
    }

    /**
     * Scans every account's transaction list in map iteration order and returns the first match.
     */
    fun transactionById(appState: CasaReduxState, txId: String): TxStub? {
        var tx: TxStub? = null
        for (entry in appState.transactions) {
            tx = entry.value.firstOrNull { it.id == txId }
            if (tx != null) break
        }
        return tx
    }

    val logger: Logger by lazy { LoggerFactory.getLogger(TransactionComposite::class.java) }

    /**
     * Ethereum accounts are not checked and always pass. The result is false only when the address
     * cannot be derived or differs from the last output's address. Broadcast transactions,
     * recovery transactions and transactions with fewer than two outputs pass with only a log
     * line.
     */
    fun verifyAndValidateChangeAddress(
        repository: Repository,
        walletAccount: WalletAccount,
        tx: Transaction,
        casaTx: CasaTx
    ): Boolean {
        val coin = Coin.fromShortCode(walletAccount.coinType)
        if (coin == Ethereum || coin == TestEthereum) {
            TransactionSignaturesLogicImpl.logger.warn("not verifying change address for ethereum transactions")
            return true
        }

        var valid = true
        // The change address is derived from the transaction's changeAddressPath before any of the
        // checks below, even for cases that then ignore it.
        val derivedAddr = BitcoinAddressLogicImpl(repository)
            .getAddress(walletAccount, walletAccount.walletGroupId, tx.changeAddressPath)
        logger.debug("derived address for ${tx.changeAddressPath}: $derivedAddr")

        when {
            tx.txId != null -> {
                TransactionSignaturesLogicImpl.logger.warn("tx is already broadcast")
            }
            tx.recoveryWalletAccountId != null -> {
                TransactionSignaturesLogicImpl.logger.warn("recovery tx, ignore change addresses")
            }
            // Index 1 is only checked for existence; the comparison below uses the last output.
            // With three outputs, for example, the third output's address is compared.
            casaTx.tx.outputs?.getOrNull(1) == null -> {
                TransactionSignaturesLogicImpl.logger.warn("no change address to sign")
            }
            derivedAddr == null -> {
                TransactionSignaturesLogicImpl.logger.error("could not derive change address, was null")
                valid = false
            }
            derivedAddr != casaTx.tx.outputs?.lastOrNull()?.address -> {
                TransactionSignaturesLogicImpl.logger.error("derived address does not match. derived=${derivedAddr}, outputs=${casaTx.tx.outputs}")
                valid = false
            }
            else -> TransactionSignaturesLogicImpl.logger.info("change address validated.")
        }

        return valid
    }
}
