/*
 * Holds the agent's version string as a compile-time constant.
 */
package com.veldavio.agent.core

object AgentInfo {
    const val VERSION = "0.1.1-android"
}
