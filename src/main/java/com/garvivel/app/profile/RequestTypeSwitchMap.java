package com.garvivel.app.profile;

import com.garvivel.data.profile.RequestType;

public final class RequestTypeSwitchMap {
    public static final int[] $SwitchMap$com$garvivel$data$profile$RequestType;

    static {
        // Sized by all RequestType constants. Any constant not listed keeps 0, which matches no
        // case; the listed ones get 1 to 4.
        final int[] map = new int[RequestType.values().length];
        map[RequestType.METADATA.ordinal()] = 1;
        map[RequestType.SETTINGS.ordinal()] = 2;
        map[RequestType.REPORT.ordinal()] = 3;
        map[RequestType.REQUEST.ordinal()] = 4;
        $SwitchMap$com$garvivel$data$profile$RequestType = map;
    }
}
