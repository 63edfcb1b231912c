// Stand-in for Android Image Cropper's CropImageActivity (com.theartofdev.edmodo:android-image-cropper),
// which is not served: shows the crop of the given (or picked) image, centred, in the shape asked for,
// with a slider to zoom in; "Crop" writes it, sized as asked, to a JPEG in the cache directory and
// returns its file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop window here is always centred and only shrinks with the slider, keeping its shape; the
 * library's activity lets the user drag and resize the window and rotate or flip the image.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    private static final int MAX_SOURCE_SIDE = 2048;

    private Bitmap source;
    private ImageView preview;
    private SeekBar zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        zoom = new SeekBar(this);
        zoom.setMax(100);
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(zoom);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);

        Uri uri = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (uri != null) {
            load(uri);
        } else if (savedInstanceState == null) {
            // Only a content pick; the library's own chooser also offers the camera apps.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            load(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void load(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SOURCE_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            source = null;
        }
        if (source == null) {
            Toast.makeText(this, "Cannot read the image", Toast.LENGTH_SHORT).show();
            // A failed load cancels with a toast here; the library's activity instead finishes
            // with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception in the returned
            // ActivityResult.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        showPreview();
    }

    /** The crop window in source pixels: {left, top, width, height}. */
    private int[] window() {
        Intent options = getIntent();
        int width = source.getWidth();
        int height = source.getHeight();
        float paddingRatio = options.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f);
        int maxWidth = Math.max(1, Math.round(width * (1 - 2 * paddingRatio)));
        int maxHeight = Math.max(1, Math.round(height * (1 - 2 * paddingRatio)));
        if (options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            float aspect = (float) options.getIntExtra(CropImage.EXTRA_ASPECT_X, 1) / options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            if (maxWidth > maxHeight * aspect) {
                maxWidth = Math.max(1, Math.round(maxHeight * aspect));
            } else {
                maxHeight = Math.max(1, Math.round(maxWidth / aspect));
            }
        }
        // The slider shrinks the window, keeping its shape, down to the smallest crop allowed.
        float minScale = Math.max((float) options.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 40) / maxWidth,
                (float) options.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 40) / maxHeight);
        float scale = 1 - (1 - Math.min(1, minScale)) * zoom.getProgress() / 100f;
        int cropWidth = Math.max(1, Math.round(maxWidth * scale));
        int cropHeight = Math.max(1, Math.round(maxHeight * scale));
        return new int[]{(width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight};
    }

    private Bitmap cropped() {
        int[] window = window();
        return Bitmap.createBitmap(source, window[0], window[1], window[2], window[3]);
    }

    private void showPreview() {
        if (source == null) return;
        Bitmap crop = cropped().copy(Bitmap.Config.ARGB_8888, true);
        if (CropImageView.Guidelines.ON.name().equals(getIntent().getStringExtra(CropImage.EXTRA_GUIDELINES))) {
            Canvas canvas = new Canvas(crop);
            Paint paint = new Paint();
            paint.setColor(0xaaffffff);
            paint.setStrokeWidth(Math.max(1, crop.getWidth() / 300f));
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(crop.getWidth() * i / 3f, 0, crop.getWidth() * i / 3f, crop.getHeight(), paint);
                canvas.drawLine(0, crop.getHeight() * i / 3f, crop.getWidth(), crop.getHeight() * i / 3f, paint);
            }
        }
        preview.setImageBitmap(crop);
    }

    private void crop() {
        if (source == null) return;
        Bitmap crop = cropped();
        Intent options = getIntent();
        int requestedWidth = options.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = options.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        if (requestedWidth > 0 && requestedHeight > 0) {
            if (CropImageView.RequestSizeOptions.RESIZE_EXACT.name().equals(options.getStringExtra(CropImage.EXTRA_REQUESTED_SIZE_OPTIONS))) {
                crop = Bitmap.createScaledBitmap(crop, requestedWidth, requestedHeight, true);
            } else if (crop.getWidth() > requestedWidth || crop.getHeight() > requestedHeight) {
                float scale = Math.min((float) requestedWidth / crop.getWidth(), (float) requestedHeight / crop.getHeight());
                crop = Bitmap.createScaledBitmap(crop, Math.max(1, Math.round(crop.getWidth() * scale)),
                        Math.max(1, Math.round(crop.getHeight() * scale)), true);
            }
        }
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (IOException e) {
            Toast.makeText(this, "Cannot save the crop", Toast.LENGTH_SHORT).show();
            // As with a failed load, the library would report
            // CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error rather than a plain cancel.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
