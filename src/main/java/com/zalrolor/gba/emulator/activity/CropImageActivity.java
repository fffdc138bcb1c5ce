/*
 * Lets the user crop an image to a fixed aspect ratio. start() passes the image path and ratio
 * through the BaseActivity launcher, whose callback receives the result. onCreate reduces the
 * ratio, shows it, and loads the image into CropImageView. The sure button asks the view to crop,
 * and onCropSuccess saves the bitmap to the temporary directory and returns its path as
 * "croppedFilePath".
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.caltedex.tools.top.component.bean.FileNameBean;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.StartActivityResultLauncher;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.BitmapUtils;
import com.zalrolor.gba.emulator.utils.NumberUtils;
import com.zalrolor.gba.emulator.widget.CropImageView;

import java.io.File;

public class CropImageActivity extends BaseActivity implements CropImageView.CropCallback {
    private CropImageView ivCrop;
    private String imgFilePath;

    /**
     * Defaults to 1 : 1 when the launching intent carries no ratio.
     */
    private int ratioX = 1, ratioY = 1;

    public static void start(BaseActivity activity, String imgFilePath, int ratioX, int ratioY,
                             StartActivityResultLauncher.OnActivityResult callback) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("imgFilePath", imgFilePath);
        intent.putExtra("ratioX", ratioX);
        intent.putExtra("ratioY", ratioY);
        activity.getLauncher().launch(intent, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        String imgFilePath = getIntent().getStringExtra("imgFilePath");
        // Without an image path there is nothing to crop, so the screen closes with no result.
        if (imgFilePath == null || imgFilePath.isEmpty()) {
            finish();
            return;
        }
        ratioX = getIntent().getIntExtra("ratioX", 1);
        ratioY = getIntent().getIntExtra("ratioY", 1);
        this.imgFilePath = imgFilePath;

        // Divides both parts by NumberUtils.gcd before display, so a requested 16 : 8 with a gcd
        // of 8 is shown and applied as 2 : 1.
        simplifyRatio();

        ivCrop = findViewById(R.id.iv_crop);
        TextView tvRatio = findViewById(R.id.tv_ratio);

        ivCrop.setCustomRatio(ratioX, ratioY);
        tvRatio.setText(ratioX + " : " + ratioY);
        ivCrop.load(imgFilePath);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The view calls back onCropSuccess on this activity once the crop is done.
        findViewById(R.id.btn_sure).setOnClickListener(v -> ivCrop.crop(this));
    }

    private void simplifyRatio() {
        int gcd = NumberUtils.gcd(ratioX, ratioY);
        ratioX /= gcd;
        ratioY /= gcd;
    }

    @Override
    public void onCropSuccess(Bitmap cropped) {
        FileNameBean fileNameBean = new FileNameBean(imgFilePath);
        // The file name comes from the source path with "_cropped" added through FileNameBean, and
        // the image is saved with the source file's suffix as its format.
        File file = new File(FilePathConfigs.ROM_FILE_TEMP_PATH, fileNameBean.appendName("_cropped").toString());
        BitmapUtils.saveImage(file, cropped, fileNameBean.getSuffix(), false);
        Intent intent = new Intent();
        intent.putExtra("croppedFilePath", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }
}
