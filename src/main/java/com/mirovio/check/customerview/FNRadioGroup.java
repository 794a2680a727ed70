/*
 * A RadioGroup subclass that only passes through the two standard constructors. All selection
 * behaviour comes from RadioGroup.
 */
package com.mirovio.check.customerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 异常类型单选组（rg_yichang）：RadioButton 为直接子控件，同时只能选中一个
 */
public class FNRadioGroup extends RadioGroup {

    public FNRadioGroup(Context context) {
        super(context);
    }

    public FNRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
