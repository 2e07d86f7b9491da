/*
 * Declares only the callback interface for the premium check, with onClose as its single event.
 */
package premium

/** What App.checkPremium calls once the user may go on. */
class PremiumChecker {
    interface OnCloseListener {
        fun onClose()
    }
}
