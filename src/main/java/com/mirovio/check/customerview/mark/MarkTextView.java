/*
 * Builds an editable mark: a red text view (id text1) inside a RelativeLayout, with small icons
 * anchored to its corners and an optional next label. The icons shown depend on the mark type, and
 * clicks on them are forwarded to MarkTextViewListener. Every icon size and margin is scaled by
 * scale/defaultScale from dp values. updateTvLayout places the text at a given rectangle and keeps
 * it inside this view. For NUM marks it pads the text into a square. drag and setText later shift
 * the same margins stored in lp. It can also export the text layout and the label as bitmaps.
 */
package com.mirovio.check.customerview.mark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.check.R;

public class MarkTextView extends RelativeLayout {
    CircleBgTextView tv;
    ImageView tDragImage;
    ImageView closeImage;
    TextView thTextView;
    /**
     * Shared margins of the text view; updateTvLayout replaces them, and drag keeps changing them.
     */
    RelativeLayout.LayoutParams lp;
    MarkTextViewListener markTextViewListener;

    /**
     * The XML and plain constructors build a mark with no type, no text, a 14 dp pixel text size
     * and a scale ratio of 1.
     */
    public MarkTextView(Context context) {
        super(context);
        init(context,null,null,14* getResources().getDisplayMetrics().density,1,1,null,0,null);
    }

