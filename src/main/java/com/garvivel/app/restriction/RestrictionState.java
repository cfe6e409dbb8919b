/*
 * Tracks whether restriction is active, which needs both the enabled flag and a license; both
 * start false.
 */
package com.garvivel.app.restriction;

import com.garvivel.data.model.WebFilterMode;
import com.garvivel.data.model.WebFilter;

public final class RestrictionState {
    private boolean enabled;
    private boolean licensed;

    public RestrictionState() {
        this.enabled = false;
        this.licensed = false;
    }

    public final boolean isActive() {
        return this.enabled && this.licensed;
    }

    public final boolean setEnabled(boolean enabled) {
        // Holds the previous active value, so the setter returns true only on a flip. For example,
        // with licensed true, setEnabled(true) returns true.
        boolean changed = this.isActive();
        this.enabled = enabled;
        return changed != this.isActive();
    }

    public final boolean setLicense(WebFilter webFilter) {
        boolean changed = this.isActive();
        // A null filter, or one in Disabled mode, counts as unlicensed.
        this.licensed = webFilter != null && webFilter.getFilterMode() != WebFilterMode.Disabled;
        return changed != this.isActive();
    }
}
