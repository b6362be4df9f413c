package com.qualatec.android.xdoolii.ui.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.R;

/**
 * One image page of the guide. The image's resource id is kept in the arguments, so a page the
 * system re-creates shows the same image.
 */
public class PlaceholderFragment extends Fragment {
	private static final String ARG_DRAWABLE = "drawable_res_id";

	public static PlaceholderFragment getNewInstance(int drawableResId) {
		PlaceholderFragment f = new PlaceholderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_DRAWABLE, drawableResId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
		((ImageView) rootView.findViewById(R.id.place_holder_id)).setImageResource(getArguments().getInt(ARG_DRAWABLE));
		return rootView;
	}
}
