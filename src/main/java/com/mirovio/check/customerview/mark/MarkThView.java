/*
 * Shows a column of question scores above a bar with two "全" buttons, and marks the selected
 * question with a red overlay that slides between rows. setData copies the items and builds one
 * grey row per item (header, arrow, score block) into thLinearLayout. It records each row's pixel
 * height in viewHeights and stacks slideView, a red copy of the first row, over the rows in
 * contentLayout. A tap, changeTh or next selects a row: it settles any pending score through
 * sureNum, updates selectTh, tells the listener, then animates slideView's topMargin to the summed
 * heights of the rows above. inAnimation rejects new selections until the slide ends.
 */
package com.mirovio.check.customerview.mark;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.bean.CheckingBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 题号界面
 */
public class MarkThView extends RelativeLayout implements View.OnClickListener {
    /**
     * Holds the theme's selectableItemBackground; it stays null if the lookup in init throws, and
     * every use checks it before applying the drawable to a button.
     */
    private TypedArray typedArray;
    /**
     * May be null; every call site checks it before notifying.
     */
    private MarkThClickListener listener;

    /**
     * All three constructors run the same init, so the view gets the same children whether it is
     * built in code or inflated.
     */
    public MarkThView(Context context) {
        super(context);
        init(context);
    }

    public MarkThView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MarkThView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    //储存数据
    private List<CheckingBean.ScoresBean> list = new ArrayList<>();

    /**
     * Uses List.indexOf, so it depends on ScoresBean equality and returns -1 for an item that is
     * not in the list.
     */
    public int getIndex(CheckingBean.ScoresBean item) {
        return list.indexOf(item);
    }

    /**
     * Returns the internal list itself, which setData replaces with a new list on each call.
     */
    public List<CheckingBean.ScoresBean> getList() {
        return list;
    }

    //通过移动FrameLayout内slideView的位置以达到滑动选中的效果
    private ScrollView scrollView;
    /**
     * A FrameLayout, so thLinearLayout and slideView overlap and the overlay can move over the
     * rows by changing only its topMargin.
     */
    private FrameLayout contentLayout;
    /**
     * One row per item, in list order, each tagged with its item; it is null until setData gets a
     * non-empty list.
     */
    private LinearLayout thLinearLayout;
    /**
     * Its topMargin in pixels is where the highlight currently sits, measured from the top of the
     * first row.
     */
    private LinearLayout slideView;
    /**
     * Compared by reference in onClick and changeTh, so it must be one of the copies that setData
     * made.
     */
    private CheckingBean.ScoresBean selectTh;
    /**
     * The two bottom buttons; their selected look lives only in their views and is reset by
     * clearAllRW.
     */
    private LinearLayout right, wrong;
    private TextView tvW, tvR;
    private ImageView ivW, ivR;

    //锁定动画
    private boolean inAnimation = false;

    /**
     * The bottom bar is built and added first, so the scroll view can be laid out above it through
     * the bar's id.
     */
    private void init(Context context) {
        this.setBackgroundColor(Color.parseColor("#1f1f1f"));
        try {
            TypedValue typedValue = new TypedValue();
            // resolveAttribute supplies the resource id of the theme's selectable background, and
            // obtainStyledAttributes then reads that drawable; any exception leaves typedArray
            // null and the buttons without that background.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            int[] attributes = new int[]{
                    android.R.attr.selectableItemBackground
            };
            typedArray = getContext().getTheme().obtainStyledAttributes(typedValue.resourceId, attributes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //此处放置直接全对全错的按钮
        LinearLayout linearLayout = new LinearLayout(context);
        // This id is the anchor for the scroll view's ABOVE rule and is how setData finds the bar
        // to hide it.
        linearLayout.setId(android.R.id.mask);
        RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#33343b"));

        right = new LinearLayout(context);
        if (typedArray != null && typedArray.length() > 0) {
            right.setBackground(typedArray.getDrawable(0));
        }
        right.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(58)));
        right.setGravity(Gravity.CENTER);
        tvR = new TextView(context);
        tvR.setGravity(Gravity.CENTER);
        tvR.setTextSize(14f);
        tvR.setTextColor(Color.parseColor("#ff525d"));
        tvR.setText("全");

        right.addView(tvR);
        ivR = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dp2px(3);
        ivR.setLayoutParams(layoutParams);
        ivR.setImageResource(R.drawable.icon_allright_unselect);
        right.addView(ivR);

        // Paints this button red with a white label and the selected icon, puts the other button
        // back to its unselected look, then calls allRight, so the two buttons act as a pair.
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                right.setBackgroundColor(Color.parseColor("#ff525d"));
                tvR.setTextColor(Color.WHITE);
                ivR.setImageResource(R.drawable.icon_allright_select);

