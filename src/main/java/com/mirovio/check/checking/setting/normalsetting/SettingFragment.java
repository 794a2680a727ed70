/*
 * Lets the user arrange the calibration values passed in through fragment arguments: sort them
 * ascending or descending, switch all of them between positive and negative, pin single values to
 * the front, and pin the zero and full-scale values as a pair. Every control edits the one shared
 * list_values, which the RecyclerView adapter displays and getValuesList returns, with pinned
 * items kept as a block at the front and the rest sorted behind it. On creation the arrangement
 * saved under spKey in MySPUtils is replayed, and then the widgets are set from the same
 * preferences, which fires their listeners. The isFirst and isReverseDoMore flags keep those
 * programmatic changes from re-sorting the list a second time.
 */
package com.mirovio.check.checking.setting.normalsetting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MySPUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 标定设置
 */

public class SettingFragment extends Fragment implements View.OnClickListener {
    private CheckBox cb_reverse, cb_top;
    private RecyclerView rv_setting;
    /**
     * The working list the adapter shows. initData replaces it with the argument list before
     * initRv, so the adapter holds this same object, and every reorder method changes it in place.
     */
    private ArrayList<ValuesBean> list_values = new ArrayList<>();
    private RecycleAdapter_SettingValues adapter_values;
    /**
     * Largest absolute value among the items, or -1000 for an empty list. It is handed to the
     * adapter once in initRv.
     */
    private double maxValue;
    private TextView tv_reorder;
    /**
     * True when some value parses to zero. It decides whether the zero/full pin can be applied at
     * all.
     */
    private boolean isZeroExist;
    private RadioButton rb_add, rb_subtract;
    private RadioGroup rg_addsubtract;
    private View view;
    /**
     * Normal by default, and replaced by the markType argument when arguments are present.
     */
    private int markType = Constants.MARKTYPE_NORMAL;
    private LinearLayout ll_addsubtract, ll_auto;
    private Switch sw_autosubmit;

    private String spKey;
    private MySPUtils msp;

