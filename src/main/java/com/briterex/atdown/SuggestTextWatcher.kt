/*
 * Runs on every edit of the search input. The trimmed text decides whether the clear button shows.
 * Any suggestion request still waiting on activity.suggestHandler is cancelled, and for queries of
 * two or more characters a new one is scheduled 220 ms later.
 */
package com.briterex.atdown

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

/** Shows the clear button while there is text and, after a short debounce,
 * fetches search suggestions for queries of at least two characters. */
class SuggestTextWatcher(
    private val ytClear: ImageButton,
    private val activity: MainActivity,
    private val mainSuggestBox: LinearLayout,
    private val ytInput: EditText,
    private val pal: Neon.Palette,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim() ?: ""
        ytClear.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
        // Typing "ab" then "abc" within 220 ms cancels the "ab" request, so only the last pause
        // triggers a fetch.
        activity.suggestPending?.let { h -> activity.suggestHandler.removeCallbacks(h) }
        // Short or empty queries also clear old rows.
        if (q.length < 2) {
            mainSuggestBox.removeAllViews()
            mainSuggestBox.visibility = View.GONE
            return
        }
        val r = Runnable {
            // The generation rises when the fetch starts, not on each keystroke, so the callback
            // can tell whether a newer fetch has begun since.
            activity.mainSuggestGen++
            val gen = activity.mainSuggestGen
            YtSuggestions.fetch(
                q,
                SuggestResultCallback(gen, activity, ytInput, q, mainSuggestBox, pal)
            )
        }
        // The request is stored so the next edit can cancel it.
        activity.suggestPending = r
        activity.suggestHandler.postDelayed(r, 220L)
    }
}
