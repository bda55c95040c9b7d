/*
 * Six agent states, such as connected, offline, printing and revoked.
 */
package com.veldavio.agent.core

enum class AgentStatus { STARTING, CONNECTED, OFFLINE, PRINTING, REVOKED, STOPPED }
