/*
 * Counts of datagrams and assemblies a reassembler has dropped, by cause.
 */
package com.zenvaren.twog.network

data class DesktopStreamReassemblyStats(
    val invalidDatagramsDropped: Int,
    val expiredAssembliesDropped: Int,
    val capacityAssembliesDropped: Int,
)
