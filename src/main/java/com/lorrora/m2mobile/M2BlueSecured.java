package com.lorrora.m2mobile;

class M2BlueSecured {
    /**
     * Preference key, set to true by a login on a device with a screen lock. M2Blue opens only
     * while it is set.
     */
    final static String M2BlueSecured = "m2bsec";
}
