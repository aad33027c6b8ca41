/*
 * Pairs a unit number with its database code and keeps the outstanding value as a String, not a
 * number.
 */
package com.evnevia.urusstrata.ui

data class UnitChoice(val databaseCode: String, val unitNo: String, val outstanding: String)
