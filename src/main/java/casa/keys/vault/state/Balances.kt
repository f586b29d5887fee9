/*
 * Reads wallet balances and the BTC/ETH USD prices from the shared cache, and relays cache changes
 * to its own observers. It registers with the cache only when the cache is an Observable. A
 * changed key containing "/balance" is reduced to the UUID it contains and forwarded as that id.
 * The price URL key is forwarded as "price". The base class always reports a change, so every
 * notifyObservers call reaches observers.
 */
package casa.keys.vault.state

import casa.keys.vault.Cache
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.model.Prices
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.toolbox.AlwaysChangedObservable
import java.util.Observable
import java.util.Observer

open class Balances(private val cache: Cache) : AlwaysChangedObservable(),
	Observer {
	init {
		(cache as? Observable)?.addObserver(this)
	}
	
	fun get(id: String?): WalletBalance? {
		if (id == null) return null
		// Takes the first cache key that contains the id as a substring, so the key set's order
		// decides the winner when several keys match. Stale entries are accepted.
		return cache.keyset()
			.firstOrNull {
				it.contains(id)
			}
			?.let { key ->
				cache.get(url = key, classInstance = WalletBalance::class, allowOld = true) as? WalletBalance
			}
	}
	
	fun getPrices(): Prices? {
		return cache.get(
			url = "https://min-api.cryptocompare.com/data/pricemulti?fsyms=BTC,ETH&tsyms=USD",
			classInstance = Prices::class,
			allowOld = true,
		) as? Prices
	}
	
	override fun update(observable: Observable?, data: Any?) {
		when {
			((data as? String)?.contains("/balance") == true) -> {
				// The greedy leading ".*" makes the regex capture the last UUID in the key. For
				// "a/<uuid1>/b/<uuid2>/balance" the id is uuid2. Keys without a UUID give null and
				// are not forwarded.
				val id = keyToId(data)
				id?.let {
					notifyObservers(id)
				}
			}
			((data as? String)?.contains("https://min-api.cryptocompare.com/data/pricemulti?fsyms=BTC,ETH&tsyms=USD") == true) -> {
				notifyObservers("price")
			}
		}
	}
	
	companion object : LoggerCompanion(Balances::class) {
		
		/** Regex for extracting data from the cache keys. */
		private val KEY_TO_ID = Regex(".*([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}).*")
		
		/** Extracts the UUID contained in a cache key, or null if there is none. */
		fun keyToId(key: String): String? = KEY_TO_ID.matchEntire(key)?.groupValues?.getOrNull(1)
	}
}
