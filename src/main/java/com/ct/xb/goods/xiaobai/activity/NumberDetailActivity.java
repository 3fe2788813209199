/*
 * Only sets its layout; it keeps no state and reads no extras.
 */
package com.ct.xb.goods.xiaobai.activity;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xiaobai.R;

/**
 * 号码详情: the screen the xiaobai flow returns to (ActivityStack keeps it).
 */
public class NumberDetailActivity extends AppActivity {

    @Override
    public void init() {
        setContentView(R.layout.activity_numberdetail);
    }
}
