package com.veldavio.agent.core

/**
 * State of a spooler job as a single query reported it.
 */
enum class SpoolerJobState {
    /** Query confirmed no such job exists. */
    NOT_FOUND,
    /** Known to the spooler, not yet printing/finished. */
    QUEUED,
    /** Actively printing. */
    PRINTING,
    /** Finished printing successfully. */
    COMPLETED,
    /** Spooler-reported stop: canceled/aborted/error. */
    ERROR,
    /** Query failed or returned something unmappable. */
    UNKNOWN,
}
