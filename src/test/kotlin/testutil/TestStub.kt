package testutil

import com.beans.music.core.Prefs
import stub.StubServer

/**
 * The stand-in server, started once per test JVM, with the app pointed at it the way the start
 * command does it: `beans.stub` for the services' hosts, `beans.account.server` for the account
 * server.
 */
object TestStub {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("beans.stub", it.base)
            Prefs.putString("beans.account.server", it.base)
        }
    }

    val base: String get() = server.base
}
