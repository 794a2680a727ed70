/*
 * Hosts a full-screen editor for a mark's text: an EditText whose every change is mirrored into a
 * MarkTextView preview, sized from the display rect passed in. The setters for text, size, scale
 * and display rect must be called before the dialog creates its view, because onCreateView reads
 * them only once. The keyboard opens after a short delay, and a layout listener on rl_opera
 * notices when it has been shown and then hidden, which commits just like the confirm button. A
 * commit reports the preview's text and size through TextListener. Cancelling or closing posts an
 * OperaResetEvent instead.
 */
package com.mirovio.check.customerview.mark;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.check.R;

import org.greenrobot.eventbus.EventBus;

public class MarkTextDialog extends DialogFragment implements View.OnClickListener {
    private RelativeLayout rl_opera;
    private MarkTextView tv_content;
    private EditText et_content;
    private TextListener textListener;
    /**
     * Final and filled by copying in setDisplayRect, so the caller's RectF is not kept. With no
     * rect set it stays all zero, which gives the preview a size of 0×0.
     */
    private final RectF mDisplayRect = new RectF();
    /**
     * These hold the state before the view exists; they only take effect if set before
     * onCreateView runs.
     */
    private CharSequence text;
    private float textSize;
    private float textScale;
    //是否已经出现虚拟键盘
    private boolean keyboard = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before any content is added to the window, which
        // is why it comes before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View view=inflater.inflate(R.layout.dialog_mark_text, container);
        TextView tv_cancel=view.findViewById(R.id.tv_cancel);
        TextView tv_sure=view.findViewById(R.id.tv_sure);
        rl_opera=view.findViewById(R.id.rl_opera);
        tv_content=view.findViewById(R.id.tv_content);
        et_content=view.findViewById(R.id.et_content);
        // Fills both the editor and the preview, and puts the cursor after the last character.
        if (!TextUtils.isEmpty(text)) {
            et_content.setText(text);
            et_content.setSelection(text.length());
            tv_content.setText(text);
        }
        // The preview gets the product of the two values, e.g. 20 × 1.5 = 30;
        // MarkTextView.setTextSize treats this as pixels. If either value is zero or less, the
        // preview keeps its default size.
        if (textSize>0&&textScale>0){
            tv_content.setTextSize(textSize*textScale);
        }
        // Delayed by 250 ms so the EditText is attached and can take focus before the keyboard is
        // asked for.
        et_content.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        },250);
        tv_cancel.setOnClickListener(this);
        tv_sure.setOnClickListener(this);

        // Sizes round half up, e.g. 120.4 → 120 and 120.5 → 121.
        RelativeLayout.LayoutParams layoutParams_tv=(RelativeLayout.LayoutParams) tv_content.getLayoutParams();
        layoutParams_tv.width=(int)(mDisplayRect.width()+0.5);
        layoutParams_tv.height=(int)(mDisplayRect.height()+0.5);

        // Makes the new width and height from mDisplayRect take effect.
        tv_content.requestLayout();
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // sure() reads the text from the preview rather than the editor, so this mirroring
                // must stay in place.
                tv_content.setText(s);
            }
        });
        rl_opera.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses 100 px above the screen bottom as the threshold, e.g. 1820 on a 1920 px
                // screen. A bottom above the threshold means the keyboard has pushed the layout
                // up. Once that has happened, a bottom back below the threshold means the keyboard
                // was dismissed, and the text is committed. A bottom exactly at the threshold
                // matches neither branch.
                if (rl_opera.getBottom()<getResources().getDisplayMetrics().heightPixels-100){
                    keyboard=true;
                }else if (keyboard&&rl_opera.getBottom()>getResources().getDisplayMetrics().heightPixels-100){
                    // The listener is removed before sure() so that later layout passes while the
                    // dialog closes cannot commit a second time.
                    rl_opera.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    sure();
                }
            }
        });
        tv_content.setMarkTextViewListener(new MarkTextView.MarkTextViewListener() {
            @Override
            public void edit() {

            }

            @Override
            public void close() {
                // The preview's close icon does the same as the cancel button.
                hideKeyboard();
                dismiss();
                EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
            }

            @Override
            public void commit() {

            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            // The window fills the screen with no dimming and a transparent background. Any
            // exception is only logged, and the dialog still shows.
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0f;
            params.windowAnimations=R.style.dialogAnim;
            window.setAttributes(params);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only cancel posts OperaResetEvent; sure() closes without it.
        if (v.getId()==R.id.tv_cancel){
            hideKeyboard();
            dismiss();
            EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
        }else if (v.getId()==R.id.tv_sure){
            sure();
        }
    }

    private void sure(){
        // The listener is skipped when the text is empty or no listener is set, but the dialog
        // still closes. The size reported is the inner text view's laid-out size, not the preview
        // container's.
        if (!TextUtils.isEmpty(et_content.getText())&&textListener!=null){
            textListener.complete(tv_content.getText(),textSize,textScale,tv_content.getTv().getWidth(),tv_content.getTv().getHeight());
        }
        hideKeyboard();
        dismiss();
    }

    public TextListener getTextListener() {
        return textListener;
    }

    public void setTextListener(TextListener textListener) {
        this.textListener = textListener;
    }


    /**
     * Copies each edge instead of keeping the caller's reference.
     */
    public void setDisplayRect(RectF rectF) {
        mDisplayRect.left = rectF.left;
        mDisplayRect.top = rectF.top;
        mDisplayRect.right = rectF.right;
        mDisplayRect.bottom = rectF.bottom;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    /**
     * Receives the text, the unscaled size and the scale as they were set, and the pixel width and
     * height of the preview's text view.
     */
    public interface TextListener{
        void complete(CharSequence text, float textSize, float textScale, int w, int h);
    }

    /**
     * 显示虚拟键盘
     */
    private void showKeyboard()
    {
        // Focus is requested first because showSoftInput acts on the focused view. Failures are
        // only logged.
        try {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager!=null) {
                et_content.requestFocus();
                inputManager.showSoftInput(et_content, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideKeyboard()
    {
        try {
            // The keyboard is only hidden while the editor still has focus.
            if (et_content.isFocused()) {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
