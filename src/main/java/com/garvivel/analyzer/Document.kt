/*
 * Carries the fetched response content that the analyzer reads.
 */
package com.garvivel.analyzer

import com.garvivel.engine.filter.ResponseContent
import java.net.URI

class Document(val content: ResponseContent, uri: URI)
