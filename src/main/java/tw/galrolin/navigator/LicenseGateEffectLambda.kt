/*
 * Re-checks the license status whenever the lifecycle owner resumes, as part of a Compose
 * DisposableEffect. The class holds the owner, scope, shared status and busy states and passes
 * them, with the effect scope, to disposableEffectBody. The busy flag is shared with
 * observeLicenseStatus, which clears it when a check ends.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * The gate's on-resume refresh: each ON_RESUME refreshes the status unless a check is already
 * running, and the returned result removes the observer again.
 */
private fun disposableEffectBody(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    status: MutableState<LicenseManager.Status>,
    manager: LicenseManager,
    busy: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && !busy.value) {
            // Set before launching so that an ON_RESUME arriving before the coroutine finishes is
            // skipped; observeLicenseStatus resets it in finally, even on failure.
            busy.value = true
            scope.launch { observeLicenseStatus(manager, status, busy) }
        }
    }
    owner.lifecycle.addObserver(observer)
    return LifecycleObserverDisposable(owner, observer)
}
