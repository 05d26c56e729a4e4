/*
 * Immutable applicant record used by the HR screens; the interview date, interview type and notes
 * default to null when omitted.
 */
package com.pelbevan.wrkmode.ui.screens.hr

data class Applicant(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String,
    val roleApplied: String,
    val experience: String,
    val expectedSalary: String,
    val stage: String,
    val interviewDate: String? = null,
    val interviewType: String? = null,
    val notes: String? = null
)
