/*
 * Runnable that calls transferMissing with the current downloadRound and resets that counter to 0.
 * It reposts itself every getIntervalTime() ms until getMissingFileTime() ms have passed since
 * missingCheckStartTime.
 */
package com.galtenor.lebian.main.download;

import com.galtenor.lebian.main.GameUtil;

final class MissingFileTask implements Runnable {
    @Override
    public void run() {
        BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.missingFileTask);
        BwbxUtil.transferMissing(BwbxUtil.downloadRound);
        BwbxUtil.downloadRound = 0;
        if (System.currentTimeMillis() - BwbxUtil.missingCheckStartTime < GameUtil.getMissingFileTime()) {
            BwbxUtil.progressHandler.postDelayed(BwbxUtil.missingFileTask, GameUtil.getIntervalTime());
        }
    }
}
