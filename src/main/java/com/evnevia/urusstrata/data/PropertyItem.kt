/*
 * Unit record where only databaseCode and unitNo are required; the other five fields are nullable.
 */
package com.evnevia.urusstrata.data

data class PropertyItem(
    val databaseCode: String,
    val unitNo: String,
    val description: String?,
    val unitTypeDescription: String?,
    val phaseDescription: String?,
    val area: String?,
    val ownerName: String?
)
