/*
 * The activity decodes the picture down-sampled toward 1024x1024, gives it to the inner CropView
 * and puts that view above a row of cancel and save buttons. CropView draws the bitmap fitted into
 * mImage, with the frame mCrop that touches move or resize within mImage. Save asks the view for
 * getCropRect, then crops, optionally scales and compresses to the output uri before finishing.
 */
package com.talvavo.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvavo.app.R;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.gallery.photoeditor.BitmapUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops the picture at the intent's data uri: the user moves the frame (or drags its lower right
 * corner to size it, kept to aspectX:aspectY when given), the crop is scaled to outputX x outputY
 * when given and written to the EXTRA_OUTPUT uri in "outputFormat". The result carries that uri.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    /**
     * This is the down-sampled decode, not the file itself, so getCropRect answers in this
     * bitmap's pixels and the saved picture has at most its resolution.
     */
    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The sample size doubles while both halved sides stay at least 1024. A 4000x3000 photo
        // gets sample 2 and a 2000x1500 bitmap, since sample 4 would leave 1000x750.
        mBitmap = BitmapUtils.decodeSampledBitmapFromFile(
                HelpUtils.getRealPathFromURI(this, intent.getData()), 1024, 1024);
        // A null bitmap means the path could not be decoded, so the activity ends cancelled before
        // any view exists.
        if (mBitmap == null) {
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        // A ratio is fixed only when both sides are positive. The float cast keeps 16:9 at about
        // 1.78 rather than integer 1, and 0 leaves the frame free.
        mCropView = new CropView(this, mBitmap, aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText(R.string.crop_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private void save() {
        final Intent intent = getIntent();
        Rect r = mCropView.getCropRect();
        // The rect is in mBitmap pixels and is at least one pixel wide and high, so createBitmap
        // gets positive sizes.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        if (outputX > 0 && outputY > 0) {
            // The crop is scaled to exactly outputX x outputY whatever its ratio, so an 800x450
            // crop becomes 320x180 for outputs 320 and 180.
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        String format = intent.getStringExtra("outputFormat");
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            // outputFormat must name a Bitmap.CompressFormat constant exactly, such as "PNG".
            // Without it, JPEG is written.
            cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format),
                    100, out);
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException e) {
            // Opening the stream can fail, for instance with FileNotFoundException. The user then
            // sees a toast and the caller gets a cancelled result.
            LogUtils.LOGW(TAG, "cannot write " + output, e);
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        finish();
    }

    /**
     * Shows the bitmap fitted to the view with the crop frame over it; frame coordinates are kept
     * in view pixels and mapped back to the bitmap on save.
     */
    private static class CropView extends View {
        private final Bitmap mBitmap;
        private final float mAspect;
        /**
         * This is where the fitted bitmap is drawn, in view pixels. It stays empty until the first
         * onSizeChanged.
         */
        private final RectF mImage = new RectF();
        private final RectF mCrop = new RectF();
        private final Paint mDim = new Paint();
        private final Paint mFrame = new Paint();
        /**
         * This is 32 dp in pixels, for example 64 px at density 2. It sizes the touch zone around
         * the frame's lower right corner and is the smallest side a resize allows.
         */
        private final float mHandle;
        private float mLastX;
        private float mLastY;
        /**
         * Both flags are set on ACTION_DOWN, never both true, and decide what the following moves
         * do.
         */
        private boolean mResizing;
        private boolean mMoving;

        CropView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            mBitmap = bitmap;
            mAspect = aspect;
            mHandle = context.getResources().getDisplayMetrics().density * 32;
            mDim.setColor(0x99000000);
            mFrame.setColor(0xffffffff);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The smaller ratio fits the whole bitmap. A 2000x1500 bitmap in a 1080x1500 view
            // scales by 0.54 to 1080x810, centred with 345 px above and below.
            float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            float iw = mBitmap.getWidth() * scale;
            float ih = mBitmap.getHeight() * scale;
            mImage.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            // The frame starts as the largest one of the aspect centred on the picture.
            float cw = iw;
            float ch = ih;
            // For a 1080x810 picture, a 1:1 aspect narrows the frame to 810x810, while 16:9 keeps
            // it 1080 wide and 607.5 high. Every size change resets the frame this way.
            if (mAspect > 0) {
                if (cw / ch > mAspect) {
                    cw = ch * mAspect;
                } else {
                    ch = cw / mAspect;
                }
            }
            mCrop.set(mImage.centerX() - cw / 2, mImage.centerY() - ch / 2,
                    mImage.centerX() + cw / 2, mImage.centerY() + ch / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, null, mImage, null);
            // Four bands dim the picture above, below, left and right of the frame. The side bands
            // span only the frame's height, so no area is darkened twice.
            canvas.drawRect(mImage.left, mImage.top, mImage.right, mCrop.top, mDim);
            canvas.drawRect(mImage.left, mCrop.bottom, mImage.right, mImage.bottom, mDim);
            canvas.drawRect(mImage.left, mCrop.top, mCrop.left, mCrop.bottom, mDim);
            canvas.drawRect(mCrop.right, mCrop.top, mImage.right, mCrop.bottom, mDim);
            canvas.drawRect(mCrop, mFrame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The corner zone reaches mHandle both ways, also outside the frame, and it
                    // wins over moving.
                    mResizing = Math.abs(x - mCrop.right) < mHandle && Math.abs(y - mCrop.bottom) < mHandle;
                    // A touch outside both the corner zone and the frame leaves both flags false,
                    // so the gesture's moves only redraw.
                    mMoving = !mResizing && mCrop.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The last position is stored after every action, ACTION_DOWN included, so the
                    // first move measures from the touch-down point.
                    float dx = x - mLastX;
                    float dy = y - mLastY;
                    if (mMoving) {
                        // Each delta is clamped to the room left on its side. With mCrop.right 900
                        // and mImage.right 1000, a dx of 150 becomes 100.
                        dx = Math.max(mImage.left - mCrop.left, Math.min(mImage.right - mCrop.right, dx));
                        dy = Math.max(mImage.top - mCrop.top, Math.min(mImage.bottom - mCrop.bottom, dy));
                        mCrop.offset(dx, dy);
                    } else if (mResizing) {
                        float w = Math.max(mHandle, Math.min(mImage.right - mCrop.left, mCrop.width() + dx));
                        float h = Math.max(mHandle, Math.min(mImage.bottom - mCrop.top, mCrop.height() + dy));
                        if (mAspect > 0) {
                            // With a fixed ratio the height follows the width and dy is dropped.
                            // If that overruns the bottom, the height is cut and the width
                            // follows: ratio 1, top 500, bottom 900 and w 600 give h 400 and w
                            // 400.
                            h = w / mAspect;
                            if (mCrop.top + h > mImage.bottom) {
                                h = mImage.bottom - mCrop.top;
                                w = h * mAspect;
                            }
                        }
                        mCrop.right = mCrop.left + w;
                        mCrop.bottom = mCrop.top + h;
                    }
                    invalidate();
                    break;
            }
            mLastX = x;
            mLastY = y;
            return true;
        }

        Rect getCropRect() {
            if (mImage.isEmpty()) {
                return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            }
            // One factor serves both axes, since the fit keeps the bitmap's ratio. A 2000 px wide
            // bitmap shown 1080 wide gives about 1.85, so a frame 100 px inside the picture starts
            // at column 185.
            float scale = mBitmap.getWidth() / mImage.width();
            int left = Math.max(0, Math.round((mCrop.left - mImage.left) * scale));
            int top = Math.max(0, Math.round((mCrop.top - mImage.top) * scale));
            int right = Math.min(mBitmap.getWidth(), Math.round((mCrop.right - mImage.left) * scale));
            int bottom = Math.min(mBitmap.getHeight(), Math.round((mCrop.bottom - mImage.top) * scale));
            // Clamping to the bitmap absorbs rounding at the edges, and the max keeps each side at
            // least 1.
            return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        }
    }
}
