package tw.galrolin.navigator

/**
 * A pending phone request is checked in place of a plain refresh.
 */
internal fun refreshLicenseStatus(
    licenseManager: LicenseManager,
): LicenseManager.Status =
    if (licenseManager.hasPhoneRequest()) {
        licenseManager.checkPhoneRequest()
    } else {
        licenseManager.refresh()
    }
