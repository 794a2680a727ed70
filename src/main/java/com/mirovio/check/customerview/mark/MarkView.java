/*
 * Builds an exam-marking surface out of stacked child views and turns taps on the zoomable
 * photoView into marks kept in that view's draw list. The host CheckingActivity supplies the
 * current tool and score. A stamp is a scaled bitmap. A score becomes a composite bitmap of the
 * number, a close icon and, for numeric question tags, a label; stepNum then totals that question
 * and posts a NumEvent on EventBus. The fields th, thType and fullScore are read during taps and
 * totalling, so they must be set before marking. saveData writes the draw list as JSON in output
 * coordinates, and analysis parses that JSON back into draw-list entries.
 */
package com.mirovio.check.customerview.mark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.mirovio.check.R;
import com.mirovio.check.bean.TagsBean;
import com.mirovio.check.checking.CheckingActivity;
import com.mirovio.check.customerview.mark.photodraweeview.Attacher;
import com.mirovio.check.customerview.mark.photodraweeview.OnPhotoTapListener;
import com.mirovio.check.customerview.mark.photodraweeview.PhotoDraweeView;
import com.mirovio.check.customerview.mark.photodraweeview.PhotoViewPaint;
import com.mirovio.check.customerview.mark.photodraweeview.PhotoViewText;
import com.mirovio.check.customerview.mark.subscaleview.SubsamplingScaleImageView;
import com.mirovio.check.utils.ToastUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarkView extends FrameLayout {
    /**
     * Kept from init so getActivityContext can return the context the view was built with; the
     * other methods use getContext() instead.
     */
    private Context context;
    //完整大图
    public SubsamplingScaleImageView photoViewBig;
    //小图
    public PhotoDraweeView photoView;
    //画笔图
    public PhotoViewPaint paintPhotoView;
    //文字图
    public PhotoViewText textPhotoView;
    //当前题号
    public String th;
    //当前题号标识，0为数字
    public int thType;
    //标题满分
    public String fullScore;
    //标签
    private List<String> labels;
    //加载View
    public ImageView loadingImage;

    /**
     * Each of the three constructors ends in init, so the child views exist whichever one is used
     * to create the view.
     */
    public MarkView(Context context) {
        super(context);
        init(context);
    }

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Context getActivityContext() {
        return context;
    }

    /**
     * Creates five child views that all fill the frame and installs the tap handler. Only
     * photoView starts visible; the big image, paint, text and loading views start GONE.
     */
    private void init(Context context) {
        this.context = context;
        setBackgroundColor(Color.parseColor("#f2f2f2"));
        //初始化imageview相关参数
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        //完整imageview
        photoViewBig = new SubsamplingScaleImageView(context);
        photoViewBig.setBackgroundColor(Color.WHITE);
        photoViewBig.setLayoutParams(lp);
        photoViewBig.setVisibility(View.GONE);
        //小图photoview
        photoView = new PhotoDraweeView(context);
        photoView.setLayoutParams(lp);
        //画笔photoview
        paintPhotoView = new PhotoViewPaint(context);
        paintPhotoView.setLayoutParams(lp);
        paintPhotoView.setVisibility(View.GONE);
        //文字
        textPhotoView = new PhotoViewText(context);
        textPhotoView.setLayoutParams(lp);
        textPhotoView.setVisibility(View.GONE);
        //加载view
        loadingImage = new ImageView(context);
        loadingImage.setLayoutParams(lp);
        loadingImage.setBackgroundColor(Color.WHITE);
        loadingImage.setImageResource(R.drawable.loading);
        loadingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadingImage.setVisibility(View.GONE);

        // The addView order sets the drawing order in a FrameLayout, because later children draw
        // on top. loadingImage therefore covers everything, and photoViewBig sits lowest.
        addView(photoViewBig);
        addView(photoView);
        addView(paintPhotoView);
        addView(textPhotoView);
        addView(loadingImage);
        //点击photoview后的回调
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                try {
                    // A null tool, which is what a host other than CheckingActivity gives, falls
                    // through to the score branch. There getScore is also null, so the empty check
                    // returns without drawing.
                    MarkOperaView.Type paintType = getPaintType();
                    //分数数字信息
                    String score = getScore();
                    //若点击的为红叉、绿勾、半对，需重新调整点击位置信息
                    if (paintType == MarkOperaView.Type.RIGHT || paintType == MarkOperaView.Type.RIGHT_HALF || paintType == MarkOperaView.Type.WRONG || paintType == MarkOperaView.Type.ERASER) {
                        switch (paintType) {
                            case RIGHT:
                                // Stamp size follows the zoom relative to the initial zoom: width
                                // / initScale * scale, rounded. For example, a 60 px resource with
                                // initScale 0.5 stays 60 px at scale 0.5 and becomes 120 px at
                                // scale 1.0.
                                Bitmap bitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.mark_right);
                                int wRight = (int) (bitmapRight.getWidth() / photoView.getInitScale() * photoView.getScale() + 0.5);
                                int hRight = (int) (bitmapRight.getHeight() / photoView.getInitScale() * photoView.getScale() + 0.5);
                                bitmapRight = Bitmap.createScaledBitmap(bitmapRight, wRight, hRight, true);
                                // getRWRect places the scaled bitmap around the tap. The
                                // BitmapParam is stored under the stamp's type, and saveData later
                                // exports its centre.
                                photoView.updateDrawList(MarkOperaView.Type.RIGHT, new Attacher.BitmapParam(bitmapRight, photoView.getRWRect(bitmapRight, x, y)));
                                break;
                            case RIGHT_HALF:
                                Bitmap bitmapRightHalf = BitmapFactory.decodeResource(getResources(), R.drawable.mark_right_half);
                                int wRightHalf = (int) (bitmapRightHalf.getWidth() / photoView.getInitScale() * photoView.getScale() + 0.5);
                                int hRightHalf = (int) (bitmapRightHalf.getHeight() / photoView.getInitScale() * photoView.getScale() + 0.5);
                                bitmapRightHalf = Bitmap.createScaledBitmap(bitmapRightHalf, wRightHalf, hRightHalf, true);
                                photoView.updateDrawList(MarkOperaView.Type.RIGHT_HALF, new Attacher.BitmapParam(bitmapRightHalf, photoView.getRWRect(bitmapRightHalf, x, y)));
                                break;
                            case WRONG:
                                Bitmap bitmapWrong = BitmapFactory.decodeResource(getResources(), R.drawable.mark_wrong);
                                int wWrong = (int) (bitmapWrong.getWidth() / photoView.getInitScale() * photoView.getScale() + 0.5);
                                int hWrong = (int) (bitmapWrong.getHeight() / photoView.getInitScale() * photoView.getScale() + 0.5);
                                bitmapWrong = Bitmap.createScaledBitmap(bitmapWrong, wWrong, hWrong, true);
                                photoView.updateDrawList(MarkOperaView.Type.WRONG, new Attacher.BitmapParam(bitmapWrong, photoView.getRWRect(bitmapWrong, x, y)));
                                break;
                            case ERASER:
                                // The eraser adds no entry; it only hands the tap point to
                                // photoView.
                                photoView.eraser(x, y);
                                break;
                        }
                    } else {
                        // A score mark needs a selected score; when none is selected, the tap does
                        // nothing.
                        if (TextUtils.isEmpty(score)) {
                            return;
                        } else {
                            try {
                                // A non-negative score without a sign gains a '+', so every stored
                                // score starts with a sign that the removal loop below compares.
                                // For example, '3' becomes '+3' and '-2' stays as it is. A
                                // non-numeric value throws, is printed and stays unchanged.
                                if (!score.startsWith("+") && !score.startsWith("-") && Float.parseFloat(score) >= 0) {
                                    score = "+" + score;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        RectF rectF = null;
                        //图片缩放比例
                        float scale = photoView.getScale();
                        //相同题号下符号不同的分数需移除
                        try {
                            // Walks the draw list from newest to oldest and drops scores of this
                            // question whose sign differs from the new one, so a question holds
                            // either additions or deductions. For example, with '-1' and '+1'
                            // stored, a new '+2' removes '-1' and keeps '+1'. Entries are removed
                            // through the iterator so the walk can continue after each removal.
                            if (photoView.getDrawList() != null && photoView.getDrawList().size() > 0) {
                                ListIterator lt = photoView.getDrawList().listIterator();
                                // This loop only moves the iterator past the last element, so that
                                // the next loop can step backwards from the end.
                                while (lt.hasNext()) {
                                    lt.next();
                                }
                                while (lt.hasPrevious()) {
                                    Pair param = (Pair) lt.previous();
                                    if (param.first == MarkOperaView.Type.NUM && TextUtils.equals(th, ((Attacher.TextParam) param.second).th)) {
                                        if (!TextUtils.equals(score.substring(0, 1), ((Attacher.TextParam) param.second).text.subSequence(0, 1))) {
                                            lt.remove();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //其他题号和新增当前题号需要更新
                        photoView.updateOtherNum();
                        // Number text is 24 dp scaled like the stamps: density * 24 / initScale *
                        // scale. For example, density 2, initScale 0.5 and scale 0.5 give 48 px.
                        float textSize = getResources().getDisplayMetrics().density * 24.0f / photoView.getInitScale() * scale;
                        Bitmap numBitmap = getBitmap(score, textSize);
                        // Centres the number bitmap on the tap; edgeNum then shifts it so it stays
                        // inside the displayed image.
                        rectF = new RectF(x - numBitmap.getWidth() / 2, y - numBitmap.getHeight() / 2, x + numBitmap.getWidth() / 2, y + numBitmap.getHeight() / 2);
                        //矫正x,y位置及综合矩形位置等
                        edgeNum(rectF);
                        Bitmap bitmapClose = BitmapFactory.decodeResource(getResources(), R.drawable.icon_close);
                        // The close icon is scaled the same way as the stamps, but its size is
                        // truncated instead of rounded.
                        int wClose = (int) (bitmapClose.getWidth() / photoView.getInitScale() * scale);
                        int hClose = (int) (bitmapClose.getHeight() / photoView.getInitScale() * scale);
                        bitmapClose = Bitmap.createScaledBitmap(bitmapClose, wClose, hClose, true);
                        // The label text is 10 dp, scaled the same way. getThBitmap returns null
                        // unless thType is 0, and in that case no label, no offsets and no label
                        // rectangle are made.
                        float th_textSize = getResources().getDisplayMetrics().density * 10.0f / photoView.getInitScale() * scale;
                        Bitmap th_numBitmap = getThBitmap("下一题", th_textSize);
                        int offsetX = 0;
                        int offsetY = 0;
                        // The composite places the number on the left, lowered by half the close
                        // icon's height, with the icon at its top right and the label below the
                        // icon after a 12 dp scaled gap. offsetX widens the right column to fit
                        // the label, and offsetY lengthens the bitmap when that column is taller.
                        // For example, number 80x72, icon 40x40, label 60x30 and gap 24 give
                        // offsetX 20 and a column of 94 against 92, so offsetY is 2 and the
                        // composite is 140x94.
                        if (th_numBitmap != null) {
                            if (th_numBitmap.getWidth() > bitmapClose.getWidth()) {
                                offsetX = th_numBitmap.getWidth() - bitmapClose.getWidth();
                            }
                            int th_height = bitmapClose.getHeight() + Math.round(getResources().getDisplayMetrics().density * (12 * scale) / photoView.getInitScale()) + th_numBitmap.getHeight();
                            //若高度不足，自动扩充高度
                            if (th_height > numBitmap.getHeight() + bitmapClose.getHeight() * 0.5) {
                                offsetY = new BigDecimal(th_height - numBitmap.getHeight() - bitmapClose.getHeight() * 0.5).setScale(0, BigDecimal.ROUND_UP).intValue();
                            }
                        }
                        int fullWidth = numBitmap.getWidth() + bitmapClose.getWidth() + offsetX;
                        int fullHeight = (int) (numBitmap.getHeight() + bitmapClose.getHeight() * 0.5f + offsetY + 0.5);
                        Bitmap fullBitmap = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(fullBitmap);
                        //分数
                        canvas.drawBitmap(numBitmap, 0, bitmapClose.getHeight() * 0.5f, null);
                        //红叉
                        canvas.drawBitmap(bitmapClose, numBitmap.getWidth(), 0, null);
                        //下一题
                        if (th_numBitmap != null) {
                            canvas.drawBitmap(th_numBitmap, numBitmap.getWidth(), bitmapClose.getHeight() + Math.round(getResources().getDisplayMetrics().density * (12 * scale) / photoView.getInitScale()), null);
                        }
                        //所有矩形位置
                        RectF rectF_full = new RectF(rectF.left, rectF.top - bitmapClose.getHeight() * 0.5f, rectF.right + bitmapClose.getWidth() + offsetX, rectF.bottom + offsetY);
                        //红叉矩形位置
                        RectF rectF_close = new RectF(rectF.left + numBitmap.getWidth(), rectF.top - bitmapClose.getHeight() * 0.5f, rectF.left + numBitmap.getWidth() + bitmapClose.getWidth(), rectF.top + bitmapClose.getHeight() * 0.5f);
                        //下一题矩形位置
                        RectF rectF_th = null;
                        if (th_numBitmap != null) {
                            rectF_th = new RectF(rectF.left + numBitmap.getWidth(), rectF.top + bitmapClose.getHeight() * 0.5f + getResources().getDisplayMetrics().density * (12 * scale) / photoView.getInitScale(), rectF.left + numBitmap.getWidth() + th_numBitmap.getWidth(), rectF.top + bitmapClose.getHeight() * 0.5f + getResources().getDisplayMetrics().density * (12 * scale) / photoView.getInitScale() + th_numBitmap.getHeight());
                        }
                        // 映射矩阵
                        Matrix matrix = new Matrix();
                        // 获取原图->当前图的映射矩阵
                        photoView.getDrawMatrix().invert(matrix);
                        // 将rect映射到原图中以便存储
                        matrix.mapRect(rectF);
                        matrix.mapRect(rectF_full);
                        matrix.mapRect(rectF_close);
                        if (rectF_th != null) {
                            matrix.mapRect(rectF_th);
                        }
                        //文字大小缩放
                        float dim_textSize = getResources().getDisplayMetrics().density * 24.0f / photoView.getInitScale();
                        // dim_textSize leaves out the current scale, so the stored size does not
                        // depend on zoom. The TextParam receives both fullBitmap and numBitmap,
                        // which is why neither of them is recycled here.
                        Attacher.TextParam textParam = new Attacher.TextParam(fullBitmap, numBitmap, rectF, rectF_full, rectF_close, rectF_th, score, dim_textSize, th, thType);
                        photoView.updateDrawList(MarkOperaView.Type.NUM, textParam);
                        //回收资源文件
                        if (bitmapClose != null && !bitmapClose.isRecycled()) {
                            bitmapClose.recycle();
                        }
                        if (th_numBitmap != null && !th_numBitmap.isRecycled()) {
                            th_numBitmap.recycle();
                        }
                        // Totals the current question now that the number is added; if the total
                        // is out of range, stepNum withdraws the number again.
                        stepNum(MarkView.this.th, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //得到绘制数字的bitmap对象
    private Bitmap getBitmap(String num, float textSize) {
        // Renders the score text in red at textSize. The width is the sum of glyph widths,
        // truncated to int at each step (10.6 + 10.6 gives 20), and capped at the displayed image
        // width, so StaticLayout wraps longer text. The height is textSize * 1.5, rounded (72 px
        // for size 48), whatever the number of wrapped lines.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.RED);
        int scoreNumWidth = 0;
        float[] widths = new float[num.length()];
        textPaint.getTextWidths(num, widths);
        for(int i = 0; i<widths.length;i++){
            scoreNumWidth = (int) (scoreNumWidth + widths[i]);
        }
        //文字最大宽度不应超过可视区域宽度
        RectF displayRectF = photoView.getDisplayRect();
        if(scoreNumWidth>displayRectF.width()){
            scoreNumWidth = (int)(displayRectF.width()+0.5);
        }
        StaticLayout myStaticLayout = new StaticLayout(num, textPaint, scoreNumWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        Bitmap numBitmap = Bitmap.createBitmap(scoreNumWidth, (int)(textSize*1.5f+0.5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(numBitmap);
        myStaticLayout.draw(canvas);
        return numBitmap;
    }

    //得到绘制当前题号的bitmap对象
    private Bitmap getThBitmap(String th, float textSize) {
        //当当前题号为数字标识时，参与相关新增
        if(this.thType==0){
            // Draws th in blue with padding. The width is the glyph widths plus a 16 dp scaled
            // margin, capped at the displayed width, and the height is textSize plus 6 dp scaled.
            // The text starts 7 dp scaled from the left. Its baseline is the bitmap's middle plus
            // half of the absolute value of ascent + descent, which centres the glyphs vertically.
            RectF displayRectF = photoView.getDisplayRect();
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.parseColor("#52a7ff"));
            int scoreNumWidth = 0;
            float[] widths = new float[th.length()];
            textPaint.getTextWidths(th, widths);
            for(int i = 0; i<widths.length;i++){
                scoreNumWidth = (int) (scoreNumWidth + widths[i]);
            }
            scoreNumWidth = scoreNumWidth + (int) (getResources().getDisplayMetrics().density * 16.0f / photoView.getInitScale() * photoView.getScale() + 0.5);
            //文字最大宽度不应超过可视区域宽度
            if(scoreNumWidth>displayRectF.width()){
                scoreNumWidth = (int)(displayRectF.width()+0.5);
            }
            Bitmap numBitmap = Bitmap.createBitmap(scoreNumWidth, (int) (textSize + getResources().getDisplayMetrics().density * 6.0f / photoView.getInitScale() * photoView.getScale() + 0.5), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(numBitmap);
            canvas.drawText(th, (int) (getResources().getDisplayMetrics().density * 7.0f / photoView.getInitScale() * photoView.getScale() + 0.5), numBitmap.getHeight() / 2 + Math.abs(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            return numBitmap;
        }else{
            return null;
        }
    }

    //新增数字时，矫正位置使其显示完全
    private void edgeNum(RectF rectF) {
        // Clamps a square of side 1.2 * max(width, height) around the rectangle's centre, then
        // re-centres the rectangle inside the clamped square, so the number keeps a margin of 0.1
        // * max on each side. For example, take an 80x72 rectangle centred at x = 10 with the
        // display starting at 0. The 96-wide square runs from -38 to 58 and moves to 0..96, so the
        // rectangle becomes 8..88.
        float[] center = new float[2];
        center[0] = rectF.left + rectF.width() * 0.5f;
        center[1] = rectF.top + rectF.height() * 0.5f;
        RectF centerRectF = new RectF();
        centerRectF.left = center[0] - Math.max(rectF.width(), rectF.height()) * 1.2f * 0.5f;
        centerRectF.right = center[0] + Math.max(rectF.width(), rectF.height()) * 1.2f * 0.5f;
        centerRectF.top = center[1] - Math.max(rectF.width(), rectF.height()) * 1.2f * 0.5f;
        centerRectF.bottom = center[1] + Math.max(rectF.width(), rectF.height()) * 1.2f * 0.5f;
        edge(centerRectF);
        center[0] = centerRectF.left + centerRectF.width() * 0.5f;
        center[1] = centerRectF.top + centerRectF.height() * 0.5f;
        float width = rectF.width();
        float height = rectF.height();
        rectF.left = center[0] - width * 0.5f;
        rectF.right = center[0] + width * 0.5f;
        rectF.top = center[1] - height * 0.5f;
        rectF.bottom = center[1] + height * 0.5f;
    }

    //矫正矩形区域，防止溢出显示区域
    private void edge(RectF rectF) {
        // Shifts the rectangle, keeping its size, until it lies inside photoView's display rect.
        // Nothing changes when that rect is null or already contains the rectangle. Right is
        // checked after left and bottom after top, so a rectangle wider or taller than the display
        // ends up flush with the right or bottom edge.
        RectF rectF_Out = photoView.getDisplayRect();
        if (rectF_Out != null) {
            RectF rectF_Display = new RectF(rectF_Out);
            if (!rectF_Display.contains(rectF)) {
                if (rectF.left < rectF_Display.left) {
                    rectF.right = rectF_Display.left + rectF.width();
                    rectF.left = rectF_Display.left;
                }
                if (rectF.right > rectF_Display.right) {
                    rectF.left = rectF_Display.right - rectF.width();
                    rectF.right = rectF_Display.right;
                }
                if (rectF.top < rectF_Display.top) {
                    rectF.bottom = rectF_Display.top + rectF.height();
                    rectF.top = rectF_Display.top;
                }
                if (rectF.bottom > rectF_Display.bottom) {
                    rectF.top = rectF_Display.bottom - rectF.height();
                    rectF.bottom = rectF_Display.bottom;
                }
            }
        }
    }

    //设置全局图片信息
    public void setPhotoUri(Uri uri, final Context context, String marks, int w, int h, final float initScale) {
        // Stops the text overlay and gives photoView an empty draw list before loading, so marks
        // from the previous image are not carried over.
        textPhotoView.stop();
        photoView.setDrawList(new ArrayList<Pair<MarkOperaView.Type, Object>>());
        photoView.setPhotoUri(uri, context, marks, w, h, initScale);
    }

    //得到图片控件
    public PhotoDraweeView getPhotoView() {
        return photoView;
    }

    //得到大图控件
    public SubsamplingScaleImageView getPhotoViewBig() {
        return photoViewBig;
    }

    //得到画笔图控件
    public PhotoViewPaint getPaintPhotoView() {
        return paintPhotoView;
    }

    //得到文字图控件
    public PhotoViewText getTextPhotoView() {
        return textPhotoView;
    }

    //设置当前题号
    public void setTh(String th) {
        this.th = th;
        // th is stored before photoView.updateOtherNum is called. Taps, stepNum and label drawing
        // all read this value.
        photoView.updateOtherNum();
    }

    //设置当前题号标识
    public void setThType(int thType) {
        this.thType = thType;
    }
    //设置标题满分
    public void setFullScore(String fullScore) {
        this.fullScore = fullScore;
    }

    /**
     * 得到MarkView的标注状态
     */
    public MarkOperaView.Type getPaintType() {
        // The tool comes from the host activity. Any other host gives null, and onPhotoTap then
        // ignores the tap.
        if (getContext() instanceof CheckingActivity) {
            return ((CheckingActivity) getContext()).getPaintType();
        }
        return null;
    }


    /**
     * 得到标题分数
     */
    public String getScore() {
        // Returns the host activity's selected score text, or null outside a CheckingActivity.
        if (getContext() instanceof CheckingActivity) {
            return ((CheckingActivity) getContext()).getScore();
        }
        return null;
    }

    /**
     * 切换题号的响应
     */
    public void changeTh(String th) {
        // Forwards to the host activity; outside a CheckingActivity it does nothing.
        if (getContext() instanceof CheckingActivity) {
            ((CheckingActivity) getContext()).changeTh(th);
        }
    }

    //汇总题号下的分数，越界时撤回，否则通知更新
    public void stepNum(String th, boolean isChangeTh) {
        // Totals every score of question th. It counts the text overlay's value when the overlay
        // is visible, holds a non-empty NUM and has the same th, plus each NUM entry in the draw
        // list with that th. An empty th means the current question. Any exception is printed and
        // no event is posted; this includes a fullScore that is not a numeric string.
        try {
            if (TextUtils.isEmpty(th)) {
                th = MarkView.this.th;
            }
            boolean hasNum = false;
            boolean hasDeduction = false;
            BigDecimal score = new BigDecimal(0);
            if (textPhotoView.getVisibility() == View.VISIBLE && textPhotoView.type == MarkOperaView.Type.NUM && !TextUtils.isEmpty(textPhotoView.text) && TextUtils.equals(th, textPhotoView.th)) {
                hasNum = true;
                if (textPhotoView.text.toString().startsWith("-")) {
                    hasDeduction = true;
                }
                score = score.add(new BigDecimal(textPhotoView.text.toString()));
            }
            // The backwards walk matches the other loops; the order does not change the sum.
            ListIterator lt = photoView.getDrawList() != null ? photoView.getDrawList().listIterator() : null;
            if (lt != null) {
                while (lt.hasNext()) {
                    lt.next();
                }

                while (lt.hasPrevious()) {
                    Pair param = (Pair) lt.previous();
                    if (param.first == MarkOperaView.Type.NUM && TextUtils.equals(th, ((Attacher.TextParam) param.second).th)) {
                        hasNum = true;
                        if (((Attacher.TextParam) param.second).text.toString().startsWith("-")) {
                            hasDeduction = true;
                        }
                        score = score.add(new BigDecimal(((Attacher.TextParam) param.second).text.toString()));
                    }
                }
            }

            // On a question change, photoView is redrawn before the total is reported.
            if (isChangeTh) {
                photoView.invalidate();
            }
            //没有分数不需计算
            if (!hasNum) {
                // With no scores, an empty total is posted with the change flag false, whatever
                // isChangeTh is.
                EventBus.getDefault().post(new NumEvent(th, "", false, 2));
                return;
            }
            // Deductions count down from full marks: full marks of 10 with '-2' and '-1' give a
            // total of 7. Without any deduction the additions are summed, so '+3' and '+4' also
            // give 7. A mix is added to full marks as well: '+3' and '-1' with full marks of 10
            // give 12.
            if (hasDeduction) {
                score = new BigDecimal("" + fullScore).add(score);
            }

            // Above full marks or below zero, the question's newest score is withdrawn through
            // errorNum, which calls back into stepNum until the total is in range or no score of
            // the question remains.
            if (score.floatValue() > new BigDecimal("" + fullScore).floatValue()) {
                // Full marks are shown as an integer when whole; otherwise they are rounded
                // half-up to one decimal, for example 10 or 7.5.
                if(new BigDecimal("" + fullScore).intValue() == new BigDecimal("" + fullScore).floatValue()){
                    ToastUtil.toast(getContext(), "当前已达满分" + new BigDecimal("" + fullScore).intValue() + "上限!");
                }else{
                    ToastUtil.toast(getContext(), "当前已达满分" + new BigDecimal("" + fullScore).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "上限!");
                }
                errorNum(th, isChangeTh);
                return;
            }
            if (score.floatValue() < 0) {
                ToastUtil.toast(getContext(), "当前已达0分下限!");
                errorNum(th, isChangeTh);
                return;
            }
            // A whole total is sent as an integer, such as '7'. Any other total is rounded half-up
            // to one decimal, so 7.25 is sent as '7.3'.
            if (score.floatValue() == score.intValue()) {
                EventBus.getDefault().post(new NumEvent(th, String.valueOf(score.intValue()), isChangeTh, 2));
            } else {
                EventBus.getDefault().post(new NumEvent(th, score.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString(), isChangeTh, 2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //分数越界时撤回该题号最近一次的分数
    private void errorNum(String th, boolean isChangeTh) {
        // When the text overlay holds a visible, non-empty NUM, the withdrawal works on the
        // overlay: its text minus its score. A zero result stops the overlay. Otherwise the text
        // becomes the difference, with a '+' before non-negative values; for example, '+5' with
        // score '2' becomes '+3'.
        if (textPhotoView.getVisibility() == View.VISIBLE && textPhotoView.type == MarkOperaView.Type.NUM && !TextUtils.isEmpty(textPhotoView.text)) {
            if (new BigDecimal(textPhotoView.text.toString()).subtract(new BigDecimal(textPhotoView.score)).floatValue() == 0) {
                textPhotoView.stop();
            } else {
                BigDecimal numScore = new BigDecimal(textPhotoView.text.toString()).subtract(new BigDecimal(textPhotoView.score));
                String num;
                // A whole difference is written as an integer; any other difference is rounded
                // half-up to one decimal.
                if (numScore.intValue() == numScore.floatValue()) {
                    num = String.valueOf(numScore.intValue());
                } else {
                    num = numScore.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
                }

                try {
                    if (!num.startsWith("+") && !num.startsWith("-") && Float.parseFloat(num) >= 0) {
                        num = "+" + num;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                textPhotoView.setText(num);
            }

            // Re-totals the question, so the withdrawal repeats while the total is still out of
            // range.
            stepNum(th, isChangeTh);
        } else if (photoView.getDrawList() != null && photoView.getDrawList().size() > 0) {
            ListIterator lt = photoView.getDrawList().listIterator();
            while (lt.hasNext()) {
                lt.next();
            }
            while (lt.hasPrevious()) {
                Pair param = (Pair) lt.previous();
                if (param.first == MarkOperaView.Type.NUM && TextUtils.equals(th, ((Attacher.TextParam) param.second).th)) {
                    lt.remove();
                    stepNum(th, isChangeTh);
                    return;
                }
            }
        }
    }

    /**
     * Removes score marks: an empty th clears every question, otherwise only th is cleared. The
     * overlay is stopped only when it is visible, shows a NUM and matches th (or th is empty).
     * photoView is redrawn only when the list had entries.
     */
    public void clearNum(String th) {
        try {
            if (textPhotoView != null && textPhotoView.getVisibility() == View.VISIBLE && textPhotoView.type == MarkOperaView.Type.NUM) {
                if (TextUtils.isEmpty(th) || TextUtils.equals(th, textPhotoView.th)) {
                    textPhotoView.stop();
                }
            }
            if (photoView.getDrawList() != null && photoView.getDrawList().size() > 0) {
                ListIterator lt = photoView.getDrawList().listIterator();
                while (lt.hasNext()) {
                    lt.next();
                }
                while (lt.hasPrevious()) {
                    Pair param = (Pair) lt.previous();
                    if (param.first == MarkOperaView.Type.NUM) {
                        if (TextUtils.isEmpty(th) || TextUtils.equals(th, ((Attacher.TextParam) param.second).th)) {
                            lt.remove();
                        }
                    }
                }
                photoView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 标注类型切换回调
     */
    public void change(MarkOperaView.Type type) {
        // A non-null tool first calls textPhotoView.sure(null); in every case the host activity is
        // asked to update its list scrolling.
        try {
            if (type != null) {
                textPhotoView.sure(null);
            }

            if (getContext() instanceof CheckingActivity) {
                ((CheckingActivity) getContext()).updateRecycleScorllEnable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示添加文字窗口
     */
    public void text(CharSequence text, float textSize, final float textScale, final String th, final RectF rectF) {
        // Opens MarkTextDialog over the image area in window coordinates. Any exception, such as a
        // host that is not a FragmentActivity, is printed and no dialog appears.
        try {
            int mImageViewLoc[] = new int[2];
            photoView.getLocationInWindow(mImageViewLoc);
            RectF displayRectF = new RectF(photoView.getDisplayRect());
            // Each edge of the display rect is clamped to photoView's bounds and shifted by the
            // view's window position. For example, with the view at (0, 200), 1080 wide, and the
            // image spanning -50..1200, the left edge becomes 0 and the right edge 1080.
            displayRectF.left = displayRectF.left < 0 ? mImageViewLoc[0] : (int) displayRectF.left + mImageViewLoc[0];
            displayRectF.right = displayRectF.right > photoView.getWidth() ? photoView.getWidth() + mImageViewLoc[0] : (int) displayRectF.right + mImageViewLoc[0];
            displayRectF.top = displayRectF.top < 0 ? mImageViewLoc[1] : (int) displayRectF.top + mImageViewLoc[1];
            displayRectF.bottom = displayRectF.bottom > photoView.getHeight() ? photoView.getHeight() + mImageViewLoc[1] : (int) displayRectF.bottom + mImageViewLoc[1];
            MarkTextDialog markTextDialog = new MarkTextDialog();
            markTextDialog.setDisplayRect(displayRectF);
            markTextDialog.setText(text);
            markTextDialog.setTextSize(textSize);
            markTextDialog.setTextScale(textScale);
            markTextDialog.setTextListener(new MarkTextDialog.TextListener() {
                @Override
                public void complete(CharSequence text, float textSize, float textScale, int textWidth, int textHeight) {
                    // On completion, rectF is resized to the measured text size around its old
                    // centre, so it grows or shrinks evenly. The changed rectF and the current
                    // score go to photoView.startTextAction.
                    float[] center = new float[2];
                    center[0] = rectF.left + rectF.width() * 0.5f;
                    center[1] = rectF.top + rectF.height() * 0.5f;
                    rectF.left = center[0] - textWidth * 0.5f;
                    rectF.right = center[0] + textWidth * 0.5f;
                    rectF.top = center[1] - textHeight * 0.5f;
                    rectF.bottom = center[1] + textHeight * 0.5f;
                    photoView.startTextAction(MarkOperaView.Type.TEXT, getScore(), text, textSize, textScale, th, thType, rectF);
                }
            });
            markTextDialog.show(((FragmentActivity) getContext()).getFragmentManager(), "markTextDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击标签
     */
    public void label(RectF rectF) {
        try {
            // Calls sure(null) first. When no labels have been set through setTagsList, it shows a
            // toast, posts an OperaResetEvent and returns.
            textPhotoView.sure(null);
            if (labels == null || labels.size() <= 0) {
                ToastUtil.toast(getContext(), "暂无可选标签");
                EventBus.getDefault().post(new MarkOperaView.OperaResetEvent());
                return;
            }
            int mImageViewLoc[] = new int[2];
            photoView.getLocationInWindow(mImageViewLoc);
            RectF displayRectF = photoView.getDisplayRect();
            // Uses the same clamping to photoView's bounds and window offset as text does.
            displayRectF.left = displayRectF.left < 0 ? mImageViewLoc[0] : (int) displayRectF.left + mImageViewLoc[0];
            displayRectF.right = displayRectF.right > photoView.getWidth() ? photoView.getWidth() + mImageViewLoc[0] : (int) displayRectF.right + mImageViewLoc[0];
            displayRectF.top = displayRectF.top < 0 ? mImageViewLoc[1] : (int) displayRectF.top + mImageViewLoc[1];
            displayRectF.bottom = displayRectF.bottom > photoView.getHeight() ? photoView.getHeight() + mImageViewLoc[1] : (int) displayRectF.bottom + mImageViewLoc[1];
            MarkLabelDialog markLabelDialog = new MarkLabelDialog();
            markLabelDialog.setDisplayRect(displayRectF, rectF);
            markLabelDialog.setLabel(labels);
            markLabelDialog.setLabelListener(new MarkLabelDialog.LabelListener() {
                @Override
                public void select(String tags) {
                    // A chosen tag is posted as a TagsBean, followed by a PaintEvent for the LABEL
                    // tool.
                    EventBus.getDefault().post(new TagsBean(tags));
                    EventBus.getDefault().post(new PaintEvent(MarkOperaView.Type.LABEL));
                }
            });
            markLabelDialog.show(((FragmentActivity) getContext()).getFragmentManager(), "markLabelDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is stored as given, and label reads it on every call.
     */
    public void setTagsList(List<String> tagsList) {
        this.labels = tagsList;
    }

    /**
     * Undo is delegated to photoView, which also receives the text overlay; any failure is
     * printed.
     */
    public void recall() {
        try {
            photoView.recall(textPhotoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            photoView.clear(textPhotoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解析数据到mark上
    public List<Pair<MarkOperaView.Type, Object>> analysis(String outPutString) {
        // Parses JSON written by saveData back into a draw list, installs it on photoView and
        // returns it. Coordinates return to draw-list space through the inverse of
        // getOutPutMatrix, so the output matrix in place must match the one used when saving.
        // Empty input returns null. Any parse error, including a missing point array, is printed
        // and returns null without touching the draw list.
        try {
            if (TextUtils.isEmpty(outPutString)) {
                return null;
            }
            Matrix matrix = new Matrix();
            photoView.getOutPutMatrix().invert(matrix);
            Data data = new Data();
            List<Pair<MarkOperaView.Type, Object>> pointList = new ArrayList<>();
            JSONObject allJson = new JSONObject(outPutString);
            data.width = allJson.optInt("width");
            data.height = allJson.optInt("height");
            JSONArray pointArr = allJson.optJSONArray("point");
            // Unknown types are skipped. A missing field reads as 0 or as an empty string through
            // the opt getters.
            for (int i = 0; i < pointArr.length(); i++) {
                JSONObject pointJson = pointArr.optJSONObject(i);
                int type = pointJson.optInt("type");
                int x = pointJson.optInt("x");
                int y = pointJson.optInt("y");
                int width = pointJson.optInt("width");
                int height = pointJson.optInt("height");
                String th = pointJson.optString("th");
                // mapXY is the mark's centre and rectF its saved box, both taken into draw-list
                // space. rectF_old keeps the box in output units for the text scale below.
                float[] mapXY = new float[2];
                mapXY[0] = x;
                mapXY[1] = y;
                matrix.mapPoints(mapXY);
                RectF rectF = new RectF(x - width * 0.5f, y - height * 0.5f, x + width * 0.5f, y + height * 0.5f);
                RectF rectF_old = new RectF(rectF);
                //映射成实际的大小
                matrix.mapRect(rectF);
                switch (type) {
                    // Stamps are rebuilt at the current zoom. The centre is moved to view space
                    // and the bitmap is scaled as on a tap. The box is then clamped to the display
                    // with edge and mapped back with the inverse draw matrix. Saved width and
                    // height are not used for stamps.
                    case 1:
                        photoView.getDrawMatrix().mapPoints(mapXY);
                        Bitmap bitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.mark_right);
                        int wRight = (int) (bitmapRight.getWidth() / photoView.getInitScale() * photoView.getScale() + 0.5);
                        int hRight = (int) (bitmapRight.getHeight() / photoView.getInitScale() * photoView.getScale() + 0.5);
                        bitmapRight = Bitmap.createScaledBitmap(bitmapRight, wRight, hRight, true);
                        RectF rectFRight = new RectF(mapXY[0] - bitmapRight.getWidth() * 0.5f, mapXY[1] - bitmapRight.getHeight() * 0.5f, mapXY[0] + bitmapRight.getWidth() * 0.5f, mapXY[1] + bitmapRight.getHeight() * 0.5f);
                        edge(rectFRight);
                        // 映射矩阵
                        Matrix rightMatrix = new Matrix();
                        // 获取原图->当前图的映射矩阵
                        photoView.getDrawMatrix().invert(rightMatrix);
                        rightMatrix.mapRect(rectFRight);
                        pointList.add(new Pair(MarkOperaView.Type.RIGHT, new Attacher.BitmapParam(bitmapRight, rectFRight)));
                        continue;
                    case 2:
                        photoView.getDrawMatrix().mapPoints(mapXY);
                        Bitmap bitmapWrong = BitmapFactory.decodeResource(getResources(), R.drawable.mark_wrong);
                        int wWrong = (int) (bitmapWrong.getWidth() / photoView.getInitScale() * photoView.getScale() + 0.5);
                        int hWrong = (int) (bitmapWrong.getHeight() / photoView.getInitScale() * photoView.getScale() + 0.5);
                        bitmapWrong = Bitmap.createScaledBitmap(bitmapWrong, wWrong, hWrong, true);
                        RectF rectFWrong = new RectF(mapXY[0] - bitmapWrong.getWidth() * 0.5f, mapXY[1] - bitmapWrong.getHeight() * 0.5f, mapXY[0] + bitmapWrong.getWidth() * 0.5f, mapXY[1] + bitmapWrong.getHeight() * 0.5f);
                        edge(rectFWrong);
                        // 映射矩阵
                        Matrix wrongMatrix = new Matrix();
                        // 获取原图->当前图的映射矩阵
                        photoView.getDrawMatrix().invert(wrongMatrix);
                        wrongMatrix.mapRect(rectFWrong);
                        pointList.add(new Pair(MarkOperaView.Type.WRONG, new Attacher.BitmapParam(bitmapWrong, rectFWrong)));
                        continue;
                    case 3:
                        photoView.getDrawMatrix().mapPoints(mapXY);
                        Bitmap bitmapRightHalf = BitmapFactory.decodeResource(getResources(), R.drawable.mark_right_half);
                        int wRightHalf = (int) (bitmapRightHalf.getWidth() / photoView.getInitScale() * photoView.getScale() + 0.5);
                        int hRightHalf = (int) (bitmapRightHalf.getHeight() / photoView.getInitScale() * photoView.getScale() + 0.5);
                        bitmapRightHalf = Bitmap.createScaledBitmap(bitmapRightHalf, wRightHalf, hRightHalf, true);
                        RectF rectFRightHalf = new RectF(mapXY[0] - bitmapRightHalf.getWidth() * 0.5f, mapXY[1] - bitmapRightHalf.getHeight() * 0.5f, mapXY[0] + bitmapRightHalf.getWidth() * 0.5f, mapXY[1] + bitmapRightHalf.getHeight() * 0.5f);
                        edge(rectFRightHalf);
                        // 映射矩阵
                        Matrix rightHalfMatrix = new Matrix();
                        // 获取原图->当前图的映射矩阵
                        photoView.getDrawMatrix().invert(rightHalfMatrix);
                        rightHalfMatrix.mapRect(rectFRightHalf);
                        pointList.add(new Pair(MarkOperaView.Type.RIGHT_HALF, new Attacher.BitmapParam(bitmapRightHalf, rectFRightHalf)));
                        continue;
                    case 4:
                        String[] pointS = null;
                        String value = pointJson.optString("value");
                        if (!TextUtils.isEmpty(value)) {
                            Path path = new Path();
                            List<float[]> pointFs = new ArrayList<>();
                            List<Integer> indexList = new ArrayList<>();
                            // Parses a path string such as 'M10 20L15 30'. Every ASCII letter
                            // starts a command, and the text up to the next letter holds the
                            // point. Only M and L add points. A segment that does not split into
                            // exactly two parts is skipped, and a non-numeric part throws, which
                            // aborts the whole parse.
                            for (int k = 0; k < value.length(); k++) {
                                char ch = value.charAt(k);
                                if (ch >= 'A' && ch <= 'Z') {
                                    indexList.add(k);
                                } else if (ch >= 'a' && ch <= 'z') {
                                    indexList.add(k);
                                }
                            }
                            for (int k = 0; k < indexList.size(); k++) {
                                int index = indexList.get(k);
                                int nextIndex = k < indexList.size() - 1 ? indexList.get(k + 1) : value.length();
                                String point;
                                if (k < indexList.size() - 1) {
                                    point = value.substring(index + 1, nextIndex);
                                } else {
                                    point = value.substring(index + 1);
                                }

                                pointS = point.split(" ");
                                float[] posF = null;
                                if (pointS.length == 2) {
                                    posF = new float[2];
                                    posF[0] = Float.parseFloat(pointS[0]);
                                    posF[1] = Float.parseFloat(pointS[1]);
                                    // Points are mapped into draw-list space and kept in pointFs,
                                    // which saveData later writes out again.
                                    matrix.mapPoints(posF);
                                }

                                switch (value.charAt(index)) {
                                    case 'M':
                                        if (posF != null) {
                                            path.moveTo(posF[0], posF[1]);
                                            pointFs.add(posF);
                                        }
                                        break;
                                    case 'L':
                                        if (posF != null) {
                                            path.lineTo(posF[0], posF[1]);
                                            pointFs.add(posF);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // mapRectF keeps the bounds in draw-list space. The path is then moved
                            // to view space and shifted so its bounds start one stroke width in,
                            // which pads the bitmap by a stroke width on every side. For example,
                            // bounds of 100x40 with stroke 4 make a 108x48 bitmap.
                            RectF mapRectF = new RectF();
                            path.computeBounds(mapRectF, true);
                            path.transform(photoView.getDrawMatrix());
                            RectF bounds = new RectF();
                            path.computeBounds(bounds, true);
                            Matrix tranMatrix = new Matrix();
                            tranMatrix.setTranslate(-bounds.left + paintPhotoView.getStrokeWidth(), -bounds.top + paintPhotoView.getStrokeWidth());
                            path.transform(tranMatrix);
                            Bitmap mPaintBitmap = Bitmap.createBitmap((int) (bounds.width() + paintPhotoView.getStrokeWidth() * 2 + 0.5), (int) (bounds.height() + paintPhotoView.getStrokeWidth() * 2 + 0.5), Bitmap.Config.ARGB_4444);
                            Canvas mBitmapCanvas = new Canvas(mPaintBitmap);
                            mBitmapCanvas.drawPath(path, paintPhotoView.getLinePaint());
                            Attacher.PaintParam paintParam = new Attacher.PaintParam(pointFs, mPaintBitmap, mapRectF, paintPhotoView.getStrokeWidth());
                            pointList.add(new Pair(MarkOperaView.Type.PAINT, paintParam));
                            continue;
                        }
                        // A type-4 entry with an empty value adds nothing.
                        continue;
                    case 5:
                    case 6:
                        String str = pointJson.optString("value");
                        float textSize;
                        // Text and score sizes scale the saved textSize by how much the box grew
                        // when mapped, and by the current zoom. A box with zero width or height
                        // instead gets 24 dp scaled text and a box of str.length() * textSize by
                        // textSize around the saved centre.
                        if (rectF.width() != 0 && rectF.height() != 0) {
                            String textSizeStr = pointJson.optString("textSize");
                            float scale = rectF.width() / rectF_old.width() * photoView.getScale();
                            textSize = new BigDecimal(textSizeStr).multiply(new BigDecimal(scale)).setScale(2, BigDecimal.ROUND_DOWN).floatValue();
                        } else {
                            float scaleText = getResources().getDisplayMetrics().density * 24.0f / photoView.getInitScale();
                            textSize = photoView.getScale() * scaleText;
                            rectF = new RectF(x - str.length() * textSize * 0.5f, y - textSize * 0.5f, x + str.length() * textSize * 0.5f, y + textSize * 0.5f);
                            matrix.mapRect(rectF);
                        }
                        if (type == 6) {
                            try {
                                // Loaded scores get the same '+' prefix as on a tap, so the sign
                                // comparison in the tap handler applies to them too.
                                if (!str.startsWith("+") && !str.startsWith("-") && Float.parseFloat(str) >= 0) {
                                    str = "+" + str;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        textPaint.setTextSize(textSize);
                        textPaint.setColor(Color.RED);
                        float[] widths = new float[str.length()];
                        textPaint.getTextWidths(str, widths);
                        // The bitmap is at least as large as the text (glyph widths by 1.5 *
                        // textSize) and at least as large as the mapped box. rectF is then resized
                        // to the bitmap size divided by the zoom; for example, a 200 px wide
                        // bitmap at scale 2 gives a box 100 wide.
                        int hStr = (int) (1.5f * textSize + 0.5);
                        int wStr = 0;
                        for(int q = 0; q<widths.length;q++){
                            wStr = (int) (wStr + widths[q]);
                        }
                        if(wStr<(int) (rectF.width()+0.5)){
                            wStr = (int) (rectF.width()+0.5);
                        }
                        if(hStr<(int) (rectF.height()+0.5)){
                            hStr = (int) (rectF.height()+0.5);
                        }
                        rectF.right = rectF.left + (int) (wStr / photoView.getScale() + 0.5);
                        rectF.bottom = rectF.top + (int) (hStr / photoView.getScale() + 0.5);
                        StaticLayout staticLayout = new StaticLayout(str, textPaint, wStr, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                        Bitmap strBitmap = Bitmap.createBitmap(wStr, hStr, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(strBitmap);
                        staticLayout.draw(canvas);
                        // thType comes from the host for this th and falls back to 0 when the host
                        // is not a CheckingActivity.
                        int thType = 0;
                        try {
                            thType = ((CheckingActivity) getContext()).getThType(th);
                        } catch (Exception e) {
                            e.printStackTrace();
                            thType = 0;
                        }
                        if (type == 6) {
                            // Loaded scores and texts carry strBitmap twice and have no close or
                            // label rectangles. Their stored text size is divided by the zoom,
                            // like dim_textSize on a tap.
                            pointList.add(new Pair(MarkOperaView.Type.NUM, new Attacher.TextParam(strBitmap, strBitmap, rectF, null, null, null, str, textSize / photoView.getScale(), th, thType)));
                        } else {
                            pointList.add(new Pair(MarkOperaView.Type.TEXT, new Attacher.TextParam(strBitmap, strBitmap, rectF, null, null, null, str, textSize / photoView.getScale(), th, thType)));
                        }
                        continue;
                    default:
                        continue;
                }
            }
            photoView.setDrawList(pointList);
            return pointList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * OutPutData {
     *     type 标类型（1对号，2X，3半对，4画笔，5文字，6分数）
     *     x    标注所在矩形中心x点，为影像矩阵的位置
     *     y    标注所在矩形中心y点
     *     width 标注 的宽度
     *     height 标注的高度
     *     value type为4时为moveTo,lineTo合并字符串，值如M571 250L576 260L589 274....
     * }
     *
     * */
    //从mark获取数据
    public String saveData() {
        // Calls sure(null) on the text overlay before reading photoView's draw list. Each entry is
        // then mapped through getOutPutMatrix into output coordinates, the inverse of what
        // analysis applies. An exception stops the export at that entry but keeps the points
        // gathered so far. Null is returned when there are no points; otherwise the result is Gson
        // JSON.
        textPhotoView.sure(null);
        Data data = new Data();
        // The original image size is saved alongside the points.
        data.width = photoView.getmOriginalWidth();
        data.height = photoView.getmOriginalHeight();
        data.point = new ArrayList<OutPutData>();
        try {
            Matrix matrix = photoView.getOutPutMatrix();
            List<Pair<MarkOperaView.Type, Object>> drawList = photoView.getDrawList();
            if (drawList != null && drawList.size() > 0) {
                for (Pair<MarkOperaView.Type, Object> param : drawList) {
                    OutPutData outPutData = new OutPutData();
                    switch (param.first) {
                        case RIGHT:
                            // Stamps save only their rounded centre. width, height and the other
                            // boxed fields stay null, and Gson leaves null fields out of its
                            // output by default.
                            float[] pointFs = new float[2];
                            pointFs[0] = ((Attacher.BitmapParam) param.second).rectF.left + ((Attacher.BitmapParam) param.second).rectF.width() * 0.5f;
                            pointFs[1] = ((Attacher.BitmapParam) param.second).rectF.top + ((Attacher.BitmapParam) param.second).rectF.height() * 0.5f;
                            matrix.mapPoints(pointFs);
                            outPutData.type = 1;
                            outPutData.x = (int) (pointFs[0] + 0.5);
                            outPutData.y = (int) (pointFs[1] + 0.5);
                            data.point.add(outPutData);
                            continue;
                        case WRONG:
                            float[] wrongPointFs = new float[2];
                            wrongPointFs[0] = ((Attacher.BitmapParam) param.second).rectF.left + ((Attacher.BitmapParam) param.second).rectF.width() * 0.5f;
                            wrongPointFs[1] = ((Attacher.BitmapParam) param.second).rectF.top + ((Attacher.BitmapParam) param.second).rectF.height() * 0.5f;
                            matrix.mapPoints(wrongPointFs);
                            outPutData.type = 2;
                            outPutData.x = (int) (wrongPointFs[0] + 0.5);
                            outPutData.y = (int) (wrongPointFs[1] + 0.5);
                            data.point.add(outPutData);
                            continue;
                        case RIGHT_HALF:
                            float[] rightHalfPointFs = new float[2];
                            rightHalfPointFs[0] = ((Attacher.BitmapParam) param.second).rectF.left + ((Attacher.BitmapParam) param.second).rectF.width() * 0.5f;
                            rightHalfPointFs[1] = ((Attacher.BitmapParam) param.second).rectF.top + ((Attacher.BitmapParam) param.second).rectF.height() * 0.5f;
                            matrix.mapPoints(rightHalfPointFs);
                            outPutData.type = 3;
                            outPutData.x = (int) (rightHalfPointFs[0] + 0.5);
                            outPutData.y = (int) (rightHalfPointFs[1] + 0.5);
                            data.point.add(outPutData);
                            continue;
                        case TEXT:
                            // Text saves its mapped centre and its size rounded up to whole units.
                            // Its text size is scaled by the mapped width over the stored width,
                            // which analysis undoes; a stored size of 24 with a box that doubles
                            // when mapped is saved as 48.0.
                            RectF meRectF = new RectF(((Attacher.TextParam) param.second).rectF);
                            matrix.mapRect(meRectF);
                            outPutData.type = 5;
                            outPutData.x = (int) (meRectF.left + meRectF.width() * 0.5f + 0.5);
                            outPutData.y = (int) (meRectF.top + meRectF.height() * 0.5f + 0.5);
                            outPutData.width = new BigDecimal(meRectF.width()).setScale(0,BigDecimal.ROUND_UP).intValue();
                            outPutData.height = new BigDecimal(meRectF.height()).setScale(0,BigDecimal.ROUND_UP).intValue();
                            outPutData.value = ((Attacher.TextParam) param.second).text.toString();
                            RectF meRectF1 = new RectF(((Attacher.TextParam) param.second).rectF);
                            RectF meRectFOld = new RectF(((Attacher.TextParam) param.second).rectF);
                            matrix.mapRect(meRectF1);
                            float scale1 = meRectF1.width() / meRectFOld.width();
                            outPutData.textSize = new BigDecimal(((Attacher.TextParam) param.second).textSize).multiply(new BigDecimal(scale1)).setScale(2,BigDecimal.ROUND_DOWN).floatValue();
                            data.point.add(outPutData);
                            continue;
                        case NUM:
                            RectF meNumRectF = new RectF(((Attacher.TextParam) param.second).rectF);
                            matrix.mapRect(meNumRectF);
                            outPutData.type = 6;
                            outPutData.x = (int) (meNumRectF.left + meNumRectF.width() * 0.5f + 0.5);
                            outPutData.y = (int) (meNumRectF.top + meNumRectF.height() * 0.5f + 0.5);
                            outPutData.width = new BigDecimal(meNumRectF.width()).setScale(0,BigDecimal.ROUND_UP).intValue();
                            outPutData.height = new BigDecimal(meNumRectF.height()).setScale(0,BigDecimal.ROUND_UP).intValue();
                            String num = ((Attacher.TextParam) param.second).text.toString();
                            // Only the text from the last '+' onward is saved, so '+3' stays '+3';
                            // a value with no '+' is saved as it is.
                            if (num.lastIndexOf("+") != -1) {
                                outPutData.value = num.substring(num.lastIndexOf("+"));
                            } else {
                                outPutData.value = num;
                            }
                            RectF meNumRectF1 = new RectF(((Attacher.TextParam) param.second).rectF);
                            RectF meNumRectFOld = new RectF(((Attacher.TextParam) param.second).rectF);
                            matrix.mapRect(meNumRectF1);
                            float scale2 = meNumRectF1.width() / meNumRectFOld.width();
                            outPutData.textSize = new BigDecimal(((Attacher.TextParam) param.second).textSize).multiply(new BigDecimal(scale2)).setScale(2,BigDecimal.ROUND_DOWN).floatValue();
                            // Scores also save th, so stepNum can total them per question once
                            // analysis has loaded them.
                            outPutData.th = ((Attacher.TextParam) param.second).th;
                            data.point.add(outPutData);
                            continue;
                        case PAINT:
                            StringBuffer stringBuffer = new StringBuffer();
                            // Writes 'M' before the first point and 'L' before each later one,
                            // with rounded coordinates separated by a space, which is the format
                            // analysis parses.
                            for (int j = 0; j < ((Attacher.PaintParam) param.second).pointFList.size(); j++) {
                                // A copy is mapped, so the stroke keeps its image coordinates.
                                float[] values = ((Attacher.PaintParam) param.second).pointFList.get(j).clone();
                                if (j == 0) {
                                    stringBuffer.append("M");
                                } else {
                                    stringBuffer.append("L");
                                }
                                // 根据源图和屏幕区域的matrix 算出点击的坐标位置
                                matrix.mapPoints(values);
                                stringBuffer.append((int) (values[0] + 0.5));
                                stringBuffer.append(" ");
                                stringBuffer.append((int) (values[1] + 0.5));
                            }
                            outPutData.type = 4;
                            outPutData.value = stringBuffer.toString();
                            data.point.add(outPutData);
                            continue;
                        default:
                            continue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An export with no marks, or one that failed before any mark was added, returns null
        // instead of JSON.
        if (data.point == null || data.point.size() <= 0) {
            return null;
        }
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    //自定义SaveData
    public class Data {
        /**
         * Root of the saved JSON: the original image's width and height and the list of marks.
         */
        public int width;
        public int height;
        public ArrayList<OutPutData> point;
    }
    //自定义保存点阵对应的宽、高、坐标点等信息
    public class OutPutData {
        /**
         * The fields are boxed so that any a mark type does not set stay null; stamps, for
         * instance, fill only type, x and y.
         */
        public int type;
        public Integer x;
        public Integer y;
        public Integer width;
        public Integer height;
        public String value;
        public Float textSize;
        public String th;
    }
}
