package com.qualatec.android.xdoolii.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.qualatec.android.xdoolii.R;

/**
 * 选择图片来源：拍照、相册，已有图片时还可删除。Shows the choice list over the calling activity,
 * which implements onImageSelectListener and starts the camera or gallery itself.
 */
public class ImageSelectActivity {

	public interface onImageSelectListener {
		void onCameraTypeSelect();

		void onGalleryTypeSelect();

		void onDelete();
	}

	/** camera, gallery */
	public static void startImageSelect(Activity activity) {
		showSelectDialog(activity, R.array.image_select_name_array);
	}

	/** camera, gallery, delete: an image is already shown */
	public static void startRefreshImageSelect(Activity activity) {
		showSelectDialog(activity, R.array.image_select_name_refresh_array);
	}

	private static void showSelectDialog(Activity activity, int itemsId) {
		final onImageSelectListener listener = (onImageSelectListener) activity;
		new AlertDialog.Builder(activity)
		.setTitle(R.string.str_dialog_select_title_image)
		.setItems(itemsId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The order of the arrays: 0 camera, 1 gallery, 2 delete.
				switch (which) {
				case 0:
					listener.onCameraTypeSelect();
					break;
				case 1:
					listener.onGalleryTypeSelect();
					break;
				case 2:
					listener.onDelete();
					break;
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
}
