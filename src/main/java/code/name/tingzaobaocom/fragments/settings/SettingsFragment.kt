/*
 * Builds the settings screen: an app bar whose up button goes back, and one radio button per theme
 * mode, created at run time, with the stored mode checked.
 */
package code.name.tingzaobaocom.fragments.settings

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.navigation.fragment.findNavController
import code.name.tingzaobaocom.R
import code.name.tingzaobaocom.fragments.base.AbsMainActivityFragment
import code.name.tingzaobaocom.util.theme.ThemeMode
import code.name.tingzaobaocom.util.theme.currentThemeMode
import code.name.tingzaobaocom.util.theme.saveThemeMode
import databinding.AppBarLayoutBinding

/** Offers the theme modes; a tap keeps and applies the chosen one. */
class SettingsFragment : AbsMainActivityFragment(R.layout.fragment_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appBar = AppBarLayoutBinding.bind(view.findViewById(R.id.app_bar))
        mainActivity.setSupportActionBar(appBar.toolbar)
        mainActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appBar.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        appBar.setTitle(getString(R.string.action_settings))

        val group = view.findViewById<RadioGroup>(R.id.theme_modes)
        val labels = resources.getStringArray(R.array.theme_modes)
        val current = currentThemeMode(requireContext())
        // One button per mode in declaration order, the kept one checked.
        ThemeMode.entries.forEach { mode ->
            val button = RadioButton(requireContext()).apply {
                id = View.generateViewId()
                // labels is indexed by enum ordinal, so the theme_modes array must list its labels
                // in ThemeMode's order and have one for every mode.
                text = labels[mode.ordinal]
                // requireContext() here is the host activity, which lets saveThemeMode recreate it
                // when the theme changes.
                setOnClickListener { saveThemeMode(requireContext(), mode) }
            }
            group.addView(button)
            // Checked after addView, since the group can only check a child it holds.
            if (mode == current) group.check(button.id)
        }
    }
}
