package com.galtenor.lebian.main.download;

import android.content.Intent;

final class RecordSizeTask implements Runnable {
    @Override
    public void run() {
        Intent intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.RECORD_SIZE");
        intent.setPackage(BwbxUtil.appContext.getPackageName());
        // Reports the pending count and the combined size, then schedules recordSizeTask after the
        // progress interval.
        intent.putExtra("count", BwbxUtil.pendingNames.size());
        intent.putExtra("size", BwbxUtil.smallApkSize + BwbxUtil.origFileSize);
        BwbxUtil.appContext.sendBroadcast(intent);
        BwbxUtil.progressHandler.postDelayed(BwbxUtil.recordSizeTask, BwbxUtil.recordCheckInterval);
    }
}
