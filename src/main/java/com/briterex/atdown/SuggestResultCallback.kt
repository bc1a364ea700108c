/*
 * Handles the suggestion list that YtSuggestions.fetch returns for one debounced query. It first
 * checks that the result is still current, then rebuilds mainSuggestBox from scratch with one
 * clickable icon-and-text row per suggestion. It keeps the generation number and query that
 * SuggestTextWatcher captured when the fetch started, and compares them with the activity's live
 * mainSuggestGen and the input text.
 */
package com.briterex.atdown

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Renders the suggestion dropdown rows; tapping a suggestion opens the
 * search screen for it.  Stale results (typed further) are dropped. */
class SuggestResultCallback(
    private val gen: Int,
    private val activity: MainActivity,
    private val ytInput: EditText,
    private val q: String,
    private val mainSuggestBox: LinearLayout,
    private val pal: Neon.Palette,
) : (List<String>) -> Unit {
    override fun invoke(found: List<String>) {
        // SuggestTextWatcher bumps mainSuggestGen each time a fetch starts, so a reply from an
        // earlier fetch that arrives late is ignored.
        if (gen != activity.mainSuggestGen) return
        // Even a current fetch is dropped if the trimmed text has since changed, for example "abc"
        // edited to "abd" while a newer fetch is still pending.
        if (ytInput.text?.toString()?.trim() != q) return
        // The box is cleared in both the empty and non-empty cases, so rows from an older result
        // never stay on screen.
        mainSuggestBox.removeAllViews()
        if (found.isEmpty()) { mainSuggestBox.visibility = View.GONE; return }
        for (s in found) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
            }
            val ic = ImageView(activity).apply {
                setImageResource(R.drawable.ic_search)
                setColorFilter(pal.textSecondary)
                layoutParams = LinearLayout.LayoutParams(activity.dp(17), activity.dp(17))
            }
            row.addView(ic)
            val tv = TextView(activity).apply {
                text = s
                textSize = 13.5f
                setTextColor(pal.textPrimary)
                maxLines = 1
                // With width 0 and weight 1, the text takes the rest of the row after the fixed
                // 17dp icon, and maxLines keeps long suggestions to one line.
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                ).apply { marginStart = activity.dp(10) }
            }
            row.addView(tv)
            row.setOnClickListener {
                // The dropdown is hidden before the search screen opens, which receives the tapped
                // text as the "yt_query" extra.
                mainSuggestBox.visibility = View.GONE
                activity.startActivity(
                    Intent(activity, YoutubeSearchActivity::class.java)
                        .putExtra("yt_query", s)
                )
                ScreenAnim.forward(activity)
            }
            mainSuggestBox.addView(row)
        }
        mainSuggestBox.visibility = View.VISIBLE
    }
}
