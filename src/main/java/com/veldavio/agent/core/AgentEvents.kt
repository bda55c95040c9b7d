/*
 * String constants naming the event types: released, spooler submitted, spooler completed, outcome
 * unknown and failed.
 */
package com.veldavio.agent.core

/** Stable machine-readable event types. */
object AgentEvents {
    const val RELEASED = "RELEASED"
    const val SPOOLER_SUBMITTED = "SPOOLER_SUBMITTED"
    const val SPOOLER_COMPLETED = "SPOOLER_COMPLETED"
    const val OUTCOME_UNKNOWN = "OUTCOME_UNKNOWN"
    const val FAILED = "FAILED"
}
