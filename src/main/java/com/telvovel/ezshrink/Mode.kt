/*
 * Four mode values; nothing in this enum gives them behaviour.
 */
package com.telvovel.ezshrink

enum class Mode { MAX, BALANCED, SMALLEST, TARGET }
