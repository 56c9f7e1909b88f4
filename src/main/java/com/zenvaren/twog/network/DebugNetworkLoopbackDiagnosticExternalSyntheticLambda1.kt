package com.zenvaren.twog.network

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runQueuedDualRouteTask]. */
internal class DebugNetworkLoopbackDiagnosticExternalSyntheticLambda1(
    @JvmField val diagnostic: DebugNetworkLoopbackDiagnostic,
    @JvmField val label: String,
    @JvmField val reference: AtomicReference<*>,
    @JvmField val route: DuplexMediaRoute,
    @JvmField val counterLong0: AtomicLong,
    @JvmField val counter0: AtomicInteger,
    @JvmField val items: List<*>,
    @JvmField val counter1: AtomicInteger,
    @JvmField val counter2: AtomicInteger,
    @JvmField val counter3: AtomicInteger,
    @JvmField val counter4: AtomicInteger,
    @JvmField val counterLong1: AtomicLong,
    @JvmField val counter5: AtomicInteger,
    @JvmField val queue: ArrayBlockingQueue<*>,
    @JvmField val counter6: AtomicInteger,
    @JvmField val counter7: AtomicInteger,
    @JvmField val counterLong2: AtomicLong,
    @JvmField val otherRoute: DuplexMediaRoute,
    @JvmField val flag: Boolean,
    @JvmField val callback: Function1<*, *>,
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
    @JvmField val capture: LiveDebugMediaCapture,
    @JvmField val routeState: CallAudioRouteState,
    @JvmField val echoGuard: PlayoutEchoGuard,
    @JvmField val counterLong3: AtomicLong
) : Runnable {

    // Every call re-invokes runQueuedDualRouteTask with the same captured instances, including the
    // shared queue and atomics, so a second run acts on whatever state the first one left behind
    // rather than on fresh values. flag and intValue stay as they were at construction.
    override fun run() {
        // The order follows the target's parameter list, not the other Runnables' layout:
        // diagnostic comes before label here, and capture, routeState and echoGuard come after
        // intValue. Swapping route with otherRoute or any two same-typed counters compiles without
        // error yet mixes them.
        DebugNetworkLoopbackDiagnostic.runQueuedDualRouteTask(diagnostic, label, reference, route, counterLong0, counter0, items, counter1, counter2, counter3, counter4, counterLong1, counter5, queue, counter6, counter7, counterLong2, otherRoute, flag, callback, counter8, counter9, counter10, counter11, counter12, counter13, counter14, counter15, counter16, counter17, counter18, counter19, counter20, counter21, counter22, counter23, counter24, counter25, counter26, counter27, counter28, counter29, counter30, counter31, counter32, counter33, intValue, capture, routeState, echoGuard, counterLong3)
    }
}
