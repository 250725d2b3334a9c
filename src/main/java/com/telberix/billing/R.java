package com.telberix.billing;

public final class R {
    // Not instantiable
    private R() {}
}
