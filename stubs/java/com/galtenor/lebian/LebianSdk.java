// Stands in for the host shell's com.galtenor.lebian.LebianSdk; only MUST_CL is used: LbCallProxy
// reads it by reflection as the class loader of the shell's "must" module, where it looks for
// com.galtenor.lebian.must.LBCallImpl when com.galtenor.lebian.LBCallImpl cannot be built. This
// stand-in has no such module, so the field stays null.
package com.galtenor.lebian;

public class LebianSdk {
    public static ClassLoader MUST_CL = null;
}
