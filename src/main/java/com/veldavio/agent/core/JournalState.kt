/*
 * Names the states a journal entry records; they are stored by name, so renaming one breaks
 * parsing.
 */
package com.veldavio.agent.core

enum class JournalState { LEASING, DOWNLOADED, SUBMITTING, SUBMITTED, REPORTED }
