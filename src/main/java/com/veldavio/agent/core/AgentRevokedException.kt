/*
 * An exception type for a revoked agent that carries only a message.
 */
package com.veldavio.agent.core

class AgentRevokedException(message: String) : Exception(message)
