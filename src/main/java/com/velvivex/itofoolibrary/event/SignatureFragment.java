/*
 * A vertical layout holds a SignatureView that fills the free space, with a clear button below it.
 * onViewCreated decodes an earlier signature Uri from the arguments and shows it as the pad's
 * background. Done inspects the pad: a blank pad either does nothing or, when clearable, returns a
 * result without "signature". Otherwise the view is rendered into a bitmap, written as a PNG under
 * the cache directory, and its file Uri is returned. The result Bundle always carries the original
 * "note" and is set as the activity's RESULT_OK result under "args" just before the activity
 * finishes.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A pad to sign on with a finger, over an earlier signature when one is given. Done saves the
 * signature as a PNG file and hands its Uri back to the caller (see SignatureActivity); a blank
 * pad is handed back as no signature only when the caller allows it.
 */
public class SignatureFragment extends ZFragment {
	/**
	 * The same keys name the entries of the arguments and of the result Bundle.
	 */
	private static final String ARG_SIGNATURE = "signature";
	private static final String ARG_NOTE = "note";
	private static final String ARG_CLEARABLE = "clearable";

	/** What the screens that take a signature hear of it. */
	public interface ISignatureCallback {
		void onSigned(Uri uri, String note);
	}

	SignatureView mSignatureView;

	static Bundle createArguments(Uri uri, String note, boolean clearable) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_SIGNATURE, uri);
		args.putString(ARG_NOTE, note);
		args.putBoolean(ARG_CLEARABLE, clearable);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mSignatureView = new SignatureView(context);
		// Height 0 with weight 1 gives the pad all the height the button leaves over.
		layout.addView(mSignatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		Button clear = new Button(context);
		clear.setText(R.string.signature_clear_events2);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignatureView.clear();
			}
		});
		layout.addView(clear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.setting_signature);
		setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});
		// A null argument bundle is treated as having no earlier signature.
		Uri earlier = getArguments() == null ? null : (Uri) getArguments().getParcelable(ARG_SIGNATURE);
		if (earlier != null) {
			// A failed decode passes null, which leaves the pad blank.
			mSignatureView.setBackground(loadBitmap(earlier));
		}
	}

	private Bitmap loadBitmap(Uri uri) {
		try {
			InputStream in = requireContext().getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void onClickDone() {
		Bundle result = new Bundle();
		result.putString(ARG_NOTE, getArguments() == null ? null : getArguments().getString(ARG_NOTE));
		// A pad counts as not blank while it has strokes or still shows the earlier signature. An
		// unchanged earlier signature is therefore saved again, as a new file.
		if (mSignatureView.isBlank()) {
			// When not clearable, or when there are no arguments, Done on a blank pad does nothing
			// and the screen stays open.
			if (getArguments() == null || !getArguments().getBoolean(ARG_CLEARABLE)) {
				return;
			}
		} else {
			File file = saveSignature(mSignatureView.getBitmap());
			// A failed write also keeps the screen open without a result.
			if (file == null) {
				return;
			}
			result.putParcelable(ARG_SIGNATURE, Uri.fromFile(file));
		}
		Activity activity = requireActivity();
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("args", result));
		activity.finish();
	}

	/** The signature as a PNG in the app's cache ("signature/<random>.png"); null if it can't be written. */
	private File saveSignature(Bitmap bitmap) {
		File dir = new File(requireContext().getCacheDir(), "signature");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// A random name gives every save its own file, so an earlier one is not overwritten.
		File file = new File(dir, UUID.randomUUID().toString() + ".png");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// If close() throws, the catch below returns null, even though the bytes may already
			// be written.
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Strokes drawn on white, over an optional earlier signature. */
	static class SignatureView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();
		private Bitmap mBackground;
		/**
		 * Set only by a move or a lift, so a touch-down by itself does not count as drawing.
		 */
		private boolean mDrawn;

		SignatureView(Context context) {
			super(context);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			// Four density-independent pixels; for example, 8 pixels on a screen whose density is
			// 2.
			mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		}

		void setBackground(Bitmap background) {
			mBackground = background;
			invalidate();
		}

		void clear() {
			// Clearing also drops the earlier signature, so isBlank() becomes true.
			mBackground = null;
			mPath.reset();
			mDrawn = false;
			invalidate();
		}

		boolean isBlank() {
			return !mDrawn && mBackground == null;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			if (mBackground != null) {
				// The background is stretched to the view's full size; its aspect ratio is not
				// kept.
				canvas.drawBitmap(mBackground, null, new Rect(0, 0, getWidth(), getHeight()), null);
			}
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!isEnabled()) {
				return false;
			}
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Each touch-down starts a new sub-path, so separate strokes are not joined by
					// a line.
					mPath.moveTo(event.getX(), event.getY());
					// true on down is what makes the view receive the move and up events that
					// follow.
					return true;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					mPath.lineTo(event.getX(), event.getY());
					mDrawn = true;
					invalidate();
					return true;
			}
			return false;
		}

		/** What the pad shows, at its size. */
		Bitmap getBitmap() {
			// At least 1x1, because createBitmap rejects a zero size from a view that has not been
			// laid out yet.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			// draw() runs onDraw, so the saved image includes the white fill, the background and
			// the strokes.
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}
}
