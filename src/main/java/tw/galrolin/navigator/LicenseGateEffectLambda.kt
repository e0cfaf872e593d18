package tw.galrolin.navigator

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the gate's captured state so each run of the effect passes it, plus the
 * DisposableEffectScope, to disposableEffectBody and returns that result unchanged.
 */
private class LicenseGateEffectLambda(
    private val owner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val status: MutableState<LicenseManager.Status>,
    private val manager: LicenseManager,
    private val busy: MutableState<Boolean>,
) : (DisposableEffectScope) -> Any {
    override fun invoke(effectScope: DisposableEffectScope): Any {
        return disposableEffectBody(
            owner,
            scope,
            status,
            manager,
            busy,
            effectScope,
        )
    }
}
