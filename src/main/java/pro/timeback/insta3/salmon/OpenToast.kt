/*
 * Wraps a MainActivity as a one-argument callable that passes a message string to its toast
 * method.
 */
package pro.timeback.insta3.salmon

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenToast(host: MainActivity) : FunctionReferenceImpl(1, host, MainActivity::class.java, "toast", "toast(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(message: String) {
        (receiver as MainActivity).toast(message)
    }
}
