/*
 * Builds the POST request for the resend endpoint from the stored credentials, with email,
 * password and locale as body parameters. Sending it and delivering the ResponseStatus to the
 * responder are left to RestHandler, which receives the sync manager and responder.
 */
package com.garvivel.admin.handlers;

import com.garvivel.app.profile.SyncManager;
import com.garvivel.account.login.RestHandler;
import com.garvivel.core.api.Responder;
import com.garvivel.core.api.ResponseStatus;
import com.garvivel.admin.sync.model.Credentials;
import com.garvivel.http.request.ApiRequest;

public final class ResendRequest extends RestHandler {

    private Credentials credentials;

    /**
     * The locale in credentials must be non-null, because buildRequest calls toString on it.
     */
    ResendRequest(Credentials credentials, Responder<ResponseStatus> responder, SyncManager syncManager) {

        super(syncManager, responder);
        this.credentials = credentials;
    }

    @Override
    public ApiRequest buildRequest() {

        ApiRequest request = ApiRequest.createPost("resend");
        // The getters are read each time a request is built, not at construction, so every build
        // reflects the credentials' current values.
        Credentials credentials = this.credentials;

        request.addBodyParameter("email", credentials.getEmail());
        request.addBodyParameter("password", credentials.getPassword());
        request.addBodyParameter("locale", credentials.getLocale().toString());

        return request;
    }
}
