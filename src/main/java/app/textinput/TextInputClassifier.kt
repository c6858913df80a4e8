/*
 * Decides whether a view holds sensitive input. A TextView counts when any check matches, in the
 * order password, card number, number, URI, phone, email, and evaluation stops at the first match.
 * Every check returns false if CrashGuard reports this owner as crashing, and it sends any
 * Throwable to CrashGuard.handleThrowable before returning false, so a failure always reads as not
 * sensitive. Only the companion's shared instance is used, because the constructor is private.
 */
package app.textinput

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.TextView
import crashguard.CrashGuard

class TextInputClassifier private constructor() {

    private fun isPasswordInput(view: TextView): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            // The input type must equal TYPE_TEXT_VARIATION_PASSWORD exactly, with no extra flag
            // bits; otherwise a PasswordTransformationMethod on the view still marks it as a
            // password.
            if (view.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) return true
            val transform = view.transformationMethod
            return transform is PasswordTransformationMethod
        } catch (tr: Throwable) {
            CrashGuard.handleThrowable(tr, this)
            return false
        }
    }

    private fun isCreditCardInput(view: TextView): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            // Whitespace is stripped first, so "4111 1111 1111 1111" is checked as 16 digits.
            val text = ViewTextHelper.getTextOfView(view).replace("\\s".toRegex(), "")
            // Only 12 to 19 characters are accepted after stripping.
            if (text.length < 12 || text.length > 19) {
                return false
            }
            var i = text.length - 1
            var sum = 0
            var doubled = false
            // Luhn check: walking from the rightmost digit, every second digit is doubled. A
            // doubled value over 9 becomes digit % 10 + 1, so 7 gives 14 and then 5. The number
            // passes when the sum is a multiple of 10.
            while (i >= 0) {
                // Any non-digit, such as a dash, rejects the whole text.
                if (!text[i].isDigit()) {
                    return false
                }
                var digit: Int =
                    text[i].digitToInt()
                if (doubled) {
                    digit *= 2
                    if (digit > 9) {
                        digit = digit % 10 + 1
                    }
                }
                sum += digit
                doubled = !doubled
                i--
            }
            return (sum % 10 == 0)
        } catch (tr: Throwable) {
            CrashGuard.handleThrowable(tr, this)
            return false
        }
    }

    private fun isUriInput(view: TextView): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            return view.inputType == InputType.TYPE_TEXT_VARIATION_URI
        } catch (tr: Throwable) {
            CrashGuard.handleThrowable(tr, this)
            return false
        }
    }

    private fun isPhoneInput(view: TextView): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            return view.inputType == InputType.TYPE_CLASS_PHONE
        } catch (tr: Throwable) {
            CrashGuard.handleThrowable(tr, this)
            return false
        }
    }

    private fun isEmailInput(view: TextView): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            // An exact type match is enough; otherwise non-empty text that fully matches
            // Patterns.EMAIL_ADDRESS also counts, and empty text does not.
            if (view.inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                return true
            }
            val value = ViewTextHelper.getTextOfView(view)
            if (!value.isNullOrEmpty()) {
                return Patterns.EMAIL_ADDRESS.matcher(value).matches()
            }
            return false
        } catch (tr: Throwable) {
            CrashGuard.handleThrowable(tr, this)
            return false
        }
    }

    private fun isNumberInput(view: TextView): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            return view.inputType == InputType.TYPE_CLASS_NUMBER
        } catch (tr: Throwable) {
            CrashGuard.handleThrowable(tr, this)
            return false
        }
    }

    companion object {
        val instance = TextInputClassifier()

        @JvmStatic
        fun isSensitiveInput(view: View): Boolean {
            // The companion uses the class object as its CrashGuard key, while the instance checks
            // use the instance.
            if (CrashGuard.isCrashing(
                    TextInputClassifier::class.java
                ))
            {
                return false
            }
            try {
                if (view is TextView) {
                    val classifier = TextInputClassifier.instance
                    return (classifier.isPasswordInput(view)
                            || classifier.isCreditCardInput(view)
                            || classifier.isNumberInput(view)
                            || classifier.isUriInput(view)
                            || classifier.isPhoneInput(view)
                            || classifier.isEmailInput(view))
                }
                // Views that are not TextViews are never sensitive.
                return false
            } catch (t: Throwable) {
                CrashGuard.handleThrowable(
                    t,
                    TextInputClassifier::class.java
                )
                return false
            }
        }
    }
}
