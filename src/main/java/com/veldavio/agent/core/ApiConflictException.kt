/*
 * The server refused a call with 409 Conflict, for example a job another agent has leased; code is
 * the server's reason.
 */
package com.veldavio.agent.core

class ApiConflictException(val code: String) : Exception("Conflict: $code")
