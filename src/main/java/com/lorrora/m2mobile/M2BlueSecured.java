package com.lorrora.m2mobile;

class M2BlueSecured {
    /**
     * Package-wide string constant whose value is "m2bsec".
     */
    final static String M2BlueSecured = "m2bsec";
}
