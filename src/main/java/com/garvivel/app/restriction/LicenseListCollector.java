/*
 * Receives lists of timed entities from a flow, keeps only the WebFilterChange entries and passes
 * each new web filter to the owner's restriction state. Whenever the active flag flips, it applies
 * the state change.
 */
package com.garvivel.app.restriction;

import com.garvivel.data.model.TimedEntity;
import com.garvivel.data.model.WebFilterChange;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class LicenseListCollector implements FlowCollector<List<? extends TimedEntity>> {

    private ProxyService owner;

    public LicenseListCollector(ProxyService owner) {
        this.owner = owner;
    }

    @Override
    public Object emit(List<? extends TimedEntity> entries, Continuation<? super Unit> continuation) {

        List<WebFilterChange> changes = new ArrayList<>();

        for (TimedEntity entry : entries) {
            if (entry instanceof WebFilterChange) {
                changes.add((WebFilterChange)entry);
            }
        }

        // Changes are handled one at a time in list order. With enabled set, a change to a
        // non-Disabled filter followed by a change to null calls applyStateChange twice and leaves
        // the state inactive.
        for (WebFilterChange change : changes) {
            if (ProxyService.getStateHandler(this.owner).setLicense(change.getNew())) {
                ProxyService.applyStateChange(this.owner);
            }
        }

        return Unit.INSTANCE;
    }
}
