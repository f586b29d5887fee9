/*
 * Loads Lottie compositions from raw resources inside Compose, caches one model per resource id,
 * and drives each model's progress with a ValueAnimator. getAnimationForDeviceGroupState turns a
 * device group's status into a health state, getAnimationForLabel turns a label, state and coin
 * into a raw resource id, and getLottieAnimation loads, caches and animates that resource. The
 * cache map is the shared state: the animator writes progress into the cached model, and callers
 * read the same model from the map. Results are null until the composition has loaded, or when no
 * label matches.
 */
package casa.keys.vault.ui.components.util

import android.animation.ValueAnimator
import androidx.annotation.RawRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition

/**
 * A controller to pull and cache lottie animations to play for various vault components.
 */
class LottieAnimationProvider {

    /**
     * Picks the healthy, error or not-set-up variant of a vault animation; the Phone card
     * animations ignore it.
     */
    enum class DeviceGroupAnimationState {
        HEALTHY,
        ERROR,
        NOT_CONFIGURED
    }

    /**
     * Keyed by raw resource id. A null value, or no entry, means the composition has not loaded
     * yet, so the next call tries again. Nothing in this class removes entries.
     */
    private val lottieAnimatorCache = HashMap<Int, LottieAnimationModel?>()

    @Composable
    fun getLottieAnimation(
        @RawRes res: Int,
        repeatCount: Int = ValueAnimator.INFINITE
    ): LottieAnimationModel? {
        var cache = lottieAnimatorCache[res]
        // A model is stored only once its composition has loaded, so until then each recomposition
        // enters this branch and stores null again.
        if (cache == null) {
            val composition = rememberLottieComposition(spec = LottieCompositionSpec.RawRes(res))
            val progress = remember { mutableStateOf(0f) }
            // composition.value stays null while the resource is loading, which leaves cache null
            // for this pass.
            cache = composition.value?.let {
                // The progress state is shared with the animator through the cache, so readers of
                // model.progress see each animated frame.
                LottieAnimationModel(it, progress)
            }
            lottieAnimatorCache[res] = cache

        }
        // Keyed on the composition, so the animator is recreated once it loads and cancelled when
        // the call site leaves composition. Until the composition has loaded, the animator falls
        // back to 10000 ms (10 s) and starts at fraction 0.
        DisposableEffect(cache?.composition) {
            val animator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                // With the default INFINITE the animation loops forever. A count of 1 plays once,
                // then repeats once, restarting from 0 each time.
                this.repeatCount = repeatCount
                this.repeatMode = ValueAnimator.RESTART
                this.duration = cache?.composition?.duration?.toLong() ?: 10000L
                // Starting from the saved progress lets a recreated animator continue where the
                // previous one stopped. For example, progress 0.4 on a 2000 ms composition resumes
                // 800 ms in.
                this.setCurrentFraction(cache?.progress?.value ?: 0f)
                this.addUpdateListener {
                    // Push the animated fraction into the cached model's progress state
                    lottieAnimatorCache[res]?.progress?.value = it.animatedFraction
                }
            }
            animator.start()
            onDispose { animator.cancel() }
        }
        // Reads the map again instead of the local, so the caller gets the same model instance
        // that the update listener writes to.
        return lottieAnimatorCache[res]
    }

    @Composable
    fun getAnimationForDeviceGroupState(state: DeviceGroupState): LottieAnimationModel? =
        when (state.status) {
            // For example, OK maps to HEALTHY, SetupIncomplete or Empty to NOT_CONFIGURED, and
            // KeyMissing to ERROR. Any status not listed falls back to the default HEALTHY.
            DeviceGroupStatus.UnRestricted.OK -> { getAnimationForLabel(
                state.deviceGroup.label, DeviceGroupAnimationState.HEALTHY
            )}
            DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete, DeviceGroupStatus.UnRestricted.Incomplete.Empty -> {
                getAnimationForLabel(
                    state.deviceGroup.label,
                    DeviceGroupAnimationState.NOT_CONFIGURED
                )
            }
            DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation,
            DeviceGroupStatus.UnRestricted.KeyMissing,
            DeviceGroupStatus.UnRestricted.TransferRequired,
            DeviceGroupStatus.UnRestricted.KeysetAccessExpired,
            DeviceGroupStatus.UnRestricted.BackupMissing -> {
                getAnimationForLabel(
                    state.deviceGroup.label,
                    DeviceGroupAnimationState.ERROR
                )
            }
            else -> getAnimationForLabel(state.deviceGroup.label)
        }



    @Composable
    fun getAnimationForLabel(
        label: String,
        state: DeviceGroupAnimationState = DeviceGroupAnimationState.HEALTHY,
        coin: Coin = Bitcoin
    ): LottieAnimationModel? {
        // Labels must match exactly, including case. Coin defaults to Bitcoin, and
        // getAnimationForDeviceGroupState never passes one, so a "Phone" group reached that way
        // gets the BTC card. A "Phone" label whose coin is neither Bitcoin nor Ethereum, or any
        // unlisted label, returns null.
        return if (label == "Phone" && coin.isBitcoin) {
            // The card animations pass repeatCount 1 instead of looping.
            return getLottieAnimation(R.raw.pay_card_btc_full, 1)
        } else if (label == "Phone" && coin.isEthereum) {
            return getLottieAnimation(R.raw.pay_card_eth_full, 1)
        } else if (label == "Key Shield") {
            return when (state) {
                // The shield and multisig labels use the state but ignore the coin argument.
                DeviceGroupAnimationState.HEALTHY -> getLottieAnimation(R.raw.vault_btc_5_point)
                DeviceGroupAnimationState.ERROR -> getLottieAnimation(R.raw.vault_btc_5_point_error)
                DeviceGroupAnimationState.NOT_CONFIGURED -> getLottieAnimation(R.raw.vault_btc_5_point_not_set_up)
            }
        } else if (label == "Basic Multisig") {
            return when (state) {
                DeviceGroupAnimationState.HEALTHY -> getLottieAnimation(R.raw.vault_btc_3_point)
                DeviceGroupAnimationState.ERROR -> getLottieAnimation(R.raw.vault_btc_3_point_error)
                DeviceGroupAnimationState.NOT_CONFIGURED -> getLottieAnimation(R.raw.vault_btc_3_point_not_set_up)
            }
        } else if (label == "Eth Shield") {
            return when (state) {
                DeviceGroupAnimationState.HEALTHY -> getLottieAnimation(R.raw.vault_eth_5_point)
                DeviceGroupAnimationState.ERROR -> getLottieAnimation(R.raw.vault_eth_5_point_error)
                DeviceGroupAnimationState.NOT_CONFIGURED -> getLottieAnimation(R.raw.vault_eth_5_point_not_set_up)
            }
        } else if (label == "Eth Basic Multisig") {
            return when (state) {
                DeviceGroupAnimationState.HEALTHY -> getLottieAnimation(R.raw.vault_eth_3_point)
                DeviceGroupAnimationState.ERROR -> getLottieAnimation(R.raw.vault_eth_3_point_error)
                DeviceGroupAnimationState.NOT_CONFIGURED -> getLottieAnimation(R.raw.vault_eth_3_point_not_set_up)
            }
        } else {
            null
        }
    }
}
