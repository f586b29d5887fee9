/*
 * Loads the accounts of one wallet group for an archived-accounts list and passes them to a
 * display. refresh fetches the group by id, builds one display model per account with the newest
 * first, shows that list, then requests every account's balance in parallel and shows the list
 * again for each positive balance. Failures are logged and reported to the display as network or
 * unknown errors, and the list built so far is still returned. FactoryImpl holds the display,
 * repository and main context, so callers supply only the group id.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.getCoSigningWalletGroups
import casa.keys.vault.safeMessage
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ArchivedAccountsListLogicImpl(
    val display: ArchivedAccountsListLogic.Display,
    val walletGroupId: String,
    val repository: Repository,
    val mainCoroutineContext: CoroutineContext
) : ArchivedAccountsListLogic {

	val supervisorJob: CompletableJob by lazy { SupervisorJob() }
	val coroutineScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + supervisorJob) }

	/**
	 * The IO dispatcher overrides the scope's Main dispatcher, so the body runs off the main
	 * thread and each display call switches to mainCoroutineContext.
	 */
	override fun refresh(): Deferred<List<ArchivedAccountsListLogic.DisplayModel>> = coroutineScope.async(
		context = Dispatchers.IO,
		block = {

			val displayList = mutableListOf<ArchivedAccountsListLogic.DisplayModel>()
			try {
				// The callback API is wrapped into a suspend call, so its error callback throws
				// here and a NetworkError can be caught.
				val walletGroup: WalletGroup? = try {
					withContext(Dispatchers.IO) {
						suspendCoroutine<WalletGroup> { quidlCont ->
							repository.getWalletGroup(
								walletGroupId,
								{ wg -> quidlCont.resume(wg) },
								{ e -> quidlCont.resumeWithException(e) }
							)
						}
					}
				}
				// A group that is not found directly is looked up among the co-signing groups
				catch (e: Repository.NetworkError) {
					logger.error(e.safeMessage, e)
					// Only a 404 falls back to the co-signing groups; no match gives null and an
					// empty list, and any other error goes to the outer handlers.
					if (e.code == 404) {
						repository.getCoSigningWalletGroups().find { it.id == walletGroupId }
					}
					else throw e
				}

				// Accounts created at 1, 3 and 2 come out as 3, 2, 1, and isEmpty is true only
				// while adding the first model, so only account 3 gets true.
				walletGroup?.walletAccounts?.sortedByDescending { it.createdAt }?.forEach { walletAccount ->
					displayList.add(
						ArchivedAccountsListLogic.DisplayModel(
							walletAccount.id,
							walletAccount.createdAt,
							displayList.isEmpty(),
							null
						)
					)
				}

				runBlocking {
					withContext(mainCoroutineContext) {
						display.display(displayList)
					}
				}

				// A failed balance request does not cancel its siblings here; its error is
				// rethrown when it is awaited.
				supervisorScope {
				val balanceRequests = mutableListOf<Deferred<WalletBalance>>()
				walletGroup?.walletAccounts?.forEach { walletAccount: WalletAccount ->
					balanceRequests.add(
						async(Dispatchers.IO) {
							suspendCoroutine<WalletBalance> { quidlCont ->
								repository.getWalletAccountBalance(
									walletAccount.id,
									{ res ->
										if (res.final_balance > 0.toBigInteger()) {
											// A zero balance leaves the model's balance null and
											// triggers no redraw.
											displayList.find { it.walletAccountId == walletAccount.id }?.balance = res.final_balance
											launch(mainCoroutineContext) {
												display.display(displayList)
											}
										}
										quidlCont.resume(res)
									},
									{ e -> quidlCont.resumeWithException(e) }
								)
							}
						}
					)
				}
				// Each request is awaited in list order, and the first failure reached is rethrown
				// to the catch blocks below.
				balanceRequests.forEach {
					it.await()
				}
				}
			}
			catch (e: UnknownHostException) {
				logger.error(e.message, e)
				withContext(mainCoroutineContext) {
					display.showNoNetworkError()
				}
			}
			catch (e: Exception) {
				logger.error(e.message, e)
				withContext(mainCoroutineContext) {
					display.showUnknownError()
				}
			}
			displayList
		}
	)

	companion object {

		val logger: Logger = LoggerFactory.getLogger(ArchivedAccountsListLogicImpl::class.java)

		class FactoryImpl(
			val display: ArchivedAccountsListLogic.Display,
			val repository: Repository,
			val mainCoroutineContext: CoroutineContext
		) : ArchivedAccountsListLogic.Factory {

			override fun get(walletGroupId: String):
				ArchivedAccountsListLogicImpl =
				ArchivedAccountsListLogicImpl(
					display,
					walletGroupId,
					repository,
					mainCoroutineContext
				)
		}
	}
}
