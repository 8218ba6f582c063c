/*
 * Runs the customer list retrieval, then the stock list retrieval from its callback, and finally
 * the supplied callback from the stock one.
 */
package com.rentanor.main.activities

internal class RetrieveGeneralProfilesStep(private val activity: BaseActivity, private val callBack: () -> Unit)
    :() -> Unit {
    override fun invoke() {
        activity.retrieveCustomerList(
            callBack = {
                activity.retrieveStockList(
                    callBack = {
                        callBack()
                    }
                )
            }
        )
    }
}
