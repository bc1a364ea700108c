package com.briterex.atdown

/** Refresh the Up Next list after items were added. */
class UpNextAddedCallback(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(added: Int) {
        // Only a positive count clears upNextSig and refreshes the list.
        if (added > 0) {
            activity.upNextSig = ""
            activity.refreshUpNext()
        }
    }
}
