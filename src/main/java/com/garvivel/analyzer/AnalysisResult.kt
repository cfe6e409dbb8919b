package com.garvivel.analyzer

/**
 * What the analysis of a page gave, and why.
 */
abstract class AnalysisResult(val reason: String)
