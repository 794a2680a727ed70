/*
 * A collapsible marking toolbar that keeps at most one tool selected and reports each choice to a
 * single listener. init inflates a portrait or landscape layout based on the stored orientation,
 * looks up the icon and row views, and wires every row to onClick. A configuration change resets
 * the selection and rebuilds the toolbar. onClick, switchPaint, setScore and resetOpera all share
 * the select field, and every path that changes it also repaints all seven tool icons to match.
 * Toggle tools report through change, the text and label rows report through text and label, and
 * recall and clear only forward to the listener. Posting an OperaResetEvent on the default
 * EventBus clears the selection while the view is registered.
 */
package com.mirovio.check.customerview.mark;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirovio.check.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The view owns no drawing itself. It holds the toolbar tree built by init as its only child and
 * acts as the click listener for every row in it.
 */
public class MarkOperaView extends FrameLayout implements View.OnClickListener {

    /**
     * Values that select can hold; a null select means no tool is active.
     */
    public enum Type {
        RIGHT,
        RIGHT_HALF,
        WRONG,
        PAINT,
        TEXT,
        LABEL,
        ERASER,
        NUM
    }

    /**
     * These references are looked up again on every init, so after a configuration change they
     * point into the newly inflated layout, not the removed one.
     */
    private ImageView iv_opera, iv_right, iv_right_half, iv_wrong, iv_paint, iv_text, iv_label, iv_eraser;
    private LinearLayout ll_opera, ll_right, ll_right_half, ll_wrong, ll_paint, ll_text, ll_label, ll_eraser, ll_recall, ll_clear;

    /**
     * May be null; every call on it in this class is guarded by a null check, so clicks still
     * update the icons with no listener set.
     */
    private OperaListener operaListener;

    /**
     * Shared by onClick, switchPaint, resetOpera and setScore. Each of them repaints the icons in
     * the same step, so the highlighted icon matches this value.
     */
    private Type select;
    /**
     * Only stored and returned here; its one effect inside the view is the reset check in
     * setScore.
     */
    private String score;

    /**
     * Taken from the context's configuration when the view is made, then changed only by
     * onConfigurationChanged; init reads it to pick the layout.
     */
    private int orientation;

    public MarkOperaView(Context context) {
        super(context);
        // Orientation must be read before init, because init picks the landscape or portrait
        // layout from it.
        orientation = context.getResources().getConfiguration().orientation;
        init(context);
    }

