/*
 * An IOException that also carries a numeric status and a string code, so IOException handlers
 * catch it too.
 */
package com.veldavio.agent.core

import java.io.IOException

class ApiException(val status: Int, val code: String, message: String) : IOException(message)