                if (typedArray != null && typedArray.length() > 0) {
                    wrong.setBackground(typedArray.getDrawable(0));
                }
                tvW.setTextColor(Color.parseColor("#ff525d"));
                ivW.setImageResource(R.drawable.icon_allwrong_unselect);

                if (listener != null) {
                    listener.allRight();
                }
            }
        });
        linearLayout.addView(right);

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#595a5f"));
        // The height is 1 pixel, not 1 dp, so the divider stays one pixel thick at any density.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineParams.leftMargin = dp2px(10);
        lineParams.rightMargin = dp2px(10);
        line.setLayoutParams(lineParams);
        linearLayout.addView(line);

        wrong = new LinearLayout(context);
        if (typedArray != null && typedArray.length() > 0) {
            wrong.setBackground(typedArray.getDrawable(0));
        }
        wrong.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(58)));
        wrong.setGravity(Gravity.CENTER);
        tvW = new TextView(context);
        tvW.setGravity(Gravity.CENTER);
        tvW.setTextSize(14f);
        tvW.setTextColor(Color.parseColor("#ff525d"));
        tvW.setText("全");
        wrong.addView(tvW);
        ivW = new ImageView(context);
        // Shares the same LayoutParams object as ivR, so both icons get the 3 dp left margin.
        ivW.setLayoutParams(layoutParams);
        ivW.setImageResource(R.drawable.icon_allwrong_unselect);
        wrong.addView(ivW);

        // Mirror of the right button: it resets right and selects wrong before calling allWrong.
        wrong.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (typedArray != null && typedArray.length() > 0) {
                    right.setBackground(typedArray.getDrawable(0));
                }
                tvR.setTextColor(Color.parseColor("#ff525d"));
                ivR.setImageResource(R.drawable.icon_allright_unselect);

                wrong.setBackgroundColor(Color.parseColor("#ff525d"));
                tvW.setTextColor(Color.WHITE);
                ivW.setImageResource(R.drawable.icon_allwrong_select);

                if (listener != null) {
                    listener.allWrong();
                }
            }
        });
        linearLayout.addView(wrong);
        addView(linearLayout);

        scrollView = new ScrollView(context);
        RelativeLayout.LayoutParams scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Fills the whole height above the bottom bar, so the bar stays visible while the rows
        // scroll.
        scrollParams.addRule(ABOVE, android.R.id.mask);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setVerticalScrollBarEnabled(false);

        contentLayout = new FrameLayout(context);
        // Wraps its content so the ScrollView can scroll through all the rows.
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(contentLayout);

        addView(scrollView);

        list = new ArrayList<>();
        // viewHeights has no initializer, so it must be created here before createValueView writes
        // to it.
        viewHeights = new HashMap<>();
    }

    //滑动高度储存
    private Map<String, Integer> viewHeights;

    /**
     * Builds a row header: a 32 dp "N题" label in the given color over a 10 by 5 dp arrow of the
     * same color, used both for the grey rows and for the red overlay.
     */
    private LinearLayout createThView(CheckingBean.ScoresBean data, int color) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(32)));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(data.getTh() + "题");
        textView.setBackgroundColor(color);
        linearLayout.addView(textView);

        Arrow arrow = new Arrow(getContext());
        arrow.setLayoutParams(new LinearLayout.LayoutParams(dp2px(10), dp2px(5)));
        arrow.setColor(color);
        linearLayout.addView(arrow);

        return linearLayout;
    }

    /**
     * A downward-pointing triangle filled with one color, drawn under each header label.
     */
    class Arrow extends View {
        private Paint paint;
        private int color;

        public Arrow(Context context) {
            super(context);
            init(context);
        }

        public Arrow(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public Arrow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            color = Color.parseColor("#4a4c5b");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(color);
            Path path = new Path();
            // Path runs top-left, top-right, bottom-centre: at density 2 a 10 by 5 dp arrow is 20
            // by 10 px with its tip at (10, 10).
            path.moveTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth() / 2, getHeight());
            path.close();
            canvas.drawPath(path, paint);
        }

        public void setColor(int color) {
            this.color = color;
            // postInvalidate requests a redraw so the new color is shown, and it can be called
            // from any thread.
            postInvalidate();
        }
    }

    //生成二级列表
    private LinearLayout createValueView(CheckingBean.ScoresBean data) {
        // Builds a row's score block: one line per sibling entry and then the self line with its
        // hidden loader. The block's total height is stored under the item's th.
        Context context = getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative 5 dp margin pulls the block up over the 5 dp arrow, so the whole row is 32
        // dp plus this block's lines, which is what valueHeight adds up.
        layoutParams.topMargin = -dp2px(5);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Starts with the 32 dp header label; for example, with two siblings at density 2 the row
        // height is 64 + 64 + 52 + 84 = 264 px.
        int valueHeight = dp2px(32);
        if (data.getSibling() != null && data.getSibling().size() > 0) {
            for (int i = 0; i < data.getSibling().size(); i++) {
                TextView textView = new TextView(context);
                // Only the first sibling line is 32 dp tall; later ones are 26 dp.
                if (i == 0) {
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(32)));
                    valueHeight += dp2px(32);
                } else {
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(26)));
                    valueHeight += dp2px(26);
                }
                textView.setSingleLine();
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textView.setTextColor(Color.parseColor("#bcbcbc"));
                // The label is the 1-based position, "评:" and the sibling's value, for example
                // "1评:" followed by the value of the first entry.
                String str = (i + 1) + "评:" + data.getSibling().get(i).getValue();
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
                if (!TextUtils.isEmpty(data.getSibling().get(i).getType())) {
                    // len marks where "(" starts, so the 0.6 size span covers only the
                    // parenthesised type and not the score.
                    int len = spannableStringBuilder.length();
                    spannableStringBuilder.append("(").append(data.getSibling().get(i).getType()).append(")");
                    spannableStringBuilder.setSpan(new RelativeSizeSpan(0.6f), len, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                textView.setText(spannableStringBuilder);
                linearLayout.addView(textView);
            }
        }

        //自评
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(42)));

        valueHeight += dp2px(42);
        TextView selfTextView = new TextView(context);
        RelativeLayout.LayoutParams selfTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        selfTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        selfTextView.setLayoutParams(selfTextParams);
        // Gives the loader image something to anchor on. The rules resolve within this
        // RelativeLayout, so each row reusing text1 does not clash.
        selfTextView.setId(android.R.id.text1);
        selfTextView.setGravity(Gravity.CENTER);
        selfTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // An empty self or the literal "未批阅" both show the grey "未批阅" placeholder; any other text
        // is shown in white.
        if (!TextUtils.isEmpty(data.getSelf()) && !TextUtils.equals("未批阅", data.getSelf())) {
            selfTextView.setTextColor(Color.WHITE);
            selfTextView.setText(data.getSelf());
        } else {
            selfTextView.setTextColor(Color.parseColor("#bcbcbc"));
            selfTextView.setText("未批阅");
        }
        ImageView imageView = new ImageView(context);
        // The loader is 7 by 1.4 dp, computed with +0.5 rounding because dp2px takes only whole
        // dp. It stays hidden until setValue is asked to load.
        RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams((int) (getResources().getDisplayMetrics().density * 7 + 0.5), (int) (getResources().getDisplayMetrics().density * 1.4 + 0.5));
        loaderParams.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.id.text1);
        loaderParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.text1);
        loaderParams.leftMargin = (int) (getResources().getDisplayMetrics().density * 1.4 + 0.5);
        loaderParams.bottomMargin = (int) (getResources().getDisplayMetrics().density * 3 + 0.5);
        imageView.setLayoutParams(loaderParams);
        imageView.setImageResource(R.drawable.load_multiline);
        imageView.setVisibility(GONE);
        relativeLayout.addView(selfTextView);
        relativeLayout.addView(imageView);
        linearLayout.addView(relativeLayout);

        // Keyed by th, so items that share a th share one entry, and the last one written wins.
        viewHeights.put(data.getTh(), valueHeight);
        return linearLayout;
    }

    /**
     * Rounds to the nearest pixel, for example 5 dp at density 2.75 gives 13.75, which becomes 14.
     */
    private int dp2px(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive during a slide are dropped, and that includes the taps issued by
        // changeTh and next.
        if (inAnimation) {
            return;
        }
        try {
            // The tag is the row's item set in setData; tapping the row that is already selected
            // does nothing.
            final CheckingBean.ScoresBean data = (CheckingBean.ScoresBean) v.getTag();
            if (data != null && selectTh != data) {
                // sureNum works on selectTh, so it must run before selectTh moves to settle the
                // previous row's pending load.
                sureNum();
                selectTh = data;
                // The overlay's first child is its header label, which is renamed to the new
                // question.
                View textView = slideView.getChildAt(0);
                if (textView instanceof TextView) {
                    ((TextView) textView).setText(selectTh.getTh() + "题");
                }

                if (listener != null) {
                    listener.selected(data);
                }

                // Rows were added in list order, so the row's child index is also its position in
                // list.
                int index = thLinearLayout.indexOfChild(v);
                final int height;
                int h = 0;
                // 累加之前各题的高度，得到目标位置
                for (int i = 0; i < index; i++) {
                    CheckingBean.ScoresBean tag = list.get(i);
                    if (viewHeights.containsKey(tag.getTh())) {
                        h += viewHeights.get(tag.getTh());
                    }
                }
                height = h;
                // The step is one twelfth of the distance, rounded down: moving 444 px gives 37 px
                // per 16 ms frame, so it takes 12 frames.
                final int slop = Math.abs(((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin - height) /
                        12;
                // Moving up shrinks the margin and moving down grows it; each branch clamps at
                // height so the last step lands exactly on it.
                if (((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin > height) {
                    inAnimation = true;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int d = ((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin - slop;
                                // Stops an overshoot caused by the rounded-down step.
                                d = d < height ? height : d;
                                ((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin = d;
                                slideView.requestLayout();
                                if (d > height) {
                                    postDelayed(this, 16);
                                } else {
                                    // The lock is released only when the target is reached, or
                                    // when a step throws.
                                    inAnimation = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                inAnimation = false;
                            }
                        }
                    }, 16);
                } else {
                    inAnimation = true;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int d = ((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin + slop;
                                // Same clamp as the upward case, mirrored.
                                d = d > height ? height : d;
                                ((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin = d;
                                slideView.requestLayout();
                                if (d < height) {
                                    postDelayed(this, 16);
                                } else {
                                    inAnimation = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                inAnimation = false;
                            }
                        }
                    }, 16);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores new ScoresBean objects, so sureNum's setSelf changes these and not the caller's
     * items; tags and sibling are passed to the constructor unchanged. A null list throws at
     * size(): the exception is caught, list is left empty and the old rows stay on screen.
     */
    public void setData(List<CheckingBean.ScoresBean> list) {
        try {
            this.list = new ArrayList<>();
            for (int i = 0, length = list.size(); i < length; i++) {
                CheckingBean.ScoresBean scoresBean = list.get(i);
                CheckingBean.ScoresBean copy = new CheckingBean.ScoresBean(scoresBean.getTh(),
                        scoresBean.getSelf(), scoresBean.getTags(),
                        scoresBean.getSibling());
                this.list.add(copy);
            }
            LinearLayout linearLayout = findViewById(android.R.id.mask);
            if (linearLayout != null) {
                // With fewer than two items the "全" buttons are hidden.
                if (this.list.size() < 2) {
                    linearLayout.setVisibility(GONE);
                } else {
                    linearLayout.setVisibility(VISIBLE);
                }
            }
            //按键回到初始化
            clearAllRW();
            // Old rows and the overlay are removed before rebuilding; with an empty list nothing
            // is added back and selectTh keeps its old value.
            contentLayout.removeAllViews();
            if (this.list.size() > 0) {
                // The first item is selected by default, so the overlay starts at topMargin 0 over
                // the first row.
                selectTh = this.list.get(0);
                thLinearLayout = new LinearLayout(getContext());
                thLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                thLinearLayout.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0, length = this.list.size(); i < length; i++) {
                    CheckingBean.ScoresBean data = this.list.get(i);
                    LinearLayout row = createThView(data, Color.parseColor("#4a4c5b"));
                    row.addView(createValueView(data));
                    row.setTag(data);
                    row.setOnClickListener(this);
                    thLinearLayout.addView(row);
                }
                // The overlay is a full red copy of the selected row, with its own score block, so
                // it has the same height as the row it covers.
                slideView = createThView(selectTh, Color.parseColor("#ff525d"));
                LinearLayout view = createValueView(selectTh);
                view.setBackgroundResource(R.drawable.bg_th);
                ((TextView) ((RelativeLayout) view.getChildAt(view.getChildCount() - 1)).getChildAt(0))
                        .setText("");
                // The sibling views are emptied but kept, so the overlay keeps the row's exact
                // height while showing only its header label.
                if (view.getChildCount() > 1) {
                    for (int i = 0; i < view.getChildCount() - 1; i++) {
                        ((TextView) view.getChildAt(i)).setText("");
                    }
                }
                slideView.addView(view);

                if (listener != null) {
                    listener.selected(selectTh);
                }
                contentLayout.addView(thLinearLayout);
                // Adding the overlay to the FrameLayout replaces its LinearLayout params with
                // FrameLayout.LayoutParams, which is the type the topMargin casts in onClick,
                // changeTh and next depend on.
                contentLayout.addView(slideView);
                // New data starts scrolled back to the top, where the first row is selected.
                scrollView.smoothScrollTo(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the first item whose th matches by firing that row's click. A th that is not in the
     * list, or that is already selected, changes nothing.
     */
    public void changeTh(String th) {
        try {
            for (int i = 0; i < list.size(); i++) {
                CheckingBean.ScoresBean data = list.get(i);
                if (TextUtils.equals(data.getTh(), th)) {
                    if (data != selectTh) {
                        View v = thLinearLayout.findViewWithTag(data);
                        if (v != null) {// 在这里执行事件
                            onClick(v);
                        }
                        // The scroll waits 300 ms, so it reads the topMargin after the slide has
                        // moved it and brings the highlight into view.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, ((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin);
                            }
                        }, 300);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the item after selectTh; on the last item nothing happens, and if selectTh is not
     * in list, indexOf gives -1 and the first item is chosen.
     */
    public void next() {
        try {
            int index = list.indexOf(selectTh);
            if (index < list.size() - 1) {
                CheckingBean.ScoresBean data = list.get(index + 1);
                View v = thLinearLayout.findViewWithTag(data);
                if (v != null) {// 在这里执行事件
                    onClick(v);
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, ((FrameLayout.LayoutParams) slideView.getLayoutParams()).topMargin);
                    }
                }, 300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //根据数据刷新分数显示,needLoad时显示加载动画,next为true时跳到下一题
    public void setValue(CheckingBean.ScoresBean data, boolean next, boolean needLoad) {
        try {
            // Child 2 of a row is its score block (0 is the header and 1 the arrow), and the
            // block's last child holds the self text at index 0 and the loader at index 1.
            LinearLayout linearLayout = (LinearLayout) ((LinearLayout) thLinearLayout.findViewWithTag(data))
                    .getChildAt(2);
            TextView textView = (TextView) ((RelativeLayout) linearLayout.getChildAt(linearLayout.getChildCount() - 1))
                    .getChildAt(0);
            ImageView imageView = (ImageView) ((RelativeLayout) linearLayout.getChildAt(linearLayout.getChildCount() -
                    1)).getChildAt(1);
            if (!TextUtils.isEmpty(data.getSelf()) && !TextUtils.equals("未批阅", data.getSelf())) {
                textView.setTextColor(Color.WHITE);
                textView.setText(data.getSelf());
            } else {
                textView.setTextColor(Color.parseColor("#bcbcbc"));
                textView.setText("未批阅");
            }
            // The loader shows only when a load is asked for without moving on; moving to the next
            // question hides it.
            if (next || !needLoad) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setVisibility(VISIBLE);
                ((AnimationDrawable) imageView.getDrawable()).start();
            }
            // The text is updated before moving on, so the row being left shows its final score.
            if (next) {
                next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts both "全" buttons back to the unselected look; it uses the views built in init, so it
     * must not run before init.
     */
    public void clearAllRW() {
        if (typedArray != null && typedArray.length() > 0) {
            right.setBackground(typedArray.getDrawable(0));
            wrong.setBackground(typedArray.getDrawable(0));
        }

        tvR.setTextColor(Color.parseColor("#ff525d"));
        ivR.setImageResource(R.drawable.icon_allright_unselect);
        tvW.setTextColor(Color.parseColor("#ff525d"));
        ivW.setImageResource(R.drawable.icon_allwrong_unselect);
    }

    /**
     * Runs only when the selected row's loader is showing. It hides the loader, multiplies self by
     * 10 with BigDecimal (for example "0.5" becomes "5.0") and redraws the row. A self that is not
     * a number throws, which is caught, and the loader stays hidden with self unchanged.
     */
    public void sureNum() {
        try {
            LinearLayout linearLayout = (LinearLayout) ((LinearLayout) thLinearLayout.findViewWithTag(selectTh))
                    .getChildAt(2);
            ImageView imageView = (ImageView) ((RelativeLayout) linearLayout.getChildAt(linearLayout.getChildCount() -
                    1)).getChildAt(1);
            if (imageView.getVisibility() == VISIBLE) {
                imageView.setVisibility(GONE);
                selectTh.setSelf(new BigDecimal(selectTh.getSelf()).
                        multiply(new BigDecimal(10)).toPlainString());
                // next is false and needLoad is false, so the redraw keeps the loader hidden and
                // does not move the selection.
                setValue(selectTh, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MarkThClickListener getListener() {
        return listener;
    }

    public void setListener(MarkThClickListener listener) {
        this.listener = listener;
    }

    /**
     * selected is called from setData and from each row selection; allRight and allWrong are
     * called from the bottom buttons.
     */
    public interface MarkThClickListener {
        void selected(CheckingBean.ScoresBean item);

        void allRight();

        void allWrong();
    }
}