    public MarkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,null,null,14* getResources().getDisplayMetrics().density,1,1,null,0,null);
    }

    public MarkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,null,null,14* getResources().getDisplayMetrics().density,1,1,null,0,null);
    }


    /**
     * textSize is in pixels. currNum, currNumState and oldNum decide the extra setup for NUM
     * marks.
     */
    public MarkTextView(Context context, MarkOperaView.Type t, CharSequence cs, float textSize, float scale, float defaultScale, String currNum,int currNumState, String oldNum) {
        super(context);
        init(context,t,cs,textSize,scale,defaultScale,currNum,currNumState,oldNum);
    }

    private void init(Context context,MarkOperaView.Type t, CharSequence cs, float textSize, float scale, float defaultScale, String currNum,int currNumState, String oldNum) {
        //创建编辑文本组件
        tv=new CircleBgTextView(context);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setId(android.R.id.text1);
        tv.setGravity(Gravity.TOP|Gravity.LEFT);
        // A mark with no type is placed 27 dp (scaled) from the top and centred horizontally.
        // Typed marks leave the layout params for updateTvLayout to set.
        if (t==null) {
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParams.topMargin = (int) (27 * getResources().getDisplayMetrics().density/defaultScale* scale + 0.5);
            tvParams.addRule(CENTER_HORIZONTAL);
            tv.setLayoutParams(tvParams);
        }
        // The text view is at least 16 dp wide, so it keeps a tappable size even when it has no
        // text.
        tv.setMinWidth(Math.round(16 * getResources().getDisplayMetrics().density));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        tv.setText(cs);
        // Both branches use red text. NUM marks drop the background, and every other type gets the
        // bg_mark_text_dosh drawable.
        if (t==MarkOperaView.Type.NUM) {
            tv.setTextColor(Color.RED);
            tv.setBackgroundResource(0);
        }else {
            tv.setTextColor(Color.RED);
            tv.setBackgroundResource(R.drawable.bg_mark_text_dosh);
        }
        addView(tv);
        //添加控制图片按钮
        int min= (int) (14* getResources().getDisplayMetrics().density/defaultScale* scale +0.5);
        ImageView tImage=new ImageView(context);
        tDragImage=new ImageView(context);
        closeImage=new ImageView(context);
        closeImage.setId(android.R.id.closeButton);
        thTextView=new TextView(context);


        RelativeLayout.LayoutParams tImageParams = new RelativeLayout.LayoutParams(
                min, min);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                min, min);
        RelativeLayout.LayoutParams thParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams dragParams = new RelativeLayout.LayoutParams(
                min,min);
        tImageParams.addRule(ALIGN_LEFT, android.R.id.text1);
        tImageParams.addRule(ALIGN_TOP, android.R.id.text1);
        // With min = 28, a NUM icon gets margins −28 and −14, so it sits fully left of the text
        // and half above it. Any other type gets −14 + 2 = −12 on both sides, which centres the
        // icon on the corner, moved inward by one scaled dp.
        if (t==MarkOperaView.Type.NUM) {
            tImageParams.leftMargin = -min;
            tImageParams.topMargin = tImageParams.leftMargin / 2;
        }else {
            tImageParams.leftMargin = -min / 2 + (int) (getResources().getDisplayMetrics().density*scale / defaultScale);
            tImageParams.topMargin = -min / 2 + (int) (getResources().getDisplayMetrics().density*scale / defaultScale);
        }

        closeParams.addRule(ALIGN_RIGHT, android.R.id.text1);
        closeParams.addRule(ALIGN_TOP, android.R.id.text1);
        if (t==MarkOperaView.Type.NUM) {
            closeParams.rightMargin = -min;
            closeParams.topMargin = closeParams.rightMargin / 2;
        }else {
            closeParams.rightMargin = -min / 2 + (int) (getResources().getDisplayMetrics().density*scale / defaultScale);
            closeParams.topMargin = -min / 2 + (int) (getResources().getDisplayMetrics().density*scale / defaultScale);
        }

        // The label is placed under the close icon and left-aligned to it, so it follows the
        // icon's margins, which updateTvLayout changes.
        thParams.addRule(RelativeLayout.ALIGN_LEFT,android.R.id.closeButton);
        thParams.addRule(RelativeLayout.BELOW,android.R.id.closeButton);
        thParams.topMargin=Math.round(12*getResources().getDisplayMetrics().density/defaultScale*scale);

        dragParams.addRule(RelativeLayout.ALIGN_RIGHT,android.R.id.text1);
        dragParams.addRule(RelativeLayout.ALIGN_BOTTOM,android.R.id.text1);
        // The drag icon is centred on the text's bottom-right corner, in the same way as the other
        // icons of non-NUM types.
        dragParams.rightMargin=-min/2+(int) (getResources().getDisplayMetrics().density*scale / defaultScale);
        dragParams.bottomMargin=-min/2+(int) (getResources().getDisplayMetrics().density*scale / defaultScale);

        tImage.setLayoutParams(tImageParams);
        closeImage.setLayoutParams(closeParams);
        thTextView.setLayoutParams(thParams);
        tDragImage.setLayoutParams(dragParams);
        tImage.setScaleType(ImageView.ScaleType.FIT_XY);
        tDragImage.setScaleType(ImageView.ScaleType.FIT_XY);
        closeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        tImage.setImageResource(R.drawable.icon_t);
        tDragImage.setImageResource(R.drawable.icon_drag);
        closeImage.setImageResource(R.drawable.icon_close);
        thTextView.setPadding(Math.round(7*getResources().getDisplayMetrics().density/defaultScale*scale),0,0,0);
        thTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // This size is in dp, unlike the text view, which uses pixels.
        thTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10/defaultScale*scale);
        thTextView.setSingleLine();
        thTextView.setTextColor(Color.parseColor("#52a7ff"));
        thTextView.setText("下一题");
        thTextView.setBackgroundResource(0);
        thTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markTextViewListener!=null){
                    markTextViewListener.commit();
                }
            }
        });

        //不同题型有区别
        if (t==null||t== MarkOperaView.Type.TEXT){
            addView(tImage);
            addView(tDragImage);
            tImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markTextViewListener!=null){
                        markTextViewListener.edit();
                    }
                }
            });
        }else if (t== MarkOperaView.Type.NUM&&!TextUtils.isEmpty(currNum)&&TextUtils.equals(currNum,oldNum)&&(currNumState==0||currNumState==2)){
            tv.setSingleLine();
            tv.setShowBg(true);
            if (currNumState==0)
                addView(thTextView);
        }
        // The close icon is the only control added for every type.
        addView(closeImage);
        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markTextViewListener!=null){
                    markTextViewListener.close();
                }
            }
        });
    }

    /**
     * 更新布局
     */
    public void updateTvLayout(RectF r, MarkOperaView.Type t, String currNum,int currNumState, String oldNum){
        // A null rectangle does nothing. Any exception, including a failed cast when this view's
        // params are not FrameLayout params, is only logged, and the text view then keeps its
        // previous params.
        if (r==null) return;
            try {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                // Both measures are unconstrained. This view's own measured size is then used as
                // the bounds for clamping.
                tv.measure(widthSpec, heightSpec);
                int vWidth = tv.getMeasuredWidth();
                int vHeight = tv.getMeasuredHeight();

                //判断是否超过屏幕
                measure(widthSpec, heightSpec);
                int pWidth = getMeasuredWidth();
                int pHeight = getMeasuredHeight();

                lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (t == MarkOperaView.Type.NUM&&!TextUtils.isEmpty(currNum)&&TextUtils.equals(currNum,oldNum)&&(currNumState==0||currNumState==2)) {
                    // A repeated call first takes back the last call's padding and icon shift, and
                    // measures the text without that padding.
                    ((LayoutParams) closeImage.getLayoutParams()).rightMargin -= tv.getPaddingRight();
                    ((LayoutParams) closeImage.getLayoutParams()).topMargin -= tv.getPaddingTop();
                    tv.setPadding(0, 0, 0, 0);
                    tv.measure(widthSpec, heightSpec);
                    vWidth = tv.getMeasuredWidth();
                    vHeight = tv.getMeasuredHeight();
                    // The square's side is 10% more than the longer edge. For example, 40 × 30
                    // gives h = 44, with padding (int)(2 + 0.5) = 2 on left and right and (int)(7
                    // + 0.5) = 7 on top and bottom. The close icon moves by the same amounts, so
                    // it stays on the square's corner.
                    int h = (int) (Math.max(vWidth,vHeight)*1.1 + 0.5);
                    ((LayoutParams) closeImage.getLayoutParams()).rightMargin +=(int) ((h - vWidth) * 0.5 + 0.5);
                    ((LayoutParams) closeImage.getLayoutParams()).topMargin +=(int) ((h - vHeight) * 0.5 + 0.5);
                    tv.setPadding((int) ((h - vWidth) * 0.5 + 0.5),
                            (int) ((h - vHeight) * 0.5 + 0.5),
                            (int) ((h - vWidth) * 0.5 + 0.5),
                            (int) ((h - vHeight) * 0.5 + 0.5));
                    // The padding is subtracted so the text itself lands on r.left. Subtracting
                    // this view's own FrameLayout margins turns r's coordinates into local ones.
                    lp.leftMargin=(int) (r.left - (h - vWidth) * 0.5+0.5)-((FrameLayout.LayoutParams)getLayoutParams()).leftMargin;
                    lp.topMargin=(int) (r.top - (h - vHeight) * 0.5+0.5)-((FrameLayout.LayoutParams)getLayoutParams()).topMargin;
                    //限定文本组件在父布局内
                    if (lp.leftMargin<0){
                        lp.leftMargin = 0;
                    }else if (lp.leftMargin+h>pWidth){
                        lp.leftMargin = pWidth-h;
                    }
                    if (lp.topMargin<0){
                        lp.topMargin = 0;
                    }else if (lp.topMargin+h>pHeight){
                        lp.topMargin = pHeight-h;
                    }
                }else {
                    // tv's current padding is subtracted so the text content starts at r, and the
                    // clamping uses the measured width and height.
                    lp.leftMargin=(int) (r.left - tv.getPaddingLeft()+0.5)-((FrameLayout.LayoutParams)getLayoutParams()).leftMargin;
                    lp.topMargin=(int) (r.top - tv.getPaddingTop()+0.5)-((FrameLayout.LayoutParams)getLayoutParams()).topMargin;
                    //限定文本组件在父布局内
                    if (lp.leftMargin<0){
                        lp.leftMargin = 0;
                    }else if (lp.leftMargin+vWidth>pWidth){
                        lp.leftMargin = pWidth-vWidth;
                    }
                    if (lp.topMargin<0){
                        lp.topMargin = 0;
                    }else if (lp.topMargin+vHeight>pHeight){
                        lp.topMargin = pHeight-vHeight;
                    }
                }
                tv.setLayoutParams(lp);
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * This lets the parent intercept touches again before normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * If updateTvLayout has not run yet, dragging starts from zero margins.
     */
    public void drag(float dX,float dY){
        if (lp==null){
            lp=new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The float offsets are truncated toward zero.
        int x = lp.leftMargin+(int)dX;
        int y = lp.topMargin+(int)dY;
        // A negative position snaps to 0. A move past the right or bottom edge is ignored and the
        // margin stays as it was. For example, with a width of 300, a text width of 100 and a
        // margin of 190, a dX of 20 gives 310 > 300, so the margin stays 190.
        if (x<0){
            lp.leftMargin = 0;
        }else if (tv.getWidth() + x <= getWidth()) {
            lp.leftMargin = x;
        }
        if (y<0){
            lp.topMargin = 0;
        }else if (tv.getHeight() + y <= getHeight()) {
            lp.topMargin = y;
        }
        tv.setLayoutParams(lp);
    }
    /**
     * 设置文本
     */
    public void setText(CharSequence text){
        try {
            //判断是否需要调整位置
            if (text.length()>tv.getText().length()&&tv.getWidth()>0&&getWidth()>0){
                // The added width is estimated at the average per-character width using integer
                // division. For example, 4 characters at 80 px growing to 6 gives 2 × 80 / 4 = 40.
                // If leftMargin + 80 + 40 is past the width, the margin moves left by (int)(41.5)
                // = 41, down to no less than 0. An empty old text with a laid-out width makes the
                // division throw; that exception is caught and the text is still set.
                float w = (text.length()-tv.getText().length())*tv.getWidth()/tv.getText().length();
                if (((LayoutParams)tv.getLayoutParams()).leftMargin+tv.getWidth()+w>getWidth()){
                    int left = ((LayoutParams)tv.getLayoutParams()).leftMargin-(int)(w+1.5);
                    if (left<0)left=0;
                    ((LayoutParams)tv.getLayoutParams()).leftMargin=left;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        tv.setText(text);
    }

    /**
     * 设置文本字体大小
     * @param size 字体大小
     */
    public void setTextSize(float size){
        // The size is in pixels, not sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
    }

    /**
     * 获取文本
     * @return 文本
     */
    public CharSequence getText(){
        return tv.getText();
    }

    /**
     * 获取文本字体大小
     * @return 文本字体大小
     */
    public float getTextSize(){
        return tv.getTextSize();
    }

    @Override
    public void getLocationInWindow(int[] location) {
        tv.getLocationInWindow(location);
        location[0] += tv.getPaddingLeft();
        location[1] += tv.getPaddingTop();
    }

    public TextView getTv() {
        return tv;
    }

    public TextView getThTextView() {
        return thTextView;
    }

    public ImageView getDragImage() {
        return tDragImage;
    }

    /**
     * Returns null until the text view has a layout.
     */
    public Bitmap getBitmap(){
        float[] widthContent = new float[getText().length()];
        tv.getPaint().getTextWidths(getText().toString(), widthContent);
        int cw=0;
        // Because the compound assignment casts to int, each addition truncates, e.g. 10.6 + 10.6
        // gives 10 and then 20.
        for (int i=0;i<widthContent.length;i++){
            cw+=widthContent[i];
        }
        Layout layout = tv.getLayout();//得到TextView的布局
        if(null != layout) {
            // The width is capped at the layout width for wrapped text, and the full layout height
            // is used.
            Bitmap bmp = Bitmap.createBitmap(cw>layout.getWidth()?layout.getWidth():cw,layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            layout.draw(canvas);
            return bmp;
        }else {
            return null;
        }

    }

    /**
     * Adds the label only at state 0 and only if it is not attached yet, so repeated calls add it
     * once.
     */
    public void addTh(int state){
        if (thTextView!=null&&thTextView.getParent()==null&&(state==0)){
            addView(thTextView);
        }
    }

    /**
     * Captures the label through its drawing cache, and only while it is a child of this view.
     * Otherwise, or on any exception, it returns null.
     */
    public Bitmap getThBitmap(){
        try {
            if (thTextView!=null&&thTextView.getParent()==this) {
                thTextView.setDrawingCacheEnabled(true);
                thTextView.buildDrawingCache();
                Bitmap bitmap = Bitmap.createBitmap(thTextView.getDrawingCache());
                thTextView.destroyDrawingCache();
                thTextView.setDrawingCacheEnabled(false);
                return bitmap;
            }else {
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public MarkTextViewListener getMarkTextViewListener() {
        return markTextViewListener;
    }

    public void setMarkTextViewListener(MarkTextViewListener markTextViewListener) {
        this.markTextViewListener = markTextViewListener;
    }

    /**
     * edit comes from the edit icon, close from the close icon, and commit from the next label.
     */
    public interface MarkTextViewListener{
        void edit();
        void close();
        void commit();
    }

}
