/*
 * Builds and starts the prompt activity from the request held in the static
 * BGService.pendingIntent. It then sends BGService a PLAT_DO intent carrying the activity intent
 * it launched. The dialogtype extra decides which extras are copied: whole bundles for some types,
 * chosen fields for others, and values taken from the GameDownloadTask detail for types 1 and 2.
 * pendingIntent is read when run executes, so it must be set before then.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;

class PromptLauncher implements Runnable {
    final BGService.PromptCheckTask owner;

    PromptLauncher(BGService.PromptCheckTask owner) {
        this.owner = owner;
    }

    public void run() {
        Intent promptIntent = new Intent(
                "com.galtenor.open.action.startPromptActivity"
        );
        promptIntent.setPackage( this.owner.service.getPackageName() );
        // NEW_TASK is required to start an activity from a service context; with SINGLE_TOP an
        // already-top prompt is reused.
        promptIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // A missing dialogtype defaults to 1, so the detail-based case below is used.
        int dialogType = BGService.pendingIntent.getIntExtra( "dialogtype", 1 );
        switch( dialogType ) {
            // Any type not listed, for example 3, copies every extra unchanged.
            default:
                promptIntent.putExtras( BGService.pendingIntent.getExtras() );
                break;
            case 1:
                // Type 1 needs a detail extra; its sizes and save path are also copied as separate
                // extras next to the detail itself. When absent, quitKillSelf defaults to true and
                // stopOtherDl to false.
                GameDownloadTask detail = (GameDownloadTask)BGService.pendingIntent.getSerializableExtra( "detail" );
                boolean dataConnection = BGService.pendingIntent.getBooleanExtra("dataConnection", false);
                promptIntent.putExtra("detail", detail);
                promptIntent.putExtra("dataConnection", dataConnection);
                promptIntent.putExtra("forceUpdate", detail.forceUpdate);
                promptIntent.putExtra("size", detail.size);
                promptIntent.putExtra("expsize", detail.expanSize);
                promptIntent.putExtra("tsize", detail.tSize);
                promptIntent.putExtra("savePath", detail.savePath);
                promptIntent.putExtra(
                        "quitKillSelf",
                        BGService.pendingIntent.getBooleanExtra("quitKillSelf", true));
                promptIntent.putExtra(
                        "stopOtherDl",
                        BGService.pendingIntent.getBooleanExtra("stopOtherDl", false));
                break;
            case 2:
                // Type 2 passes the detail's save path under the name apkPath, together with its
                // install and force-update flags.
                detail = (GameDownloadTask)BGService.pendingIntent.getSerializableExtra( "detail" );
                promptIntent.putExtra( "apkPath", detail.savePath );
                promptIntent.putExtra( "isInstall", detail.isInstall );
                promptIntent.putExtra( "forceUpdate", detail.forceUpdate );
                promptIntent.putExtra("detail", detail);
                break;
            case 4:
                // Types 4 and 5 read size as a long with a default of 0. For type 4, a missing
                // behavior reads as -1; for type 5, a missing dlsZipType reads as 1.
                promptIntent.putExtra(
                        "size",
                        BGService.pendingIntent.getLongExtra("size", 0L));
                promptIntent.putExtra(
                        "zipExists",
                        BGService.pendingIntent.getBooleanExtra("zipExists", false));
                promptIntent.putExtra(
                        "dataConnection",
                        BGService.pendingIntent.getBooleanExtra("dataConnection", false));
                promptIntent.putExtra(
                        "behavior",
                        BGService.pendingIntent.getIntExtra("behavior", -1));
                break;
            case 5:
                promptIntent.putExtra(
                        "size",
                        BGService.pendingIntent.getLongExtra("size", 0L));
                promptIntent.putExtra(
                        "dlsZipType",
                        BGService.pendingIntent.getIntExtra("dlsZipType", 1));
                promptIntent.putExtra(
                        "lbresLater",
                        BGService.pendingIntent.getBooleanExtra("lbresLater", false));
                break;
            case 9:
                promptIntent.putExtra(
                        "requiredSize",
                        BGService.pendingIntent.getLongExtra("requiredSize", 0L));
                // Types 9 and 11 take the commit path from GameUtil instead of from the request,
                // and default forceUpdate to true.
                promptIntent.putExtra(
                        "dealpath",
                        GameUtil.getIntance().getDealCommitPath());
                promptIntent.putExtra(
                        "forceUpdate",
                        BGService.pendingIntent.getBooleanExtra("forceUpdate", true));
                break;
            case 11:
                promptIntent.putExtra(
                        "dealpath",
                        GameUtil.getIntance().getDealCommitPath());
                promptIntent.putExtra(
                        "forceUpdate",
                        BGService.pendingIntent.getBooleanExtra("forceUpdate", true));
                break;
            case 12:
                // Type 12 copies all extras and then writes dlsZipType again, so the field is
                // present even when the request lacks it, with 1 as the default.
                promptIntent.putExtras( BGService.pendingIntent.getExtras() );
                promptIntent.putExtra(
                        "dlsZipType",
                        BGService.pendingIntent.getIntExtra(
                                "dlsZipType",
                                1
                        ));
                break;
        }
        // Written after the switch so that the activity always receives the type, including in the
        // default case, and this value replaces any copied one.
        promptIntent.putExtra( "dialogtype", dialogType );
        this.owner.service.startActivity( promptIntent );
        // Cleared only after startActivity returns and before BGService is notified.
        BGService.finished = false;
        Intent dialogRequest = new Intent(
                "com.galtenor.open.action.PLAT_DO");
        dialogRequest.setPackage( this.owner.service.getPackageName() );
        dialogRequest.setComponent( new ComponentName(
                this.owner.service.getPackageName(),
                BGService.class.getName() ) );
        dialogRequest.putExtra(
                "activityIntent",
                promptIntent
        );
        // The launched intent goes in activityIntent, with BGService.typeDialog as the type.
        dialogRequest.putExtra( "type", BGService.typeDialog );
        GameUtil.startService(dialogRequest, this.owner.service.appContext);
    }
}
