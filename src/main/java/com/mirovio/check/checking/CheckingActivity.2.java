package com.mirovio.check.checking;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.checking.value.RecycleAdapter_Value;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.NumEvent;
import com.mirovio.check.utils.MySPUtils;
import com.mirovio.check.utils.ToastUtil;
import java.math.BigDecimal;
import java.util.ArrayList;

public class CheckingActivity extends BaseActivity implements View.OnClickListener{

    private boolean isAllChecked;

    private String spKey;
    private int nowCheckedCount;//当前已核查的卷面数量，用来显示进度

    private ArrayList<CheckingBean> list_checking = new ArrayList<>();

    private TextView tv_seekbar;

    private ArrayList<ValuesBean> list_values = new ArrayList<>();

    private AppCompatSeekBar seekBar;
    //小题列表
    private MarkThView markTh;

    //当前选中的小题bean
    private CheckingBean.ScoresBean nowChildScoresBean;
    private int nowChildThIndex = 0;//当前小题

    private boolean isThisSetValue = false;

    private MySPUtils msp;
    private PreferenceBean preferenceBean;//试卷偏好设置

    private SeekBar.OnSeekBarChangeListener seeBarListener;

    private RecycleAdapter_Value adapter_values;

    private LinearLayout ll_labels;

    private MarkOperaView markOperaView;


    private int index_reveiw1_left = 0;


    private void markThSetValue(CheckingBean.ScoresBean bean, boolean needTo, boolean b,NumEvent  event) {
        NumEvent e=event;
        try {
                //评分标准，范围判断
            if(isOnlyOne()){
                if (1 == msp.getMarkType(spKey)) {

                    // The hint is given only with exactly two range bounds, a single item and mark
                    // type 1. Unparseable numbers land in the catch, and the value is still set
                    // below.
                    if (preferenceBean.getScopes().get(nowChildThIndex).getRange().size() == 2) {
                        String min = preferenceBean.getScopes().get(nowChildThIndex).getRange().get(0) + "";
                        String max = preferenceBean.getScopes().get(nowChildThIndex).getRange().get(1) + "";
                        double self = Double.parseDouble(bean.getSelf());
                        double min_ = Double.parseDouble(min);
                        double max_ = Double.parseDouble(max);
                        // A null event, or one marked sure, triggers the hint. Unsure events skip
                        // the toast but still set the value.
                        if((event==null||(event!=null&&event.sure))&&(self < min_ || self > max_)){
                            ToastUtil.toast(activity, "建议给分范围" + min + "分~" + max + "分");
                        }
                    }
                }
            }

        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
        // isThisSetValue stays unchanged only for an unsure event from source 1 or an event from
        // any source other than 1 or 2.
        if(e!=null){
            if(e.from==1&&e.sure){
                isThisSetValue=true;
            }
            if(e.from==2){
                isThisSetValue=true;
            }
        }else{
            isThisSetValue=true;
        }
        // Always reached, even when the range check fails.
        markTh.setValue(bean, needTo, b);

    }

    //设置滑动条监听，同时显示当前是第几卷
    private void setListener() {
        this.seeBarListener = new SeekBar.OnSeekBarChangeListener() {
            /**
             * 当拖动条的滑块位置发生改变时触发该方法
             *
             * @param bar      拖动条
             * @param progress 当前拖动值
             * @param fromUser 用户是否改变滑块的位置
             */
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label text is posted to the current thread's looper, so it is set after this
                // callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        tv_seekbar.setText(getSeekBarText());
                    }
                });
                        // 获取显示进度的文本控件宽度
                        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        tv_seekbar.measure(measureSpec, measureSpec);
                        int textWidth = tv_seekbar.getMeasuredWidth();

                        int measureSpec1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        tv_seekbar.measure(measureSpec1, measureSpec1);
                        // seekBarWidth is the width from seekBar's last measure pass. Only the
                        // label was re-measured above.
                        int seekBarWidth = seekBar.getMeasuredWidth();

