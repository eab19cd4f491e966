/*
 * Wraps Google's User Messaging Platform in a process-wide singleton built from the application
 * context. Callers run requestConsent from an Activity first. canRequestAds and
 * isPrivacyOptionsRequired then read the consent state that this update stored, and
 * showPrivacyOptionsForm reopens the user's choices.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/** The app's wrapper over UMP: gathers consent where it is required and opens the privacy options. */
class ConsentManager private constructor(context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /** Updates the consent info, shows the form if required, then calls onDone (with the error, if any). */
    fun requestConsent(activity: Activity, onDone: (FormError?) -> Unit) {
        // These are default parameters, with no test device or debug geography set.
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The form is shown only when the updated info requires it; otherwise onDone gets
                // null.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    onDone(formError)
                }
            },
            { requestError -> onDone(requestError) }
        )
    }

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    fun isPrivacyOptionsRequired(): Boolean =
        consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun showPrivacyOptionsForm(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    companion object {
        @Volatile
        private var instance: ConsentManager? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check stops two threads from each building an instance.
         */
        fun getInstance(context: Context): ConsentManager =
            instance ?: synchronized(this) {
                // Only the application context is passed in, so the singleton holds no Activity.
                instance ?: ConsentManager(context.applicationContext).also { instance = it }
            }
    }
}
