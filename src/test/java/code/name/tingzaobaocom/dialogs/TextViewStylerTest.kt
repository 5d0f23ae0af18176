/*
 * Checks that TextViewStyler, applied to a bare TextView, fills its background with the first
 * colour and sets its text to the second.
 */
package code.name.tingzaobaocom.dialogs

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import code.name.tingzaobaocom.util.TextViewStyler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain Application: styling needs no app start.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TextViewStylerTest {
    @Test fun backgroundAndTextColour() {
        val context = RuntimeEnvironment.getApplication()
        val textView = TextView(context)
        TextViewStyler(Color.RED, Color.WHITE, context).accept(textView)
        // The background must be a GradientDrawable here. A plain ColorDrawable would fail the
        // cast.
        assertEquals(Color.RED, (textView.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Color.WHITE, textView.currentTextColor)
    }
}