    public MarkOperaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientation = context.getResources().getConfiguration().orientation;
        init(context);
    }

    public MarkOperaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        orientation = context.getResources().getConfiguration().orientation;
        init(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 确保所有选择项回归原状
        resetOpera();

        // resetOpera has already run against the old icon views and told the listener
        // change(null), so the new layout starts with no tool selected.
        orientation = newConfig.orientation;
        // The old toolbar tree is dropped before init adds a new one, so the view never holds both
        // layouts as children.
        removeAllViews();
        init(getContext());
    }

    private void init(Context context) {
        View view;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Inflated with no parent and added by addView below, so layout_ attributes on the
            // root of the layout file are not applied at inflate time.
            view = LayoutInflater.from(context).inflate(R.layout.item_mark_opera_land, null);
        }else{
            view = LayoutInflater.from(context).inflate(R.layout.item_mark_opera_port, null);
        }

        iv_opera = view.findViewById(R.id.iv_opera);
        ll_opera = view.findViewById(R.id.ll_opera);

        ll_right = view.findViewById(R.id.ll_right);
        ll_wrong = view.findViewById(R.id.ll_wrong);
        ll_right_half = view.findViewById(R.id.ll_right_half);
        ll_paint = view.findViewById(R.id.ll_paint);
        ll_text = view.findViewById(R.id.ll_text);
        ll_label = view.findViewById(R.id.ll_label);
        ll_eraser = view.findViewById(R.id.ll_eraser);
        ll_recall = view.findViewById(R.id.ll_recall);
        ll_clear = view.findViewById(R.id.ll_clear);

        iv_right = view.findViewById(R.id.iv_right);
        iv_wrong = view.findViewById(R.id.iv_wrong);
        iv_right_half = view.findViewById(R.id.iv_right_half);
        iv_paint = view.findViewById(R.id.iv_paint);
        iv_text = view.findViewById(R.id.iv_text);
        iv_label = view.findViewById(R.id.iv_label);
        iv_eraser = view.findViewById(R.id.iv_eraser);

        // Every row and the toggle button share this one listener; onClick tells them apart by
        // view id.
        iv_opera.setOnClickListener(this);
        ll_right.setOnClickListener(this);
        ll_wrong.setOnClickListener(this);
        ll_right_half.setOnClickListener(this);
        ll_paint.setOnClickListener(this);
        ll_text.setOnClickListener(this);
        ll_label.setOnClickListener(this);
        ll_eraser.setOnClickListener(this);
        ll_recall.setOnClickListener(this);
        ll_clear.setOnClickListener(this);

        // Gives press feedback by dimming the toggle button to half alpha while a finger is down
        // and restoring it on release or cancel.
        iv_opera.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    iv_opera.setAlpha(0.5F);
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    iv_opera.setAlpha(1.0F);
                }
                // Returning false leaves the event unconsumed, so the normal click handling still
                // reaches onClick.
                return false;
            }
        });

        addView(view);

        // init runs again on every configuration change, so the check keeps the view from being
        // registered twice with EventBus.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A view attached again after a detach registers again.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pairs with the register calls in init and onAttachedToWindow. While detached, reset
        // events are not received.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so resetOpera can touch the icon views
     * even when the event is posted from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OperaResetEvent event) {
        resetOpera();
    }

    @Override
    public void onClick(View v) {
        // Cleared on every click, so getIsSetPaint is true only right after the click that
        // selected the paint tool.
        isSetPaint = false;

        // The toggle button slides the tool panel out to the left or back in, depending on whether
        // the panel is currently visible.
        if(v.getId() == R.id.iv_opera){
            if(ll_opera.getVisibility() == View.VISIBLE){
                // Disabled until the 300 ms animation ends, so a second tap cannot start an
                // opposite slide halfway through.
                iv_opera.setEnabled(false);
                // The X offset goes from 0 to -1.0 of the parent width, which moves the panel one
                // full parent width to the left.
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_opera.setImageResource(R.drawable.icon_opera_open);
                        iv_opera.setEnabled(true);
                        // GONE is set only after the slide, so the panel stays drawn while it
                        // moves out.
                        ll_opera.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ll_opera.startAnimation(animation);
            }else{
                iv_opera.setEnabled(false);
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_opera.setImageResource(R.drawable.icon_opera_close);
                        iv_opera.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // VISIBLE is set before the animation starts, so the panel is drawn as it slides
                // in from one parent width to the left.
                ll_opera.setVisibility(View.VISIBLE);
                ll_opera.startAnimation(animation);
            }
        }else if(v.getId() == R.id.ll_right){
            // Tapping the already active tool deselects it and sets select to null; tapping it
            // otherwise makes it the single selected tool.
            if(select == Type.RIGHT){
                select = null;
                iv_right.setImageResource(R.drawable.icon_right_selector);
                iv_right.setBackgroundResource(0);
            }else{
                select = Type.RIGHT;
                iv_right.setImageResource(R.drawable.icon_right_select);
                iv_right.setBackgroundResource(R.drawable.bg_mark_icon);
            }
            // The other six icons are reset regardless of branch, so at most one icon shows the
            // selected background.
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_paint.setImageResource(R.drawable.icon_paint_selector);
            iv_paint.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            // The listener gets the new value, which is null when the tap turned the tool off.
            if(operaListener != null){
                operaListener.change(select);
            }
        }else if(v.getId() == R.id.ll_right_half){
            if(select == Type.RIGHT_HALF){
                select = null;
                iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
                iv_right_half.setBackgroundResource(0);
            }else{
                select = Type.RIGHT_HALF;
                iv_right_half.setImageResource(R.drawable.icon_right_half_select);
                iv_right_half.setBackgroundResource(R.drawable.bg_mark_icon);
            }
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_paint.setImageResource(R.drawable.icon_paint_selector);
            iv_paint.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            if(operaListener != null){
                operaListener.change(select);
            }
        }else if(v.getId() == R.id.ll_wrong){
            if(select == Type.WRONG){
                select = null;
                iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
                iv_wrong.setBackgroundResource(0);
            }else{
                select = Type.WRONG;
                iv_wrong.setImageResource(R.drawable.icon_wrong_select);
                iv_wrong.setBackgroundResource(R.drawable.bg_mark_icon);
            }
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_paint.setImageResource(R.drawable.icon_paint_selector);
            iv_paint.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            if(operaListener != null){
                operaListener.change(select);
            }
        }else if(v.getId() == R.id.ll_paint){
            if(select == Type.PAINT){
                select = null;
                iv_paint.setImageResource(R.drawable.icon_paint_selector);
                iv_paint.setBackgroundResource(0);

                // isSetPaint was already cleared at the top of onClick, so this assignment leaves
                // it unchanged.
                isSetPaint = false;
            }else{
                select = Type.PAINT;
                iv_paint.setImageResource(R.drawable.icon_paint_select);
                iv_paint.setBackgroundResource(R.drawable.bg_mark_icon);

                // Only this branch sets isSetPaint to true.
                isSetPaint = true;
            }
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            if(operaListener != null){
                operaListener.change(select);
            }
        }else if(v.getId() == R.id.ll_text){
            // Unlike the toggle tools, a second tap keeps TEXT selected, and the listener is told
            // through text rather than change.
            select = Type.TEXT;
            iv_text.setImageResource(R.drawable.icon_text_select);
            iv_text.setBackgroundResource(R.drawable.bg_mark_icon);
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_paint.setImageResource(R.drawable.icon_paint_selector);
            iv_paint.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            if(operaListener != null){
                // Starts with empty text at 14 dp converted to pixels, for example 14 × 2.0 = 28
                // px on a screen with density 2.0.
                operaListener.text("", 14 * getResources().getDisplayMetrics().density);
            }
        }else if(v.getId() == R.id.ll_label){
            // LABEL is also not toggled by a second tap. The listener gets the row's bounds in
            // place of a change call.
            select = Type.LABEL;
            iv_label.setImageResource(R.drawable.icon_label_select);
            iv_label.setBackgroundResource(R.drawable.bg_mark_icon);
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_paint.setImageResource(R.drawable.icon_paint_selector);
            iv_paint.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            if(operaListener != null){
                int[] location = new int[2];
                // The rect uses window coordinates: a row at (100, 400) that is 48 wide and 60
                // high gives RectF(100, 400, 148, 460).
                ll_label.getLocationInWindow(location);
                RectF targetRectF = new RectF(location[0], location[1], location[0] + ll_label.getWidth(), location[1] + ll_label.getHeight());
                operaListener.label(targetRectF);
            }
        }else if(v.getId() == R.id.ll_eraser){
            if(select == Type.ERASER){
                select = null;
                iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
                iv_eraser.setBackgroundResource(0);
            }else{
                select = Type.ERASER;
                iv_eraser.setImageResource(R.drawable.icon_eraser_select);
                iv_eraser.setBackgroundResource(R.drawable.bg_mark_icon);
            }
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_paint.setImageResource(R.drawable.icon_paint_selector);
            iv_paint.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);

            if(operaListener != null){
                operaListener.change(select);
            }
        }else if(v.getId() == R.id.ll_recall){
            // Recall and clear leave select and the icons as they are and only forward to the
            // listener.
            if(operaListener != null){
                operaListener.recall();
            }
        }else if(v.getId() == R.id.ll_clear){
            if(operaListener != null){
                operaListener.clear();
            }
        }
    }

    /**
     * Package-private flag written only by onClick; switchPaint and resetOpera leave it untouched.
     */
    boolean isSetPaint = false;

    public boolean getIsSetPaint(){
        return isSetPaint;
    }

    /**
     * 为true时选中画笔，为false时若当前选中画笔则取消选中
     */
    public void switchPaint(boolean selectNow){
        // Selecting always calls change(PAINT), even when paint was already selected. Unlike a
        // paint click, it does not set isSetPaint.
        if(selectNow){
            select = Type.PAINT;
            iv_paint.setImageResource(R.drawable.icon_paint_select);
            iv_paint.setBackgroundResource(R.drawable.bg_mark_icon);
            iv_right.setImageResource(R.drawable.icon_right_selector);
            iv_right.setBackgroundResource(0);
            iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
            iv_right_half.setBackgroundResource(0);
            iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
            iv_wrong.setBackgroundResource(0);
            iv_text.setImageResource(R.drawable.icon_text_selector);
            iv_text.setBackgroundResource(0);
            iv_label.setImageResource(R.drawable.icon_label_selector);
            iv_label.setBackgroundResource(0);
            iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
            iv_eraser.setBackgroundResource(0);

            if(operaListener != null){
                operaListener.change(select);
            }
        }else{
            // With false, nothing happens unless paint is the current tool, so another active tool
            // is left selected.
            if(select == Type.PAINT){
                select = null;
                iv_paint.setImageResource(R.drawable.icon_paint_selector);
                iv_paint.setBackgroundResource(0);
                iv_right.setImageResource(R.drawable.icon_right_selector);
                iv_right.setBackgroundResource(0);
                iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
                iv_right_half.setBackgroundResource(0);
                iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
                iv_wrong.setBackgroundResource(0);
                iv_text.setImageResource(R.drawable.icon_text_selector);
                iv_text.setBackgroundResource(0);
                iv_label.setImageResource(R.drawable.icon_label_selector);
                iv_label.setBackgroundResource(0);
                iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
                iv_eraser.setBackgroundResource(0);

                if(operaListener != null){
                    operaListener.change(select);
                }
            }
        }
    }

    /**
     * Clears select and repaints all seven icons to their unselected images without backgrounds.
     * Called by the reset event, by configuration changes and by setScore.
     */
    private void resetOpera(){
        select = null;
        iv_right.setImageResource(R.drawable.icon_right_selector);
        iv_right.setBackgroundResource(0);
        iv_right_half.setImageResource(R.drawable.icon_right_half_selector);
        iv_right_half.setBackgroundResource(0);
        iv_wrong.setImageResource(R.drawable.icon_wrong_selector);
        iv_wrong.setBackgroundResource(0);
        iv_paint.setImageResource(R.drawable.icon_paint_selector);
        iv_paint.setBackgroundResource(0);
        iv_text.setImageResource(R.drawable.icon_text_selector);
        iv_text.setBackgroundResource(0);
        iv_label.setImageResource(R.drawable.icon_label_selector);
        iv_label.setBackgroundResource(0);
        iv_eraser.setImageResource(R.drawable.icon_eraser_selector);
        iv_eraser.setBackgroundResource(0);

        if(operaListener != null){
            // The listener is notified even when nothing was selected before, so it can receive
            // change(null) twice in a row.
            operaListener.change(null);
        }
    }

    /**
     * 设置操作监听
     */
    public void setOperaListener(OperaListener operaListener) {
        // Replaces any earlier listener; passing null stops all callbacks, while clicks still
        // update the icons.
        this.operaListener = operaListener;
    }

    /**
     * 获取当前选中项
     */
    public Type getSelect() {
        // Returns null when no tool is active, including right after a reset or configuration
        // change.
        return select;
    }

    /**
     * 获取分数
     */
    public String getScore() {
        return score;
    }

    /**
     * 设置分数，分数不为空时若当前选中对勾、对勾半、错号或橡皮擦，则取消选择状态
     */
    public void setScore(String score) {
        // The score is stored before the check, so getScore returns it whether or not a reset
        // follows.
        this.score = score;
        // For example, setScore("5") while WRONG is active clears the selection and calls
        // change(null). The same call while PAINT, TEXT or LABEL is active, or setScore("") while
        // WRONG is active, keeps the selection.
        if((!TextUtils.isEmpty(score))
                && (select == Type.RIGHT || select == Type.WRONG || select == Type.RIGHT_HALF || select == Type.ERASER)){
            resetOpera();
        }
    }

    /**
     * Callbacks run on whatever thread calls onClick, switchPaint, setScore or resetOpera; for
     * clicks and the MAIN-mode reset event, that is the UI thread.
     */
    public interface OperaListener{
        /**
         * 切换阅图操作
         */
        void change(Type select);

        /**
         * 文字输入
         */
        void text(CharSequence text, float textSize);

        /**
         * 标记
         */
        void label(RectF targetRectF);

        /**
         * 撤销操作
         */
        void recall();

        /**
         * 清除操作
         */
        void clear();
    }

    /**
     * 重置操作View的Event
     */
    public static class OperaResetEvent{}
}
