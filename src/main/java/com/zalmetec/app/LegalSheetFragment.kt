/*
 * Shows a bottom sheet with either the rules or the privacy text. The companion's show helper puts
 * the chosen type into the fragment's arguments, then shows the sheet under the tag "legal";
 * onViewCreated reads that argument back to pick the strings.
 */
package com.zalmetec.app

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LegalSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_legal_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Any value other than exactly "privacy", including a missing argument, falls back to the
        // rules title and content.
        val isRules = arguments?.getString(ARG_TYPE) != "privacy"
        view.findViewById<TextView>(R.id.legalTitle).text = getString(
            if (isRules) R.string.rules_title else R.string.privacy_title
        )
        // The content resource is parsed as HTML in compact mode, so its markup renders as styled
        // text.
        view.findViewById<TextView>(R.id.legalContent).text = Html.fromHtml(
            getString(if (isRules) R.string.rules_content else R.string.privacy_content),
            Html.FROM_HTML_MODE_COMPACT
        )
        view.findViewById<Button>(R.id.legalCloseBtn).setOnClickListener { dismiss() }
    }

    companion object {
        private const val ARG_TYPE = "type"
        fun show(fm: FragmentManager, type: String) {
            LegalSheetFragment().apply { arguments = Bundle().apply { putString(ARG_TYPE, type) } }
                .show(fm, "legal")
        }
    }
}
