/*
 * Inflates a native ad layout whose root view is itself the ad container. The one StpNativeView is
 * returned both as the binding's root and as adContainer. The private constructor leaves inflate
 * as the only way to get a binding.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.ads.nativeview.StpNativeView

// View binding of res/layout/layout_native_t.xml, written in the form the view binding generator gives.
class NativeLayoutBinding private constructor(
    private val rootView: StpNativeView,
    @JvmField val adContainer: StpNativeView
) : ViewBinding {

    override fun getRoot(): StpNativeView = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): NativeLayoutBinding {
            // Passing false makes the call return the layout's own root rather than parent, so the
            // cast below works; parent still supplies the layout params. The view is added by hand
            // when asked.
            val root = inflater.inflate(R.layout.layout_native_t, parent, false)
            if (attachToParent) parent?.addView(root)
            val adContainer = root as StpNativeView
            // Root and container are the same object.
            return NativeLayoutBinding(adContainer, adContainer)
        }
    }
}
