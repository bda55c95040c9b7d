/*
 * One log record: when it happened, its level text, and message.
 */
package com.veldavio.agent.core

import java.time.Instant

data class AgentLogEntry(val at: Instant, val level: String, val message: String)
