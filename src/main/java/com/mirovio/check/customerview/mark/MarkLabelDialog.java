/*
 * Shows a full-screen, transparent dialog whose only visible part is a one-line strip of tappable
 * labels that grows upward from the top edge of a given button rectangle and shrinks back down
 * when closed. The caller passes the button rectangle, label list and listener before the view is
 * created, because onCreateView reads them once to build and place the strip. show() and hide()
 * step the strip's top margin and height by 3dp per animation frame, sharing dstRectF as the
 * target and inAnim as the guard. Picking a label reports it to LabelListener at once, while
 * hide() later dismisses the dialog and posts MarkOperaView.OperaResetEvent on the default
 * EventBus.
 */
package com.mirovio.check.customerview.mark;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.check.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MarkLabelDialog extends DialogFragment implements View.OnClickListener {

    private HorizontalScrollView hScrollView;
    private LinearLayout ll_content;

    private final RectF mDisplayRect = new RectF();
    /**
     * Button rectangle copied in setDisplayRect; the strip is centred horizontally on it and sits
     * directly above its top edge.
     */
    private final RectF btnRectF = new RectF();
    /**
     * Final strip bounds in the same coordinates as btnRectF, 30dp tall with bottom equal to
     * btnRectF.top; show() animates towards its top and hide() towards its bottom.
     */
    private final RectF dstRectF = new RectF();
    private LabelListener labelListener;
    private List<String> otherLabels;    // 其他标签列表,除优秀、典型错误外

    /**
     * Set while a show or hide animation is posted; both methods return at once while it is true,
     * so a tap during the opening animation does nothing.
     */
    private boolean inAnim = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No title bar and the full-screen flag let the dialog cover the whole screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = inflater.inflate(R.layout.dialog_mark_label, container);
        RelativeLayout rlContent = view.findViewById(R.id.rl_content);
        hScrollView = view.findViewById(R.id.hScrollView);
        ll_content = view.findViewById(R.id.ll_content);
        final TextView tvGood = view.findViewById(R.id.tv_good);
        final TextView tvWrong = view.findViewById(R.id.tv_wrong);

        // An entry equal to one of the two fixed labels only reveals its predefined view (tv_good
        // or tv_wrong); every other entry gets a new TextView appended to ll_content, so a
        // repeated entry appears twice. A null or empty list leaves only the layout's own content.
        if (otherLabels != null && otherLabels.size() > 0) {
            for (int i = 0; i < otherLabels.size(); i++) {
                final String label = otherLabels.get(i);
                if (TextUtils.equals("优秀", label)) {
                    tvGood.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals("典型错误", label)) {
                    tvWrong.setVisibility(View.VISIBLE);
                } else {
                    TextView tv = new TextView(ll_content.getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins and left padding are dp values scaled by screen density, e.g. 7dp at
                    // density 2 becomes 14px.
                    lp.leftMargin = Math.round(7 * getResources().getDisplayMetrics().density);
                    lp.rightMargin = Math.round(7 * getResources().getDisplayMetrics().density);
                    tv.setLayoutParams(lp);
                    tv.setPadding(Math.round(10 * getResources().getDisplayMetrics().density), 0, 0, 0);
                    tv.setGravity(Gravity.CENTER);
                    tv.setSingleLine();
                    tv.setBackgroundResource(R.drawable.label_bg);
                    tv.setTextColor(Color.WHITE);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    tv.setText(label);
                    // Reports the label immediately, before hide() finishes and dismisses; the
                    // listener field is read at click time.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hide();

                            if (labelListener != null) {
                                labelListener.select(label);
                            }
                        }
                    });

                    ll_content.addView(tv);
                }
            }
        }

        // Measures the strip with no size limits to get its natural width, now including the added
        // labels, before it is ever laid out.
        int widthMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        hScrollView.measure(widthMS, heightMS);
        // Centres the strip on the button, 30dp tall and ending at the button's top: at density 2,
        // a button from left 100 to 300 with top 500 and a 120px-wide strip gives left 140, top
        // 440, right 260, bottom 500.
        dstRectF.left = btnRectF.left + btnRectF.width() / 2 - hScrollView.getMeasuredWidth() / 2;
        dstRectF.top = btnRectF.top - Math.round(30*getResources().getDisplayMetrics().density);
        dstRectF.right = dstRectF.left + hScrollView.getMeasuredWidth();
        dstRectF.bottom = dstRectF.top + Math.round(30*getResources().getDisplayMetrics().density);
        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).topMargin = Math.round(dstRectF.bottom);
        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).leftMargin =
                Math.round(dstRectF.left) < 0 ? 0 : Math.round(dstRectF.left);
        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).height = 0;
        // Applies the collapsed start set above: top margin at dstRectF.bottom, height 0, and a
        // negative left edge clamped to 0 so the strip starts at the screen edge.
        hScrollView.requestLayout();

        // The opening animation is posted to the strip's animation frames, so it runs after the
        // view is attached.
        show();

        // Tapping the background closes the strip without selecting anything.
        rlContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        tvGood.setOnClickListener(this);
        tvWrong.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Full-size, undimmed, transparent window, so only the strip shows over the screen
            // beneath; any exception is only printed.
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.dimAmount = 0f;
            window.setAttributes(lp);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The two fixed views report their fixed label strings through the same path as the added
        // labels.
        if (v.getId() == R.id.tv_good) {
            hide();

            if (labelListener != null) {
                labelListener.select("优秀");
            }
        } else if (v.getId() == R.id.tv_wrong) {
            hide();

            if (labelListener != null) {
                labelListener.select("典型错误");
            }
        }
    }

    /**
     * Each frame raises the top margin by 3dp and sets height to dstRectF.bottom minus it, so the
     * bottom stays on the button while the strip grows upward; once a step would reach
     * dstRectF.top it snaps to the full bounds and clears inAnim. With a 60px height and 6px
     * steps, nine frames grow it and the tenth snaps.
     */
    private void show() {
        if (!inAnim) {
            inAnim = true;
            hScrollView.setVisibility(View.VISIBLE);
            ViewCompat.postOnAnimation(hScrollView, new Runnable() {
                @Override
                public void run() {
                    int topMargin = ((RelativeLayout.LayoutParams) hScrollView.getLayoutParams()).topMargin
                            - Math.round(3*getResources().getDisplayMetrics().density);
                    if (topMargin > dstRectF.top) {
                        inAnim = true;
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).topMargin = topMargin;
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).height = Math.round(dstRectF.bottom) - topMargin;
                        hScrollView.requestLayout();
                        ViewCompat.postOnAnimation(hScrollView, this);
                    } else {
                        inAnim = false;
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).topMargin = Math.round(dstRectF.top);
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).height = Math.round(dstRectF.height());
                        hScrollView.requestLayout();
                    }
                }
            });
        }
    }

    /**
     * Reverse of show(): each frame lowers the top margin by 3dp until it reaches dstRectF.bottom,
     * then collapses the strip, hides it, dismisses the dialog and posts the reset event; with
     * 60px and 6px steps that is nine frames and a final one.
     */
    private void hide() {
        if (!inAnim) {
            inAnim =true;
            ViewCompat.postOnAnimation(hScrollView, new Runnable() {
                @Override
                public void run() {
                    int topMargin = ((RelativeLayout.LayoutParams) hScrollView.getLayoutParams()).topMargin
                            + Math.round(3*getResources().getDisplayMetrics().density);
                    if (topMargin < dstRectF.bottom) {
                        inAnim = true;
                        if (topMargin < dstRectF.bottom) {
                            ((RelativeLayout.LayoutParams) hScrollView.getLayoutParams()).topMargin = topMargin;
                        }
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).height = Math.round(dstRectF.bottom) - topMargin;
                        hScrollView.requestLayout();
                        ViewCompat.postOnAnimation(hScrollView, this);
                    } else {
                        inAnim = false;
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).topMargin = Math.round(dstRectF.bottom);
                        ((RelativeLayout.LayoutParams)hScrollView.getLayoutParams()).height = 0;
                        hScrollView.requestLayout();
                        hScrollView.setVisibility(View.INVISIBLE);
                        dismiss();
                        // Posted only after the closing animation ends, on every close path: added
                        // label, fixed label or background tap.
                        EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
                    }
                }
            });
        }
    }

    public LabelListener getLabelListener() {
        return labelListener;
    }

    public void setLabelListener(LabelListener labelListener) {
        this.labelListener = labelListener;
    }

    /**
     * RectF.set copies the values, so later changes to the caller's rectangles have no effect;
     * call before the view is created.
     */
    public void setDisplayRect(RectF displayRect, RectF btnRect) {
        this.mDisplayRect.set(displayRect);
        this.btnRectF.set(btnRect);
    }

    /**
     * Keeps the list reference as given; it is read once in onCreateView.
     */
    public void setLabel(List<String> otherLabels) {
        this.otherLabels = otherLabels;
    }

    /**
     * Receives the chosen text, either one of the two fixed label strings or an entry from the
     * label list.
     */
    public interface LabelListener {
        void select(String label);
    }
}
