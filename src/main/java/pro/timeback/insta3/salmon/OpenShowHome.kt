/*
 * Wraps a MainActivity as a zero-argument callable whose invoke calls its showHome method.
 */
package pro.timeback.insta3.salmon

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenShowHome(host: MainActivity) : FunctionReferenceImpl(0, host, MainActivity::class.java, "showHome", "showHome()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as MainActivity).showHome()
    }
}
