/*
 * Full-screen viewer for a single image whose title and address come in the intent. onCreate sets
 * the full-screen flag, inflates the layout, and then initView wires the back button and loads the
 * image.
 */
package com.mirovio.check.checking.fulltask;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mirovio.check.R;

/**
 * Shows one image ("url") full screen under its title ("title"), with a back button. Opened by the
 * Mark plug-in's showImage.
 */
public class FullPhotoActivity extends AppCompatActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private SimpleDraweeView iv_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏，去掉电池条
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window flag is set before the content view is inflated, so the first layout already
        // fills the screen.
        setContentView(R.layout.activity_full_photo);
        initView();
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getIntent().getStringExtra("title"));
        iv_photo = findViewById(R.id.iv_photo);
        // FIT_CENTER scales the whole image down or up to fit inside the view, centred, so no part
        // is cropped.
        iv_photo.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        String url = getIntent().getStringExtra("url");
        // A missing or empty "url" leaves the view without an image instead of passing an empty
        // Uri to the loader.
        if (!TextUtils.isEmpty(url)) {
            iv_photo.setImageURI(Uri.parse(url));
        }
    }
}
