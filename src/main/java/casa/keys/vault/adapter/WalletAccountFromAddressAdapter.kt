/*
 * Shows a list of address balances for choosing which addresses to use, with an extra first row
 * for automatic choice. Binding stores each row's item in its view tag; clicks read that tag to
 * change the shared selectedAddresses set and then rebind every row. An empty set means the
 * automatic row is checked, and selecting the automatic row empties the set.
 */
package casa.keys.vault.adapter

import android.annotation.SuppressLint
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.model.AddressBalanceMemos
import casa.keys.vault.toolbox.CurrencyFormatter

import java.math.BigInteger

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WalletAccountFromAddressAdapter(val resources: Resources,
                                      private val addressBalances: List<AddressBalanceMemos>?,
                                      val coin: Coin) : RecyclerView.Adapter<VH>(), View.OnClickListener {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(WalletAccountFromAddressAdapter::class.java)
    }
    /**
     * Addresses picked by the user; empty means automatic selection, which is why row 0 shows its
     * checkmark only when this set is empty.
     */
    val selectedAddresses = mutableSetOf<AddressBalanceMemos>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_wallet_account_from_address, parent, false)
        return VH(view)
    }

    // One extra row at the top for the automatic selection
    override fun getItemCount(): Int {
        // A null list still yields one row, the automatic one.
        return (addressBalances?.size ?: 0) + 1
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val addressAttrs: Pair<String, String>

        val addressMemo: AddressBalanceMemos?
        if (position == 0) {
            holder.memoHolder.visibility = View.GONE
            holder.moreMemosIndicator.visibility = View.GONE
            val showCheck = selectedAddresses.isEmpty()
            holder.checkmark.visibility = if(showCheck) View.VISIBLE else View.INVISIBLE
            // A null tag tells onClick to clear the selection.
            holder.itemView.tag = null

            addressAttrs = resources.getString(R.string.automatic) to resources.getString(R.string.recommended)
        } else {
            // Offset by one because row 0 is the automatic row, so position 1 maps to list index
            // 0.
            addressMemo = addressBalances?.get(position - 1)
            holder.checkmark.visibility = if(addressMemo != null && selectedAddresses.contains(addressMemo)) View.VISIBLE else View.INVISIBLE
            // The memo area hides only when a memo list exists and is empty; a null list leaves it
            // visible with empty text.
            holder.memoHolder.visibility = if(addressMemo?.memos?.isEmpty() == true) View.GONE else View.VISIBLE
            holder.memo.text = addressMemo?.memos?.firstOrNull() ?: ""

            // The indicator counts memos beyond the first one shown: 3 memos give "2" with the
            // plural string, and 2 memos give the singular string.
            if(addressMemo?.memos?.size ?: 0 > 1) {
                holder.moreMemosIndicator.visibility = View.VISIBLE
                val moreMemoCount = (addressMemo?.memos?.size ?: 0) - 1
                holder.moreMemosIndicator.text = if (moreMemoCount > 1) holder.itemView.context.getString(R.string.x_more_memos, "$moreMemoCount")
                else holder.itemView.context.getString(R.string.one_more_memo)
            } else {
                holder.moreMemosIndicator.visibility = View.GONE
            }

            // onClick reads this tag to know which address was tapped.
            holder.itemView.tag = addressMemo
            // The title is the address and the subtitle is the formatted balance plus the coin's
            // short code; a missing balance is shown as zero.
            addressAttrs = (addressMemo?.address ?: "") to "${CurrencyFormatter.format(addressMemo?.balance ?: BigInteger.ZERO, coin)} ${coin.shortCode}"
        }

        val (addressTitle, addressSubtitle) = addressAttrs
        holder.title.text = addressTitle
        holder.subtitle.text = addressSubtitle




        // The adapter handles every row's click itself and tells rows apart by their tag.
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null tag means the automatic row, which clears all picks; an AddressBalanceMemos tag
        // toggles that one address, with membership judged by the set's equality check.
        val addressBalance = v?.tag
        when (addressBalance) {
            null -> {
                selectedAddresses.clear()
            }
            is AddressBalanceMemos -> {
                val isAlreadySelected = selectedAddresses.contains(addressBalance)
                if(isAlreadySelected) selectedAddresses.remove(addressBalance)
                else if(!isAlreadySelected) selectedAddresses.add(addressBalance)
            }
            else -> { logger.error("not sure what to do with click") }
        }

        // Every row is rebound because one click can change several checkmarks, such as row 0 and
        // an address row at once.
        notifyDataSetChanged()
    }
}
