/*
 * Wraps a MainActivity as a one-argument callable that hands a GateTicket to its showGate method.
 */
package pro.timeback.insta3.salmon

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenShowGate(host: MainActivity) : FunctionReferenceImpl(1, host, MainActivity::class.java, "showGate", "showGate(Lpro/timeback/insta3/salmon/GateTicket;)V", 0), Function1<GateTicket?, Any?> {
    /**
     * The ticket may be null and is passed on unchanged.
     */
    override fun invoke(ticket: GateTicket?) {
        (receiver as MainActivity).showGate(ticket)
    }
}
