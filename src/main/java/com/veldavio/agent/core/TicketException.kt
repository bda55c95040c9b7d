package com.veldavio.agent.core

/** Failure while handling a ticket. */
class TicketException(message: String) : Exception(message)
