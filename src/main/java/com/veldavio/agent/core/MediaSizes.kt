/*
 * The paper sizes a print request can name, the ones Pjl sends to the printer.
 */
package com.veldavio.agent.core

object MediaSizes {
    val ALL = listOf("A4", "A3")
}
