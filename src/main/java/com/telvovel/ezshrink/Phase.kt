/*
 * Job phases; Jobs.busy treats ENCODING, CORRECTING and HASHING as running.
 */
package com.telvovel.ezshrink

enum class Phase { IDLE, ENCODING, CORRECTING, HASHING, DONE, FAILED, CANCELLED }
