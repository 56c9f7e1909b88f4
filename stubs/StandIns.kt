package stubs

import org.junit.rules.ExternalResource

/** The account service and relay stand-ins as a JUnit rule: started before each test, stopped after it. */
class StandIns : ExternalResource() {
    val accounts = AccountServiceStandIn()
    val relay = RelayStandIn()

    override fun before() {
        accounts.start()
        relay.start()
    }

    override fun after() {
        relay.stop()
        accounts.stop()
    }
}
