/*
 * A mutable holder for one string and one int, both public.
 */
package com.galtenor.lebian.main;

class PairHolder {
    public String stringValue;
    public int intValue;
}
