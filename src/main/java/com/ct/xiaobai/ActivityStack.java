/*
 * Keeps one shared stack of activities so screens can be finished in bulk from anywhere. Callers
 * push and remove activities themselves. finishActivity and finishAll take entries out of the
 * stack, but finishAllExceptDetail only calls finish and leaves every entry in place.
 */
package com.ct.xiaobai;

import android.app.Activity;

import com.ct.xb.goods.xiaobai.activity.NumberDetailActivity;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityStack {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private volatile static ActivityStack instance;
    private static Stack<Activity> activities = new Stack<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    public void finishActivity(Activity activity) {
        // Activities that are null or already finishing are skipped, so they stay in the stack.
        if (activity != null && !activity.isFinishing()) {
            activities.remove(activity);
            activity.finish();
        }
    }

    public void finishAll() {
        // finishActivity removes from the stack, so iterate over a copy
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity != null) {
                finishActivity(activity);
            }
        }
        // Drops any entries that finishActivity skipped, such as ones that were already finishing.
        activities.clear();
    }

    public void finishAllExceptDetail() {
        for (Activity activity : activities) {
            if (activity != null && !(activity instanceof NumberDetailActivity)) {
                activity.finish();
            }
        }
    }
}
