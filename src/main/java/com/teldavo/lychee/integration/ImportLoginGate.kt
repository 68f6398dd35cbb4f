/*
 * Tracks one import request through a session check and, if needed, a login page, then hands back
 * its plan once the user is logged in. begin issues a random token with a frozen copy of the plan.
 * The callbacks act only when the token and state match. Success or cancel resets the gate to
 * IDLE, so stale callbacks get Ignored or null.
 */
package com.teldavo.lychee.integration

import java.util.Collections
import java.util.UUID

class ImportLoginGate {
    var state = State.IDLE
        private set
    private var request: Request? = null

    val pendingToken: String?
        get() = request?.token

    fun begin(plan: List<Pair<String, String>>): String? {
        // Cancelling first drops any earlier request so its token stops matching, and an empty
        // plan leaves the gate IDLE and returns null.
        cancel()
        if (plan.isEmpty()) return null
        val frozenPlan = Collections.unmodifiableList(ArrayList(plan))
        val next = Request(UUID.randomUUID().toString(), frozenPlan)
        request = next
        state = State.CHECKING_SESSION
        return next.token
    }

    fun onCheckSession(token: String, loggedIn: Boolean): Decision {
        val current = request
        if (state != State.CHECKING_SESSION || current == null || current.token != token) {
            return Decision.Ignored
        }
        return if (loggedIn) {
            cancel()
            Decision.Start(token, current.plan)
        } else {
            state = State.WAITING_LOGIN
            Decision.OpenLogin(token)
        }
    }

    fun onLoginPageState(token: String, loggedIn: Boolean): List<Pair<String, String>>? {
        val current = request
        // Only the WAITING_LOGIN state set by onCheckSession lets a logged-in page release the
        // plan; otherwise null is returned and state is unchanged.
        return if (loggedIn && state == State.WAITING_LOGIN && current?.token == token) {
            cancel()
            current.plan
        } else null
    }

    fun cancel() {
        request = null
        state = State.IDLE
    }

    enum class State { IDLE, CHECKING_SESSION, WAITING_LOGIN }

    sealed class Decision {
        data class Start(val token: String, val plan: List<Pair<String, String>>) : Decision()
        data class OpenLogin(val token: String) : Decision()
        object Ignored : Decision()
    }

    private data class Request(val token: String, val plan: List<Pair<String, String>>)
}