    /**
     * Arrangement saved from an earlier session and read in initData. Its top flags say which
     * values to pin again.
     */
    ArrayList<ValuesBean> list_values_sp = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_normalsetting, null);
        msp = new MySPUtils(getActivity());
        // Listeners are attached before the data and adapter exist. initCbAndRb runs last so that
        // the checked-state changes it makes reach those listeners after both are in place.
        initView(view);
        setListener();
        initData();
        initRv();
        initCbAndRb();
        return view;
    }

    private void initData() {
        // Without arguments the list stays empty and spKey stays null.
        if (this.getArguments() != null) {
            list_values = new ArrayList<>();
            list_values = this.getArguments().getParcelableArrayList("list");
            markType = this.getArguments().getInt("markType");
            spKey = this.getArguments().getString("spKey");
        }

        maxValue = getMaxAbsValue();
        Log.i("== maxValue", maxValue + "");

        // getZeroPosition returns -1 when no value is zero.
        isZeroExist = getZeroPosition() > -1;
        if (!isZeroExist) {
            cb_top.setEnabled(false);
        }

        if (markType == Constants.MARKTYPE_NORMAL) {
            ll_auto.setVisibility(View.VISIBLE);
            ll_addsubtract.setVisibility(View.GONE);
        } else if (markType == Constants.MARKTYPE_STEP) {
            ll_auto.setVisibility(View.GONE);
            ll_addsubtract.setVisibility(View.VISIBLE);
        }

//        清空置顶所有
        for (int j = 0; j < list_values.size(); j++) {
            list_values.get(j).setTop(false);
        }

        //使页面恢复上一次标定后样子
        list_values_sp = msp.getValuesList(spKey, markType);
        // The earlier pinning is replayed only when a saved list exists. Otherwise the argument
        // order is kept.
        if (list_values_sp != null && list_values_sp.size() > 0) {
            contrastValuesList();
        }

    }

    /**
     * Replays the saved arrangement: it applies the saved sign, sorts in the saved direction, then
     * pins again each value the saved list marked as top. Values are matched numerically, so "2"
     * and "2.0" agree. This runs before initRv, so reOrderList must cope with a null adapter.
     */
    private void contrastValuesList() {
        // Values are made negative only for a step-type list saved in subtract mode. Every other
        // case forces them positive.
        if (msp.getAddSubType(spKey) == Constants.ADDSUBTYPE_SUB && markType == Constants.MARKTYPE_STEP) {
            negativeList(true);
        } else {
            negativeList(false);
        }

        // Sorting comes before pinning, so reOrderList pulls each pinned value out of an already
        // ordered list.
        if (msp.getIsReverse(spKey, markType)) {
            Log.i("== contrastValuesList", "反序");
            Collections.sort(list_values, new Comparator<ValuesBean>() {
                @Override
                public int compare(ValuesBean t1, ValuesBean t2) {
                    return Double.compare(Double.parseDouble(t2.getValues()), Double.parseDouble(t1.getValues()));
                }
            });
        } else {
            Collections.sort(list_values, new Comparator<ValuesBean>() {
                @Override
                public int compare(ValuesBean t1, ValuesBean t2) {
                    return Double.compare(Double.parseDouble(t1.getValues()), Double.parseDouble(t2.getValues()));
                }
            });
        }

        for (int i = 0; i < list_values_sp.size(); i++) {
            // With the zero/full pin saved, entries 0 and 1 of the saved list are skipped here.
            // The pair is pinned later, when initCbAndRb checks cb_top.
            if (msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))) {
//                0full置顶时处理
                if (i == 0 || i == 1) {
                } else {
                    if (list_values_sp.get(i).isTop()) {
                        double a = Double.parseDouble(list_values_sp.get(i).getValues());
                        for (int j = 0; j < list_values.size(); j++) {
                            if (Double.parseDouble(list_values.get(j).getValues()) == a) {
                                list_values.get(j).setTop(true);
                                reOrderList(j);
                            }
                        }
                    }
                }
            } else {
                if (list_values_sp.get(i).isTop()) {
                    double a = Double.parseDouble(list_values_sp.get(i).getValues());
                    for (int j = 0; j < list_values.size(); j++) {
                        if (Double.parseDouble(list_values.get(j).getValues()) == a) {
                            list_values.get(j).setTop(true);
                            reOrderList(j);
                        }
                    }
                }
            }
        }

    }

    private void setListener() {
        cb_top.setOnCheckedChangeListener(topListener);
        cb_reverse.setOnCheckedChangeListener(reverseListener);
        rg_addsubtract.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // indexOfChild turns the checked id into the button's place in the group. Position
                // 0 makes every value positive and position 1 makes every value negative.
                int radioButtonId = rg_addsubtract.indexOfChild(view.findViewById(i));
                Log.i("== rg_addsubtract", "" + radioButtonId);
                if (radioButtonId == 0) {
                    negativeList(false);
                    adapter_values.setZeroMaxTag(true);
                } else if (1 == radioButtonId) {
                    negativeList(true);
                    adapter_values.setZeroMaxTag(false);
                }
                // While initCbAndRb runs, isFirst is true and only the signs flip. Afterwards the
                // two clicks leave cb_reverse as it was but run reverseListener twice. That
                // re-sorts the sign-flipped list in the current direction, since [0,2,5] negated
                // reads [-0,-2,-5], and it re-pins the zero/full pair while dropping other pins.
                if (!isFirst) {
//                    取消反序
                    cb_reverse.performClick();
                    cb_reverse.performClick();
                }

                adapter_values.notifyDataSetChanged();
            }
        });
    }

    private void initCbAndRb() {
        // Each setChecked below runs its listener only if the checked state actually changes.
        if (msp.getAddSubType(spKey) == Constants.ADDSUBTYPE_SUB && markType == Constants.MARKTYPE_STEP) {
            rb_subtract.setChecked(true);
        } else {
            rb_add.setChecked(true);
        }
        if (msp.getIsZeroFullTop(spKey, markType)) {
            cb_top.setChecked(true);
        }
        if (msp.getIsReverse(spKey, markType)) {
            // contrastValuesList has already sorted in reverse and re-pinned. With the flag
            // cleared, the listener neither re-sorts nor wipes those pins.
            isReverseDoMore = false;
            cb_reverse.setChecked(true);
            isReverseDoMore = true;
        }
        if (markType == Constants.MARKTYPE_NORMAL) {
            if (msp.getIsAutoSubmit(spKey)) {
                sw_autosubmit.setChecked(true);
            }
        }
        // Brings cb_top in line with where the zero and extreme values sit after the pins were
        // replayed.
        isZeroFullTopSetCB();
        // From here on, a radio change also re-sorts the list.
        isFirst = false;
    }

    private void initRv() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_setting.setLayoutManager(llm);
        adapter_values = new RecycleAdapter_SettingValues(list_values, getActivity());
        rv_setting.setAdapter(adapter_values);
        // negativeList keeps each magnitude, so the largest absolute value passed here does not
        // change afterwards.
        adapter_values.setMaxValues(maxValue);

        adapter_values.setItemClickListener(new RecycleAdapter_SettingValues.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A pinned item is moved into the front block and an unpinned one back to its
                // sorted slot. cb_top is then re-synced, because the click may have formed or
                // split the zero/full pair.
                if (list_values.get(position).isTop()) {
                    reOrderList(position);
                } else {
                    reOrderUnpinned(position);
                }
                isZeroFullTopSetCB();
            }
        });
    }

    /**
     * Moves item i to the first unpinned slot before it; inserting first shifts the original to
     * i + 1. If every item before i is pinned, i already stands in the pinned block and nothing
     * moves.
     */
    private void reOrderList(int i) {
        for (int j = 0; j < i; j++) {
            if (list_values.get(j).isTop()) {
            } else {
                list_values.add(j, list_values.get(i));
                list_values.remove(i + 1);
                break;
            }
        }
        // The adapter is null while contrastValuesList replays pins during initData.
        if (adapter_values != null) {
            adapter_values.notifyDataSetChanged();
        }
    }

    /**
     * Moves item i in front of the first unpinned item that sorts after it (greater when
     * ascending, smaller when reversed), or to the end if there is none. The later remove(i) drops
     * the original only while the insert point lies after i, as it does when every item before i
     * is pinned. Example, ascending, with pinned 9 and 0: [9,0,2,4,7] and i = 0 finds no unpinned
     * value above 9, so 9 is appended and removed from the front, giving [0,2,4,7,9].
     */
    private void reOrderUnpinned(int i) {
        boolean arrived = false;
        double a = Double.parseDouble(list_values.get(i).getValues());
        for (int j = 0; j < list_values.size(); j++) {
            if (list_values.get(j).isTop()) {
            } else {
                if (!cb_reverse.isChecked()) {
                    if (Double.parseDouble(list_values.get(j).getValues()) > a) {
                        list_values.add(j, list_values.get(i));
                        Log.i("== reOrderUnpinned", i + "");
                        list_values.remove(i);
                        arrived = true;
                        break;
                    }
                } else {
                    if (Double.parseDouble(list_values.get(j).getValues()) < a) {
                        list_values.add(j, list_values.get(i));
                        Log.i("== reOrderUnpinned", i + "");
                        list_values.remove(i);
                        arrived = true;
                        break;
                    }
                }
            }
        }
        Log.i("== reOrderUnpinned", arrived + "");
        if (!arrived) {
            // Appending leaves the original at index i, so remove(i) still removes it.
            list_values.add(list_values.size(), list_values.get(i));
            list_values.remove(i);
        }
        adapter_values.notifyDataSetChanged();
    }


    /**
     * In add mode the largest value is pinned at 0 and zero at 1. In subtract mode zero is pinned
     * at 0 and the smallest, most negative value at 1. Pinning needs a zero value, and topListener
     * passes true only when isZeroExist holds. Example, add: [0,2,5,9] moves 9 to the front,
     * giving [9,0,2,5]. Zero is then already at 1, so re-inserting it there leaves the order as it
     * is.
     */
    private void reOrderZeroFull(boolean isChecked) {
        if (isChecked) {
            if (rb_add.isChecked() == true) {
                int i = getMaxValuePosition();
                list_values.get(i).setTop(true);
                list_values.add(0, list_values.get(i));
                list_values.remove(i + 1);

                // Zero's index is looked up only after the first move, because inserting at 0
                // shifted it.
                int j = getZeroPosition();
                list_values.get(j).setTop(true);
                list_values.add(1, list_values.get(j));
                list_values.remove(j + 1);
            } else {
                int j = getZeroPosition();
                list_values.get(j).setTop(true);
                list_values.add(0, list_values.get(j));
                list_values.remove(j + 1);

                int i = getMinValuePosition();
                list_values.get(i).setTop(true);
                list_values.add(1, list_values.get(i));
                list_values.remove(i + 1);
            }
        } else {
            if (rb_add.isChecked() == true) {
                // Unpins only when the pair is still in its pinned slots. Each reOrderUnpinned(0)
                // sends the front item back to sorted order, and the second call handles the item
                // that moved up to 0. Flags are cleared afterwards.
                if (getZeroPosition() == 1 && getMaxValuePosition() == 0) {
                    reOrderUnpinned(0);
                    reOrderUnpinned(0);

                    int j = getZeroPosition();
                    list_values.get(j).setTop(false);

                    int i = getMaxValuePosition();
                    list_values.get(i).setTop(false);
                }
            } else {
                // The subtract pair is unpinned only while zero is at 0 and the minimum is at 1.
                if (getZeroPosition() == 0 && getMinValuePosition() == 1) {
                    reOrderUnpinned(0);
                    reOrderUnpinned(0);

                    int j = getZeroPosition();
                    list_values.get(j).setTop(false);

                    int i = getMinValuePosition();
                    list_values.get(i).setTop(false);
                }
            }
        }
        if (adapter_values != null) {
            adapter_values.notifyDataSetChanged();
        }
    }

    /**
     * Ticks cb_top exactly when zero and the extreme value fill slots 0 and 1 in either order. The
     * extreme is the maximum in add mode and the minimum in subtract mode. If cb_top was
     * unchecked, ticking it runs topListener, so a pair found in swapped order is re-pinned in the
     * standard order.
     */
    private void isZeroFullTopSetCB() {
        int zeroPosition = getZeroPosition();
        int maxPosition = getMaxValuePosition();
        int minPosition = getMinValuePosition();
        if (rb_add.isChecked()) {
            if ((zeroPosition == 1 && maxPosition == 0) || (zeroPosition == 0 && maxPosition == 1)) {
                cb_top.setChecked(true);
            } else {
                cb_top.setChecked(false);
            }
        } else {
            if ((zeroPosition == 0 && minPosition == 1) || (zeroPosition == 1 && minPosition == 0)) {
                cb_top.setChecked(true);
            } else {
                cb_top.setChecked(false);
            }
        }
    }

    //    点吸指正时，如果是减，最大值一定是绝对值最大
    private double getMaxAbsValue() {
        // An empty list yields -1000. Any entry replaces that start value, since absolute values
        // are at least 0.
        double a = -1000;
        for (int i = 0; i < list_values.size(); i++) {
            double b = Math.abs(Double.parseDouble(list_values.get(i).getValues()));
            if (b > a) {
                a = b;
            }
        }
        return a;
    }

    /**
     * Index of the first value equal to zero, or -1 if there is none. "-0" counts too, because
     * -0.0 == 0.
     */
    private int getZeroPosition() {
        int j = -1;
        for (int i = 0; i < list_values.size(); i++) {
            if (Double.parseDouble(list_values.get(i).getValues()) == 0) {
                j = i;
                break;
            }
        }
        return j;
    }

    private int getMaxValuePosition() {
        int j = -1;
        // Strict > keeps the first of equal maxima. Starting at -1 means only values above -1
        // count, so the method returns -1 when no value is above it or the list is empty.
        double a = -1;
        for (int i = 0; i < list_values.size(); i++) {
            double b = Double.parseDouble(list_values.get(i).getValues());
            if (b > a) {
                a = b;
                j = i;
            }
        }
        return j;
    }

    private int getMinValuePosition() {
        int j = -1;
        // The same scan for the smallest value. Only values below 10000 count, and the result is
        // -1 when none do.
        double a = 10000;
        for (int i = 0; i < list_values.size(); i++) {
            double b = Double.parseDouble(list_values.get(i).getValues());
            if (b < a) {
                a = b;
                j = i;
            }
        }
        return j;
    }

    private void initView(View view) {
        cb_reverse = (CheckBox) view.findViewById(R.id.cb_reverse);
        cb_top = (CheckBox) view.findViewById(R.id.cb_top);
        rv_setting = (RecyclerView) view.findViewById(R.id.rv_setting);
        tv_reorder = (TextView) view.findViewById(R.id.tv_reorder);
        tv_reorder.setOnClickListener(this);
        rb_add = (RadioButton) view.findViewById(R.id.rb_add);
        rb_subtract = (RadioButton) view.findViewById(R.id.rb_subtract);
        rg_addsubtract = (RadioGroup) view.findViewById(R.id.rg_addsubtract);
        ll_addsubtract = (LinearLayout) view.findViewById(R.id.ll_addsubtract);
        ll_auto = (LinearLayout) view.findViewById(R.id.ll_auto);
        sw_autosubmit = (Switch) view.findViewById(R.id.sw_autosubmit);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_reorder:
//                取消反序
                reverseListener.onCheckedChanged(cb_reverse, false);
                cb_reverse.setChecked(false);
                break;
        }
    }

    /**
     * Rewrites every value string with its sign forced and its magnitude kept. The absolute value
     * goes through BigDecimal, which drops trailing zeros and exponent notation. Example: 2.50
     * becomes "-2.5" or "2.5", 3 turns into "3.0" and then "3", and a zero becomes "-0" or "0".
     */
    private void negativeList(boolean isNegative) {
        if (isNegative) {
            for (int i = 0; i < list_values.size(); i++) {
                double b = Double.parseDouble(list_values.get(i).getValues());
                if (b == 0) {
                    list_values.get(i).setValues("-" + 0);
                } else {
                    String valueStr = ("" + Math.abs(b));
                    BigDecimal bigDecimal = new BigDecimal(valueStr);
                    valueStr = bigDecimal.stripTrailingZeros().toPlainString();
                    list_values.get(i).setValues("-" + valueStr);
                }
            }
        } else {
            for (int i = 0; i < list_values.size(); i++) {
                double b = Double.parseDouble(list_values.get(i).getValues());
                if (b == 0) {
                    list_values.get(i).setValues("" + 0);
                } else {
                    String valueStr = ("" + Math.abs(b));
                    BigDecimal bigDecimal = new BigDecimal(valueStr);
                    valueStr = bigDecimal.stripTrailingZeros().toPlainString();
                    list_values.get(i).setValues(valueStr);
                }
            }
        }
    }

    /**
     * True until initCbAndRb finishes. While it is set, the radio listener skips re-sorting.
     */
    boolean isFirst = true;
    /**
     * Cleared only while initCbAndRb restores cb_reverse.
     */
    boolean isReverseDoMore = true;

    /**
     * Pins the zero/full pair when checked and a zero exists. In every other case it calls
     * reOrderZeroFull(false), which changes nothing unless the pair sits in its slots.
     */
    CompoundButton.OnCheckedChangeListener topListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                if (isZeroExist) {
                    reOrderZeroFull(true);
                } else {
                    reOrderZeroFull(false);
                }
            } else {
                reOrderZeroFull(false);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener reverseListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isReverseDoMore) {
                if (isChecked) {
                    Collections.sort(list_values, new Comparator<ValuesBean>() {
                        @Override
                        public int compare(ValuesBean t1, ValuesBean t2) {
                            return Double.compare(Double.parseDouble(t2.getValues()), Double.parseDouble(t1.getValues()));
                        }
                    });
                } else {
                    Collections.sort(list_values, new Comparator<ValuesBean>() {
                        @Override
                        public int compare(ValuesBean t1, ValuesBean t2) {
                            return Double.compare(Double.parseDouble(t1.getValues()), Double.parseDouble(t2.getValues()));
                        }
                    });
                }
                // Sorting ignores pins, so every top flag is cleared, which drops single pins as
                // well. The zero/full pair is then re-pinned from cb_top's current state.
                for (int i = 0; i < list_values.size(); i++) {
                    if (list_values.get(i).isTop()) {
                        list_values.get(i).setTop(false);
                    }
                }
                topListener.onCheckedChanged(cb_top, cb_top.isChecked());
                adapter_values.notifyDataSetChanged();
            }
        }
    };

    /**
     * 对外接口
     */
//    获取校准后的值列表
    public ArrayList<ValuesBean> getValuesList() {
        // Returns the field itself, carrying the current signs, order and top flags.
        return list_values;
    }

    /**
     * @return 是否0Fll置顶
     */
    public boolean getZeroTopChecked() {
        return cb_top.isChecked();
    }

    public boolean getReverseChecked() {
        return cb_reverse.isChecked();
    }

    /**
     * @return 加減 1加，2减
     */
    public int getAddSubType() {
        // Reads the radio state on screen rather than the stored preference.
        return rb_add.isChecked() ? Constants.ADDSUBTYPE_ADD : Constants.ADDSUBTYPE_SUB;
    }

    public boolean getIsAutoSubmit() {
        // initCbAndRb restores this switch only for the normal mark type.
        return sw_autosubmit.isChecked();
    }

}
