/*
 * Refreshes VersionManager with the service and checks whether this app is the top package with
 * the screen unlocked; if so it schedules recheckTask again, otherwise it marks the service and
 * exits.
 */
package com.galtenor.lebian.main;

/**
 * 检测程序是否在前台且屏幕未锁定：是则稍后再次检测，否则干净退出
 */
class ServiceWatchdog implements Runnable {
    final BGService service;
    ServiceWatchdog(BGService owner) {
        service = owner;
    }
    @Override
    public void run() {
        VersionManager vm = VersionManager.getInstance();
        vm.init(service);
        if (vm.isTopPackage(service.getPackageName()) && !GameUtil.getIntance().isScreenLocked()) {
            // Removing any pending copy first keeps at most one recheck queued.
            service.serviceHandler.removeCallbacks(service.recheckTask);
            service.serviceHandler.postDelayed(service.recheckTask, 2000);
        } else {
            service.setAt(service, 9);
            GameUtil.getIntance().cleanExit();
        }
    }
}