                        //滑块移动 跟随移动文本
                        RelativeLayout.LayoutParams ll4 = (RelativeLayout.LayoutParams) tv_seekbar.getLayoutParams();
                        // x is the thumb position, progress / max * width. The label goes to the
                        // left of the thumb once there is room for its width plus 30 px, otherwise
                        // to the right. For example, with max 100, width 1000 and textWidth 80,
                        // progress 50 gives margin 500 - 110 = 390, and progress 5 gives 50 + 80 =
                        // 130.
                        if (progress / (double) seekBar.getMax() * seekBarWidth > (textWidth + 30)) {
                            ll4.leftMargin = (int) (progress / (double) seekBar.getMax() * seekBarWidth - textWidth - 30);
                        } else {
                            ll4.leftMargin = (int) (progress / (double) seekBar.getMax() * seekBarWidth + textWidth);
                        }
                        tv_seekbar.setLayoutParams(ll4);

            }

            /**
             * 当滑块第一次滑动时触发该方法
             *
             * @param bar 拖动条
             */
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            /**
             * 当滑块滑动结束时触发该方法
             *
             * @param bar 拖动条
             */
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(this.seeBarListener);

        markTh.setListener(new MarkThView.MarkThClickListener() {
            @Override
            public void selected(CheckingBean.ScoresBean bean) {


                    Log.i("== selected", bean.toString());
                    CheckingActivity.this.nowChildScoresBean = bean;
                    // Scopes are indexed by this position, so markTh's list and preferenceBean's
                    // scopes must keep the same order.
                    nowChildThIndex = CheckingActivity.this.markTh.getList().indexOf(bean);
                    Log.i("== nowChildThIndex", nowChildThIndex + "");

                    setSingleValue(bean);


                    // 获取当前小题的值列表
                    getValuesListNet(preferenceBean.getScopes().get(nowChildThIndex));

                    //分数设置
                    if (2 == msp.getMarkType(spKey)) {
                        if (list_values != null && list_values.size() > 0) {
                            if (msp.getIsZeroFullTop(spKey, msp.getMarkType(spKey))) { //0分和满分置顶时，默认选中第三个值，没有则不选中
                                // With 0 and full score pinned to the top, index 2 is the first
                                // ordinary value. With fewer than three values nothing is
                                // preselected.
                                if (list_values.size() >= 3) {
                                    adapter_values.setDefaultSelect(2);
                                    markOperaView.setScore(list_values.get(2).getValues());
                                } else {
                                    //不选中
                                    adapter_values.clearChecked();
                                    markOperaView.setScore(null);
                                }
                            } else {
                                // Without pinning, the first value is the default score.
                                adapter_values.setDefaultSelect(0);
                                markOperaView.setScore(list_values.get(0).getValues());
                            }
                        }
                    }


                updateNumList(preferenceBean.getScopes().get(nowChildThIndex));

                if (bean.getTags() != null) {
                    ll_labels.removeAllViews();
                    // 优秀、典型错误先记下位置，其余标签直接显示
                    int exitPos = -1;
                    int exceptionPos = -1;
                    for (int i = 0; i < bean.getTags().size(); i++) {
                        if (TextUtils.equals("优秀", bean.getTags().get(i).toString())) {
                            exitPos = i;
                        } else if (TextUtils.equals("典型错误", bean.getTags().get(i).toString())) {
                            exceptionPos = i;
                        } else {
                            setTagShow(bean.getTags().get(i).toString(), false);
                        }
                    }

                    //典型错误和优秀放在最后显示，顺序按它们在数组里的位置决定
                    if (exitPos > -1) {
                        if (exceptionPos > -1) {
                            if (exitPos < exceptionPos) {
                                setTagShow("典型错误", false);
                                setTagShow("优秀", false);
                            } else {
                                setTagShow("优秀", false);
                                setTagShow("典型错误", false);
                            }
                        } else {
                            setTagShow("优秀", false);
                        }
                    } else {
                        if (exceptionPos > -1) {
                            setTagShow("典型错误", false);
                        }
                    }
                } else {
                    ll_labels.removeAllViews();
                }

                setSubmitVisible();
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.setFullScore(getMaxAbsValue() + "");
                    markView.setTh(preferenceBean.getScopes().get(nowChildThIndex).getTh());
                    markView.setTagsList(preferenceBean.getScopes().get(nowChildThIndex).getTags());
                    // ThType is 1 for a single question, 2 for the last of several, and 0
                    // otherwise.
                    if (preferenceBean.getScopes().size() == 1) {
                        markView.setThType(1);
                    } else if (nowChildThIndex == preferenceBean.getScopes().size() - 1) {
                        markView.setThType(2);
                    } else {
                        markView.setThType(0);
                    }
                }
            }

            //全对，所有小题都给满分
            @Override
            public void allRight() {
                try {
                    MarkView markView = getNowMarkView();
                    if (markView != null) {
                        markView.clearNum(null);
                    }
                    // The loop counts scopes but reads markTh's list, so that list must be at
                    // least as long. One exception here stops the remaining questions.
                    for (int i = 0; i < preferenceBean.getScopes().size(); i++) {
                        CheckingBean.ScoresBean scoresBean = markTh.getList().get(i);
                        // Each question gets its maximum value. toPlainString avoids exponent
                        // form, so 10 prints as "10" rather than "1E+1", and 2.50 becomes "2.5".
                        scoresBean.setSelf(new BigDecimal(getMaxAbsValue(getValuesListNet(preferenceBean.getScopes().get(i))) + "").stripTrailingZeros().toPlainString()+"");
                        markThSetValue(scoresBean, false, false);
                    }
                    // 重新获取当前小题的值列表
                    getValuesListNet(preferenceBean.getScopes().get(nowChildThIndex));
                    setSubmitVisible();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //全错，所有小题都给0分
            @Override
            public void allWrong() {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.clearNum(null);
                }
                // Unlike allRight, each question has its own try, so one failure does not skip the
                // others.
                for (int i = 0; i < preferenceBean.getScopes().size(); i++) {
                    try {
                        CheckingBean.ScoresBean scoresBean = markTh.getList().get(i);
                        scoresBean.setSelf("0");
                        markThSetValue(scoresBean, false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setSubmitVisible();
            }
        });
        /* end 小题监听 */

        /* 标识视图操作监听 */
        markOperaView.setOperaListener(new MarkOperaView.OperaListener() {
            @Override
            public void change(MarkOperaView.Type type) {
                // These four tools clear the selected score before the mark view switches mode.
                // Other types keep it.
                if(type == MarkOperaView.Type.RIGHT || type == MarkOperaView.Type.WRONG || type == MarkOperaView.Type.RIGHT_HALF || type == MarkOperaView.Type.ERASER){
                    // 清除选中的分值
                    clearCheckedShow();
                    markOperaView.setScore(null);
                }
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.change(type);
                }
            }

            @Override
            public void text(CharSequence charSequence, float density) {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    RectF rect = new RectF();
                    // A zero-size point at the screen centre, rounded half up. For example, a
                    // width of 1081 gives (int)(540.5 + 0.5) = 541.
                    rect.left = (int) (getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
                    rect.right = (int) (getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
                    rect.top = (int) (getResources().getDisplayMetrics().heightPixels * 0.5 + 0.5);
                    rect.bottom = (int) (getResources().getDisplayMetrics().heightPixels * 0.5 + 0.5);
                    markView.getMatrix().mapRect(rect);
                    // Density is divided by the photo's initial scale so the text size is relative
                    // to the unzoomed image.
                    markView.text(charSequence, density / markView.getPhotoView().getInitScale(), markView.getPhotoView().getScale(), null, rect);
                }
            }

            @Override
            public void label(RectF rect) {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.label(rect);
                }
            }

            @Override
            public void recall() {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.recall();
                }
            }

            @Override
            public void clear() {
                MarkView markView = getNowMarkView();
                if (markView != null) {
                    markView.clear();
                }
            }
        });
    }

    // 获取当前滑动条显示文字
    private String getSeekBarText() {
        String text = "";
        if (isReview1FromH5()) {
            // Review mode numbers papers from an offset of index_reveiw1_left.
            text = "第" + (index_reveiw1_left + getNowPosition() + 1) + "卷";
        } else if (isAllChecked) {
            text = "第" + (getNowPosition() + 1) + "卷";
        } else {
            int addCount = 0;
            if (getNowPosition() != list_checking.size() - 1) {
                for (int i = getNowPosition() + 1; i < list_checking.size(); i++) {
                    if (list_checking.get(i).isMarked()) {
                        addCount++;
                    } else {
                        break;
                    }
                }
            }
            // Marked papers directly after the current one are subtracted from the checked count.
            // For example, with nowCheckedCount 10 and the next two papers marked, the third
            // unmarked, this shows 第8卷. On the last paper nothing is subtracted.
            text = "第" + (nowCheckedCount - addCount) + "卷";
        }
        return text;
    }

    private void loadImgCache() {
        try {
            int position = getNowPosition();  //0开始
            // Neighbours at ±1 go to the bitmap cache, and those at ±2 only to the disk cache.
            if (position < (list_checking.size()) - 1) {

                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position + 1).getImage()))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .build();
                Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, this); // Fresco预加载
                // At the list end, position + 2 is out of range. This inner catch keeps the +1
                // prefetch already issued.
                try {
                    imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position + 2).getImage()))
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .setProgressiveRenderingEnabled(false)
                            .build();
                    Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, this); // Fresco预加载
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (position > 0) {
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position - 1).getImage()))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .build();
                Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, this); // Fresco预加载
                // At position 1 the index is -1 and throws. It is caught here, so the -1 prefetch
                // still stands.
                try {
                    imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(list_checking.get(position - 2).getImage()))
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .setProgressiveRenderingEnabled(false)
                            .build();
                    Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, this); // Fresco预加载
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
