/*
 * Keeps one A/B test group per install and maps it to per-target behaviors, stored through
 * PreferencesHelperBridge under the lebian_module_abtest name. The singleton's constructor runs
 * assignGroup, which loads the saved group and branch or, on first run, draws a random
 * AbTestConfig.groupBranches row, saves it and records the group under the target whose range
 * contains it. update applies a branch list once per install by rewriting the target_<n> entries.
 * getBehavior reads those entries and stores each answer under const_target_<n> on first read, so
 * later changes to target_<n> do not show through it.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.util.Log;

import java.util.Random;

public class AbTestManager {
    public static final int AB_VER = 1;
    public static final int ABTEST_TARGET_FIRST_DIALOG = 0;
    public static final int ABTEST_TARGET_SECOND_DIALOG = 1;
    public static final int ABTEST_TARGET_OLD_USER_DIALOG = 2;


    /**
     * -1 means not yet loaded; assignGroup replaces it with the saved or newly drawn group.
     */
    private volatile int testGroup = -1;
    private String branch = null;
    private Context context = null;

    public static AbTestManager instance;

    private AbTestManager(Context context) {
        this.context = context;
        assignGroup();
    }

    /**
     * The first caller's context is kept; later calls ignore their argument and return the
     * existing instance.
     */
    public static AbTestManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AbTestManager.class) {
                if (instance == null) {
                    instance = new AbTestManager(context);
                }
            }
        }

        return instance;
    }

    public void assignGroup() {
        if (testGroup == -1) {
            testGroup = PreferencesHelperBridge.getInt(context, "lebian_module_abtest", "testgroup", -1);
            branch = PreferencesHelperBridge.getString(context, "lebian_module_abtest", "testbranch", null);
        }

        if (testGroup == -1) {
            /*尚未分组时随机分配一个分组并保存*/
            int num = (new Random()).nextInt(1000 * AbTestConfig.groupBranches.length);
            int index = num / 1000;
            testGroup = Integer.parseInt(AbTestConfig.groupBranches[index][0]);
            branch = AbTestConfig.groupBranches[index][1];
            PreferencesHelperBridge.putInt(context, "lebian_module_abtest", "testgroup", testGroup);
            PreferencesHelperBridge.putString(context, "lebian_module_abtest", "testbranch", branch);

            // Group 4 lies in range {4, 5} and sets target_1 to 4; group 0 lies in no range and
            // writes nothing.
            setTarget(testGroup);
        }

        Log.d("AbTestManager", "assign branch is: " + branch);
    }

    /*获取指定模块的行为，结果会被缓存*/
    public int getBehavior(int target) {
        if (GameUtil.getIntance().getContext() == null) {
            /*读取通知开关需要上下文，未设置时先设置*/
            GameUtil.getIntance().setContext(context);
        }

        // -2 marks "no cached value", because -1 is itself a result that gets cached.
        int result = PreferencesHelperBridge.getInt(context, "lebian_module_abtest", "const_target_" + target, -2);
        if (result != -2) {
            return result;
        }

        // With switch 12 off, result stays -2, becomes -1 and is then cached like any other
        // answer.
        if (GameUtil.getIntance().getNotifySwitch(12)) {
            if (target >= 0 && target < AbTestConfig.targetRanges.length) {
                result = PreferencesHelperBridge.getInt(context, "lebian_module_abtest", "target_" + target, -1);
            } else if (target == -1) {
                result = testGroup;
            } else {
                result = -2;
            }
        }

        if (result == -2) {
            result = -1;
        }

        PreferencesHelperBridge.putInt(context, "lebian_module_abtest", "const_target_" + target, result);
        return result;
    }

    /**
     * Returns the group number of the row whose branch name matches, or -1 for an unknown or null
     * name.
     */
    public int getBehaviorWithBranch(String branchStr) {
        for (String[] str : AbTestConfig.groupBranches) {
            if (str[1].equals(branchStr)) {
                return Integer.parseInt(str[0]);
            }
        }

        return -1;
    }

    /*获取当前分组所属的分支*/
    public String getBranch() {
        return branch;
    }

    /*根据分组获取所属的模块*/
    public int getTarget(int group) {
        for (int i = 0; i < AbTestConfig.targetRanges.length; i++) {
            if (group >= AbTestConfig.targetRanges[i][0] && group <= AbTestConfig.targetRanges[i][1]) {
                return i;
            }
        }

        return -1;
    }

    public void resetBehaviors() {
        for (int i = 0; i < AbTestConfig.targetRanges.length; i++) {
            PreferencesHelperBridge.putInt(context, "lebian_module_abtest", "target_" + i, -1);
        }
    }

    public void setTarget(int group) {
        for (int i = 0; i < AbTestConfig.targetRanges.length; i++) {
            if (group >= AbTestConfig.targetRanges[i][0] && group <= AbTestConfig.targetRanges[i][1]) {
                PreferencesHelperBridge.putInt(context, "lebian_module_abtest", "target_" + i, group);
            }
        }
    }

    /*只在第一次调用时按下发的分支更新各模块的分组*/
    public void update(String update) {
        Log.d("AbTestManager", "update: news:" + update);
        if (PreferencesHelperBridge.getBoolean(context, "lebian_module_abtest", "updated", false)) {
            return;
        }

        // The flag is set before the input is checked, so a first call with null or empty text
        // still uses up the one update.
        PreferencesHelperBridge.putBoolean(context, "lebian_module_abtest", "updated", true);

        if (update == null || update.length() == 0) {
            return;
        }

        String[] ranges = update.split(";");
        if (ranges.length <= 1) {
            // A single unknown branch leaves the target entries untouched; a known one clears them
            // all first, even A1, whose group 0 lies in no range.
            int group = getBehaviorWithBranch(ranges[0]);
            if (group >=0) {
                resetBehaviors();
                setTarget(group);
            }

            return;
        }

        resetBehaviors();
        // Unknown branches give -1, which setTarget ignores; for example, "B1;E1" leaves
        // target_0=1, target_1=4 and target_2=-1.
        for (String a : ranges) {
            setTarget(getBehaviorWithBranch(a));
        }
    }

    public interface AbTestConfig {
        /**
         * Each row is an inclusive group range, and its row index is the target number.
         */
        int[][] targetRanges = {
            {1, 3},
            {4, 5},
            {6, 6}
        };

        String[][] groupBranches = {
            {"0", "A1"},
            {"1", "B1"},
            {"2", "C1"},
            {"3", "D1"},
            {"4", "E1"},
            {"5", "F1"},
            {"6", "G1"}
        };
    }
}
