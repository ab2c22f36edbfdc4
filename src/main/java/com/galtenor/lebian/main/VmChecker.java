/*
 * Reports the built-in VM as enabled only when the system property lb.vm.version holds a positive
 * integer.
 */
package com.galtenor.lebian.main;

/**
 * 检测内置VM是否启用
 */
public class VmChecker {

    /**
     * 根据参数判断是否启用内置VM
     *
     * @return true(启用), false(禁用)
     */
    public static boolean isVmEnabled() {
        String vmVersionString = System.getProperty("lb.vm.version");
        // A non-numeric value makes parseInt throw NumberFormatException to the caller.
        int vmVersionInt = vmVersionString != null ? Integer.parseInt(vmVersionString) : -1;
        // 系统参数
        if (vmVersionInt > 0) {
            return true;
        } else {
            return false;
        }      
    }
}
