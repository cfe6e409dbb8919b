package com.garvivel.admin.handlers

import kotlinx.coroutines.CoroutineScope

internal class SessionFlowCollector(private val owner: AdminDispatcher) {

    suspend operator fun invoke(scope: CoroutineScope) {
        owner.getContext().database.flow()
            .collect(LicenseStatusCollector(owner))
    }
}
