package com.zenvaren.twog.network

import com.zenvaren.twog.core.VideoProfile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runVideoProfileTask]. */
internal class DebugNetworkLoopbackDiagnosticExternalSyntheticLambda0(
    @JvmField val label: String,
    @JvmField val diagnostic: DebugNetworkLoopbackDiagnostic,
    @JvmField val capture: LiveDebugMediaCapture,
    @JvmField val profile: VideoProfile,
    @JvmField val doubleValue: Double,
    @JvmField val counter0: AtomicInteger,
    @JvmField val longValue: Long,
    @JvmField val reference: AtomicReference<*>,
    @JvmField val counter1: AtomicInteger,
    @JvmField val counterLong0: AtomicLong,
    @JvmField val route: DuplexMediaRoute,
    @JvmField val counterLong1: AtomicLong,
    @JvmField val otherRoute: DuplexMediaRoute,
    @JvmField val flag: Boolean,
    @JvmField val callback: Function1<*, *>,
    @JvmField val counter2: AtomicInteger,
    @JvmField val counter3: AtomicInteger,
    @JvmField val counter4: AtomicInteger,
    @JvmField val counter5: AtomicInteger,
    @JvmField val counter6: AtomicInteger,
    @JvmField val counter7: AtomicInteger,
    @JvmField val counter8: AtomicInteger,
    @JvmField val counter9: AtomicInteger,
    @JvmField val counter10: AtomicInteger,
    @JvmField val counter11: AtomicInteger,
    @JvmField val counter12: AtomicInteger,
    @JvmField val counter13: AtomicInteger,
    @JvmField val counter14: AtomicInteger,
    @JvmField val counter15: AtomicInteger,
    @JvmField val counter16: AtomicInteger,
    @JvmField val counter17: AtomicInteger,
    @JvmField val counter18: AtomicInteger,
    @JvmField val counter19: AtomicInteger,
    @JvmField val counter20: AtomicInteger,
    @JvmField val counter21: AtomicInteger,
    @JvmField val counter22: AtomicInteger,
    @JvmField val counter23: AtomicInteger,
    @JvmField val counter24: AtomicInteger,
    @JvmField val counter25: AtomicInteger,
    @JvmField val counter26: AtomicInteger,
    @JvmField val counter27: AtomicInteger,
    @JvmField val counter28: AtomicInteger,
    @JvmField val counter29: AtomicInteger,
    @JvmField val counter30: AtomicInteger,
    @JvmField val counter31: AtomicInteger,
    @JvmField val counter32: AtomicInteger,
    @JvmField val counter33: AtomicInteger,
    @JvmField val intValue: Int,
    @JvmField val routeState: CallAudioRouteState,
    @JvmField val echoGuard: PlayoutEchoGuard,
    @JvmField val items: List<*>,
    @JvmField val counterLong2: AtomicLong,
    @JvmField val counterLong3: AtomicLong
) : Runnable {

    // Each call runs runVideoProfileTask again with the same captured objects, so running this
    // Runnable twice applies the task twice to the same counters, references and routes.
    // doubleValue, longValue, flag and intValue keep the values they had when this object was
    // built and do not follow later changes at the creation site.
    override fun run() {
        // Arguments are matched only by position and must follow the target's parameter order,
        // which starts with label before diagnostic. Swapping route with otherRoute, or any two
        // AtomicInteger or AtomicLong counters, still compiles but silently mixes their meaning.
        DebugNetworkLoopbackDiagnostic.runVideoProfileTask(label, diagnostic, capture, profile, doubleValue, counter0, longValue, reference, counter1, counterLong0, route, counterLong1, otherRoute, flag, callback, counter2, counter3, counter4, counter5, counter6, counter7, counter8, counter9, counter10, counter11, counter12, counter13, counter14, counter15, counter16, counter17, counter18, counter19, counter20, counter21, counter22, counter23, counter24, counter25, counter26, counter27, counter28, counter29, counter30, counter31, counter32, counter33, intValue, routeState, echoGuard, items, counterLong2, counterLong3)
    }
}
