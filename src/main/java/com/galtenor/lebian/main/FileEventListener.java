/*
 * Watches for file deletion events and ends processes when the file named by targetPath is
 * deleted. What happens depends on watchMode: mode 1 checks cachePath to see whether remote is
 * running first, and mode 2 always kills.
 */
package com.galtenor.lebian.main;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;

public class FileEventListener extends FileObserver {
    // 记录当前监听的模式
    private int watchMode;
    // 用于判断remote是否运行的路径
    private String cachePath;
    // 记录目标文件名
    private String targetPath;

    // 重写这个方法来处理特定的文件系统事件
    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS strips extra flag bits, so the switch compares only the event
        // kind.
        int eventType = event & FileObserver.ALL_EVENTS;
        Log.d("FileListener", "onEvent event:" + eventType + " path:" + path);
        switch (eventType) {
            case FileObserver.DELETE:
                Log.d("FileListener", "FileObserver.DELETE path=" + path);
                // Only a deletion whose reported name equals targetPath triggers a kill; other
                // deleted files just get logged.
                if (path.equals(targetPath)) {
                    Log.d("FileListener", "FileObserver.DELETE targetFile deleted");
                    // 特定文件被删除时的处理逻辑
                    switch (watchMode) {
                        // Mode 1 kills only the third processes, and only when VersionManager says
                        // remote is not running for cachePath.
                        case 1:
                            if(VersionManager.getInstance().isRemoteRunning(cachePath)){
                                //remote 启动，不做处理
                            }else{
                                //remote未启动，kill掉
                                GameUtil.getIntance().killThirdProcesses();
                            }
                            break;
                        case 2:
                            // Mode 2 skips the remote check and kills all processes.
                            GameUtil.getIntance().killAllProcesses();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                // Ignore other events
                break;
        }
    }
    
    // 构造函数
    protected FileEventListener() {
        super((File) null);
    }
}
