/*
 * Rebuilds whole chunks from fragmented datagrams. Each datagram is parsed by
 * DesktopStreamPacketizer.parse, stale assemblies are swept, and the payload goes into the
 * assembly keyed by the packet's sequence. Assemblies live in an insertion-ordered map capped at
 * maxInFlight, so its first entry is always the oldest one still in flight. When every slot is
 * filled, the fragments are joined in index order into one ReassembledDesktopChunk. Drop counters
 * feed stats() and are cleared together with buffered fragments by reset().
 */
package com.zenvaren.twog.network

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Bounded receive-side reassembly of fragmented desktop stream datagrams.
 *
 * Fragment expiry uses the caller-supplied clock and is independent of sender-provided
 * presentation timestamps. Fragments are zeroed whenever an assembly is dropped or completed.
 */
class DesktopStreamReassembler(
    private val maxInFlight: Int = 8,
    private val expiryMs: Long = 1_000L,
) {
    /**
     * There is one slot per fragment index, and a slot stays null until that fragment arrives; the
     * array size is fixed by the fragmentCount of the packet that opened the assembly.
     */
    private data class Assembly(
        var lastUpdateMs: Long,
        val ptsMs: Long,
        val fragments: Array<ByteArray?>,
    )

    private val assemblies = LinkedHashMap<Long, Assembly>()
    private var invalidDatagramsDropped = 0
    private var expiredAssembliesDropped = 0
    private var capacityAssembliesDropped = 0

    @Synchronized
    @Throws(IOException::class)
    fun acceptChunk(datagram: ByteArray, nowMs: Long): ReassembledDesktopChunk? {
        val packet = DesktopStreamPacketizer.parse(datagram)
        if (packet == null) {
            invalidDatagramsDropped++
            return null
        }

        // Expiry is swept on every valid datagram, before lookup. With expiryMs 1000, an assembly
        // last touched at 500 is dropped once nowMs reaches 1501. The keys come from a filtered
        // copy, so removal does not mutate the map being iterated.
        val expired = assemblies.filterValues { nowMs - it.lastUpdateMs > expiryMs }.keys
        for (sequence in expired) {
            assemblies.remove(sequence)?.fragments?.forEach { it?.fill(0) }
            expiredAssembliesDropped++
        }

        // The existing assembly is reused only when its slot count matches. A hit refreshes
        // lastUpdateMs, so a steady flow of fragments keeps it from expiring.
        val assembly = assemblies[packet.sequence]?.takeIf { it.fragments.size == packet.fragmentCount }?.also {
            it.lastUpdateMs = nowMs
        } ?: run {
            // An in-flight assembly whose fragment count disagrees with this packet is discarded.
            assemblies[packet.sequence]?.let { stale ->
                stale.fragments.forEach { it?.fill(0) }
                assemblies.remove(packet.sequence)
                invalidDatagramsDropped++
            }
            // At capacity (8 by default), the earliest-inserted sequence is evicted before the new
            // assembly is added.
            if (assemblies.size >= maxInFlight) {
                val oldest = assemblies.entries.first()
                oldest.value.fragments.forEach { it?.fill(0) }
                assemblies.remove(oldest.key)
                capacityAssembliesDropped++
            }
            // ptsMs comes from whichever fragment opens the assembly, and later fragments' ptsMs
            // values are ignored.
            Assembly(nowMs, packet.ptsMs, arrayOfNulls(packet.fragmentCount)).also {
                assemblies[packet.sequence] = it
            }
        }

        // A duplicate fragment replaces the earlier copy, and the earlier copy is zeroed first.
        assembly.fragments[packet.fragmentIndex]?.fill(0)
        assembly.fragments[packet.fragmentIndex] = packet.payload
        if (assembly.fragments.any { it == null }) return null

        assemblies.remove(packet.sequence)
        // The buffer is pre-sized to the total payload length.
        val output = ByteArrayOutputStream(assembly.fragments.sumOf { it!!.size })
        assembly.fragments.forEach { fragment ->
            output.write(fragment!!)
            fragment.fill(0)
        }
        return ReassembledDesktopChunk(packet.sequence, assembly.ptsMs, output.toByteArray())
    }

    /**
     * Delegates to the synchronized acceptChunk and returns only the joined payload.
     */
    @Throws(IOException::class)
    fun accept(datagram: ByteArray, nowMs: Long): ByteArray? =
        acceptChunk(datagram, nowMs)?.payload

    @Synchronized
    fun stats(): DesktopStreamReassemblyStats =
        DesktopStreamReassemblyStats(
            invalidDatagramsDropped,
            expiredAssembliesDropped,
            capacityAssembliesDropped,
        )

    @Synchronized
    fun reset() {
        assemblies.values.forEach { assembly -> assembly.fragments.forEach { it?.fill(0) } }
        assemblies.clear()
        invalidDatagramsDropped = 0
        expiredAssembliesDropped = 0
        capacityAssembliesDropped = 0
    }
}
