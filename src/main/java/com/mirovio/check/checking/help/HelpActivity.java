/*
 * Full-screen help page. onCreate sets the full-screen flag before inflating the layout. initView
 * wires the back button to finish, sets the fixed title and loads the image named by "helpUrl".
 */
package com.mirovio.check.checking.help;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;

/**
 * Shows the help image whose address comes in as "helpUrl", with a back button.
 */
public class HelpActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private SimpleDraweeView iv_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏，去掉电池条
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_help);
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
        // The title is a fixed "help" string, not taken from the intent.
        tv_title.setText("帮助");
        iv_help = findViewById(R.id.iv_help);
        // FIT_CENTER shows the whole help image inside the view without cropping.
        iv_help.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        String helpUrl = getIntent().getStringExtra("helpUrl");
        // With no "helpUrl", or an empty one, the image view stays blank.
        if (!TextUtils.isEmpty(helpUrl)) {
            iv_help.setImageURI(Uri.parse(helpUrl));
        }
    }
}
