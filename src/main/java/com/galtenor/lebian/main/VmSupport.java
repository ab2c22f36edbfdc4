/*
 * Reports VM support when the lb.vm.version system property is a positive integer.
 */
package com.galtenor.lebian.main;

public class VmSupport {
    public static boolean isVmSupported() {
        String property = System.getProperty("lb.vm.version", "-1");
        // An absent property gives -1 and so false; a non-numeric value throws
        // NumberFormatException.
        int version = Integer.parseInt(property);
        return version > 0;
    }
}
