package com.zenvaren.twog.network

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runQueuedRouteTask]. */
internal class DebugNetworkLoopbackDiagnosticExternalSyntheticLambda2(
    @JvmField val diagnostic: DebugNetworkLoopbackDiagnostic,
    @JvmField val routeState: CallAudioRouteState,
    @JvmField val queue: ArrayBlockingQueue<*>,
    @JvmField val number: Int,
    @JvmField val counter0: AtomicInteger,
    @JvmField val echoGuard: PlayoutEchoGuard,
    @JvmField val counter1: AtomicInteger,
    @JvmField val counter2: AtomicInteger,
    @JvmField val counter3: AtomicInteger,
    @JvmField val reference: AtomicReference<*>,
    @JvmField val counterLong0: AtomicLong,
    @JvmField val route: DuplexMediaRoute,
    @JvmField val flag: Boolean,
    @JvmField val callback: Function1<*, *>,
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
    @JvmField val capture: LiveDebugMediaCapture,
    @JvmField val items: List<*>,
    @JvmField val counterLong1: AtomicLong,
    @JvmField val counterLong2: AtomicLong,
    @JvmField val counterLong3: AtomicLong
) : Runnable {

    // Runs runQueuedRouteTask with the instances captured at construction. The queue and atomics
    // are shared, so repeated runs see the state that earlier runs left. number, intValue and flag
    // are fixed when this object is created.
    override fun run() {
        // The argument order must match the target's parameters exactly, with diagnostic and
        // routeState first. number and intValue are both Int and the counters share types, so
        // swapping any such pair compiles yet passes the wrong value without error.
        DebugNetworkLoopbackDiagnostic.runQueuedRouteTask(diagnostic, routeState, queue, number, counter0, echoGuard, counter1, counter2, counter3, reference, counterLong0, route, flag, callback, counter4, counter5, counter6, counter7, counter8, counter9, counter10, counter11, counter12, counter13, counter14, counter15, counter16, counter17, counter18, counter19, counter20, counter21, counter22, counter23, counter24, counter25, counter26, counter27, counter28, counter29, counter30, counter31, counter32, counter33, intValue, capture, items, counterLong1, counterLong2, counterLong3)
    }
}
