/*
 * Key and values of the int result extra naming the timeout kind.
 */
package com.lorrora.m2mobile;

class M2BlueTimeout {
    final static String M2BlueTimeout = "m2btimeout"; // argument (int)
    final static int eSession = 0;
    final static int eTicket = 1;
}
