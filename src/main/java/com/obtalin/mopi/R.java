package com.obtalin.mopi;

public final class R {

    private R() {}
}
