/*
 * Analysis outcome with no verdict, carrying only the reason analysis stopped.
 */
package com.garvivel.analyzer

class RejectedResult(reason: String) : AnalysisResult(reason)
