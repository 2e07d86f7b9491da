// STAND-IN for the store's billing service, which is not rebuilt: the user is always unpaid.
// Only a test's own call to setPremiumForTest may change that.
package billing

import androidx.annotation.VisibleForTesting

object BillingService {

    private var premium = false

    fun isPremium(): Boolean = premium

    @VisibleForTesting
    fun setPremiumForTest(value: Boolean) {
        premium = value
    }
}
