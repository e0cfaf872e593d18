/*
 * Suspending pass-through that returns the status from the manager's local().
 */
package tw.galrolin.navigator

internal suspend fun localLicenseStatus(manager: LicenseManager): LicenseManager.Status {
    return manager.local()
}
